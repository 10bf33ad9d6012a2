/*
 * Shared lookups and steps of the schedule-plan configuration upgrade.
 */
package kd.swc.hsbs.business.basedata.schedule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /**
     * Moves one kind of business data onto schedule-plan configurations, in the steps ISchConfig
     * names; with no business row on a schedule there is nothing to do.
     */
    public void upgrade(ISchConfig schConfig) {
        // 业务数据id与调度计划id
        Map<Long, String> bizIdAndSchIdMap = schConfig.getBizIdAndSchIdMap();
        if (bizIdAndSchIdMap == null || bizIdAndSchIdMap.isEmpty()) {
            return;
        }
        Set<String> schIds = new HashSet<>(bizIdAndSchIdMap.values());
        // 调度计划
        DynamicObjectCollection planDys = new SWCDataServiceHelper("sch_schedule")
                .queryOriginalCollection("id,number,name,starttime,endtime", new QFilter("id", "in", schIds).toArray());
        // 已有调度计划配置的调度计划id
        Set<String> existSchCfgIds = new SWCDataServiceHelper("hsbs_schplancfg")
                .queryOriginalCollection("schedule", new QFilter("schedule", "in", schIds).toArray()).stream()
                .map(schCfg -> schCfg.getString("schedule")).collect(Collectors.toSet());
        // 组装参数并保存调度计划配置
        schConfig.assembleParamAndSave(bizIdAndSchIdMap, planDys, existSchCfgIds);
        // 补偿未关联调度计划配置的业务数据
        schConfig.compensate();
    }
}
