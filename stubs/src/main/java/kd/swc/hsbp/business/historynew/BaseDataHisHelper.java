// Stand-in for the salary platform's history-model helper. A business object (boid) has version
// records (own id, iscurrentversion false) and one current record, whose id is the boid, with
// iscurrentversion true and sourcevid naming the version it holds.
package kd.swc.hsbp.business.historynew;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import standin.data.Store;

public class BaseDataHisHelper {
    public static QFilter getAllHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getAllHisCurrFilter());
    }

    /**
     * Saves each object as a new version of its boid (a new id when it has none) and makes it
     * current: the current record takes its values, and the version it replaced stays a version.
     */
    public static void createDataVersions(List<DynamicObject> versions, Object options) {
        for (DynamicObject version : versions) {
            version.set("iscurrentversion", Boolean.FALSE);
            Store.get().save(version);
            DynamicObject current = new DynamicObject(version.getDataEntityType());
            HRDynamicObjectUtils.copy(version, current);
            current.set("id", version.get("boid"));
            current.set("sourcevid", version.getPkValue());
            current.set("iscurrentversion", Boolean.TRUE);
            Store.get().save(current);
        }
    }
}
