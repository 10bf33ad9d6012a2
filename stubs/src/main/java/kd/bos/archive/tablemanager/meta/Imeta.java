// Stand-in for the host platform's table metadata dialect: reads columns, keys and indexes of a table and writes the DDL to copy them.
package kd.bos.archive.tablemanager.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public interface Imeta {
    List<Column> queryColumns(DBRoute route, String table);

    PkInfo queryPkInfo(DBRoute route, String table);

    /** The indexes of the table other than its primary key. */
    List<IndexInfo> queryIndexInfos(DBRoute route, String table);

    String createTableSql(String table, List<Column> columns);

    String createPkIndexSql(String table, PkInfo pkInfo, String suffix, String logicSuffix);

    /** The statements that give newTable the indexes of likeTable (on route), renamed with the suffixes where the names must differ. */
    List<CreateIndexSqlInfo> createIndexSql(DBRoute route, String newTable, String likeTable, PkInfo pkInfo, String suffix, String logicSuffix);

    /** The statement that creates the index on table under the index's own name. */
    String createIndexSql(String table, IndexInfo index);

    String alterCommentSql(String table, Column column);

    void dropPkIndex(DBRoute route, String table, String index);

    void dropColumn(DBRoute route, String table, String column);

    void dropIndex(DBRoute route, String table, String index);

    void addColumn(DBRoute route, String table, Column column);
}
