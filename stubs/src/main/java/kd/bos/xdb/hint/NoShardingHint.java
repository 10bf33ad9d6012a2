// Stand-in for the host platform's sharding hint: marks a statement as not to be sharded.
package kd.bos.xdb.hint;

public class NoShardingHint {
    public static final String HINT = "/*XDB:NO_SHARDING*/";

    public static String genNoShardingSQL(String sql) {
        return HINT + sql;
    }
}
