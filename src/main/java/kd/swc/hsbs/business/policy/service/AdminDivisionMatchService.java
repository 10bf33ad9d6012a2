/*
 * Links policy regions to the administrative divisions whose name equals the region name, plus the
 * direct children of those divisions. createContext reads all enabled divisions of the configured
 * country once and builds a name index, a parent-to-children index and the set of division ids
 * already claimed by some region name. matchRegion then works only from that in-memory context and
 * rewrites a region's admindivision collection without saving it. matchAndSave runs the whole flow
 * for stored enabled regions and saves them, the matched with save and the unmatched with
 * savenovalidate. A context must exist before matchRegion is called, and its covered set is only
 * as complete as the names given to createContext.
 */
package kd.swc.hsbs.business.policy.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.common.constants.PolicyDataConstants;

/**
 * 行政区 = 政策Region 多对多关联关系
 */
public class AdminDivisionMatchService implements PolicyDataConstants {
    private static final Log LOG = LogFactory.getLog(AdminDivisionMatchService.class);

    /**
     * 特殊名称映射工具类
     * <p>
     * 用于处理同一地区在政策地区与行政区中名称不一致的情况
     * 政策地区名称 -> 行政区表中的实际名称
     * </p>
     */
    static final class SpecialNameMapping {

        /** 特殊名称映射表：政策地区名称 -> 实际名称 */
        private static final Map<String, String> MAPPING = new HashMap<>();

        static {
            // The table is filled once in the static initializer and only read afterwards; a name
            // with no entry is looked up unchanged.
            MAPPING.put("苏州市（市区）", "苏州市");
            MAPPING.put("湘西市", "湘西土家族苗族自治州");
            MAPPING.put("伊犁市", "伊犁哈萨克自治州");
        }

        /**
         * 根据政策地区名称获取实际使用的名称
         *
         * @param policyRegionName 政策地区原始名称
         * @return 实际名称（若无特殊映射则返回原名称）
         */
        static String map(String policyRegionName) {
            // Callers skip null and empty names before calling this, so only real names reach the
            // lookup.
            return MAPPING.getOrDefault(policyRegionName, policyRegionName);
        }

        private SpecialNameMapping() {
            // 工具类禁止实例化
        }
    }
    // ===================== 加载一次，可复用 =====================
    /**
     * 创建上下文（只需调用一次，一次性加载所有行政区数据到缓存）
     *
     * @param allRegionNames 所有政策地区名称集合，用于收集已覆盖的行政区ID
     * @return MatchContext 匹配上下文，可多次复用，避免重复 DB 查询
     */
    public MatchContext createContext(Collection<String> allRegionNames) {
        // 1. 一次性加载所有行政区
        DynamicObject[] allDivisions = loadAllAdminDivisions();

        // Both indexes hold lists because names repeat across the country: two divisions with the
        // same name share one key, and a region with that name will match both of them.
        Map<String, List<DynamicObject>> nameIndex = new HashMap<>(16);
        Map<Long, List<DynamicObject>> childIndex = new HashMap<>(16);

        if (allDivisions != null && allDivisions.length > 0) {
            for (DynamicObject div : allDivisions) {
                long id = div.getLong("id");
                String divName = div.getString("name");

                // 用全路径取 parent.id，无上级时为 0
                long parentId = div.getLong("parent.id");

                // nameIndex: name -> 所有同名行政区
                if (divName != null && !divName.isEmpty()) {
                    // Divisions with a null or empty name stay out of the name index, so they can
                    // only be reached as the child of a matched parent.
                    nameIndex.computeIfAbsent(divName, k -> new ArrayList<>()).add(div);
                }

                // childIndex: parentId -> 所有子区域
                if (parentId > 0) {
                    // Top-level divisions have parent id 0 and are never listed as anyone's child.
                    childIndex.computeIfAbsent(parentId, k -> new ArrayList<>()).add(div);
                }
            }
        }

        // 2. 收集已被覆盖的行政区ID（允许调用时不传 allRegionNames）
        Set<Long> coveredDivIds = new HashSet<>(16);
        if (allRegionNames != null) {
            for (String regionName : allRegionNames) {
                if (regionName == null || regionName.isEmpty()) {
                    continue;
                }
                // Names go through the same special mapping that matchRegion uses, so a mapped
                // region name marks its target division as covered.
                String lookupName = SpecialNameMapping.map(regionName);
                List<DynamicObject> exactMatches = nameIndex.get(lookupName);
                if (exactMatches != null) {
                    for (DynamicObject div : exactMatches) {
                        // Every same-named division counts as covered; for example, if both city X
                        // and its district D are region names, D's id lands here and is later
                        // skipped when X's children are gathered.
                        coveredDivIds.add(div.getLong("id"));
                    }
                }
            }
        }

        // The context keeps these maps themselves, and matching only reads them, so one context
        // can serve many matchRegion calls.
        return new MatchContext(nameIndex, childIndex, coveredDivIds);
    }

