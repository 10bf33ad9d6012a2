// Stand-in for the host platform's basedata (reference) property; its column is f<name>id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * The column is f<name>id, except for a property named fbasedataid, whose column is its own name.
 */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        this(name, "ref", baseEntityId);
    }

    protected BasedataProp(String name, String kind, String baseEntityId) {
        super(name, kind);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public String getColumn() {
        return "fbasedataid".equals(getName()) ? "fbasedataid" : "f" + getName() + "id";
    }
}
