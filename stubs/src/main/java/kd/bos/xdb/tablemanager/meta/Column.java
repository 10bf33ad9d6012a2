// Stand-in for the host platform's table column metadata: name, SQL definition (type, default, not null) and comment.
package kd.bos.xdb.tablemanager.meta;

public class Column {
    private final String columnName;
    private final String definition;
    private final String columnComment;

    public Column(String columnName, String definition, String columnComment) {
        this.columnName = columnName;
        this.definition = definition;
        this.columnComment = columnComment;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDefinition() {
        return definition;
    }

    /** Null when the column has no comment. */
    public String getColumnComment() {
        return columnComment;
    }
}
