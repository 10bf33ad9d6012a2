// Stand-in for the host platform's system parameters: rows (key, value) of the stand-in entity
// bos_customparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemParamServiceHelper {
    /**
     * This stub queries the store on every call and keeps no cache, unlike the platform, which
     * serves these values from its cache.
     */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("bos_customparam").query("key,value",
                new QFilter[]{new QFilter("key", "in", param.getSearchKeySet())})) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }
}
