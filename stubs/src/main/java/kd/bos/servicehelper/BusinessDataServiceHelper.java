// Stand-in for the host platform's business data helper over the stand-in store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    /**
     * Unlike the platform, which loads only the selected fields, this stub ignores select and
     * returns whole objects.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return new HRBaseServiceHelper(entity).load(select, filters);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return new HRBaseServiceHelper(entity).query(select, filters, orderBy, top);
    }
}
