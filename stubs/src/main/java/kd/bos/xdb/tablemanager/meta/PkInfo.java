// Stand-in for the host platform's primary-key metadata: constraint name (null when the table has none) and columns.
package kd.bos.xdb.tablemanager.meta;

import java.util.List;

public class PkInfo {
    private final String indexName;
    private final List<String> columns;

    public PkInfo(String indexName, List<String> columns) {
        this.indexName = indexName;
        this.columns = columns;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<String> getColumns() {
        return columns;
    }
}
