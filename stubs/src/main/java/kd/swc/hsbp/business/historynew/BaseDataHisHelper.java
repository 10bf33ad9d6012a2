// Stand-in for the salary platform's history-model helper: the current version of a record has
// iscurrentversion true.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    public static QFilter getAllHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getAllHisCurrFilter());
    }
}
