// Part of the stand-in data platform: the store. Every route key has its own H2 in-memory
// database, whose tables are created from the metadata when it is first opened. Objects are read
// whole (entries and multi-basedata rows included) and written back by id. Transactions are
// savepoints on the route connections: TX handles nest, and the outermost one commits.
package standin.data;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Store {
    private static final Store INSTANCE = new Store();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private final Deque<Handle> handles = new ArrayDeque<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = Meta.type(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        return type;
    }

    // ---------------------------------------------------------------- connections and tables

    public synchronized Connection connection(String route) {
        Connection connection = connections.get(route);
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1", "sa", "");
                connection.setAutoCommit(true);
                connections.put(route, connection);
                createTables(route, connection);
                if (!handles.isEmpty()) {
                    connection.setAutoCommit(false);
                    for (Handle handle : handles) {
                        handle.savepoints.put(connection, connection.setSavepoint());
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot open the store for route " + route, e);
            }
        }
        return connection;
    }

    /** Drops every table of every route and empties the stand-in state: a fresh store. */
    public synchronized void reset() {
        handles.clear();
        for (Connection connection : connections.values()) {
            try (Statement statement = connection.createStatement()) {
                connection.setAutoCommit(true);
                statement.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        List<String> routes = new ArrayList<>(connections.keySet());
        connections.clear();
        for (Runnable hook : RESET_HOOKS) {
            hook.run();
        }
        routes.forEach(this::connection);
    }

    private static final List<Runnable> RESET_HOOKS = new ArrayList<>();

    /** Stand-ins with state of their own register here to be emptied with the store. */
    public static void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    private void createTables(String route, Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (MainEntityType type : Meta.all().values()) {
                if (route.equals(type.getDBRouteKey())) {
                    createTable(statement, type, null);
                }
            }
            for (Map.Entry<String, Map<String, String>> table : Meta.rawTables(route).entrySet()) {
                List<String> columns = new ArrayList<>();
                table.getValue().forEach((column, sqlType) -> columns.add(column + " " + sqlType));
                statement.execute("CREATE TABLE IF NOT EXISTS " + table.getKey() + " (" + String.join(", ", columns) + ")");
            }
        }
    }

    private void createTable(Statement statement, DynamicObjectType type, DynamicObjectType owner) throws SQLException {
        List<String> columns = new ArrayList<>();
        String pk = type.getPrimaryKeyName();
        for (DynamicProperty property : type.propertyMap().values()) {
            if (property instanceof EntryProp) {
                createTable(statement, ((EntryProp) property).getItemType(), type);
            } else if (!"refid".equals(property.getKind())) {
                columns.add(property.getColumn() + " " + sqlType(property) + (property.getName().equals(pk) ? " PRIMARY KEY" : ""));
            }
        }
        if (type.getParentColumn() != null) {
            boolean textKey = "text".equals(owner.getProperty(owner.getPrimaryKeyName()).getKind());
            columns.add(type.getParentColumn() + " " + (textKey ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0"));
        }
        statement.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + String.join(", ", columns) + ")");
    }

    public static String sqlType(DynamicProperty property) {
        switch (property.getKind()) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "bool":
                return "CHAR(1) DEFAULT '0'";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "ref":
            case "hisref":
                return Meta.isTextKey(((BasedataProp) property).getBaseEntityId()) ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    // ---------------------------------------------------------------- reads

    public synchronized List<DynamicObject> loadAll(String entity) {
        MainEntityType type = type(entity);
        return read(type, connection(type.getDBRouteKey()), "", new Object[0]).rows;
    }

    public synchronized DynamicObject loadById(String entity, Object id) {
        MainEntityType type = type(entity);
        if (id == null) {
            return null;
        }
        Object key = Meta.isTextKey(entity) ? id.toString() : (Object) Values.toLong(id);
        List<DynamicObject> rows = read(type, connection(type.getDBRouteKey()), " WHERE fid = ?", new Object[]{key}).rows;
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static final class Read {
        final List<DynamicObject> rows = new ArrayList<>();
        final List<Object> parents = new ArrayList<>();
    }

    private Read read(DynamicObjectType type, Connection connection, String where, Object[] params) {
        Read read = new Read();
        String order = type.getProperty("seq") != null ? " ORDER BY fseq, " : " ORDER BY ";
        String sql = "SELECT * FROM " + type.getAlias() + where + order + type.getProperty(type.getPrimaryKeyName()).getColumn();
        Map<Object, DynamicObject> byKey = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                Map<String, DynamicProperty> byColumn = new HashMap<>();
                for (DynamicProperty property : type.propertyMap().values()) {
                    if (!(property instanceof EntryProp) && !"refid".equals(property.getKind())) {
                        byColumn.put(property.getColumn().toUpperCase(), property);
                    }
                }
                ResultSetMetaData columns = resultSet.getMetaData();
                while (resultSet.next()) {
                    DynamicObject row = new DynamicObject(type);
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        DynamicProperty property = byColumn.get(columns.getColumnLabel(i).toUpperCase());
                        if (property != null) {
                            row.set(property.getName(), fromColumn(resultSet.getObject(i)));
                        }
                    }
                    read.rows.add(row);
                    read.parents.add(type.getParentColumn() == null ? null : resultSet.getObject(type.getParentColumn()));
                    byKey.put(row.getPkValue(), row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        if (read.rows.isEmpty()) {
            return read;
        }
        String pkColumn = type.getProperty(type.getPrimaryKeyName()).getColumn();
        for (DynamicProperty property : type.propertyMap().values()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                Read children = read(itemType, connection,
                        " WHERE " + itemType.getParentColumn() + " IN (SELECT " + pkColumn + " FROM " + type.getAlias() + where + ")", params);
                for (int i = 0; i < children.rows.size(); i++) {
                    DynamicObject owner = byKey.get(keyOf(type, children.parents.get(i)));
                    if (owner != null) {
                        owner.getDynamicObjectCollection(property.getName()).add(children.rows.get(i));
                    }
                }
            }
        }
        return read;
    }

    private static Object keyOf(DynamicObjectType type, Object column) {
        return "text".equals(type.getProperty(type.getPrimaryKeyName()).getKind()) ? String.valueOf(column) : (Object) Values.toLong(column);
    }

    private static Object fromColumn(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal stripped = ((BigDecimal) value).stripTrailingZeros();
            return new BigDecimal(stripped.toPlainString());
        }
        return value;
    }

    // ---------------------------------------------------------------- writes

    /** Inserts each object, or updates it when its id is stored; an empty id gets a new id. */
    public synchronized void save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        if (!(type instanceof MainEntityType)) {
            throw new IllegalArgumentException("Not an entity object: " + type.getName());
        }
        Connection connection = connection(((MainEntityType) type).getDBRouteKey());
        Object pk = object.getPkValue();
        if (Values.isEmpty(pk)) {
            pk = Meta.isTextKey(type.getName()) ? String.valueOf(nextId()) : (Object) nextId();
            object.set(type.getPrimaryKeyName(), pk);
        }
        boolean exists = count(connection, "SELECT COUNT(*) FROM " + type.getAlias() + " WHERE fid = ?", pk) > 0;
        write(connection, type, object, null, exists);
        saveChildren(connection, type, object);
    }

    private void saveChildren(Connection connection, DynamicObjectType type, DynamicObject object) {
        for (DynamicProperty property : type.propertyMap().values()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                deleteRows(connection, itemType, itemType.getParentColumn() + " = ?", object.getPkValue());
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    if (Values.isEmpty(row.getPkValue())) {
                        row.set(itemType.getPrimaryKeyName(), nextId());
                    }
                    if (itemType.getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    write(connection, itemType, row, object.getPkValue(), false);
                    saveChildren(connection, itemType, row);
                }
            }
        }
    }

    private void write(Connection connection, DynamicObjectType type, DynamicObject object, Object parent, boolean update) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DynamicProperty property : type.propertyMap().values()) {
            if (property instanceof EntryProp || "refid".equals(property.getKind())) {
                continue;
            }
            columns.add(property.getColumn());
            params.add(toColumn(property, object.getRaw(property.getName())));
        }
        if (parent != null) {
            columns.add(type.getParentColumn());
            params.add(parent);
        }
        String sql;
        if (update) {
            sql = "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE fid = ?";
            params.add(object.getPkValue());
        } else {
            sql = "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        }
        execute(connection, sql, params.toArray());
    }

    private static Object toColumn(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case "bool":
                return Values.toBoolean(value) ? "1" : "0";
            case "ref":
            case "hisref":
                return Values.refId(value, (BasedataProp) property);
            case "text":
            case "mtext":
                return value == null ? "" : value;
            default:
                return value;
        }
    }

    /** Deletes the objects with these ids, with their entry and multi-basedata rows. */
    public synchronized int delete(String entity, Collection<?> ids) {
        MainEntityType type = type(entity);
        Connection connection = connection(type.getDBRouteKey());
        int deleted = 0;
        for (Object id : ids) {
            Object key = Meta.isTextKey(entity) ? String.valueOf(id) : (Object) Values.toLong(id);
            deleted += deleteRows(connection, type, "fid = ?", key);
        }
        return deleted;
    }

    private int deleteRows(Connection connection, DynamicObjectType type, String where, Object param) {
        for (DynamicProperty property : type.propertyMap().values()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                deleteRows(connection, itemType, itemType.getParentColumn() + " IN (SELECT "
                        + type.getProperty(type.getPrimaryKeyName()).getColumn() + " FROM " + type.getAlias() + " WHERE " + where + ")", param);
            }
        }
        return execute(connection, "DELETE FROM " + type.getAlias() + " WHERE " + where, new Object[]{param});
    }

    // ---------------------------------------------------------------- plain SQL

    public synchronized int execute(String route, String sql, Object[] params) {
        Connection connection = connection(route);
        int count = execute(connection, sql, params);
        if (sql.replaceAll("/\\*.*?\\*/", "").trim().toLowerCase().matches("^(create|alter|drop)\\b[\\s\\S]*")) {
            renewSavepoints(connection);
        }
        return count;
    }

    public synchronized <T> T query(String route, String sql, Object[] params, Function<ResultSet, T> handler) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.apply(resultSet);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The rows of a query as maps of lower-case column names to values. */
    public synchronized List<Map<String, Object>> rows(String route, String sql, Object... params) {
        return query(route, sql, params, resultSet -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try {
                ResultSetMetaData columns = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        row.put(columns.getColumnLabel(i).toLowerCase(), fromColumn(resultSet.getObject(i)));
                    }
                    rows.add(row);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return rows;
        });
    }

    public Collection<String> routes() {
        return new ArrayList<>(connections.keySet());
    }

    private static int execute(Connection connection, String sql, Object[] params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static long count(Connection connection, String sql, Object param) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, new Object[]{param});
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Date && !(param instanceof Timestamp)) {
                param = new Timestamp(((Date) param).getTime());
            } else if (param instanceof Character) {
                param = param.toString();
            }
            statement.setObject(i + 1, param);
        }
    }

    // ---------------------------------------------------------------- transactions

    /** A transaction handle: a savepoint on each route connection that it touched. */
    public static final class Handle {
        private final Map<Connection, Savepoint> savepoints = new HashMap<>();
        private boolean rollback;
    }

    public synchronized Handle begin() {
        Handle handle = new Handle();
        try {
            for (Connection connection : connections.values()) {
                connection.setAutoCommit(false);
                handle.savepoints.put(connection, connection.setSavepoint());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        handles.push(handle);
        return handle;
    }

    public synchronized void markRollback(Handle handle) {
        handle.rollback = true;
    }

    public synchronized void end(Handle handle) {
        if (!handles.remove(handle)) {
            return;
        }
        try {
            if (handle.rollback) {
                for (Map.Entry<Connection, Savepoint> savepoint : handle.savepoints.entrySet()) {
                    savepoint.getKey().rollback(savepoint.getValue());
                }
            }
            if (handles.isEmpty()) {
                for (Connection connection : connections.values()) {
                    connection.commit();
                    connection.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DDL commits in H2: the open handles start again from the committed state. */
    private void renewSavepoints(Connection connection) {
        try {
            for (Handle handle : handles) {
                handle.savepoints.put(connection, connection.setSavepoint());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