    /**
     * 单个地区匹配（复用上下文，不重复加载行政区）
     *
     * @param region 政策地区
     * @param ctx    由 {@link #createContext(Collection)} 创建的上下文
     * @return 匹配到的行政区数量（0 表示未匹配）
     */
    public int matchRegion(DynamicObject region, MatchContext ctx) {
        String regionName = region.getString("name");
        if (regionName == null || regionName.isEmpty()) {
            // A region with no name still has its collection cleared, so any links it had are
            // dropped and the result is 0.
            applyAdminDivisions(region, new ArrayList<>(0));
            return 0;
        }

        String lookupName = SpecialNameMapping.map(regionName);
        List<DynamicObject> matched = findMatchedDivisions(lookupName, ctx.nameIndex, ctx.childIndex, ctx.coveredDivIds);
        applyAdminDivisions(region, matched);
        // The count includes children; for example, one exact division with three uncovered
        // children returns 4.
        return matched.size();
    }

    /**
     * 上下文对象，封装预加载的行政区索引
     * 可复用，生命周期与单个同步批次一致
     */
    public static class MatchContext {
        /** 名称 -> 该名称下所有行政区列表 */
        private final Map<String, List<DynamicObject>> nameIndex;
        /** 父级ID -> 该父级下所有子行政区列表 */
        private final Map<Long, List<DynamicObject>> childIndex;
        /** 已被政策地区精确覆盖的行政区ID集合（用于避免重复添加子区域） */
        private final Set<Long> coveredDivIds;

        /**
         * The constructor is package-private, so code outside this package gets a context only
         * through createContext.
         */
        MatchContext(Map<String, List<DynamicObject>> nameIndex,
                     Map<Long, List<DynamicObject>> childIndex,
                     Set<Long> coveredDivIds) {
            this.nameIndex = nameIndex;
            this.childIndex = childIndex;
            this.coveredDivIds = coveredDivIds;
        }
    }

    /**
     * 为所有启用的政策地区重新匹配行政区并批量保存
     *
     * @return 匹配结果统计
     */
    public MatchResult matchAndSave() {
        // 1. 一次性加载所有政策地区
        DynamicObject[] regions = loadAllPolicyRegions();

        if (regions == null || regions.length == 0) {
            LOG.warn("[Match] no policyregion found, skip");
            // With no enabled regions the divisions are never loaded and all counts are zero.
            return MatchResult.empty();
        }
        LOG.info("[Match] loaded policyRegion count={}", regions.length);

        // 2. 收集所有地区名称（用于预计算已覆盖的行政区）
        Set<String> regionNames = new HashSet<>();
        for (DynamicObject region : regions) {
            String name = region.getString("name");
            if (name != null) {
                // The set removes duplicate names; null names are left out here, and empty names
                // are ignored later by createContext.
                regionNames.add(name);
            }
        }

        // 3. 创建匹配上下文（一次性加载所有行政区到内存）
        MatchContext ctx = createContext(regionNames);

        // 4. 逐个匹配 + 收集待保存数据
        int matchedCount = 0;
        int noMatchCount = 0;
        List<DynamicObject> toUpdate = new ArrayList<>(10);
        List<DynamicObject> noMatch = new ArrayList<>(10);

        for (DynamicObject region : regions) {
            int count = matchRegion(region, ctx);
            if (count == 0) {
                LOG.warn("[Match] no admindivision matched for policyRegion name={}", region.getString("name"));
                noMatchCount++;
            } else {
                LOG.info("[Match] policyRegion name={}, matched count={}", region.getString("name"), count);
                matchedCount++;
            }
            // Every region is queued, including those with 0 matches, because matchRegion has
            // already cleared their old links and saving stores that cleared state. Those go
            // apart, to savenovalidate, as save refuses a region with no division (must-input).
            (count == 0 ? noMatch : toUpdate).add(region);
        }

        // 5. 批量保存
        int savedCount = 0;
        if (!toUpdate.isEmpty()) {
            savedCount = batchSave(toUpdate, "save");
        }
        if (!noMatch.isEmpty()) {
            savedCount += batchSave(noMatch, "savenovalidate");
        }

        // matched plus noMatch always equals the number of loaded regions, while savedCount comes
        // from the save result and is lower when part of the save fails.
        MatchResult result = new MatchResult(matchedCount, noMatchCount, savedCount);
        LOG.info("[Match] done: {}", result);
        return result;
    }

