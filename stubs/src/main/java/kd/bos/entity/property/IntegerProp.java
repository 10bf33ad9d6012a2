// Stand-in for the host platform's int field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) {
        super(name, "int");
    }
}
