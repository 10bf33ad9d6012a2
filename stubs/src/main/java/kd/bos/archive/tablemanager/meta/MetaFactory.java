// Stand-in for the host platform's metadata dialect factory: every route of the stand-in store is H2, read through INFORMATION_SCHEMA.
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import standin.data.Store;

public class MetaFactory {
    private static final Imeta H2 = new H2Meta();

    /**
     * The route is ignored in this stub and the H2 dialect is given for every database, whereas
     * the platform's factory gives the dialect of the database that the route points to.
     */
    public static Imeta getMeta(DBRoute route) {
        return H2;
    }

    /** H2: names are matched without case; copied keys, and indexes copied beside their source, are renamed with logicSuffix and suffix. */
    private static final class H2Meta implements Imeta {
        @Override
        public List<Column> queryColumns(DBRoute route, String table) {
            List<Column> columns = new ArrayList<>();
            for (Map<String, Object> row : Store.get().rows(route.getRouteKey(), "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,"
                    + " NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT, REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION", table)) {
                String type = (String) row.get("data_type");
                if (type.startsWith("CHARACTER")) {
                    type += "(" + row.get("character_maximum_length") + ")";
                } else if ("NUMERIC".equals(type) || "DECIMAL".equals(type)) {
                    type += "(" + row.get("numeric_precision") + "," + row.get("numeric_scale") + ")";
                }
                String definition = type + (row.get("column_default") == null ? "" : " DEFAULT " + row.get("column_default"))
                        + ("NO".equals(row.get("is_nullable")) ? " NOT NULL" : "");
                columns.add(new Column((String) row.get("column_name"), definition, (String) row.get("remarks")));
            }
            return columns;
        }

        @Override
        public PkInfo queryPkInfo(DBRoute route, String table) {
            String name = null;
            List<String> columns = new ArrayList<>();
            for (Map<String, Object> row : Store.get().rows(route.getRouteKey(), "SELECT c.CONSTRAINT_NAME, i.COLUMN_NAME"
                    + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN INFORMATION_SCHEMA.INDEX_COLUMNS i"
                    + " ON i.INDEX_SCHEMA = c.INDEX_SCHEMA AND i.INDEX_NAME = c.INDEX_NAME"
                    + " WHERE c.CONSTRAINT_TYPE = 'PRIMARY KEY' AND c.TABLE_SCHEMA = 'PUBLIC' AND UPPER(c.TABLE_NAME) = UPPER(?)"
                    + " ORDER BY i.ORDINAL_POSITION", table)) {
                name = (String) row.get("constraint_name");
                columns.add((String) row.get("column_name"));
            }
            return new PkInfo(name, columns);
        }

        @Override
        public List<IndexInfo> queryIndexInfos(DBRoute route, String table) {
            Map<String, IndexInfo> indexes = new LinkedHashMap<>();
            for (Map<String, Object> row : Store.get().rows(route.getRouteKey(), "SELECT x.INDEX_NAME, x.INDEX_TYPE_NAME, c.COLUMN_NAME"
                    + " FROM INFORMATION_SCHEMA.INDEXES x JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c"
                    + " ON c.INDEX_SCHEMA = x.INDEX_SCHEMA AND c.INDEX_NAME = x.INDEX_NAME"
                    + " WHERE x.INDEX_TYPE_NAME <> 'PRIMARY KEY' AND x.TABLE_SCHEMA = 'PUBLIC' AND UPPER(x.TABLE_NAME) = UPPER(?)"
                    + " ORDER BY x.INDEX_NAME, c.ORDINAL_POSITION", table)) {
                indexes.computeIfAbsent((String) row.get("index_name"), name -> new IndexInfo(name,
                        "UNIQUE INDEX".equals(row.get("index_type_name")), new ArrayList<>())).getColumns().add((String) row.get("column_name"));
            }
            return new ArrayList<>(indexes.values());
        }

        @Override
        public String createTableSql(String table, List<Column> columns) {
            List<String> definitions = new ArrayList<>();
            columns.forEach(column -> definitions.add(column.getColumnName() + " " + column.getDefinition()));
            return "CREATE TABLE " + table + " (" + String.join(", ", definitions) + ")";
        }

        @Override
        public String createPkIndexSql(String table, PkInfo pkInfo, String suffix, String logicSuffix) {
            return "ALTER TABLE " + table + " ADD CONSTRAINT " + rename(pkInfo.getIndexName(), suffix, logicSuffix)
                    + " PRIMARY KEY (" + String.join(", ", pkInfo.getColumns()) + ")";
        }

        /**
         * An index name is unique in one H2 database: a copy beside its source (newTable is already on route) gets the
         * names renamed with the suffixes, a copy into another database (an archive route) keeps the source's names.
         */
        @Override
        public List<CreateIndexSqlInfo> createIndexSql(DBRoute route, String newTable, String likeTable, PkInfo pkInfo, String suffix,
                String logicSuffix) {
            boolean beside = !newTable.equalsIgnoreCase(likeTable) && DB.exitsTableForManager(route, newTable);
            List<CreateIndexSqlInfo> statements = new ArrayList<>();
            for (IndexInfo index : queryIndexInfos(route, likeTable)) {
                String name = beside ? rename(index.getIndexName(), suffix, logicSuffix) : index.getIndexName();
                statements.add(new CreateIndexSqlInfo(createIndexSql(newTable, new IndexInfo(name, index.isUnique(), index.getColumns()))));
            }
            return statements;
        }

        @Override
        public String createIndexSql(String table, IndexInfo index) {
            return "CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + index.getIndexName() + " ON " + table
                    + " (" + String.join(", ", index.getColumns()) + ")";
        }

        private static String rename(String name, String suffix, String logicSuffix) {
            return name + Objects.toString(logicSuffix, "") + Objects.toString(suffix, "");
        }

        @Override
        public String alterCommentSql(String table, Column column) {
            return "COMMENT ON COLUMN " + table + "." + column.getColumnName() + " IS '" + column.getColumnComment().replace("'", "''") + "'";
        }

        @Override
        public void dropPkIndex(DBRoute route, String table, String index) {
            DB.execute(route, "ALTER TABLE " + table + " DROP CONSTRAINT " + index);
        }

        @Override
        public void dropColumn(DBRoute route, String table, String column) {
            DB.execute(route, "ALTER TABLE " + table + " DROP COLUMN " + column);
        }

        @Override
        public void dropIndex(DBRoute route, String table, String index) {
            DB.execute(route, "DROP INDEX " + index);
        }

        @Override
        public void addColumn(DBRoute route, String table, Column column) {
            DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN " + column.getColumnName() + " " + column.getDefinition());
        }
    }
}
