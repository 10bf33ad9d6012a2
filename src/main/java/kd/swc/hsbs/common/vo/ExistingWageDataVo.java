/*
 * The stored wage rows of the divisions being synced, grouped as division id → policy year
 * ("yyyy") → row. A division without rows gives an empty map, so a first sync finds no year.
 */
package kd.swc.hsbs.common.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 已存在的社平工资、最低工资数据
 */
public class ExistingWageDataVo {
    private Map<Long, Map<String, DynamicObject>> avgWageMap = new HashMap<>();
    private Map<Long, Map<String, DynamicObject>> minWageMap = new HashMap<>();

    public void setAvgWageMap(Map<Long, Map<String, DynamicObject>> avgWageMap) {
        this.avgWageMap = avgWageMap;
    }

    public void setMinWageMap(Map<Long, Map<String, DynamicObject>> minWageMap) {
        this.minWageMap = minWageMap;
    }

    public Map<String, DynamicObject> getAvgWageByDivId(Long divId) {
        return avgWageMap.getOrDefault(divId, Collections.emptyMap());
    }

    public Map<String, DynamicObject> getMinWageByDivId(Long divId) {
        return minWageMap.getOrDefault(divId, Collections.emptyMap());
    }
}
