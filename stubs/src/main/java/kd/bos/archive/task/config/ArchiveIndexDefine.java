// Stand-in for the host platform's archive index definition: a field of the pk table and its type.
package kd.bos.archive.task.config;

public class ArchiveIndexDefine {
    private final String field;
    private final Type type;

    public ArchiveIndexDefine(String field, Type type) {
        this.field = field;
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        DATE, INTEGER, LONG, STRING
    }
}
