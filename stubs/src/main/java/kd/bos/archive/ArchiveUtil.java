// Stand-in for the host platform's archive SQL helper: wrapSQL marks a statement as dialect SQL and/or as not to be sharded.
package kd.bos.archive;

import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

public class ArchiveUtil {
    /** Adds the no-sharding hint, then the dialect hint, each when asked for and not yet there. */
    public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
        if (noSharding && !sql.contains(NoShardingHint.HINT)) {
            sql = NoShardingHint.genNoShardingSQL(sql);
        }
        if (dialect && !sql.contains(KSQL.DIALECT)) {
            sql = KSQL.dialect(sql);
        }
        return sql;
    }
}
