/*
 * Shared lookups of the schedule-plan configuration upgrade.
 */
package kd.swc.hsbs.business.basedata.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 调度计划配置创建服务
 */
public class SchConfigCreateService {
    /**
     * The schedule of each business row that has one: row id → schedule id.
     */
    public Map<Long, String> getBizIdAndSchIdMap(String entity, String schConfigKey, String scheduleKey) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        DynamicObject[] rows = helper.queryOriginalArray("id," + schConfigKey + "," + scheduleKey, new QFilter[0]);
        Map<Long, String> bizIdAndSchIdMap = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            String scheduleId = row.getString(scheduleKey);
            if (SWCStringUtils.isNotEmpty(scheduleId)) {
                bizIdAndSchIdMap.put(row.getLong("id"), scheduleId);
            }
        }
        return bizIdAndSchIdMap;
    }
}
