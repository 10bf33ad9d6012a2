/*
 * Works out which statistics tags the current user may see and turns them into a tree. Permission
 * data rules from SWCPermissionServiceHelper are resolved into id sets and returned as QFilters on
 * tag level or country. getValidStatisticsObjs queries enabled and disabled tags but keeps a
 * disabled tag only if a salary item references it or one of its descendants.
 * getStatisticsTagTreeNode then places those tags under a synthetic "root" node and stores in each
 * node the ids of the tags beneath it. removeCache clears one entry of an app cache, keyed by sort
 * code.
 */
package kd.swc.hsbs.business.statistictag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class StatisticsTagHelper {

    private static final String KEY_SUPERIOR_TAG_CACHE = "superiorTagCache";
    /**
     * The %s is replaced by the sort code, formatted with Locale.ROOT.
     */
    private static final String KEY_SUPERIOR_TAG_ID_SET = "superiorTagIdSet_%s";

    /**
     * Removes only the entry for this sort code; entries for other sort codes remain.
     */
    public static void removeCache(String sortCode) {
        ISWCAppCache superiorTagIdCache = SWCAppCache.get(KEY_SUPERIOR_TAG_CACHE);
        String key = String.format(Locale.ROOT, KEY_SUPERIOR_TAG_ID_SET, sortCode);
        superiorTagIdCache.remove(key);
    }

    public static QFilter getTagLevelFilterForStatisticTag(String appId) {
        Set<Long> effectiveTagLevelIdSet = getEffectiveTagLevelIdSet(appId);
        // A null result means no tag-level rule is set, so this returns no filter rather than one
        // that restricts the query.
        if (effectiveTagLevelIdSet == null) {
            return null;
        }
        return new QFilter("taglevel", "in", effectiveTagLevelIdSet);
    }

    public static QFilter getCountryFilterForStatisticTag(String appId) {
        // Same pattern as for tag level. A null rule means no restriction; otherwise the rule is
        // resolved into concrete country ids by querying bd_country.
        QFilter countryDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsbs_statisticstag", "country");
        if (countryDataFilter == null) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_country");
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[]{countryDataFilter});
        return new QFilter("country", "in", datas.stream().map(data -> data.getLong("id")).collect(Collectors.toSet()));
    }

    /**
     * 获取有权限的标签级次集合
     * @param appId 应用标识
     * @return 标签级次集合
     */
    public static Set<Long> getEffectiveTagLevelIdSet(String appId) {
        //未设置标签级次的数据规则时返回null，表示不做限制
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsbs_statisticstag", "taglevel");
        if (dataFilter == null) {
            return null;
        }
        // Turns the rule filter into concrete ids by running it against hsbs_taglevel.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taglevel");
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[]{dataFilter});
        return datas.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取统计标签树
     * @param orgIdList 组织id集合
     * @param appId 应用id
     * @return 统计标签树
     */
    public static List<TreeNode> getStatisticsTagTreeNode(List<Long> orgIdList, String appId) {
        // 先添加根节点
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部", "StatisticsTagHelper_0", "swc-hsbs-business", new Object[0]));
        root.setIsOpened(true);
        List<TreeNode> nodeList = new ArrayList<>(10);
        // The root is always the first element, so the returned list starts with it when any tags
        // exist.
        nodeList.add(root);

        List<DynamicObject> validStatisticsTagObjs = getValidStatisticsObjs(orgIdList, appId);
        // When no tags are visible the result is an empty list, not a list holding only the root.
        if (SWCListUtils.isEmpty(validStatisticsTagObjs)) {
            return new ArrayList<>(0);
        }

        Map<String, List<String>> dataIdMap = new HashMap<>(16);
        for (DynamicObject statisticsTagObj : validStatisticsTagObjs) {
            long id = statisticsTagObj.getLong("id");
            String name = statisticsTagObj.getString("name");
            long parentId = statisticsTagObj.getLong("parent.id");

            // Every tag id, at any depth, is added to root's list, and each tag is also recorded
            // under its direct parent.
            List<String> rootChildIdList = dataIdMap.computeIfAbsent("root", key -> new ArrayList<>(10));
            rootChildIdList.add(id + "");

            TreeNode node;
            // A parent id of 0 marks a top-level tag, which is attached to "root".
            if (parentId == 0) {
                node = new TreeNode( "root", id + "", name);
            } else {
                List<String> childIdList = dataIdMap.computeIfAbsent(parentId + "", key -> new ArrayList<>(10));
                childIdList.add(id + "");
                node = new TreeNode( parentId + "", id + "", name);
            }
            nodeList.add(node);
        }

        // Node ids are the tag ids as strings, plus "root" for the root node.
        Map<String, TreeNode> nodeMap = nodeList.stream().collect(Collectors.toMap(treeNode -> treeNode.getId(), Function.identity()));
        // Each node with children pushes its child ids up to every ancestor, so a node's data ends
        // up covering all of its descendants.
        for (TreeNode node : nodeList) {
            assembleNodeData(node, nodeMap, dataIdMap);
        }

        // Root's data is set last. This replaces the HashSet that assembleNodeData stored on root
        // with root's accumulated list.
        root.setData(dataIdMap.get("root"));
        return nodeList;
    }

    /**
     * For a node with children, appends its child ids to its parent's list and recurses until the
     * parent is "root" or a tag the user may not see (it has no node). Example: A holds B, and B
     * holds C. Processing B adds C to A's list ([B] becomes [B, C]), sets A's data to {B, C} and
     * B's data to [C], then recurses on A. The lists
     * in dataIdMap are changed in place, so ids can be appended more than once; parents receive a
     * HashSet, which drops the repeats.
     */
    private static void assembleNodeData(TreeNode node, Map<String, TreeNode> nodeMap, Map<String, List<String>> dataIdMap) {
        String id = node.getId();
        String parentId = node.getParentid();
        // The root has an empty parent id, so the walk never goes above it.
        if (SWCStringUtils.isNotEmpty(parentId)) {
            List<String> childList = dataIdMap.get(id);
            // Leaves have no list in dataIdMap and contribute nothing.
            if (SWCListUtils.isEmpty(childList)) {
                return;
            }

            TreeNode parentNode = nodeMap.get(parentId);
            List<String> parentChildList = dataIdMap.computeIfAbsent(parentId, key -> new ArrayList<>(10));
            parentChildList.addAll(childList);

            if (parentNode != null) {
                parentNode.setData(new HashSet<>(parentChildList));
            }
            node.setData(childList);
            if (parentNode != null && !SWCStringUtils.equals("root", parentId)) {
                assembleNodeData(parentNode, nodeMap, dataIdMap);
            }
        }
    }

    /**
     * 获取可用的统计标签
     * @param orgIdList 组织id集合
     * @param appId 应用id
     * @return 统计标签集合
     */
    public static List<DynamicObject> getValidStatisticsObjs(List<Long> orgIdList, String appId) {
        //对于统计标签，默认显示有权限看的统计标签的已启用或被薪资项目引用过的已禁用标签
        QFilter filter = new QFilter("enable", "in", new String[] {"1", "0"});
        if (!SWCListUtils.isEmpty(orgIdList)) {
            // The organisation filter applies only when organisation ids are given, and only if
            // the helper returns one.
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_statisticstag", orgIdList, true);
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
        }

        //追加数据规则权限过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsbs_statisticstag",
            "47150e89000000ac");
        // Each authorized data rule is combined into the filter with and.
        if (authorizedDataRuleQFilter != null) {
            authorizedDataRuleQFilter.forEach(filter::and);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        DynamicObjectCollection statisticsTagObjs = helper.queryOriginalCollection("id,number,name,taglevel.id,parent.id,isleaf,enable,longnumber", new QFilter[] {filter},
            "longnumber asc, number asc");
        if (SWCListUtils.isEmpty(statisticsTagObjs)) {
            return new ArrayList<>(0);
        }
        Map<Long, DynamicObject> statisticsMap = statisticsTagObjs.stream().collect(Collectors.toMap(tagObj -> tagObj.getLong("id"), Function.identity()));

        helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter itemFilter = new QFilter("statisticstag.id", "in", statisticsMap.keySet());
        // Finds every salary item that references one of the visible tags.
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("statisticstag.id", new QFilter[] {itemFilter});
        Set<Long> refTagIdSet = itemObjs.stream().map(item -> item.getLong("statisticstag.id")).collect(Collectors.toSet());
        List<Long> refTagIdList = new ArrayList<>(10);
        refTagIdList.addAll(refTagIdSet);

        // addRefTagId adds each referenced tag and its ancestors, so a disabled parent of a
        // referenced tag stays visible.
        for (Long tagId : refTagIdSet) {
            addRefTagId(refTagIdList, statisticsMap.get(tagId), statisticsMap);
        }
        // Enabled tags are always kept. A disabled tag survives only if its id is in refTagIdList.
        // Example: a disabled parent P whose child C is referenced keeps both P and C, while a
        // disabled unreferenced leaf is dropped.
        statisticsTagObjs.removeIf(tag -> SWCStringUtils.equals("0", tag.getString("enable")) && !refTagIdList.contains(tag.getLong("id")));
        return statisticsTagObjs.stream().collect(Collectors.toList());
    }

    /**
     * Walks up parent by parent, adding ancestors before the tag itself. The walk stops at a
     * parent id of 0 or at a parent that is not in the visible map. The contains check keeps the
     * list free of duplicates.
     */
    private static void addRefTagId(List<Long> tagIdList, DynamicObject tagObj, Map<Long, DynamicObject> statisticsMap) {
        if (tagObj == null) {
            return;
        }
        long parentId = tagObj.getLong("parent.id");
        if (parentId > 0) {
            addRefTagId(tagIdList, statisticsMap.get(parentId), statisticsMap);
        }
        long tagId = tagObj.getLong("id");
        if (!tagIdList.contains(tagId)) {
            tagIdList.add(tagId);
        }
    }

}
