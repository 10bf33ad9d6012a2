// Stand-in for the salary platform's batch SQL helper.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SWCDbUtil {
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        DB.executeBatch(route, sql, params);
    }
}