    /**
     * 批量加载所有启用状态的政策地区（仅一次 DB 查询）
     */
    private DynamicObject[] loadAllPolicyRegions() {
        // Only enabled regions are loaded, so disabled regions keep whatever links they already
        // have.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.load(
                "hsbs_policyregion",
                "id,number,name,admindivision",
                new QFilter[]{enableFilter}
        );
    }

    /**
     * 一次性加载全量启用的中国行政区（仅一次 DB 查询）
     *
     * @return 行政区数组
     */
    private DynamicObject[] loadAllAdminDivisions() {
        // Only enabled divisions of the country in BD_COUNTRY_CHINA_ID are loaded, so disabled
        // divisions can never be linked.
        QFilter enableFilter = new QFilter("enable", "=", "1")
                .and("country", "=", BD_COUNTRY_CHINA_ID);

        // The parent field is loaded so that parent.id can be read when the child index is built.
        return new SWCDataServiceHelper("bd_admindivision")
                .load("id,number,name,parent", new QFilter[]{enableFilter});
    }

    /**
     * 从预加载的索引中匹配指定名称的行政区（不再访问 DB）
     *
     * @param lookupName     经特殊映射后的查找名称
     * @param nameIndex      名称索引（name -> 所有同名行政区）
     * @param childIndex     子区域索引（parentId -> 所有子区域）
     * @param coveredDivIds  已被政策地区精确覆盖的行政区ID集合（用于跳过已有自己政策地区的子区域）
     * @return 匹配到的行政区列表（可能为空）
     */
    private List<DynamicObject> findMatchedDivisions(
            String lookupName,
            Map<String, List<DynamicObject>> nameIndex,
            Map<Long, List<DynamicObject>> childIndex,
            Set<Long> coveredDivIds) {

        // Keyed by division id so that a division reached twice, once as an exact match and once
        // as a child of another exact match, appears only once.
        Map<Long, DynamicObject> resultMap = new HashMap<>(16);

        // 1. 精确匹配：找到所有同名行政区
        List<DynamicObject> exactMatches = nameIndex.get(lookupName);
        if (exactMatches == null || exactMatches.isEmpty()) {
            // Without an exact name match no children are considered, so the result is an empty
            // list.
            return new ArrayList<>();
        }

        for (DynamicObject div : exactMatches) {
            long divId = div.getLong("id");
            resultMap.put(divId, div);

            // 2. 把精确匹配到的行政区的所有子行政区也添加进来
            //    但排除已有自己政策地区的子区域，避免重复匹配
            List<DynamicObject> children = childIndex.get(divId);
            if (children != null) {
                // Only direct children are added; the child index is consulted for exact matches
                // only, so grandchildren are never reached.
                for (DynamicObject child : children) {
                    long childId = child.getLong("id");
                    // 子区域已有自己的政策地区，不覆盖（跳过）
                    if (coveredDivIds.contains(childId)) {
                        LOG.debug("[Match] skip child id={} name={} (has own policy region)",
                                childId, child.getString("name"));
                        continue;
                    }
                    resultMap.put(childId, child);
                }
            }
        }

        // The list order follows the HashMap's iteration order, not the order of the indexes.
        return new ArrayList<>(resultMap.values());
    }

    private void applyAdminDivisions(DynamicObject region, List<DynamicObject> divisions) {
        DynamicObjectCollection admindivCol = region.getDynamicObjectCollection("admindivision");
        // The collection is cleared before rows are added, so the result always replaces the
        // previous links; an empty list leaves the region with none.
        admindivCol.clear();
        if (divisions.isEmpty()) {
            return;
        }
        for (DynamicObject div : divisions) {
            long divId = div.getLong("id");
            DynamicObject row = admindivCol.addNew();
            // 用 ID 直接赋值
            row.set("fbasedataid_id", divId);
        }
    }

    /**
     * 批量保存政策地区（跳过权限校验）
     *
     * @param regions 待保存的政策地区列表
     * @return 成功保存的条数
     */
    private int batchSave(List<DynamicObject> regions, String operation) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");// 跳过数据权限校验
        option.setVariableValue("skipCheckSpecialDataPermission", "true");// 跳过特殊数据权限校验

        DynamicObject[] arr = regions.toArray(new DynamicObject[0]);
        // Each group goes through one call of its operation with the permission-skipping options set
        // above.
        OperationResult result = OperationServiceHelper.executeOperate(
                operation,
                "hsbs_policyregion",
                arr,
                option
        );
        if (!result.isSuccess()) {
            LOG.warn("[Match] batchSave partial failed, successCount={}, totalInput={}",
                    result.getSuccessPkIds().size(), regions.size());
        }
        // The count of successful primary keys can be smaller than the input; failed rows are only
        // logged and never retried.
        return result.getSuccessPkIds().size();
    }
    // ==================== 结果 ====================
    public static class MatchResult {
        /** 成功匹配到行政区的地区数 */
        private final int matchedRegionCount;
        /** 未匹配到行政区的地区数 */
        private final int noMatchRegionCount;
        /** 成功保存的地区数 */
        private final int savedCount;

        public MatchResult(int matchedRegionCount, int noMatchRegionCount, int savedCount) {
            this.matchedRegionCount = matchedRegionCount;
            this.noMatchRegionCount = noMatchRegionCount;
            this.savedCount = savedCount;
        }

        public static MatchResult empty() {
            // Used when no enabled region exists, so every count is zero.
            return new MatchResult(0, 0, 0);
        }

        public int getMatchedRegionCount() { return matchedRegionCount; }

        public int getNoMatchRegionCount() { return noMatchRegionCount; }

        public int getSavedCount() { return savedCount; }

        @Override
        public String toString() {
            return "MatchResult{" +
                    "matched=" + matchedRegionCount +
                    ", noMatch=" + noMatchRegionCount +
                    ", saved=" + savedCount + '}';
        }
    }
}
