/*
 * Keeps the hsbs_fetchconfigitem rows that link fetch items to one of three configuration kinds,
 * and checks those links and the condition expressions of fetch configurations. A configtype code
 * picks the kind: "0" is plain (fetchconfig), "1" is result (resultfetchconfig) and anything else
 * is plug-in (custfetchconfig). Writers delete a configuration's rows and then recreate them.
 * Checkers query the link table and the three configuration entities and report through
 * FetchItemCheckResultVo codes. Cycle checks build lookup maps up front and then walk
 * item-to-configuration chains recursively. The expression checks split the logic text into tokens
 * and run in a fixed order from checkConditionLogic; each returns "" on success or a localized
 * message.
 */
package kd.swc.hsbs.business.basedata.fetchconfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.FetchConditionEntryFieldEnum;
import kd.swc.hsbp.common.enums.ResultFetchStrategyEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 取数项目工具类
 */
public class FetchConfigHelper {
    /**
     * Full-width bracket pair that assembleFetchItemStr puts around each item name.
     */
    private static final char LEFT_MID_BRACKET = '\u3010';
    private static final char RIGHT_MID_BRACKET = '\u3011';
    /**
     * Keys of the map built by assembleEntryFieldMap. Each key goes to
     * FetchConditionEntryFieldEnum.getDesc for the label shown when that field is empty.
     */
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_VALUETYPE = "valuetype";
    private static final String KEY_COMPAREVALUE = "comparevalue";

