/*
 * Looks up one record of the hsbs_bizdataobjrule entity with a filter the caller supplies and
 * wraps the outcome in a map. The map always carries a "success" flag, and "data" holds the record
 * only when one was found.
 */
package kd.swc.hsbs;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class BizDataRuleHelper {
    private static final Log LOGGER = LogFactory.getLog(BizDataRuleHelper.class);
    private static final String HSBS_BIZ_DATA_OBJ_RULE = "hsbs_bizdataobjrule";
    private static final SWCDataServiceHelper HSBS_BIZ_DATA_RULE_HELPER = new SWCDataServiceHelper(HSBS_BIZ_DATA_OBJ_RULE);
    public static Map<String,Object> getBizDataRuleObj(QFilter qFilter) {
        Map<String,Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        // Selects every property the entity declares and passes the single filter as a one-element
        // array, so at most one record comes back.
        DynamicObject ruleObj = HSBS_BIZ_DATA_RULE_HELPER.queryOne(SWCEntityServiceHelper.getSelectProperties(HSBS_BIZ_DATA_OBJ_RULE),
                new QFilter[]{qFilter});
        if (!SWCObjectUtils.isEmpty(ruleObj)) {
            LOGGER.info(String.valueOf(ruleObj.getLong("id")));
            result.put("data", ruleObj);
        } else {
            // When nothing matches, "success" is turned to false and no "data" key is added.
            result.put("success", Boolean.FALSE);
        }
        return result;
    }

}
