// Stand-in for the host platform's index metadata: name, uniqueness and columns.
package kd.bos.xdb.tablemanager.meta;

import java.util.List;

public class IndexInfo {
    private final String indexName;
    private final boolean unique;
    private final List<String> columns;

    public IndexInfo(String indexName, boolean unique, List<String> columns) {
        this.indexName = indexName;
        this.unique = unique;
        this.columns = columns;
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<String> getColumns() {
        return columns;
    }
}
