/*
 * Read and check helpers for social insurance base-fetch configurations and the base-fetch items
 * they point to. Lookups turn config ids, or another config field, into item id, number and name
 * maps. A name-keyed table lets the item name on a config be replaced with the item id. The
 * duplicate check collects incoming configs by country and item into a table. It then overlays
 * matching stored configs that are in effect and flags any incoming config whose business object
 * id differs from the one held for that pair. Query failures in the item lookups are wrapped in
 * KDBizException.
 */
package kd.swc.hsbs.business.insurance.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.common.enums.HSBSErrorInfoEnum;

/**
* 社保基数取数配置服务
*/
public class SInsurBaseFetchCfgService {

    private static final Log log = LogFactory.getLog(SInsurBaseFetchCfgService.class);

    /**
     * 根据基数取数配置id获取对应的基数取数项信息
     * @param insuranceBaseFetchCfgIds 基数取数配置Ids
     * @param status 0:查询全部基数取数配置，其他:按传入id查询
     * @return 基数取数配置id及对应的基数取数项信息
     */
    public static Map<String, Map<String, String>> getBaseFetchItemInfoByCfg(Collection<Long> insuranceBaseFetchCfgIds, int status) {
        // Keys the result by config id, as a string.
        return getBaseFetchItemDetailByCfg(insuranceBaseFetchCfgIds, status, "id");
    }

    /**
     * 根据基数取数配置获取对应的基数取数项信息
     * @param insuranceBaseFetchCfgIds 基数取数配置Ids
     * @param status 0:查询全部基数取数配置，其他:按传入id查询
     * @param fieldKey 作为结果key的配置字段
     * @return 配置字段值及对应的基数取数项信息
     */
    public static Map<String, Map<String, String>> getBaseFetchItemDetailByCfg(Collection<Long> insuranceBaseFetchCfgIds, int status, String fieldKey) {
        HRBaseServiceHelper baseFetchCfgHelper = new HRBaseServiceHelper("hsbs_sinsbsfetchcfg");
        QFilter filter = null;
        // Status 0 uses an always-true filter and ignores the id collection. Any other status
        // filters by the given ids.
        if (status == 0) {
            filter = new QFilter("1","=",1);
        } else {
            filter = new QFilter("id", "in", insuranceBaseFetchCfgIds);
        }
        DynamicObjectCollection baseCfgFetchDys = baseFetchCfgHelper.queryOriginalCollection(
                "id,number,basefetchitem",
                filter.toArray());
        if (baseCfgFetchDys == null || baseCfgFetchDys.size() == 0) {
            return new HashMap<>(0);
        }

        // Rows whose type lacks fieldKey are dropped. The key is that field as a string and the
        // value is the item id. On a duplicate key the first row wins, so two configs sharing a
        // number give only the first one's item when fieldKey is "number".
        Map<String, Long> baseFetchCfgMap = baseCfgFetchDys.stream()
                .filter(baseCfgFetchDy -> baseCfgFetchDy.getDynamicObjectType().getProperties().containsKey(fieldKey))
                .collect(Collectors.toMap(baseCfgFetchDy -> baseCfgFetchDy.getString(fieldKey),
                        baseCfgFetchDy -> baseCfgFetchDy.getLong("basefetchitem"),
                        (oldVal, newVal) -> oldVal));
        // 查询基数取数项信息
        Map<Long, Map<String, String>> baseFetchItemInfo = getBaseFetchItemInfoByStatus(baseFetchCfgMap.values(), 1);

        Map<String, Map<String, String>> baseFetchCfgInfo = new HashMap<>(baseFetchItemInfo.size());
        for (Map.Entry<String, Long> baseFetchCfgInfoEntry : baseFetchCfgMap.entrySet()) {
            // A config whose item was not found, for example a deleted one, is left out of the
            // result.
            Map<String, String> baseFetchItemDetailInfo = baseFetchItemInfo.get(baseFetchCfgInfoEntry.getValue());
            if (baseFetchItemDetailInfo == null) {
                continue;
            }
            baseFetchCfgInfo.put(baseFetchCfgInfoEntry.getKey(), baseFetchItemDetailInfo);
        }
        return baseFetchCfgInfo;
    }

