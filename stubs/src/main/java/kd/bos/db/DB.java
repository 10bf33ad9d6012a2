// Stand-in for the host platform's database access: plain SQL on a route's database of the
// stand-in store, and id generation from one sequence per run.
package kd.bos.db;

import java.util.List;

import standin.data.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        Store.get().execute(route.getRouteKey(), sql, new Object[0]);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.get().execute(route.getRouteKey(), sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.get().execute(route.getRouteKey(), sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.get().execute(route.getRouteKey(), sql, params.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.get().query(route.getRouteKey(), sql, params, resultSet -> {
            try {
                return handler.handle(resultSet);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Whether the table exists on the route's database (names without case). */
    public static boolean exitsTableForManager(DBRoute route, String table) {
        return !Store.get().rows(route.getRouteKey(), "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(TABLE_NAME) = UPPER(?)", table).isEmpty();
    }

    /** The stand-in store shards no table, so every table is its own original. */
    public static String getOriginalsnapTableNameIfShardingTable(String table) {
        return table;
    }

    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
