// Stand-in for the host platform's archive table manager interface: get() loads the implementation registered under META-INF/services.
package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexInfo;

public interface TableManager {
    static TableManager get() {
        return Registered.INSTANCE;
    }

    boolean existTable(DBRoute dbRoute, String tableName) throws SQLException;

    List<Column> getColumns(DBRoute dbRoute, String table) throws SQLException;

    List<Column> findLackedColumn(List<Column> oriColumns, List<Column> archiColumns);

    void addColumn(DBRoute dbRoute, String table, Column column);

    void addIndex(DBRoute dbRoute, String table, IndexInfo indexInfo) throws SQLException;

    /** The first implementation that META-INF/services registers, loaded once. */
    final class Registered {
        static final TableManager INSTANCE = ServiceLoader.load(TableManager.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("No TableManager registered in META-INF/services"));

        private Registered() {
        }
    }
}