    /**
     * 根据基数取数项获取基数取数项编码、名称信息
     * @param inputInsuranceBaseFetchItemIds 基数取数项Id
     * @param status 0:查询全部基数取数项，其他:按传入id查询
     * @return 基数取数项编码、名称信息
     */
    public static Map<Long, Map<String, String>> getBaseFetchItemInfoByStatus(Collection<Long> inputInsuranceBaseFetchItemIds,
                                                                              int status) {
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        try {
            HRBaseServiceHelper baseFetchItemHelper = new HRBaseServiceHelper("sitbs_basefetchitem");
            QFilter qFilter;
            if (status == 0) {
                qFilter = new QFilter("1", "=", 1);
            } else {
                qFilter = new QFilter("id", "in", inputInsuranceBaseFetchItemIds);
            }
            // 查询字段：基数取数项的id/名称/编码
            DynamicObject[] baseFetchItemDys = baseFetchItemHelper.query("id,name,number", qFilter.toArray());
            if (baseFetchItemDys != null) {
                for (DynamicObject baseFetchItemDy : baseFetchItemDys) {
                    Map<String, String> fieldMap = new HashMap<>(16);
                    fieldMap.put("number", baseFetchItemDy.getString("number"));
                    fieldMap.put("name", baseFetchItemDy.getString("name"));
                    fieldMap.put("id", baseFetchItemDy.getString("id"));
                    resultMap.put(baseFetchItemDy.getLong("id"), fieldMap);
                }
            }
        } catch (Exception ex) {
            log.error("SInsurBaseFetchCfgService.getBaseFetchItemInfoByStatus: query base error, ", ex);
            // Any failure is logged and rethrown as KDBizException with the original as its cause.
            throw new KDBizException(ex, new ErrorCode("", ex.toString()));
        }
        log.info("SInsurBaseFetchCfgService.getBaseFetchItemInfoByStatus: resultMap is {}", resultMap.toString());
        return resultMap;
    }

