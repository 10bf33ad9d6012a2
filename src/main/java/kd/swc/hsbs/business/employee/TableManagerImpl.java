/*
 * Creates and reconciles archive tables. It copies a source table's columns, primary key, indexes
 * and column comments onto an archive route, builds the pk, pkm and map helper tables, and adds
 * any columns an existing archive table lacks. Table creation runs inside
 * ArchiveLockCreateCall.lockAndCall, keyed by the table name, with an existence check inside the
 * lock so that a table is created only once. The SQL for each database dialect comes from the
 * Imeta that MetaFactory returns for the route. Each statement goes through ArchiveUtil.wrapSQL or
 * the dialect translator before DB.execute runs it.
 */
package kd.swc.hsbs.business.employee;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.tablemanager.ArchiveLockCreateCall;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.MCArchive;
import kd.bos.id.ID;
import kd.bos.ksql.TransUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class TableManagerImpl implements TableManager, ArchiveLogable {
    /**
     * Shared instance; the class declares no fields of its own, so one object serves every caller.
     */
    public static final TableManagerImpl instance = new TableManagerImpl();

    /**
     * Creates logicTable on archiveRoute in the shape of oriTable on dbRoute, and does nothing if
     * logicTable already exists there.
     */
    public void createCrossTable(final DBRoute dbRoute, final DBRoute archiveRoute, final String oriTable, final String logicTable, final String logicSuffix) throws SQLException {
        // The creation work is held as a Callable so it can run inside the lock below; it returns
        // null because only its side effects matter.
        Callable<?> call = () -> {
            this.__docreateCrossTableLike(dbRoute, archiveRoute, oriTable, logicTable, logicSuffix);
            return null;
        };
        ArchiveLockCreateCall.lockAndCall(logicTable, () -> {
            // The table is checked again inside the lock because another caller may have created
            // it before the lock was taken, and a second create would fail.
            if (!this.existTable(archiveRoute, logicTable)) {
                try {
                    call.call();
                } catch (Exception e) {
                    // A SQLException passes through unchanged so the caller sees the database
                    // error; any other exception is wrapped by ExceptionUtil.wrap and rethrown.
                    if (e instanceof SQLException) {
                        throw (SQLException)e;
                    }

                    throw ExceptionUtil.wrap(e);
                }
            }

        });
    }

    /**
     * Adds to an existing archive table every column that oriTable has and logicTable lacks, and
     * appends each added name to updateFields. A missing archive table is left alone. All calls go
     * through TableManager.get(), not through this instance.
     */
    public void checkColumnSame(final DBRoute dbRoute, final DBRoute archiveRoute, final String oriTable, final String logicTable, List<String> updateFields) throws SQLException {
        boolean logicTableExist = TableManager.get().existTable(archiveRoute, logicTable);
        if (!logicTableExist) {
            return;
        }
        //对比字段
        List<Column> oriColumns = TableManager.get().getColumns(dbRoute, oriTable);
        List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);
        // Names are matched without regard to case; for example, source columns fid and fname
        // against archive column FID yield only fname.
        List<Column> lackerColumns = TableManager.get().findLackedColumn(oriColumns, archiColumns);
        for (Column column : lackerColumns) {
            TableManager.get().addColumn(archiveRoute, logicTable, column);
            updateFields.add(column.getColumnName());
        }
    }

    /**
     * Works like checkColumnSame but for indexes: each source index whose name matches no archive
     * index name, ignoring case, is passed to addIndex, and its name is appended to updateIndexs.
     */
    public void checkIndexSame(final DBRoute dbRoute, final DBRoute archiveRoute, final String oriTable, final String logicTable, List<String> updateIndexs) throws SQLException {
        boolean logicTableExist = TableManager.get().existTable(archiveRoute, logicTable);
        if (!logicTableExist) {
            return;
        }
        // 对比索引
        Imeta meta = MetaFactory.getMeta(dbRoute);
        // The metadata reader is chosen from dbRoute and is then used to read the indexes of both
        // routes.
        List<IndexInfo> indexList = meta.queryIndexInfos(dbRoute, oriTable);
        List<IndexInfo> archiIndexList = meta.queryIndexInfos(archiveRoute, logicTable);
        for (IndexInfo index : indexList) {
            boolean isExist = false;
            for (IndexInfo archiIndex : archiIndexList) {
                if (index.getIndexName().equalsIgnoreCase(archiIndex.getIndexName())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                TableManager.get().addIndex(archiveRoute, logicTable, index);
                updateIndexs.add(index.getIndexName());
            }
        }
    }

    /**
     * The lock-guarded create methods call this first, so calling any of them again on an existing
     * table does nothing.
     */
    @Override
    public boolean existTable(DBRoute dbRoute, String tableName) throws SQLException {
        return DB.exitsTableForManager(dbRoute, tableName);
    }

    /**
     * Creates the pkm table that ArchiveName derives from tableName and suffix. A main table gets
     * fid as primary key plus findex; a detail table also gets fbillid with its own index. The
     * method returns the tableName argument, not the pkm table name.
     */
    public String createTranMvTable(final DBRoute dbRoute, String tableName, final boolean isMain, long suffix, final PkTypeEnum type) throws SQLException {
        ArchiveName tn = ArchiveName.of(tableName);
        final String pkmTable = tn.getArchivePkmTable(suffix);
        ArchiveLockCreateCall.lockAndCall(pkmTable, () -> {
            if (!this.existTable(dbRoute, pkmTable)) {
                String sql;
                if (isMain) {
                    // Both fid and fbillid take their SQL type from type.getValue().
                    sql = ArchiveUtil.wrapSQL("create table " + pkmTable + "(" + "fid " + type.getValue() + " primary key," + "findex bigint )", false, true);
                } else {
                    sql = ArchiveUtil.wrapSQL("create table " + pkmTable + "(" + "fid " + type.getValue() + " primary key," + "fbillid " + type.getValue() + "," + "findex bigint)", false, true);
                }

                DB.execute(dbRoute, sql);
                if (!isMain) {
                    // The index name contains the pkm table name, so each pkm table gets a
                    // distinct index name.
                    sql = ArchiveUtil.wrapSQL("create index ix_fbillid_" + pkmTable + " on " + pkmTable + "(fbillid)", false, true);
                    DB.execute(dbRoute, sql);
                }

            }
        });
        return tableName;
    }

    public String createTranTable(DBRoute dbRoute, String tableName, long suffix, String logicSuffix, boolean isMain) throws SQLException {
        return null;
    }

    @Override
    public List<Column> getColumns(DBRoute dbRoute, String table) throws SQLException {
        // On a route that is not an archive route, a sharded table name is first passed through
        // DB.getOriginalsnapTableNameIfShardingTable; names on archive routes are used as given.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }

        Imeta meta = MetaFactory.getMeta(dbRoute);
        return meta.queryColumns(dbRoute, table);
    }

    public PkInfo getPkInfo(DBRoute dbRoute, String table) throws SQLException {
        // The table name is mapped the same way as in getColumns before the primary key is read.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }

        Imeta meta = MetaFactory.getMeta(dbRoute);
        return meta.queryPkInfo(dbRoute, table);
    }

    public List<IndexInfo> getIndexInfos(DBRoute dbRoute, String table) throws SQLException {
        return null;
    }

    /**
     * Builds the primary-key SQL with an index suffix that ArchiveName derives from fseq, logs it,
     * and executes it on dbRoute without first checking whether the key exists.
     */
    public void createPkIndex(final DBRoute dbRoute, final String table, final PkInfo pkInfo, final long fseq, final String logicSuffix) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        String strSuffix = ArchiveName.getArchiveIndexSuffix(fseq);
        String createTablePK = meta.createPkIndexSql(table, pkInfo, strSuffix, logicSuffix);
        // The guard avoids formatting the message when info logging is off.
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl createPkIndex route:{0},createTablePK,{1}", dbRoute.getRouteKey(), createTablePK));
        }

        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
    }

    /**
     * Logs, then delegates to the route's Imeta; unlike the create methods, it declares no
     * SQLException.
     */
    public void dropPkIndex(final DBRoute dbRoute, final String table, final String index) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropPkIndex route:{0},table:{1},index:{2}", dbRoute.getRouteKey(), table, index));
        }

        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropPkIndex(dbRoute, table, index);
    }

    public void dropColumn(final DBRoute dbRoute, final String table, final String column) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropColumn route:{0},table:{1},column:{2}", dbRoute.getRouteKey(), table, column));
        }

        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropColumn(dbRoute, table, column);
    }

    @Override
    public void addColumn(final DBRoute dbRoute, final String table, Column column) {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.addColumn(dbRoute, table, column);
    }
    public void dropIndex(final DBRoute dbRoute, final String table, final String index) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropIndex route:{0},table:{1},column:{2}", dbRoute.getRouteKey(), table, index));
        }

        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropIndex(dbRoute, table, index);
    }

    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo indexInfo) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        String createIndexSql = meta.createIndexSql(table, indexInfo);
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl addIndex route:{0},createIndexSql,{1}", dbRoute.getRouteKey(), createIndexSql));
        }

        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
    }

    /**
     * The table is dropped only when it exists, so dropping a missing table is a no-op rather than
     * a database error.
     */
    public void dropTable(DBRoute route, String tableName) throws SQLException {
        if (this.existTable(route, tableName)) {
            if (log.isInfoEnabled()) {
                log.info(MessageFormat.format("TableManagerImpl dropTable route:{0},table:{1}", route.getRouteKey(), tableName));
            }

            String sql = ArchiveUtil.wrapSQL("drop table " + tableName, true, true);
            DB.execute(route, sql);
        }

    }

    /**
     * Builds the table on archiveRoute in a fixed order: the table from the source columns, then
     * the primary key, then the secondary indexes, then the column comments. The key, the indexes
     * and the comments all need the table to exist first.
     */
    private void __docreateCrossTableLike(DBRoute dbRoute, DBRoute archiveRoute, String oriTable, String logicTable, String logicSuffix) throws SQLException {
        // A sharded source name is mapped to its snapshot table, and every metadata query below
        // reads that name.
        String snapTable = DB.getOriginalsnapTableNameIfShardingTable(oriTable);
        // A second existence check; if the table is already present, nothing at all is created.
        if (!this.existTable(archiveRoute, logicTable)) {
            Imeta meta = MetaFactory.getMeta(dbRoute);
            List<Column> columnList = meta.queryColumns(dbRoute, snapTable);
            String createTableSQL = meta.createTableSql(logicTable, columnList);
            DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));
            PkInfo pkInfo = meta.queryPkInfo(dbRoute, snapTable);
            // Passes -1 as the sequence, and the resulting suffix is shared by the primary key and
            // every secondary index below.
            String strSuffix = ArchiveName.getArchiveIndexSuffix(-1);
            String createTablePK = meta.createPkIndexSql(logicTable, pkInfo, strSuffix, logicSuffix);
            DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
            // The index statements are generated from the source table's indexes, with the source
            // key info passed in.
            List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, logicTable, snapTable, pkInfo, strSuffix, logicSuffix);
            Iterator<CreateIndexSqlInfo> indexIterator = createIndexSqlInfoList.iterator();

            while(indexIterator.hasNext()) {
                CreateIndexSqlInfo indexInfo = indexIterator.next();
                String createIndexSql = indexInfo.getCreateIndexSql();
                DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
            }

            // Only columns with a non-null comment get an ALTER statement; the other columns are
            // skipped.
            List<Column> commentColumnList = columnList.stream().filter((item) -> {
                return item.getColumnComment() != null;
            }).collect(Collectors.toList());
            Iterator<Column> commentIterator = commentColumnList.iterator();

            while(commentIterator.hasNext()) {
                Column column = commentIterator.next();
                String alterCommentSql = meta.alterCommentSql(logicTable, column);
                // The comment SQL is marked as no-sharding and translated to the dialect here,
                // then wrapped with false as the first flag, unlike the create statements above.
                alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
                DB.execute(archiveRoute, ArchiveUtil.wrapSQL(alterCommentSql, false, true));
            }
        }

    }

    /**
     * Returns the part of the name before the first $, or the whole name if it has none; for
     * example, t_emp$2 gives t_emp, and t_emp stays t_emp.
     */
    public String interceptOriTable(String table) {
        int indexOf = table.indexOf("$");
        return indexOf != -1 ? table.substring(0, indexOf) : table;
    }

    /**
     * Returns the source columns that have no archive column of the same name, ignoring case and
     * keeping source order. An empty archive list returns every source column, and a source name
     * that appears twice is returned twice. The cost grows with the product of the two list sizes.
     */
    @Override
    public List<Column> findLackedColumn(List<Column> oriColumns, List<Column> archiColumns) {
        List<Column> lackerColumn = new ArrayList<>();

        Iterator<Column> oriIterator = oriColumns.iterator();
        while(oriIterator.hasNext()) {
            Column outer = oriIterator.next();
            boolean isLacked = true;
            Iterator<Column> archiIterator = archiColumns.iterator();

            while(archiIterator.hasNext()) {
                Column inner = archiIterator.next();
                if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
                    isLacked = false;
                    break;
                }
            }

            if (isLacked) {
                lackerColumn.add(outer);
            }
        }

        return lackerColumn;
    }

    /**
     * The reverse of findLackedColumn: returns archive columns that are absent from the source;
     * for example, source fid against archive fid and fold gives fold.
     */
    public List<Column> findSurplusColumn(List<Column> oriColumns, List<Column> archiColumns) {
        List<Column> surplusColumn = new ArrayList<>();

        Iterator<Column> archiIterator = archiColumns.iterator();
        while(archiIterator.hasNext()) {
            Column outer = archiIterator.next();
            boolean isSurplus = true;
            Iterator<Column> oriIterator = oriColumns.iterator();

            while(oriIterator.hasNext()) {
                Column inner = oriIterator.next();
                if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
                    isSurplus = false;
                    break;
                }
            }

            if (isSurplus) {
                surplusColumn.add(outer);
            }
        }

        return surplusColumn;
    }

    private void __doCreateTableLike(DBRoute dbRoute, String table, String likeTable) throws SQLException {
        // MySQL-style CREATE TABLE IF NOT EXISTS ... LIKE copies the table definition in one
        // statement and skips an existing table.
        String sql = "create table if not exists " + table + " like " + likeTable;
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(dbRoute, sql);
    }

    private void __doCreateTableLike_pg(DBRoute dbRoute, String table, String likeTable) throws SQLException {
        // PostgreSQL LIKE ... INCLUDING ALL copies defaults, constraints and indexes along with
        // the columns.
        String sql = "create table " + table + " (like " + likeTable + " including all)";
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(dbRoute, sql);
    }

    private void __doCreateTableLike_oracle(DBRoute dbRoute, String table, String likeTable, String strSuffix, String logicSuffix) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        // The source name is upper-cased before the metadata lookups, since Oracle stores unquoted
        // identifiers in upper case; the existence check uses the new table name unchanged.
        likeTable = likeTable.toUpperCase();
        if (!this.existTable(dbRoute, table)) {
            List<Column> columnList = meta.queryColumns(dbRoute, likeTable);
            String createTableSQL = meta.createTableSql(table, columnList);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));
            PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTable);
            String createTablePK = meta.createPkIndexSql(table, pkInfo, strSuffix, logicSuffix);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
        }

    }

    /**
     * Creates the map table that ArchiveName derives from tableName, once and under the lock, with
     * columns for an id, a task id, table and map names, and a one-character clean status.
     */
    public void createMapTable(final DBRoute dbRoute, String tableName) throws SQLException {
        ArchiveName tn = ArchiveName.of(tableName);
        final String mapTable = tn.getArchiveMapTable();
        ArchiveLockCreateCall.lockAndCall(mapTable, () -> {
            if (!this.existTable(dbRoute, mapTable)) {
                String sql = ArchiveUtil.wrapSQL("create table " + mapTable + "(fid bigint primary key," + "ftaskid bigint," + "ftable_name varchar(50)," + "fmap_name varchar(50)," + "fcleanstatus varchar(1)" + ")", false, true);
                DB.execute(dbRoute, sql);
            }

        });
    }

    /**
     * Builds the pk table with fpk of the given key type and farchiveroute, plus one column per
     * archive index define. Each define's column gets its own single-column index, and a composite
     * index covers fpk and farchiveroute. Every statement is translated for the route's database
     * type.
     */
    public void createPkTable(final DBRoute dbRoute, String tableName, final PkTypeEnum type, final ArchiveIndexDefine[] archiveIndexDefines) throws SQLException {
        ArchiveName tn = ArchiveName.of(tableName);
        final String pkTable = tn.getArchivePkTable();
        ArchiveLockCreateCall.lockAndCall(pkTable, () -> {
            if (!this.existTable(dbRoute, pkTable)) {
                StringBuilder sql = (new StringBuilder(256)).append("create table ").append(pkTable).append("(fpk ").append(type.getValue()).append(", farchiveroute varchar(50) default ' '");
                // The capacity counts the composite index plus one index per define; a null
                // defines array leaves only the composite index.
                List<String> indexSQLList = new ArrayList<>(archiveIndexDefines == null ? 1 : archiveIndexDefines.length + 1);
                // The index name uses a generated id with =, + and / replaced by a, b and c, since
                // those characters cannot appear in an unquoted identifier.
                indexSQLList.add("create index ix_" + ID.genStringId().replaceAll("=", "a").replaceAll("\\+", "b").replaceAll("/", "c") + "_pkarchiveroute on " + pkTable + "(fpk,farchiveroute)");
                if (archiveIndexDefines != null && archiveIndexDefines.length > 0) {
                    int defineCount = archiveIndexDefines.length;

                    for(int i = 0; i < defineCount; ++i) {
                        ArchiveIndexDefine def = archiveIndexDefines[i];
                        sql.append(", ").append(def.getField()).append(' ');
                        // Each define type maps to a column type; for example, a STRING define
                        // named fcode appends ", fcode varchar(255) default ' '" and queues
                        // "create index ix_<id>_fcode". Any other type throws before any SQL runs,
                        // so no half-built table is left behind.
                        switch(def.getType()) {
                            case DATE:
                                sql.append("datetime");
                                break;
                            case INTEGER:
                                sql.append("int default 0");
                                break;
                            case LONG:
                                sql.append("bigint default 0");
                                break;
                            case STRING:
                                sql.append("varchar(255) default ' '");
                                break;
                            default:
                                throw new UnsupportedOperationException("XDB unsupported index field type: " + def.getType());
                        }

                        StringBuilder indexSQL = (new StringBuilder(64)).append("create index ix_").append(ID.genStringId().replaceAll("=", "a").replaceAll("\\+", "b").replaceAll("/", "c")).append('_').append(def.getField()).append(" on ").append(pkTable).append('(').append(def.getField()).append(')');
                        indexSQLList.add(indexSQL.toString());
                    }
                }

                sql.append(')');
                DBType dbType = DB.getDBType(dbRoute);
                // The prefix marks the statement as dialect SQL with sharding turned off, and
                // TransUtil.translate converts it for the route's database type.
                String ksql = "/*dialect*//*XDB:NO_SHARDING*/" + TransUtil.translate(sql.toString(), dbType.getValue());
                DB.execute(dbRoute, ksql);
                Iterator<String> indexSqlIterator = indexSQLList.iterator();

                while(indexSqlIterator.hasNext()) {
                    String otherSQL = indexSqlIterator.next();
                    // The indexes are created only after the table statement has run.
                    DB.execute(dbRoute, "/*dialect*//*XDB:NO_SHARDING*/" + TransUtil.translate(otherSQL, dbType.getValue()));
                }

            }
        });
    }

    public void backTable(DBRoute dbRoute, String tableName, String logicTable) throws SQLException {
    }

    public void copyStructureTable(DBRoute dbRoute, String newTableName, String likeTableName, String suffix, String logicSuffix) throws SQLException {
        ArchiveLockCreateCall.lockAndCall(newTableName, () -> {
            if (!this.existTable(dbRoute, newTableName)) {
                this.__docopyStructureTable(dbRoute, newTableName, likeTableName, suffix, logicSuffix);
            }
        });
    }

    /**
     * Copies the structure of likeTableName to newTableName on one route: the columns, then the
     * primary key if the source has one, then the secondary indexes. The suffix gets an underscore
     * prefix, so "3" becomes "_3".
     */
    private void __docopyStructureTable(DBRoute dbRoute, String newTableName, String likeTableName, String suffix, String logicSuffix) throws SQLException {
        suffix = '_' + suffix;
        Imeta meta = MetaFactory.getMeta(dbRoute);
        List<Column> columnList = meta.queryColumns(dbRoute, likeTableName);
        String createTableSQL = meta.createTableSql(newTableName, columnList);
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));
        PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTableName);
        // A source without a named primary-key index gets no primary-key statement, but its
        // secondary indexes are still copied.
        if (pkInfo.getIndexName() != null) {
            String createTablePK = meta.createPkIndexSql(newTableName, pkInfo, suffix, logicSuffix);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
        }

        List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, newTableName, likeTableName, pkInfo, suffix, logicSuffix);
        Iterator<CreateIndexSqlInfo> indexIterator = createIndexSqlInfoList.iterator();

        while(indexIterator.hasNext()) {
            CreateIndexSqlInfo indexInfo = indexIterator.next();
            String createIndexSql = indexInfo.getCreateIndexSql();
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
        }

    }
}
