// Stand-in for the host platform's bool field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name, "bool");
    }
}