    /**
     * 根据基数取数项名称获取基数取数项信息
     * @param baseFetchItemNames 基数取数项名称
     * @return 基数取数项id/编码/名称/状态/启用信息
     */
    public static Table<String, String, Object> getBaseFetchItemInfoByName(Collection<String> baseFetchItemNames) {
        // Row key is the item name. Columns are name, number, id, status and enable. Items sharing
        // a name overwrite each other's cells, so the last one queried wins.
        HashBasedTable<String, String, Object> table = HashBasedTable.create();
        try {
            HRBaseServiceHelper baseFetchItemHelper = new HRBaseServiceHelper("sitbs_basefetchitem");
            QFilter qFilter = new QFilter("name", "in", baseFetchItemNames);
            // 查询字段：基数取数项的id/名称/编码/生效状态/启用状态
            DynamicObject[] baseFetchItemDys = baseFetchItemHelper.query("id,name,number,status,enable", qFilter.toArray());
            if (baseFetchItemDys == null || baseFetchItemDys.length == 0) {
                return table;
            }
            for (DynamicObject baseFetchItemDy : baseFetchItemDys) {
                String name = baseFetchItemDy.getString("name");
                String number = baseFetchItemDy.getString("number");
                // The name and number cells are written only when non-null. The id, status and
                // enable cells are always written.
                if (name != null) {
                    table.put(name, "name", name);
                }
                if (number != null) {
                    table.put(name, "number", number);
                }
                table.put(name, "id", baseFetchItemDy.getLong("id"));
                table.put(name, "status", baseFetchItemDy.getString("status"));
                table.put(name, "enable", baseFetchItemDy.getString("enable"));
            }
        } catch (Exception ex) {
            log.error("SInsurBaseFetchCfgService.getBaseFetchItemInfoByStatus: query base error, ", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.toString()));
        }
        return table;
    }

    /**
     * 更新基数取数配置中的基数取数项为真实数据
     * @param baseFetchCfgDys 基数取数配置
     * @param baseFetchItemInfoTable 基数取数项信息表
     */
    public static void updateBaseFetchItem(Collection<DynamicObject> baseFetchCfgDys, Table<String, String, Object> baseFetchItemInfoTable) {
        // Nothing is changed when either input is null.
        if(baseFetchCfgDys == null || baseFetchItemInfoTable == null){
            return;
        }
        for (DynamicObject baseFetchCfgDy : baseFetchCfgDys) {
            if (!baseFetchCfgDy.getDataEntityType().getProperties().containsKey("basefetchitemname")) {
                // 不存在基数取数项名称字段
                continue;
            }
            // Looks up the row keyed by the config's item name. The id is set only when a Long is
            // present, otherwise basefetchitem keeps its value.
            Object baseFetchItemPkId = baseFetchItemInfoTable.get(baseFetchCfgDy.getString("basefetchitemname"), "id");
            if (baseFetchItemPkId instanceof Long) {
                // 将名称替换成id
                baseFetchCfgDy.set("basefetchitem", baseFetchItemPkId);
            }
        }
    }

    /**
     * 校验【国家、基数取数项】相同的基数取数配置是否重复
     * enable 操作校验已审核的数据，changesave 与 confirmchange 操作校验全部数据，其他操作不校验；
     * 校验数据与数据库中已生效的同【国家、基数取数项】数据比对，boid 不同则提示错误
     * @param dataEntities 原始单据数据
     * @param operateKey 业务操作key
     * @return 重复的单据数据及错误信息
     */
    public static Map<ExtendedDataEntity,String> getRepetitiveExtendedDataEntity(ExtendedDataEntity[] dataEntities, String operateKey) {
        // 以【国家】【基数取数项】为行列索引存储配置数据
        HashBasedTable<Long, Long, DynamicObject> countryBaseFetchItemAndExEntityMap = HashBasedTable.create();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cfgInfoDy = dataEntity.getDataEntity();
            boolean isHistorySave = "changesave".equals(operateKey) || "confirmchange".equals(operateKey);
            // enable 操作只取已审核数据，其他操作仅变更保存与确认变更时校验
            if ("enable".equals(operateKey) ? "C".equals(cfgInfoDy.getString("status")) : isHistorySave) {
                long countryId = cfgInfoDy.getLong("country.id");
                long baseFetchItemId = cfgInfoDy.getLong("basefetchitem");
                // 同【国家】【基数取数项】只保留首条
                if (countryBaseFetchItemAndExEntityMap.get(countryId, baseFetchItemId) != null) {
                    continue;
                }
                countryBaseFetchItemAndExEntityMap.put(countryId, baseFetchItemId, cfgInfoDy);
            }
        }
        if (!countryBaseFetchItemAndExEntityMap.isEmpty()) {
            // 查询数据库中【国家】【基数取数项】都相同的已生效数据
            List<DynamicObject> insurCfgDys = queryRepetitiveExtendedDataEntity(countryBaseFetchItemAndExEntityMap);
            for (DynamicObject insurCfgDy : insurCfgDys) {
                long countryId = insurCfgDy.getLong("country.id");
                long baseFetchItemId = insurCfgDy.getLong("basefetchitem");
                countryBaseFetchItemAndExEntityMap.put(countryId, baseFetchItemId, insurCfgDy);
            }
        }

        Map<ExtendedDataEntity, String> errExtendedDataEntityMap = new LinkedHashMap<>(dataEntities.length);
        if (countryBaseFetchItemAndExEntityMap.isEmpty()) {
            return errExtendedDataEntityMap;
        }

        // 查询基数取数项信息，用于构造错误信息中的基数取数项名称
        Map<Long, Map<String, String>> baseFetchItemInfo =
                getBaseFetchItemInfoByStatus(countryBaseFetchItemAndExEntityMap.columnKeySet(), 1);
        // 判断是否符合业务规则，如有不符合则进行提示
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject insurCfgDy = dataEntity.getDataEntity();
            Long currBaseFetchCfgBoID = insurCfgDy.getLong("boid");
            long countryId = insurCfgDy.getLong("country.id");
            long baseFetchItemId = insurCfgDy.getLong("basefetchitem");
            DynamicObject storeBaseFetchItemCfgDy =
                    countryBaseFetchItemAndExEntityMap.get(countryId, baseFetchItemId);
            // A cell holding the same business object id is the entity itself, or its own stored
            // version, so it is allowed. The loop checks every entity whose pair has a cell. For
            // example, two incoming configs with boid 1 and 2 on the same pair and nothing stored:
            // the cell holds boid 1, so boid 2 gets an error naming the boid 1 config.
            if (storeBaseFetchItemCfgDy == null || currBaseFetchCfgBoID.equals(storeBaseFetchItemCfgDy.getLong("boid"))) {
                continue;
            }
            // If the item is not found, the name passed to the message is null.
            String baseFetchItemName = baseFetchItemInfo.getOrDefault(baseFetchItemId, Collections.emptyMap()).get("name");
            String errInfo = HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_ITEM_CFG_REPETITIVE.getInfo(
                    baseFetchItemName, storeBaseFetchItemCfgDy.getString("name"));
            errExtendedDataEntityMap.put(dataEntity, errInfo);
        }
        return errExtendedDataEntityMap;
    }

    /**
     * 获取符合【国家】【基数取数项】都相同并且当前已生效的数据
     * @param countryBaseFetchItemAndExEntityMap 以【国家】【基数取数项】为行列索引的配置数据
     * @return 数据库中匹配的已生效配置数据
     */
    public static List<DynamicObject> queryRepetitiveExtendedDataEntity(HashBasedTable<Long, Long, DynamicObject>
                                                                                countryBaseFetchItemAndExEntityMap) {
        if (countryBaseFetchItemAndExEntityMap == null || countryBaseFetchItemAndExEntityMap.isEmpty()) {
            return new ArrayList<>(0);
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_sinsbsfetchcfg");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // Further narrowed by BaseDataHisHelper.addHisCurrFilter on top of the enabled and audited
        // conditions.
        BaseDataHisHelper.addHisCurrFilter(filter);

        // The two IN lists match every country–item combination. With pairs (A,X) and (B,Y), rows
        // for (A,Y) also come back, and the loop below removes them.
        filter.and("country", "in", countryBaseFetchItemAndExEntityMap.rowMap().keySet());
        filter.and("basefetchitem", "in", countryBaseFetchItemAndExEntityMap.columnMap().keySet());
        DynamicObjectCollection sinsurCfgDys = helper.queryOriginalCollection("country.id,basefetchitem,name,boid", filter.toArray());
        if (sinsurCfgDys == null || sinsurCfgDys.size() == 0) {
            return new ArrayList<>(0);
        }
        Iterator<DynamicObject> iterator = sinsurCfgDys.iterator();
        while (iterator.hasNext()) {
            DynamicObject sinsurCfgDy = iterator.next();
            long countryId = sinsurCfgDy.getLong("country.id");
            long baseFetchItemId = sinsurCfgDy.getLong("basefetchitem");
            // Rows with a zero id, or whose pair is not in the table, are removed from the
            // returned collection in place.
            if (countryId == 0 || baseFetchItemId == 0 || countryBaseFetchItemAndExEntityMap.get(countryId, baseFetchItemId) == null) {
                iterator.remove();
            }
        }
        return sinsurCfgDys;
    }

    /**
     * 按 boid 获取当前版本的基数取数配置数据
     */
    public static Map<Long, DynamicObject> getModifyNotAllowedCfgData(List<Long> cfgBoIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_sinsbsfetchcfg");
        QFilter filter = new QFilter("boid", "in", cfgBoIds);
        // Only the current version of each business object is loaded.
        filter.and("iscurrentversion","=",Boolean.TRUE);
        DynamicObject[] cfgData = helper.loadDynamicObjectArray(filter.toArray());
        if (cfgData == null) {
            return new HashMap<>(0);
        }
        // If several rows share a boid, the first one is kept.
        return Arrays.stream(cfgData).collect(Collectors.toMap(cfgDy -> cfgDy.getLong("boid"), cfgDy -> cfgDy,
                                                    (oldVal, newVal)-> oldVal));
    }
}
