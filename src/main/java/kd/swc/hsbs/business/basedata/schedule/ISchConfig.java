/*
 * One kind of business data that is moved onto schedule-plan configurations by the upgrade: it
 * names which rows use which schedule, creates the configurations and writes their ids back, and
 * fills rows that the first pass left without a configuration.
 */
package kd.swc.hsbs.business.basedata.schedule;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 调度计划配置升级
 */
public interface ISchConfig {
    /**
     * 业务数据id与调度计划id
     */
    @Nullable
    Map<Long, String> getBizIdAndSchIdMap();

    /**
     * 组装参数并保存调度计划配置
     */
    void assembleParamAndSave(Map<Long, String> bizIdAndSchIdMap, DynamicObjectCollection planDys, Set<String> existSchCfgIds);

    /**
     * 补偿未关联调度计划配置的业务数据
     */
    void compensate();
}
