// Stand-in for the host platform's long field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name) {
        super(name, "long");
    }
}