    /**
     * 保存取数项目详情信息
     * @param list 取数项目详情信息串
     */
    public static void saveFetchConfigItem(List<Map<String, Object>> list) {
        // The list must not be empty. Every element is stored as a row of the same result fetch
        // configuration, whose id is taken from the first element only.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // -保存成功时，执行先删除，再创建明细实体
        // 1.先删除，根据取数项目配置维度ID
        long configId = (Long)list.get(0).get("fetchConfigId");
        // assembleFilterField("1") returns "resultfetchconfig", so the delete targets
        // result-configuration rows, which matches the column filled in below. The (Long) cast on
        // the first map's value fails on an empty list or a missing key before anything is
        // deleted.
        String filterField = assembleFilterField("1");
        QFilter filter = new QFilter(filterField, "=", configId);
        // Deleting before inserting means saving the same list twice leaves one set of rows, not
        // duplicates.
        helper.deleteByFilter(new QFilter[] {filter});
        // 2.第二步，批量创建
        List<DynamicObject> dyList = new ArrayList<DynamicObject>(10);
        // The current user id is stamped as both creator and modifier on every new row.
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, Object> map : list) {
            // Each row starts as an empty hsbs_fetchconfigitem object made by the helper. Its
            // columns are filled from map keys in camel case ("fetchConfigId",
            // "fetchFieldEntryId", "configType").
            DynamicObject object = helper.generateEmptyDynamicObject();
            object.set("resultfetchconfig", map.get("fetchConfigId"));
            object.set("fetchfieldentry", map.get("fetchFieldEntryId"));
            object.set("fetchitem", map.get("fetchitem"));
            object.set("enable", map.get("enable"));
            // createtime and modifytime each get their own Date, so the two can differ by a few
            // milliseconds.
            object.set("createtime", new Date());
            object.set("modifytime", new Date());
            object.set("creator", userId);
            object.set("modifier", userId);
            object.set("configtype", map.get("configType"));
            dyList.add(object);
        }
        // All rows are written in one save call.
        helper.save(dyList.toArray(new DynamicObject[dyList.size()]));

    }

    /**
     * 更新取数项目配置子实体信息
     * @param list 子实体信息
     * @param type 取数配置类型
     */
    public static void updateFetchConfigItem(List<Map<String, Object>> list, String type) {
        // The type argument is a column name used twice: as the delete filter field, and as the
        // key read from the first map. For example, type "custfetchconfig" with a first map
        // holding custfetchconfig=42 removes every row whose custfetchconfig is 42.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // -保存成功时，执行先删除，再创建明细实体
        // 1.先删除，根据取数项目配置维度ID
        QFilter filter = new QFilter(type, "=", list.get(0).get(type));
        helper.deleteByFilter(new QFilter[] {filter});
        // A new helper is created for building and saving the replacement rows after the delete.
        helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // 2.第二步，批量创建
        List<DynamicObject> dyList = new ArrayList<DynamicObject>(10);
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, Object> map : list) {
            DynamicObject object = helper.generateEmptyDynamicObject();
            // Here the map keys are the column names themselves, and all three configuration
            // columns are copied. A row therefore carries whichever configuration reference the
            // caller filled, while configtype is still read from the "configType" key.
            object.set("fetchconfig", map.get("fetchconfig"));
            object.set("custfetchconfig", map.get("custfetchconfig"));
            object.set("fetchfieldentry", map.get("fetchfieldentry"));
            object.set("fetchitem", map.get("fetchitem"));
            object.set("enable", map.get("enable"));
            object.set("createtime", new Date());
            object.set("modifytime", new Date());
            object.set("creator", userId);
            object.set("modifier", userId);
            object.set("configtype", map.get("configType"));
            dyList.add(object);
        }
        helper.save(dyList.toArray(new DynamicObject[dyList.size()]));

    }

    /**
     * 取数项目循环引用检查
     * @param relateItemId
     * @param fetchItemList
     * @return
     */
    public static FetchItemCheckResultVo checkFetchItemCycle(long relateItemId, List<Long> fetchItemList) {
        // 1.先判断是否是循环引用
        if (fetchItemList.contains(relateItemId)) {
            // fetchItemList holds the item ids already visited on this chain, and this method adds
            // to it. Meeting relateItemId again means the chain loops. Code "1" is returned with
            // the names of the plain configurations tied to the visited items.
            return new FetchItemCheckResultVo("1", getRelateConfigNameByItemId(fetchItemList));
        }
        // 2.判断是否 大于5级
        if (fetchItemList.size() > 5) {
            // The depth test runs before the id is added. Starting from an empty list, six calls
            // add six ids, and the seventh call sees size 6 and returns "2" without querying.
            return new FetchItemCheckResultVo("2");
        }
        // 3.添加进list，循环往下查找
        fetchItemList.add(relateItemId);
        // 4.查询最新一层的取数项目是否还有关联的子层
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Only the enabled link row of this item is read. queryOne returns a single row, so at
        // most one onward link is followed per item.
        QFilter filter = new QFilter("fetchitem", "=", relateItemId);
        filter.and("enable", "=", "1");
        DynamicObject object = helper.queryOne("fetchfieldentry", new QFilter[] {filter});
        if (object != null && object.getLong("fetchfieldentry") > 0) {
            // 5.有关联的子结点
            helper = new SWCDataServiceHelper("t_hsbs_calitemmatchentry");
            // The entry must both have the linked entry id and name this item as its
            // matchfetchitem. Otherwise entryObj is null and the chain ends with "0".
            QFilter entryFilter = new QFilter("id", "=", object.getLong("fetchfieldentry"));
            entryFilter.and("matchfetchitem.id", "=", relateItemId);
            DynamicObject entryObj = helper.queryOne("itemtype,fetchitementry.id", new QFilter[] {entryFilter});
            // 6.确定该子结点下一个指向的取数项目是否还有子结点
            if (entryObj != null && SWCStringUtils.equals("4", entryObj.getString("itemtype"))) {
                // The walk continues only when the entry's itemtype is "4", recursing into the
                // item in fetchitementry.id with the same path list. Any other type ends the chain
                // as valid.
                return checkFetchItemCycle(entryObj.getLong("fetchitementry.id"), fetchItemList);
            } else {
                return new FetchItemCheckResultVo("0");
            }
        } else {
            // 7.无关联的子结点
            return new FetchItemCheckResultVo("0");
        }
    }

    /**
     * 批量开始时检查取数项目是否被引用
     * @param fetchItemIds
     * @param fetchConfigId
     * @return
     */
    public static FetchItemCheckResultVo checkBatchFetchItemEnableByIds(List<Long> fetchItemIds, long fetchConfigId) {
        // Reports the names of items whose enabled link rows belong to a configuration other than
        // fetchConfigId. Code "3" means at least one such item exists; code "0" means none.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("fetchitem", "in", fetchItemIds);
        filter.and("enable", "=", "1");
        // 字段
        String fields = "fetchconfig,fetchfieldentry,fetchitem.name,enable,resultfetchconfig,custfetchconfig,configtype";
        // Only enabled link rows are read, so disabled links never count as a reference.
        DynamicObjectCollection fetchConfigItems = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (SWCListUtils.isEmpty(fetchConfigItems)) {
            return new FetchItemCheckResultVo("0");
        }
        // 提取关联的
        List<String> relatedItemList = new ArrayList<>(10);
        for (DynamicObject obj : fetchConfigItems) {
            long configId;
            // configtype decides which column holds the owning configuration. Any value other than
            // "0" or "1" is read as a plug-in configuration.
            String configType = obj.getString("configtype");
            if (SWCStringUtils.equals("0", configType)) {
                configId = obj.getLong("fetchconfig");
            } else if (SWCStringUtils.equals("1", configType)) {
                configId = obj.getLong("resultfetchconfig");
            } else {
                configId = obj.getLong("custfetchconfig");
            }
            // A configId of 0 means the column is empty. Rows of the configuration being operated
            // on are ignored. With fetchConfigId 10, a row (type "0", fetchconfig 10) is skipped,
            // while (type "2", custfetchconfig 7) adds its item name.
            if (configId > 0 && configId != fetchConfigId) {
                relatedItemList.add(obj.getString("fetchitem.name"));
            }
        }
        if (SWCListUtils.isEmpty(relatedItemList)) {
            return new FetchItemCheckResultVo("0");
        } else {
            // Names are not deduplicated, so an item with several foreign links is listed once per
            // link.
            return new FetchItemCheckResultVo("3", relatedItemList);
        }
    }

    /**
     * 导入时批量检查是否被引用
     * @param entryIds
     * @param fetchConfigId
     * @return
     */
    public static FetchItemCheckResultVo checkBatchFetchItemEnableByEntryIds(List<Long> entryIds, long fetchConfigId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // This first query has no enable filter, so every item linked to the given entries is
        // collected, even through disabled rows.
        QFilter entryFilter = new QFilter("fetchfieldentry", "in", entryIds);
        // 先获取所有的取数项目ID
        DynamicObjectCollection fetchConfigItemObjs =
            helper.queryOriginalCollection("fetchitem.id", new QFilter[] {entryFilter});
        // A Set removes item ids that several entries share, so each item is queried once below.
        Set<Long> itemIdSet =
            fetchConfigItemObjs.stream().map(single -> single.getLong("fetchitem.id")).collect(Collectors.toSet());
        // 根据去重取数项目ID获取所有的取数项目配置数据
        if (itemIdSet == null || itemIdSet.size() == 0) {
            // No linked items means nothing can be referenced elsewhere.
            return new FetchItemCheckResultVo("0");
        }
        // From here on only enabled rows of those items are considered, across all configurations.
        QFilter filter = new QFilter("fetchitem", "in", itemIdSet);
        filter.and("enable", "=", "1");
        // 字段
        String fields = "fetchconfig,fetchfieldentry,fetchitem.name,enable,resultfetchconfig,custfetchconfig,configtype";
        // The owner of each row is resolved the same way as in checkBatchFetchItemEnableByIds, and
        // the same result codes are used.
        DynamicObjectCollection fetchConfigItems = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (SWCListUtils.isEmpty(fetchConfigItems)) {
            return new FetchItemCheckResultVo("0");
        }
        // 提取控制的取数配置
        List<String> relatedItemList = new ArrayList<>(10);
        for (DynamicObject obj : fetchConfigItems) {
            long configId;
            String configType = obj.getString("configtype");
            if (SWCStringUtils.equals("0", configType)) {
                configId = obj.getLong("fetchconfig");
            } else if (SWCStringUtils.equals("1", configType)) {
                configId = obj.getLong("resultfetchconfig");
            } else {
                configId = obj.getLong("custfetchconfig");
            }
            // 被其他取数配置管控，且非当前要操作的取数配置
            if (configId > 0 && configId != fetchConfigId) {
                relatedItemList.add(obj.getString("fetchitem.name"));
            }
        }
        if (SWCListUtils.isEmpty(relatedItemList)) {
            return new FetchItemCheckResultVo("0");
        } else {
            return new FetchItemCheckResultVo("3", relatedItemList);
        }
    }

    /**
     * 取数配置循环引用检查
     * @param configId
     * @return
     */
    public static FetchItemCheckResultVo checkFetchConfigCycle(long configId) {
        // 1.获取该取数配置关联的取数项目集合
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        // Selecting the relation-entry fields yields one result row per relation entry whose value
        // type is the fetch-item type. Each row carries the same configuration id and name.
        QFilter filter = new QFilter("relationentity.valuetype", "=", ConditionValueTypeEnum.TYPE_FTITEM.getCode());
        filter.and("id", "=", configId);
        DynamicObjectCollection configItemObjs =
            helper.queryOriginalCollection("id,name,relationentity.comparevalue,enable", new QFilter[] {filter});
        Set<String> itemCodeSet = new HashSet<>(16);
        if (!SWCListUtils.isEmpty(configItemObjs)) {
            for (DynamicObject obj : configItemObjs) {
                // compareValue can hold several item codes separated by ';'.
                String itemCode = obj.getString("relationentity.comparevalue");
                if (SWCStringUtils.isEmpty(itemCode)) {
                    continue;
                } else {
                    // For example, "A;B" adds A and B. Splitting a value without ';' would give
                    // the same single code, so the branch only avoids creating an array.
                    if (itemCode.contains(";")) {
                        String[] itemArr = itemCode.split(";");
                        Collections.addAll(itemCodeSet, itemArr);
                    } else {
                        itemCodeSet.add(itemCode);
                    }
                }
            }
        }
        // 2.确认关联和受控的取数项目是否有相关取数配置
        if (itemCodeSet.size() > 0) {
            // The Set drops duplicate codes across relation entries before the cycle walk.
            return checkFetchConfigItemCycle(configId, new ArrayList<>(itemCodeSet));
        } else {
            // A configuration that references no fetch items cannot be part of a cycle.
            return new FetchItemCheckResultVo("0");
        }
    }

    /**
     * 取数项目 取数配置循环检查
     * @param configId
     * @param relationItemList 取数项目编码
     * @return
     */
    public static FetchItemCheckResultVo checkFetchConfigItemCycle(long configId, List<String> relationItemList) {
        // The filter "1" = 1 matches every link row, enabled or not, so the item-to-configuration
        // map covers all links.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // The fields use fetchconfig.id and similar paths, which assembleItemConfigMap reads for
        // each row.
        QFilter filter = new QFilter("1", "=", 1);
        DynamicObjectCollection fetchConfigItems = helper.queryOriginalCollection(
            "fetchitem.uniquecode,fetchconfig.id,resultfetchconfig.id,custfetchconfig.id,configtype",
            new QFilter[] {filter});
        // 确认取数项目关联的取数配置
        Set<Long> configIdSet = new HashSet<>(16);
        // 暂不允许 停  开放取数配置的互相引用，故要排除停用取数配置
        List<Long> enableConfigList = new ArrayList<>(10);
        // 取数配置ID和名称对应关系
        Map<Long, String> configNameMap = new HashMap<>(16);
        // This call fills configIdSet, enableConfigList and configNameMap as side effects. It must
        // run before any of them are read.
        Map<Long, List<String>> allConfigFilterItemMap =
            assembleAllConfigFilterItemMap(configIdSet, enableConfigList, configNameMap);
        // 取数配置  与 关联取数项目 对应关系，用来查找取数项目控制的取数配置
        Map<String, Long> itemConfigMap = assembleItemConfigMap(fetchConfigItems, configIdSet);
        // 1.先确认第一层的取数配置是否存在
        List<String> errorItemList = new ArrayList<>(10);
        // Every referenced code must have at least one link row. Otherwise the check stops with
        // "4" and the names of the unlinked items.
        if (!checkRelationItemIsConfig(relationItemList, errorItemList)) {
            return new FetchItemCheckResultVo("4", errorItemList);
        }
        // First-level configurations are the owners of the referenced item codes.
        Set<Long> curFilterConfigSet = assembleConfigIdSet(relationItemList, itemConfigMap);
        // 2.确定第一层只要不是取数项目自身的取数配置，就添加到configPathList中
        List<String> configPathList = new ArrayList<>(10);
        List<Long> errConfigList = new ArrayList<>(10);
        // isFirst=true makes each first-level branch start a fresh path at configId. errConfigList
        // is filled with the ids on the failing path.
        boolean checkFlag = execCheckCycle(true, configId, configPathList, null, curFilterConfigSet,
            allConfigFilterItemMap, itemConfigMap, errConfigList, enableConfigList);
        if (!checkFlag) {
            // The ids from the failing path are turned into names. An id missing from
            // configNameMap becomes a null entry.
            return new FetchItemCheckResultVo("1", getConfigNameById(errConfigList, configNameMap));
        } else {
            // Each recorded path is configuration ids joined by '#', starting at configId.
            // "10#11#12#13#14#15" has 6 parts, more than 5, so it returns "2".
            for (String configPath : configPathList) {
                String[] configArr = configPath.split("#");
                if (configArr.length > 5) {
                    return new FetchItemCheckResultVo("2");
                }
            }
            return new FetchItemCheckResultVo("0");
        }
    }

    /**
     * 检查  取数项目是否取数配置
     * @param relationItemList
     * @return
     */
    private static boolean checkRelationItemIsConfig(List<String> relationItemList, List<String> errorItemList) {
        // Returns true when every code has a link row. Otherwise it adds the names of the unlinked
        // items to errorItemList and returns false.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("fetchitem.uniquecode", "in", relationItemList);
        String fields = "id,fetchitem.uniquecode";
        // The link table is queried with no enable filter, so a disabled link still counts as
        // configured.
        DynamicObjectCollection fetchConfigItems = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // 已有的取数项目
        Map<String, Long> itemConfigMap = fetchConfigItems.stream().collect(
            Collectors.toMap(obj -> obj.getString("fetchitem.uniquecode"), obj -> obj.getLong("id"), (k1, k2) -> k1));
        // Collects codes that appear in no link row. The merge function in the map above keeps the
        // first row when a code has several.
        Set<String> codeSet = new HashSet<>(16);
        for (String code : relationItemList) {
            if (itemConfigMap.containsKey(code)) {
                continue;
            } else {
                codeSet.add(code);
            }
        }
        // 所有取数项目均已配置
        if (codeSet.isEmpty()) {
            return true;
        } else {
            // Names come from hsbs_fetchitem. A code with no item record adds no name, yet the
            // method still returns false.
            SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_fetchitem");
            QFilter qFilter = new QFilter("uniquecode", "in", codeSet);
            DynamicObjectCollection list = itemHelper.queryOriginalCollection("id,name", new QFilter[] {qFilter});
            // Collecting into a Set drops repeated names before they are added.
            errorItemList.addAll(list.stream().map(obj -> obj.getString("name")).collect(Collectors.toSet()));
            return false;
        }
    }

    /**
     * 组装取数项目名字串
     * @param fetchItemList
     * @return
     */
    public static String assembleFetchItemStr(List<String> fetchItemList) {
        // For ["A","B"], this gives "【A】【B】". A null or empty list gives "".
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(fetchItemList)) {
            // The brackets are appended with no separator between items.
            fetchItemList.stream().forEach(item -> sb.append(LEFT_MID_BRACKET).append(item).append(RIGHT_MID_BRACKET));
        }
        return sb.toString();
    }

    /**
     * 查询取数配置引用，并拼装提示语
     * @param message
     * @param fetchConfigHelper
     * @param fetchItemList
     * @param flag
     * @return
     */
    public static String selectFetchCOnfigQuote(String message, FetchConfigHelper fetchConfigHelper,
        List<Long> fetchItemList, boolean flag) {
        // With flag false, the incoming message is returned unchanged. With flag true, it is
        // replaced, not appended, by the plain, plug-in and result reference texts, in that order,
        // produced by instance methods on the helper passed in.
        if (flag) {
            // 查询取数配置引用
            message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);

            // 查询插件取数配置引用
            message += fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);

            // 查询薪酬取数配置引用
            message += fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        }
        return message;
    }

    /**
     * 检查薪酬国家与取数项目的国家地区是否匹配
     * @param newAreaType
     * @param newValue
     * @param fetchItemDyObjList
     * @return
     */
    public static boolean checkAreaTypeAndCountryMatch(String newAreaType, DynamicObject newValue,
        List<DynamicObject> fetchItemDyObjList) {
        // Returns false at the first item that does not fit. An empty list returns true.
        for (DynamicObject dyObj : fetchItemDyObjList) {
            // 取数项目
            String itemAreaType = dyObj.getString("areatype");
            // getLong on a missing country yields the value the data layer gives for an empty
            // reference, and that value is compared below.
            long itemCountryId = dyObj.getLong("country.id");
            // For newAreaType "1", only items whose area type is "2" make it fail. Items of other
            // area types never affect the result.
            if (SWCStringUtils.equals("1", newAreaType)) {
                // 行政地区不影响薪酬国家
                // 如果行政地区包含国家地区，则地区不合适
                if (SWCStringUtils.equals("2", itemAreaType)) {
                    return false;
                }
            } else {
                // 1.如果是国家地区，薪酬国家就只能是一个
                if (SWCStringUtils.equals("2", itemAreaType)) {
                    // For any other newAreaType, an item of area type "2" needs a non-null country
                    // that matches. A null newValue fails as soon as such an item appears.
                    if (newValue == null) {
                        return false;
                    }
                    // 如果薪酬国家与取数项目里的是一样，则继续循环，有任意不一样，则国家不合适
                    long newItemCountryId = newValue.getLong("id");
                    // For example, with items of country 5 and 5 and newValue id 5, the method
                    // returns true. If either item has country 6, it returns false.
                    if (itemCountryId != newItemCountryId) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 【薪酬福利】条件逻辑表达式工具类：检查逻辑表达式的括号数量是否合法
     *
     * @param conditionLogicText 条件逻辑（编码 + 逻辑运算符 + （）)
     * @param conditionNumberList 条件分录编码集合
     * @return
     */
    public static String checkBacketValid(String conditionLogicText, List<String> conditionNumberList) {
        // The split tokens are the AND and OR descriptions, a space, and every condition code.
        // splitKeyWordList joins them into one regular expression with '|', so whatever the split
        // leaves holds the brackets and any other characters.
        List<String> splitStrList =
            new ArrayList<>(Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(), ConditionLogicTypeEnum.OR.getDesc(),
                " "));
        // Codes are added as given. A code containing regex metacharacters is matched as a
        // pattern, not as literal text.
        splitStrList.addAll(conditionNumberList);
        // 将空字符去除
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        // The leftovers are joined and then split("") into single characters. With codes 1,2,3,
        // the text "(1 AND 2) OR 3" becomes ["(", ")"].
        List<String> bracketList = Stream
            .of(keyWordList.stream().map(String::valueOf).collect(Collectors.joining()).split("")).collect(
                Collectors.toList());
        // The two counters track open and close brackets over the prefix read so far.
        int leftBrackCount = 0;
        int rightBrackCount = 0;
        for (String brack : bracketList) {
            if (SWCStringUtils.equals("(", brack)) {
                leftBrackCount++;
            } else if (SWCStringUtils.equals(")", brack) && (leftBrackCount < ++rightBrackCount)) {
                return ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。", "FetchConfigHelper_5",
                    "swc-hsbs-business", new Object[0]);
            }
        }
        // Once no prefix closes too many, only the totals need to be equal.
        if (bracketList.contains("(") || bracketList.contains(")")) {
            // 设置分组条件：不进行排序
            Map<String, Long> bracketCountMap =
                bracketList.stream().collect(Collectors.groupingBy(key -> key, Collectors.counting()));
            // When only "(" appears, bracketCountMap.get(")") is null and equals(null) is false, so the
            // mismatch message is returned. A text with only ")" was already rejected by the loop.
            if (!bracketCountMap.get("(").equals(bracketCountMap.get(")"))) {
                return ResManager.loadKDString("条件表达式中的括号数量不匹配。", "FetchConfigHelper_6", "swc-hsbs-business",
                    new Object[0]);
            }
        }
        return "";
    }

    /**
     * 【薪酬福利】条件逻辑表达式工具类：检查逻辑表达式是否以关键字开始/结束
     *
     * @param conditionLogicText 条件逻辑（编码 + 逻辑运算符 + （）)
     * @return
     */
    public static String checkKeyWordStartOrEnd(String conditionLogicText) {
        // split takes a regular expression, so the brackets are escaped. Dropping the brackets and
        // spaces leaves codes and keywords.
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " ");
        // 将空字符去除
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList =
            Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(), ConditionLogicTypeEnum.OR.getDesc());
        // get(0) needs a non-empty token list. checkConditionLogic runs checkHasNoExistNumber
        // first, and that check rejects an empty list.
        if (wordList.contains(keyWordList.get(0)) || wordList.contains(keyWordList.get(keyWordList.size() - 1))) {
            return ResManager.loadKDString("条件表达式不得以关键词开头或结尾。", "FetchConfigHelper_12", "swc-hsbs-business",
                new Object[0]);
        }
        return "";
    }

    /**
     * 【薪酬福利】条件逻辑表达式工具类：检查逻辑表达式中关键词是否相邻
     *
     * @param conditionLogicText 条件逻辑（编码 + 逻辑运算符 + （）)
     * @param conditionNumberList 条件分录编码集合
     * @return
     */
    public static String checkMultiKeyWordNeighbor(String conditionLogicText, List<String> conditionNumberList) {
        // The first pass drops brackets so that only the order of codes and keywords is compared.
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " ");
        // 将空字符去除
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList =
            Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(), ConditionLogicTypeEnum.OR.getDesc());

        // Adjacent pairs are compared. For "1 AND OR 2", the pair (AND, OR) triggers message 13.
        // For "1 2", the pair (1, 2) triggers message 14.
        for (int i = 0; i < (keyWordList.size() - 1); i++) {
            boolean wordFlag = wordList.contains(keyWordList.get(i)) && wordList.contains(keyWordList.get(i + 1));
            if (wordFlag) {
                return ResManager.loadKDString("条件逻辑表达式有误，连接关键词之间没有条件编码。", "FetchConfigHelper_13",
                    "swc-hsbs-business", new Object[0]);
            } else if (conditionNumberList.contains(keyWordList.get(i))
                && conditionNumberList.contains(keyWordList.get(i + 1))) {
                return ResManager.loadKDString("条件逻辑表达式有误，条件编码之间没有连接关键词。", "FetchConfigHelper_14",
                    "swc-hsbs-business", new Object[0]);
            }
        }
        // 括号相关条件检查：相邻、位置
        keyWordList = splitKeyWordList(Collections.singletonList(" "), conditionLogicText.replace("(", " ( ").replace(")", " ) "));
        // This second split keeps each bracket as a token of its own: "(1 AND 2)" gives
        // ["(","1","AND","2",")"].
        boolean bracketFlag = (SWCStringUtils.equals(keyWordList.get(0), ")")
            || SWCStringUtils.equals(keyWordList.get(keyWordList.size() - 1), "("));
        if (bracketFlag) {
            // 右括号不可在开头，左括号不可在结尾
            return ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。", "FetchConfigHelper_15", "swc-hsbs-business",
                new Object[0]);
        }
        // Each step looks at token j and j+1, and when possible j+2. "( )", ") (", "( 1 )" and
        // "AND )" each end the method with their message.
        for (int j = 0; j < (keyWordList.size() - 1); j++) {
            // 左括号右边不能是右括号，右括号右边不能是左括号
            boolean bracketFlag1 =
                SWCStringUtils.equals(keyWordList.get(j), "(") && SWCStringUtils.equals(keyWordList.get(j + 1), ")");
            // A ")" token directly before a "(" token is rejected with the same message as an
            // empty pair.
            boolean bracketFlag2 =
                SWCStringUtils.equals(keyWordList.get(j), ")") && SWCStringUtils.equals(keyWordList.get(j + 1), "(");
            // 连接条件右边不能是右括号
            boolean flag1 = wordList.contains(keyWordList.get(j)) && SWCStringUtils.equals(keyWordList.get(j + 1), ")");
            // 左右括号之间只有一个元素
            boolean bracketFlag3 = j < (keyWordList.size() - 2) && SWCStringUtils.equals(keyWordList.get(j), "(")
                && SWCStringUtils.equals(keyWordList.get(j + 2), ")");
            // Bracket-position errors are tested before the keyword-bracket error at the same
            // position, so "AND" followed by ")" reports message 16 only when no bracket rule
            // fires.
            if (bracketFlag1 || bracketFlag2 || bracketFlag3) {
                return ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。", "FetchConfigHelper_15", "swc-hsbs-business",
                    new Object[0]);
            }
            // flag1 covers a keyword directly before a close bracket. A keyword after an open
            // bracket is left to the start and end checks.
            if (flag1) {
                return ResManager.loadKDString("条件逻辑表达式有误，括号不能和连接关键词相邻。", "FetchConfigHelper_16", "swc-hsbs-business",
                    new Object[0]);
            }
        }
        return "";
    }

    /**
     * 【薪酬福利】条件逻辑表达式工具类：检查条件逻辑表达式是否正确
     *
     * @param conditionLogicText 条件逻辑（编码 + 逻辑运算符 + （）)
     * @param relationEntry 关联信息分录
     * @return
     */
    public static String checkConditionLogic(String conditionLogicText, DynamicObjectCollection relationEntry) {
        // 获取条件
        List<String> conditionNumberList =
            relationEntry.stream().map(single -> single.getString("conditionnumber")).collect(Collectors.toList());
        // The empty test comes before the splitting checks, which assume there is text to split.
        if (SWCStringUtils.isEmpty(conditionLogicText)) {
            return ResManager.loadKDString("请填写条件表达式。", "FetchConfigHelper_18", "swc-hsbs-business",
                new Object[0]);
        }

        // 1.判断条件逻辑表达式中是否存在不存在的关键字或分录编码
        String noExistNumberCheck = checkHasNoExistNumber(conditionLogicText, conditionNumberList);
        // Order matters: later checks index into the token list, and they rely on this step having
        // rejected an empty list and unknown tokens.
        if (SWCStringUtils.isNotEmpty(noExistNumberCheck)) {
            return noExistNumberCheck;
        }

        // 2.括号数量与位置检查
        String backetCheck = checkBacketValid(conditionLogicText, conditionNumberList);
        // The bracket check runs before the neighbour checks, so the bracket layout is sound by
        // the time positions are compared.
        if (SWCStringUtils.isNotEmpty(backetCheck)) {
            return backetCheck;
        }

        // 3.关键词开头或结尾检查
        String keywordStartEndCheck = checkKeyWordStartOrEnd(conditionLogicText);
        // If this step passes, the first and last tokens are codes, which the neighbour pass
        // relies on.
        if (SWCStringUtils.isNotEmpty(keywordStartEndCheck)) {
            return keywordStartEndCheck;
        }

        // 4.连接条件检查 + 连接条件之间有条件编码检查 + 括号位置检查
        String multiKeyWordCheck = checkMultiKeyWordNeighbor(conditionLogicText, conditionNumberList);
        // The first failing step's message is returned, and later steps are not run.
        if (SWCStringUtils.isNotEmpty(multiKeyWordCheck)) {
            return multiKeyWordCheck;
        }

        return "";
    }

    /**
     * 条件分录中，各列必填检查
     * @return
     */
    public static String checkConditionEntryMustImput(DynamicObjectCollection relationEntry) {
        // index is the 1-based row number in the messages. It advances for every row, including
        // skipped IS_NULL and IS_NOT_NULL rows, so the numbers match the displayed rows.
        int index = 1;
        List<String> errMsgList = new ArrayList<>(10);
        for (DynamicObject entryObj : relationEntry) {
            String compareType = entryObj.getString("comparetype");
            // The null-test operators compare nothing, so their condition, value type and compare
            // value may stay empty.
            if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType)
                || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)) {
                // 无必填项
            } else {
                // Only rows with another operator are checked for the three fields.
                Map<String, String> entryFieldMap = assembleEntryFieldMap(entryObj);
                String errMsg = checkIsNull(entryFieldMap, index);
                if (SWCStringUtils.isNotEmpty(errMsg)) {
                    errMsgList.add(errMsg);
                }
            }
            index++;
        }
        // One message is built per row with missing fields.
        if (!SWCListUtils.isEmpty(errMsgList)) {
            StringBuilder msgSb = new StringBuilder();
            for (String msg : errMsgList) {
                if (msgSb.length() == 0) {
                    msgSb.append(msg);
                } else {
                    // Row messages are joined with CRLF, with no leading separator.
                    msgSb.append("\r\n").append(msg);
                }
            }
            return msgSb.toString();
        } else {
            return "";
        }
    }

    /**
     * 校验分录字段是否为空
     *
     * @param entryFieldMap
     * @param index
     * @return
     */
    private static String checkIsNull(Map<String, String> entryFieldMap, int index) {
        // Empty fields are named in the map's insertion order, separated by a full-width comma.
        StringBuilder errMsgSb = new StringBuilder();
        for (Map.Entry<String, String> entry : entryFieldMap.entrySet()) {
            if (SWCStringUtils.isEmpty(entry.getValue())) {
                if (errMsgSb.length() == 0) {
                    errMsgSb.append(FetchConditionEntryFieldEnum.getDesc(entry.getKey()));
                } else {
                    errMsgSb.append('，').append(FetchConditionEntryFieldEnum.getDesc(entry.getKey()));
                }
            }
        }
        if (errMsgSb.length() > 0) {
            // If row 2 lacks valuetype and comparevalue, the template gets 2 and "<valuetype
            // desc>，<comparevalue desc>".
            return MessageFormat.format(
                ResManager.loadKDString("请填写关联信息第{0}行以下字段：{1}。", "FetchConfigHelper_17", "swc-hsbs-business",
                    new Object[0]),
                index, errMsgSb.toString());
        }
        // When nothing is missing, the builder is empty, so "" is returned.
        return errMsgSb.toString();
    }

    /**
     * 获取条件分录的必填字段
     * @param entryObj
     * @return
     */
    private static Map<String, String> assembleEntryFieldMap(DynamicObject entryObj) {
        // A LinkedHashMap keeps the order condition, valuetype, comparevalue, which fixes the
        // order of names in the message.
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>(16);
        // The key and the source field are both "condition".
        dataMap.put(KEY_CONDITION, entryObj.getString("condition"));
        //加上值类型，校验必填
        dataMap.put(KEY_VALUETYPE, entryObj.getString("valuetype"));
        dataMap.put(KEY_COMPAREVALUE, entryObj.getString("comparevalue"));
        return dataMap;
    }

    /**
     * 检查条件逻辑表达式是否含有不存在的关键字或分录编码
     *
     * @param conditionLogicText 条件逻辑（编码 + 逻辑运算符 + （）)
     * @param conditionNumberList 条件分录编码集合
     * @return
     */
    public static String checkHasNoExistNumber(String conditionLogicText, List<String> conditionNumberList) {
        // Brackets and spaces are removed, so every remaining token must be a known keyword or a
        // condition code.
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " ");
        // 将空字符去除
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        // Keywords come from ConditionLogicTypeEnum.getKeyWordList, not from the AND and OR
        // descriptions used elsewhere.
        List<String> wordList = ConditionLogicTypeEnum.getKeyWordList();
        StringBuilder errMsgSb = new StringBuilder();
        // Full-width brackets are rejected first, because the split above does not remove them,
        // and they would otherwise be reported as unknown words.
        if (conditionLogicText.contains("（") || conditionLogicText.contains("）")) {
            return ResManager.loadKDString("请使用英文括号，条件表达式有误。", "FetchConfigHelper_7", "swc-hsbs-business",
                new Object[0]);
        }
        // A text made only of brackets and spaces, such as "( )", leaves no tokens.
        if (SWCListUtils.isEmpty(keyWordList)) {
            return ResManager.loadKDString("条件表达式有误，不包含条件编码。", "FetchConfigHelper_8", "swc-hsbs-business",
                new Object[0]);
        }
        for (String word : keyWordList) {
            // Every unknown token is collected, so all of them appear in one message separated by
            // commas.
            if (!wordList.contains(word) && !conditionNumberList.contains(word)) {
                if (errMsgSb.length() == 0) {
                    errMsgSb.append(word);
                } else {
                    errMsgSb.append(',').append(word);
                }
            }
        }
        if (errMsgSb.length() > 0) {
            return MessageFormat.format(
                ResManager.loadKDString("以下关键词或条件分录编码不存在：{0}。", "FetchConfigHelper_9", "swc-hsbs-business",
                    new Object[0]),
                errMsgSb.toString());
        }

        // A code counts as used if it is one of the tokens. For codes 1, 2 and 3 and the text
        // "1 AND 2", code 3 is reported.
        List<String> notContainNumberList = conditionNumberList.stream()
            .filter(single -> !keyWordList.contains(single)).collect(Collectors.toList());
        if (!SWCListUtils.isEmpty(notContainNumberList)) {
            StringBuilder numberSb = new StringBuilder();
            for (String number : notContainNumberList) {
                if (numberSb.length() > 0) {
                    // The separator between missing codes is itself loaded as a localized
                    // resource.
                    numberSb.append(ResManager.loadKDString("、", "FetchConfigHelper_11", "swc-hsbs-business",
                        new Object[0]));
                }
                numberSb.append(number);
            }
            return MessageFormat.format(
                ResManager.loadKDString("条件逻辑表达式有误，未包含以下分录编码：{0}。", "FetchConfigHelper_10", "swc-hsbs-business",
                    new Object[0]),
                numberSb.toString());
        }

        return "";
    }

    /**
     * 将条件逻辑表达式分割为关键词集合
     * @return
     */
    public static List<String> splitKeyWordList(List<String> splitStrList, String conditionLogicText) {
        // The pieces are joined with '|' into one regular-expression alternation, so each piece
        // must be a valid pattern. That is why callers escape the brackets.
        String splitStr = splitStrList.stream().map(String::valueOf).collect(Collectors.joining("|"));
        // String.split drops trailing empty strings but keeps leading ones. For "(1 AND 2)" split
        // on \(|\)| , the result is ["", "1", "AND", "2"].
        List<String> keyWordList = Stream.of(conditionLogicText.split(splitStr)).collect(Collectors.toList());
        // Removing empty strings drops the leading one and the gaps left by consecutive
        // separators, giving ["1","AND","2"].
        keyWordList.removeIf(word -> SWCStringUtils.isEmpty(word));
        return keyWordList;
    }

    /**
     * 检查执行
     * @param isFirst
     * @param configId
     * @param configPathList
     * @param configPathSb
     * @param curFilterConfigSet
     * @param allConfigFilterItemMap
     * @param itemConfigMap
     * @param errConfigList
     * @return
     */

    private static boolean execCheckCycle(boolean isFirst, long configId, List<String> configPathList,
        StringBuilder configPathSb, Set<Long> curFilterConfigSet, Map<Long, List<String>> allConfigFilterItemMap,
        Map<String, Long> itemConfigMap, List<Long> errConfigList, List<Long> enableConfigList) {
        // Depth-first walk from configId over configurations reached through the item codes they
        // reference. Returns false at the first self-reference or repeat, after recording the path
        // ids in errConfigList.
        for (Long filterConfigId : curFilterConfigSet) {
            // At the top level, each configuration starts a new path at configId.
            if (isFirst) {
                configPathSb = new StringBuilder(String.valueOf(configId));
            }
            // Subtraction unboxes filterConfigId. Reaching the root configuration again is
            // reported even when that configuration is disabled, because this test runs before the
            // enable filter.
            if ((filterConfigId - configId) == 0) {
                // 不允许取数配置引用自身
                addErrConfig(configPathSb, errConfigList);
                return false;
            }
            // 排除停用 实体的循环检查. A configuration that references no items is not in the list and
            // still ends a path.
            if (!enableConfigList.contains(filterConfigId)
                && !SWCListUtils.isEmpty(allConfigFilterItemMap.get(filterConfigId))) {
                continue;
            }
            // The path's ids are compared with this id. Finding it means this configuration is
            // already on the path.
            if (Arrays.asList(configPathSb.toString().split("#")).contains(String.valueOf(filterConfigId))) {
                // 存在循环
                addErrConfig(configPathSb, errConfigList);
                return false;
            }
            // The id is appended before descending, so the repeat test and the depth count in the
            // caller both see it.
            StringBuilder pathSb = new StringBuilder(configPathSb).append('#').append(filterConfigId);
            List<String> filterItemList = allConfigFilterItemMap.get(filterConfigId);
            // A configuration that references no items ends a path, and the finished path is
            // stored for the depth check.
            if (SWCListUtils.isEmpty(filterItemList)) {
                configPathList.add(pathSb.toString());
            } else {
                // The next level is the set of owners of the items this configuration references.
                Set<Long> filterConfigSet = assembleConfigIdSet(filterItemList, itemConfigMap);
                boolean flag = execCheckCycle(false, configId, configPathList, pathSb, filterConfigSet,
                    allConfigFilterItemMap, itemConfigMap, errConfigList, enableConfigList);
                // A false result propagates straight up and skips the remaining siblings.
                if (!flag) {
                    return flag;
                }
            }
        }
        return true;
    }

    /**
     * 将产生循环控制的取数配置添加到错误列表中
     * @param configPathSb
     * @param errConfigList
     */
    private static void addErrConfig(StringBuilder configPathSb, List<Long> errConfigList) {
        // Turns "10#11#12" into 10, 11 and 12 and appends them. Every part must parse as a long.
        String[] errConfigArr = configPathSb.toString().split("#");
        List<Long> errConfigs = Arrays.stream(errConfigArr).map(Long::parseLong).collect(Collectors.toList());
        errConfigList.addAll(errConfigs);
    }

    /**
     * 组装取数配置   与 其它与之相关的取数项目
     * @return
     */
    private static Map<Long, List<String>> assembleAllConfigFilterItemMap(Set<Long> configIdSet,
        List<Long> enableConfigList, Map<Long, String> configNameMap) {
        // Maps configuration id to the item codes it references, across all three configuration
        // entities. It also fills the caller's id set, name map and enabled list.
        Map<Long, List<String>> allConfigFilterItemMap = new HashMap<>(16);
        // 1.普通取数配置
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        QFilter filter = new QFilter("relationentity.valuetype", "=", ConditionValueTypeEnum.TYPE_FTITEM.getCode());
        // There is one row per relation entry, so a configuration id repeats. computeIfAbsent
        // accumulates its codes into one list.
        DynamicObjectCollection configItemObjs =
            helper.queryOriginalCollection("id,name,relationentity.comparevalue,enable", new QFilter[] {filter});
        for (DynamicObject obj : configItemObjs) {
            long configId = obj.getLong("id");
            String enable = obj.getString("enable");
            String itemCode = obj.getString("relationentity.comparevalue");
            String configName = obj.getString("name");
            // The list is created even when the code is empty. Such a configuration then has an
            // empty list but no name or enable entry.
            List<String> itemList = allConfigFilterItemMap.computeIfAbsent(configId, key -> new ArrayList<>(10));
            if (SWCStringUtils.isEmpty(itemCode)) {
                continue;
            } else {
                if (itemCode.contains(";")) {
                    String[] itemArr = itemCode.split(";");
                    Collections.addAll(itemList, itemArr);
                } else {
                    itemList.add(itemCode);
                }
            }
            configIdSet.add(configId);
            configNameMap.put(configId, configName);
            // 对于停用的取数配置不用排查它是不是有引用循环
            if (SWCStringUtils.equals("1", enable)) {
                enableConfigList.add(configId);
            }
        }

        // 2.薪酬结果取数配置
        helper = new SWCDataServiceHelper("hsbs_resultfetchconfig");
        // All result configurations are read with no enable filter. Their start and end item codes
        // are what they reference.
        filter = new QFilter("1", "=", 1);
        DynamicObjectCollection resultConfigItemObjs = helper
            .queryOriginalCollection("id,name,startitem.uniquecode,enditem.uniquecode,enable", new QFilter[] {filter});
        for (DynamicObject retObj : resultConfigItemObjs) {
            long configId = retObj.getLong("id");
            String enable = retObj.getString("enable");
            String startItemCode = retObj.getString("startitem.uniquecode");
            String endItemCode = retObj.getString("enditem.uniquecode");
            String retConfigName = retObj.getString("name");
            List<String> itemList = allConfigFilterItemMap.computeIfAbsent(configId, key -> new ArrayList<>(10));
            // A result configuration with neither code is left with an empty list and is not
            // registered.
            if (SWCStringUtils.isEmpty(startItemCode) && SWCStringUtils.isEmpty(endItemCode)) {
                continue;
            } else {
                if (!SWCStringUtils.isEmpty(startItemCode)) {
                    itemList.add(startItemCode);
                }
                if (!SWCStringUtils.isEmpty(endItemCode)) {
                    itemList.add(endItemCode);
                }
            }
            configIdSet.add(configId);
            configNameMap.put(configId, retConfigName);
            // 对于停用的取数配置不用排查它是不是有引用循环
            if (SWCStringUtils.equals("1", enable)) {
                enableConfigList.add(configId);
            }
        }

        // 3.插件取数配置
        helper = new SWCDataServiceHelper("hsbs_custfetchconfig");
        // Only plug-in input parameters of type "2" are read, and each contributes its fetch
        // item's code.
        filter = new QFilter("inputfieldentry.inputparamitemtype", "=", "2");
        DynamicObjectCollection custConfigItemObjs =
            helper.queryOriginalCollection("id,name,inputfieldentry.inputparamfetchitem.uniquecode,enable",
                new QFilter[] {filter});
        for (DynamicObject custObj : custConfigItemObjs) {
            long configId = custObj.getLong("id");
            String enable = custObj.getString("enable");
            // There is one row per matching input entry, so codes of the same plug-in
            // configuration accumulate in its list.
            String itemCode = custObj.getString("inputfieldentry.inputparamfetchitem.uniquecode");
            String custConfigName = custObj.getString("name");
            List<String> itemList = allConfigFilterItemMap.computeIfAbsent(configId, key -> new ArrayList<>(10));
            if (SWCStringUtils.isEmpty(itemCode)) {
                continue;
            } else {
                itemList.add(itemCode);
            }
            configIdSet.add(configId);
            configNameMap.put(configId, custConfigName);
            // 对于停用的取数配置不用排查它是不是有引用循环
            if (SWCStringUtils.equals("1", enable)) {
                enableConfigList.add(configId);
            }
        }
        return allConfigFilterItemMap;
    }

    /**
     * 组装取数配置id set
     * @param relationItemList
     * @param itemConfigMap
     * @return
     */
    private static Set<Long> assembleConfigIdSet(List<String> relationItemList, Map<String, Long> itemConfigMap) {
        // A Set collapses owners. If codes A and B are both owned by configuration 7, the result
        // is {7}.
        Set<Long> configSet = new HashSet<>(16);
        for (String itemCode : relationItemList) {
            // A code with no link row has no owner and adds nothing.
            Long configId = itemConfigMap.get(itemCode);
            if (configId != null) {
                configSet.add(configId);
            }
        }
        return configSet;
    }

    /**
     * 取数项目  与 取数配置 对应关系
     * @param fetchConfigItems
     * @param configIdSet
     * @return
     */
    private static Map<String, Long> assembleItemConfigMap(DynamicObjectCollection fetchConfigItems,
        Set<Long> configIdSet) {
        // Each code maps to one configuration. When an item has several link rows, the last row
        // read wins.
        Map<String, Long> itemConfigMap = new HashMap<>(16);
        for (DynamicObject obj : fetchConfigItems) {
            String itemCode = obj.getString("fetchitem.uniquecode");
            String configType = obj.getString("configtype");
            long configId;
            // The same configtype rule as elsewhere picks the column. Unknown types read the
            // plug-in column.
            if (SWCStringUtils.equals("0", configType)) {
                configId = obj.getLong("fetchconfig.id");
            } else if (SWCStringUtils.equals("1", configType)) {
                configId = obj.getLong("resultfetchconfig.id");
            } else {
                configId = obj.getLong("custfetchconfig.id");
            }
            itemConfigMap.put(itemCode, configId);
            // The owning id is also added to the caller's configIdSet.
            configIdSet.add(configId);
        }
        return itemConfigMap;
    }

    /**
     * 查在启用状态的取数项目
     * @return
     */
    public static List<Long> getRelatedFetchItemId() {
        // Ids are not deduplicated, so an item with several enabled links appears several times.
        List<Long> itemIdList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObjectCollection dynamicObjects =
            helper.queryOriginalCollection("fetchitem.id", new QFilter[] {filter});
        // An empty or null result gives an empty, modifiable list.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return itemIdList;
        }
        for (DynamicObject obj : dynamicObjects) {
            itemIdList.add(obj.getLong("fetchitem.id"));
        }
        return itemIdList;
    }

    /**
     * 查在启用状态的取数项目
     * @return
     */
    public static DynamicObject getRelatedFetchItemInfo(QFilter filter, String fieldStr) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // The caller's filter object is extended in place with the enable condition, so reusing it
        // adds the condition again.
        filter.and(new QFilter("enable", "=", "1"));
        return helper.queryOne(fieldStr, new QFilter[] {filter});
    }

    /**
     * 查在启用状态的取数项目
     * @return
     */
    public static List<Long> getRelatedFetchItemIdByDimensionality(String dimensionality) {
        // Returns item ids from enabled link rows whose configtype is not an empty string.
        List<Long> itemIdList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("configtype", "!=", ""));
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(
            "configtype,fetchitem.id,fetchconfig.id,fetchconfig.dimensionality,fetchconfig.calculationfetch,"
                + "custfetchconfig.id,custfetchconfig.dimensionality,resultfetchconfig.id",
            new QFilter[] {filter});
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return itemIdList;
        }
        dynamicObjects.forEach(param -> {
            // Dimensionality "0" keeps every row except those whose plain configuration has
            // calculationfetch equal to the string "true". Rows without a plain configuration read
            // no such value and are kept.
            if (SWCStringUtils.equals(dimensionality, "0")) {
                String calculationFetch = param.getString("fetchconfig.calculationfetch");

                // 排除 calculationfetch 为 true 的取数配置
                if (!SWCStringUtils.equals("true", calculationFetch)) {
                    itemIdList.add(param.getLong("fetchitem.id"));
                }
            } else {
                // 按维度匹配取数配置或插件取数配置
                if (SWCStringUtils.equals(dimensionality, param.getString("fetchconfig.dimensionality"))
                    || SWCStringUtils.equals(dimensionality, param.getString("custfetchconfig.dimensionality"))) {
                    itemIdList.add(param.getLong("fetchitem.id"));
                }
            }
        });

        return itemIdList;
    }

    /**
     * 查在启用状态的取数项目
     * @return
     */
    public static List<Long> getRelatedFetchItemIdByFetchConfigId(Long fetchConfigId) {
        List<Long> itemIdList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("configtype", "!=", ""));
        // A null argument fails when unboxed here. A value of 0 means no configuration is
        // excluded.
        if (fetchConfigId != 0) {
            // Excluding fetchconfig lets a caller list the items used by every other
            // configuration.
            filter.and(new QFilter("fetchconfig", "!=", fetchConfigId));
        }
        DynamicObjectCollection dynamicObjects =
            helper.queryOriginalCollection("fetchitem,fetchconfig", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return itemIdList;
        }
        for (DynamicObject obj : dynamicObjects) {
            long fetchItemId = obj.getLong("fetchitem");
            // Rows whose fetchitem reads as 0 are skipped.
            if (fetchItemId != 0) {
                itemIdList.add(fetchItemId);
            }
        }
        return itemIdList;
    }

    /**
     * 查在启用状态的取数项目
     * @return
     */
    public static Map<Long, DynamicObject> getRelatedFetchItemList(List<Long> list) {
        // Returns enabled link rows keyed by item id, carrying the names and dimensionality of all
        // three configuration kinds.
        SWCDataServiceHelper fetchHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter fetchFilter = new QFilter("enable", "=", "1");
        fetchFilter.and(new QFilter("fetchitem", "in", list));
        DynamicObjectCollection dynamicObjects = fetchHelper.queryOriginalCollection(
            "fetchitem.id,fetchitem.name,fetchconfig.id,fetchconfig.name,fetchconfig.dimensionality,"
                + "fetchconfig.calculationfetch,resultfetchconfig.id,resultfetchconfig.name,custfetchconfig.id,"
                + "custfetchconfig.name,custfetchconfig.dimensionality,configtype",
            new QFilter[] {fetchFilter});
        Map<Long, DynamicObject> fetchConfigItemMap = new HashMap<>(16);
        // When an item has several enabled rows, the last one read replaces the earlier ones in
        // the map.
        dynamicObjects.forEach(
            param -> fetchConfigItemMap.put(param.getLong("fetchitem.id"), param));
        return fetchConfigItemMap;
    }

    /**
     * 查特殊薪酬项目信息
     * @return
     */
    public static List<DynamicObject> getFetchSpItemDyObjList(List<String> list, String entity) {
        // The entity must have uniquecode, areatype and country fields. These are the fields
        // checkAreaTypeAndCountryMatch reads from each object.
        SWCDataServiceHelper fetchHelper = new SWCDataServiceHelper(entity);
        QFilter fetchFilter = new QFilter("uniquecode", "in", list);
        DynamicObjectCollection dynamicObjects = fetchHelper
            .queryOriginalCollection("uniquecode,areatype,country.id", new QFilter[] {fetchFilter});
        // An empty result gives a new empty list.
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        return dynamicObjects.stream().collect(Collectors.toList());
    }

    /**
     * 挑选出计算项目允许选择的取数项目
     * @return
     */
    public static List<String> selectRelatedFetchItem(String calItemLevel) {
        // 取数配置
        List<Long> fetchConfigIdList = new ArrayList<>(10);
        // 结果取数配置
        List<Long> retFetchConfigIdList = new ArrayList<>(10);
        // 插件取数配置
        List<Long> custFetchConfigIdList = new ArrayList<>(10);

        // This one filter object is used in all three configuration queries and is then extended
        // with .and for the link-row query. The configuration queries must therefore run before
        // that extension.
        QFilter filter = new QFilter("enable", "=", "1");
        // 1.获取启用状态的结果取数配置和插件取数配置
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_resultfetchconfig");
        DynamicObjectCollection retFetchConfigObjs =
            helper.queryOriginalCollection("id", new QFilter[] {filter});
        // The result and plug-in configurations are collected without any level restriction.
        retFetchConfigObjs.stream().forEach(obj -> retFetchConfigIdList.add(obj.getLong("id")));

        helper = new SWCDataServiceHelper("hsbs_custfetchconfig");
        DynamicObjectCollection custFetchConfigObjs =
            helper.queryOriginalCollection("id", new QFilter[] {filter});
        custFetchConfigObjs.stream().forEach(obj -> custFetchConfigIdList.add(obj.getLong("id")));

        // 2.获取启用状态的普通的取数配置
        helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        QFilter[] filters;
        DynamicObjectCollection fetchConfigObjs;
        if (SWCStringUtils.isNotEmpty(calItemLevel)) {
            // A non-empty calItemLevel restricts plain configurations to that dimensionality.
            QFilter filterConfig = new QFilter("dimensionality", "=", calItemLevel);
            filters = new QFilter[] {filter, filterConfig};
        } else {
            filters = new QFilter[] {filter};
        }
        fetchConfigObjs = helper.queryOriginalCollection("id", filters);
        fetchConfigObjs.stream().forEach(obj -> fetchConfigIdList.add(obj.getLong("id")));

        // 3.启用的取数项目
        List<String> fetchItemCodeList = new ArrayList<>(10);
        QFilter fetchConfigFilter = new QFilter("fetchconfig", "in", fetchConfigIdList);
        QFilter retFetchConfigFilter = new QFilter("resultfetchconfig", "in", retFetchConfigIdList);
        QFilter custFetchConfigFilter = new QFilter("custfetchconfig", "in", custFetchConfigIdList);
        // 计算项目层级为1时，只取普通取数配置关联的取数项目
        if (SWCStringUtils.isNotEmpty(calItemLevel) && SWCStringUtils.equals(calItemLevel, "1")) {
            filter.and(fetchConfigFilter);
        } else {
            // The or-chain matches a link row owned by any of the collected configurations, and
            // the enable condition is joined to it.
            filter.and(fetchConfigFilter.or(retFetchConfigFilter).or(custFetchConfigFilter));
        }
        helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        DynamicObjectCollection items =
            helper.queryOriginalCollection("fetchitem.uniquecode", new QFilter[] {filter});
        // Codes are not deduplicated.
        items.stream().forEach(code -> fetchItemCodeList.add(code.getString("fetchitem.uniquecode")));

        return fetchItemCodeList;
    }

    /**
     * 检查结果取数配置的启停状态
     * @return
     */
    public static boolean checkResultFetchConfigEnable(long fetchConfigId, String type) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_resultfetchconfig");
        QFilter filter = new QFilter("id", "=", fetchConfigId);
        String fields = "id,enable";
        DynamicObject obj = helper.queryOne(fields, new QFilter[] {filter});
        if (obj != null) {
            // Type "0" is true when enable is "0" or "10". Type "1" is true only when enable is
            // "1".
            if (SWCStringUtils.equals("0", type)) {
                return SWCStringUtils.equals("0", obj.getString("enable"))
                    || SWCStringUtils.equals("10", obj.getString("enable"));
            } else if (SWCStringUtils.equals("1", type)) {
                return SWCStringUtils.equals(type, obj.getString("enable"));
            }
        }
        // Any other type, or an id with no configuration, returns false.
        return false;
    }

    /**
     * 删除取数配置数据
     *
     * @param pkIds
     * @param type
     * @return
     */
    public static boolean deleteFetchConfig(List<Long> pkIds, String type) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Link rows whose own enable equals type are deleted before the configurations with that
        // enable value.
        QFilter filter = new QFilter("fetchconfig", "in", pkIds);
        filter.and(new QFilter("enable", "=", type));
        helper.deleteByFilter(new QFilter[] {filter});

        SWCDataServiceHelper configHelper = new SWCDataServiceHelper("hsbs_fetchconfig");
        QFilter configFilter = new QFilter("id", "in", pkIds);
        configFilter.and(new QFilter("enable", "=", type));
        int configRows = configHelper.deleteByFilter(new QFilter[] {configFilter});
        // Returns true only if every id removed a configuration row. With 3 ids where one has a
        // different enable value, 2 rows are removed and the method returns false, yet the other
        // two stay deleted.
        if (configRows == pkIds.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据类型查询对象
     * @param id
     * @param entity 实体
     * @return
     */
    public static DynamicObject selectDyObjByType(Long id, String entity) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        // Returns the storage type of the data type and the uniquecode of the record with this id
        // in the given entity.
        return helper.queryOriginalOne("datatype.storagetype,uniquecode", new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * 组装数据类型显示值
     * @param dataType
     * @return
     */
    public static String assembleDataTypeShow(String dataType) {
        String type;
        // A switch on a null String throws, so dataType must not be null.
        switch (dataType) {
            case "amount":
                // "amount" maps to the literal "Amount". The other cases use CalDataTypeEnum
                // codes.
                type = "Amount";
                break;
            case "num":
                type = CalDataTypeEnum.BIGDECIMAL.getCode();
                break;
            case "date":
                type = CalDataTypeEnum.DATE.getCode();
                break;
            case "text":
                type = CalDataTypeEnum.STRING.getCode();
                break;
            default:
                // Unknown types fall back to the same value as "text".
                type = CalDataTypeEnum.STRING.getCode();
                break;
        }
        return type;
    }

    /**
     * 根据ID集合获取名字
     * @param idList
     * @param configNameMap
     * @return
     */
    public static List<String> getConfigNameById(List<Long> idList, Map<Long, String> configNameMap) {
        // Order and duplicates of idList are kept. An id missing from the map becomes a null
        // entry.
        List<String> nameList = new ArrayList<>(10);
        idList.stream().forEach(single -> {
            nameList.add(configNameMap.get(single));
        });
        return nameList;
    }

    /**
     * 根据取数项目ID获取关联的维度配置 或  普通取数配置名字
     * @param idList
     * @return
     */
    public static List<String> getRelateConfigNameByItemId(List<Long> idList) {
        Set<String> configNameSet = new HashSet<>(16);
        // 获取取数项目编码
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("id", "in", idList);
        // Item codes are needed because plain configurations reference items by code in their
        // relation entries.
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("uniquecode", new QFilter[] {filter});
        List<String> uniquecodeList =
            Arrays.stream(dynamicObjects).map(dy -> dy.getString("uniquecode")).collect(Collectors.toList());
        helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // First source: names of plain configurations (configtype "0") that have link rows for
        // these items, whatever their enable state.
        filter = new QFilter("fetchitem.id", "in", idList);
        DynamicObject[] fetchConfigObjs =
            helper.queryOriginalArray("configtype,fetchconfig.name", new QFilter[] {filter});
        if (fetchConfigObjs.length > 0) {
            Set<String> fetchConfigNameSet = Arrays.stream(fetchConfigObjs)
                .filter(single -> SWCStringUtils.equals("0", single.getString("configtype")))
                .map(single -> single.getString("fetchconfig.name")).collect(Collectors.toSet());
            configNameSet.addAll(fetchConfigNameSet);
        }
        helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        // Second source: enabled plain configurations whose relation compare value holds one of
        // the codes.
        filter = new QFilter("enable", "=", "1");
        DynamicObject[] configObjs =
            helper.queryOriginalArray("name,relationentity.comparevalue", new QFilter[] {filter});
        if (configObjs.length > 0) {
            Set<String> configSet = Arrays.stream(configObjs)
                .filter(config -> splitItemCodes(config.getString("relationentity.comparevalue")).stream()
                    .anyMatch(uniquecodeList::contains))
                .map(config -> config.getString("name")).collect(Collectors.toSet());
            configNameSet.addAll(configSet);
        }
        // The Set merges both sources without duplicates. Its order is not kept.
        return new ArrayList<>(configNameSet);
    }

    /**
     * 根据实体和ID获取取数项目编码
     * @param entity
     * @param itemId
     * @return
     */
    public static String getItemUniqueCodeByEntityAndId(String entity, Long itemId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        // Looks up by primary key. An unknown id gives "".
        DynamicObject itemObj = helper.queryOne(itemId);
        if (itemObj != null) {
            return itemObj.getString("uniquecode");
        } else {
            return "";
        }
    }

    /**
     * 根据实体和取数项目编码获取ID
     * @param entity
     * @param uniquecode
     * @return
     */
    public static String getItemIdByEntityAndUniquecode(String entity, String uniquecode) {
        if (SWCStringUtils.isEmpty(uniquecode)) {
            return "";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        // Splitting ";"-separated codes means "A;B" can become "101;102". Codes with no record are
        // dropped, and the ids follow query order, not input order.
        String[] uniquecodes = uniquecode.split(";");
        QFilter filter = new QFilter("uniquecode", "in", uniquecodes);
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("id", new QFilter[] {filter});
        if (!SWCListUtils.isEmpty(itemObjs)) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject itemObj : itemObjs) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(itemObj.getLong("id"));
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * 更新取数业务项目组配置
     * @param type 是否启用
     * @param configIdList 取数配置ID
     */
    public static void updateFetchConfigItemEnable(String type, List<Long> configIdList, String configType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // configType chooses the column that holds the configuration ids. An unknown type gives an
        // empty field name.
        String filterField = assembleFilterField(configType);
        QFilter filter = new QFilter(filterField, "in", configIdList);
        String fields =
            "id,fetchconfig,enable,modifier,modifytime,creator,createtime,fetchfieldentry,fetchitem.uniquecode";
        // Full objects are loaded so that changed fields can be written back with update.
        DynamicObject[] objects = helper.query(fields, new QFilter[] {filter});
        long userId = RequestContext.get().getCurrUserId();
        if (objects != null && objects.length > 0) {
            for (DynamicObject obj : objects) {
                obj.set("enable", type);
                obj.set("modifytime", new Date());
                obj.set("modifier", userId);
            }
            // Only enable, modifytime and modifier change, and every matching row is written in
            // one update call.
            helper.update(objects);
        }
    }

    /**
     * 批量更新取数业务项目组配置
     * @param type 是否启用
     * @param fetchConfigIds 取数配置ID
     */
    public static void batchUpdateFetchConfigItemEnable(String type, List<Long> fetchConfigIds, String configType) {
        // Does the same as updateFetchConfigItemEnable: sets the enable value and stamps the
        // modifier on every link row of the given configurations.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        String filterField = assembleFilterField(configType);
        QFilter filter = new QFilter(filterField, "in", fetchConfigIds);
        String fields =
            "id,fetchconfig,enable,modifier,modifytime,creator,createtime,fetchfieldentry,fetchitem.uniquecode";
        DynamicObject[] dynamicObjects = helper.query(fields, new QFilter[] {filter});
        long userId = RequestContext.get().getCurrUserId();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject obj : dynamicObjects) {
                obj.set("enable", type);
                obj.set("modifytime", new Date());
                obj.set("modifier", userId);
            }
            helper.update(dynamicObjects);
        }
    }

    /**
     * 组装取数配置类型字段
     * @param configType
     * @return
     */
    private static String assembleFilterField(String configType) {
        String filterField;
        // "0", "1" and "2" map to the plain, result and plug-in columns. Anything else gives "".
        switch (configType) {
            case "0":
                filterField = "fetchconfig";
                break;
            case "1":
                filterField = "resultfetchconfig";
                break;
            case "2":
                filterField = "custfetchconfig";
                break;
            default:
                filterField = "";
                break;
        }
        return filterField;
    }

    /**
     * 检查取数配置下的取数项目是否存在启用的配置
     * @return 存在启用配置的取数项目名称，以逗号分隔
     */
    public static String checkConfigFetchItemEnable(long fetchConfigId, String configType) {
        StringBuilder resultMsg = new StringBuilder();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        String filterField = assembleFilterField(configType);
        // The link rows of one configuration are found through the column for its type.
        QFilter filter = new QFilter(filterField, "=", fetchConfigId);
        String fields = "id,fetchconfig,enable,fetchitem.uniquecode,fetchitem.name";
        DynamicObject[] objects = helper.query(fields, new QFilter[] {filter});
        if (objects != null && objects.length != 0) {
            for (DynamicObject obj : objects) {
                // An item counts when any of its link rows, in any configuration, is enabled. This
                // costs one query per row.
                boolean fetchItemEnable = checkFetchItemEnable(obj.getString("fetchitem.uniquecode"));
                if (fetchItemEnable) {
                    if (resultMsg.length() > 0) {
                        // Names are separated by a full-width comma.
                        resultMsg.append('，');
                    }
                    resultMsg.append(obj.getString("fetchitem.name"));
                }
            }
        }
        return resultMsg.toString();
    }

    /**
     * 检查取数业务项目的启停状态
     * @param fetchitemcode 取数项目编码
     */
    public static boolean checkFetchItemEnable(String fetchitemcode) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("fetchitem.uniquecode", "=", fetchitemcode);
        String fields = "id,enable,fetchitem.uniquecode";
        // No rows, or only disabled rows, gives false.
        DynamicObject[] objects = helper.query(fields, new QFilter[] {filter});
        if (objects != null && objects.length > 0) {
            for (DynamicObject obj : objects) {
                if (SWCStringUtils.equals("1", obj.getString("enable"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 删除结果取数配置关联的取数项目
     * @param resultFetchConfigId 结果取数配置ID
     */
    public static void deleteResultFetchConfigItem(long resultFetchConfigId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Every link row of the result configuration is removed, whatever its enable state.
        QFilter filter = new QFilter("resultfetchconfig", "=", resultFetchConfigId);
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 按取数配置ID查询取数配置
     */
    public DynamicObject[] selectFetchConfigList(List<Long> ids) {
        // Instance method. Loads the plain configurations by id with their enable,
        // calculationfetch and dimensionality fields.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        QFilter filter = new QFilter("id", "in", ids);
        return helper.query("id,name,number,enable,calculationfetch,dimensionality", new QFilter[] {filter});
    }

    /**
     * 按取数项目为查询条件查询取数配置设置值类型为取数项目的数据
     */
    public static Map<String, String> selectFetchConfigEntityList(List<Long> fetchItemIds) {
        Map<String, String> configItemMap = new HashMap<>(16);
        // 取数项目
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        // Item codes are loaded first, because plain configurations reference items by code.
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("name,uniquecode",
            new QFilter[] {new QFilter("id", "in", fetchItemIds)});
        if (SWCListUtils.isEmpty(itemObjs)) {
            return configItemMap;
        }
        // toMap without a merge function throws if two items share a uniquecode.
        Map<String, String> itemMap = itemObjs.stream().collect(
            Collectors.toMap(item -> item.getString("uniquecode"), item -> item.getString("name")));

        // 取数项目编码集合
        Set<String> uniqueCodeSet =
            itemObjs.stream().map(single -> single.getString("uniquecode")).collect(Collectors.toSet());
        // 取数配置
        helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        // The compare value must hold one of the codes, the entry must be of the fetch-item value
        // type, and the configuration must be enabled.
        QFilter filter = new QFilter("relationentity.valuetype", "=", ConditionValueTypeEnum.TYPE_FTITEM.getCode());
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection configItemObjs =
            helper.queryOriginalCollection("name,relationentity.comparevalue", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(configItemObjs)) {
            return configItemMap;
        }
        for (DynamicObject configItemObj : configItemObjs) {
            String configName = configItemObj.getString("name");
            for (String uniqueCode : splitItemCodes(configItemObj.getString("relationentity.comparevalue"))) {
                // The map is keyed by configuration name. The names of the items a configuration
                // references are joined with ','.
                if (uniqueCodeSet.contains(uniqueCode)) {
                    configItemMap.merge(configName, itemMap.get(uniqueCode), (names, name) -> names + "," + name);
                }
            }
        }
        return configItemMap;
    }

    /**
     * 取数项目编码：比较值可含多个以";"分隔的编码
     */
    private static List<String> splitItemCodes(String compareValue) {
        return SWCStringUtils.isEmpty(compareValue) ? Collections.emptyList() : Arrays.asList(compareValue.split(";"));
    }

    /**
     * 按取数配置查询
     */
    public DynamicObject[] selectFetchItemList(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Enabled link rows owned by the given plain configurations.
        QFilter filter = new QFilter("fetchconfig", "in", ids);
        filter.and(new QFilter("enable", "=", "1"));
        return helper.query("id,fetchitem,fetchconfig", new QFilter[] {filter});
    }

    /**
     * 按取数编码查询
     */
    public DynamicObject[] selectFetchItemListByCode(List<String> itemCodeList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Enabled link rows whose item has one of the given codes.
        QFilter filter = new QFilter("fetchitem.uniquecode", "in", itemCodeList);
        filter.and(new QFilter("enable", "=", "1"));
        return helper.query("id,fetchitem,fetchconfig", new QFilter[] {filter});
    }

    /**
     * 按插件取数配置ID查询
     */
    public DynamicObject[] selectFetchItemListByCustId(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Enabled link rows owned by the given plug-in configurations.
        QFilter filter = new QFilter("custfetchconfig", "in", ids);
        filter.and(new QFilter("enable", "=", "1"));
        return helper.query("id,fetchitem,custfetchconfig", new QFilter[] {filter});
    }

    /**
     * 按开始或结束取数项目查询薪酬结果取数配置
     */
    public DynamicObject[] selectResultFetchConfigList(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_resultfetchconfig");
        QFilter filter = new QFilter("startitem", "in", ids);
        // Matches result configurations whose start or end item is in ids, combined with the
        // enable condition. checkResultFetchConfigQuote reads the item names through startitem and
        // enditem.
        filter.or(new QFilter("enditem", "in", ids));
        filter.and(new QFilter("enable", "=", "1"));
        return helper.query("id,name,startitem,enditem", new QFilter[] {filter});
    }

    /**
     * 按插件取数配置ID集合查询
     * @param ids 插件取数配置ID集合
     * @return 插件取数配置集合
     */
    public DynamicObject[] selectCustFetchConfigList(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_custfetchconfig");
        QFilter filter = new QFilter("id", "in", ids);
        // Loads the plug-in configurations by id with their enable and dimensionality fields.
        return helper.query("id,name,number,enable,dimensionality", new QFilter[] {filter});
    }

    /**
     * 按取数项目集合查询插件取数配置
     * @return 插件取数配置集合
     */
    public DynamicObject[] selectCustFetchConfigEntityList(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_custfetchconfig");
        // The conditions are on entry fields, so a configuration is returned when some entry
        // matches. checkCustFetchConfigQuote filters the entries again.
        QFilter filter = new QFilter("inputfieldentry.inputparamfetchitem", "in", ids);
        filter.and(new QFilter("inputfieldentry.inputparamitemtype", "=", "2"));
        filter.and(new QFilter("enable", "=", "1"));
        return helper.query("inputparamitemtype,inputparamfetchitem.name,name", new QFilter[] {filter});
    }

    /**
     * 查询取数配置引用，并拼装提示语
     */
    public String checkFetchConfigQuote(List<Long> fetchItemList) {
        // Each pair of configuration name and item name adds one sentence.
        Map<String, String> configItemMap = selectFetchConfigEntityList(fetchItemList);
        String message = "";
        if (configItemMap.size() > 0) {
            for (Map.Entry<String, String> entry : configItemMap.entrySet()) {
                String fetchConfigName = entry.getKey();
                String fetchItemName = entry.getValue();
                if (SWCStringUtils.isNotEmpty(fetchItemName)) {
                    // The previous message is the {2} argument, so each new sentence is put in
                    // front. Entries E1 then E2 give "E2-text E1-text".
                    message = ResManager.loadKDString("“{0}”被取数配置“{1}”关联。 {2}", "FetchConfigHelper_0", "swc-hsbs-business", new Object[] {fetchItemName, fetchConfigName, message});
                }
            }
        }
        return message;
    }

    /**
     * 查询插件取数配置引用，并拼装提示语
     */
    public String checkCustFetchConfigQuote(List<Long> fetchItemList) {
        DynamicObject[] fetchConfigEntitys = selectCustFetchConfigEntityList(fetchItemList);
        String message = "";
        if (fetchConfigEntitys != null) {
            for (DynamicObject dynamicObject : fetchConfigEntitys) {
                StringBuilder sb = new StringBuilder();
                String custFetchConfigName = dynamicObject.getString("name");
                DynamicObjectCollection inputFieldEntry = dynamicObject.getDynamicObjectCollection("inputfieldentry");
                // 只拿取数项目
                inputFieldEntry.removeIf(single -> !SWCStringUtils.equals(single.getString("inputparamitemtype"), "2"));
                // The item names of one configuration are joined with ','.
                for (int i = 0; i < inputFieldEntry.size(); i++) {
                    if (i == 0) {
                        sb.append(inputFieldEntry.get(i).getString("inputparamfetchitem.name"));
                    } else {
                        sb.append(",").append(inputFieldEntry.get(i).getString("inputparamfetchitem.name"));
                    }
                }
                if (sb.length() > 0) {
                    // One sentence per configuration is put in front of the earlier ones, as in
                    // checkFetchConfigQuote.
                    message = ResManager.loadKDString("“{0}”被插件取数配置“{1}”关联。{2}", "FetchConfigHelper_3", "swc-hsbs-business", new Object[] {sb.toString(), custFetchConfigName, message});
                }
            }
        }
        return message;
    }

    /**
     * 查询薪酬结果取数配置引用，并拼装提示语
     */
    public String checkResultFetchConfigQuote(List<Long> fetchItemList) {
        DynamicObject[] fetchConfigEntitys = selectResultFetchConfigList(fetchItemList);
        String message = "";
        if (fetchConfigEntitys != null) {
            for (DynamicObject dynamicObject : fetchConfigEntitys) {
                String resultFetchConfigName = dynamicObject.getString("name");
                String startItem = dynamicObject.getString("startitem.name");
                String endItem = dynamicObject.getString("enditem.name");
                // The start and end items each add their own sentence, separated by CRLF. When
                // both are present, the end-item sentence comes first.
                if (SWCStringUtils.isNotEmpty(startItem)) {
                    message = ResManager.loadKDString("“{0}”被薪酬结果取数配置“{1}”关联。\r\n{2}", "FetchConfigHelper_4", "swc-hsbs-business", new Object[] {startItem, resultFetchConfigName, message});
                }
                if (SWCStringUtils.isNotEmpty(endItem)) {
                    message = ResManager.loadKDString("“{0}”被薪酬结果取数配置“{1}”关联。\r\n{2}", "FetchConfigHelper_4", "swc-hsbs-business", new Object[] {endItem, resultFetchConfigName, message});
                }
            }
        }
        return message;
    }

    /**
     * 根据数据类型获取结果取数配置计算策略
     *
     * @param dataType
     * @return
     */
    public static List<ResultFetchStrategyEnum> getByDataType(String dataType) {
        List<ResultFetchStrategyEnum> list = new ArrayList<>(3);
        // Numeric and amount data add the sum strategy first. All types then get last and first,
        // so a text type yields only last and first.
        if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) || SWCStringUtils
                .equals(ConditionFieldTypeEnum.TYPE_AMOUNT.getCode(), dataType)) {
            list.add(ResultFetchStrategyEnum.TYPE_SUM);
        }
        list.add(ResultFetchStrategyEnum.TYPE_LAST);
        list.add(ResultFetchStrategyEnum.TYPE_FIRST);
        return list;
    }

}
