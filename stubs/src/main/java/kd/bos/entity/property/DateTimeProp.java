// Stand-in for the host platform's datetime field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name, "datetime");
    }
}
