// Stand-in for the host platform's simple field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp(String name, String kind) {
        super(name, kind);
    }
}
