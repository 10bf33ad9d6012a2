// Stand-in for the salary platform's constants: the route of the salary database.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public class SWCConstants {
    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");
}
