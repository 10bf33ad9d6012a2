/*
 * Creates or updates policy region records from a list of area DTOs and links each one to
 * administrative divisions. sync loads existing regions by number in one query and builds a single
 * AdminDivisionMatchService context from both incoming and stored names. For each DTO it then
 * builds a new record or compares and updates the stored one, re-matching divisions in both cases.
 * Records go into four lists by new or existing and matched or unmatched, and are written after
 * the loop: matched ones with the save operation, unmatched ones with savenovalidate. Unchanged
 * records are not written, and every region without a match adds a formatted prompt to the
 * result's message list.
 */
package kd.swc.hsbs.business.policy.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.business.policy.dto.PolicyAreaDTO;
import kd.swc.hsbs.common.constants.PolicyDataConstants;

/**
 * 政策地区同步 Service
 * <p>
 * 职责：
 * </p>
 * <ol>
 *   <li>根据传入的区域数据，构建/更新 {@code hsbs_policyregion} 动态对象</li>
 *   <li>对每个政策地区自动完成与行政区（{@code bd_admindivision}）的多对多关联映射</li>
 *   <li>区分匹配成功（save 入库）与匹配失败（savenovalidate 入库并记录提示）两种路径</li>
 * </ol>
 * <p>
 * 批量策略：
 * </p>
 * <ul>
 *   <li>新增：匹配成功收集 -> matchedSave；匹配失败收集 -> unmatchedSave</li>
 *   <li>更新：匹配成功收集 -> matchedUpdate；匹配失败收集 -> unmatchedUpdate</li>
 *   <li>跳过：无 DB 写入</li>
 * </ul>
 * <p>
 * 与其他 Service 的关系：
 * </p>
 * <ul>
 *   <li>{@link AdminDivisionMatchService}：内部委托，负责行政区名称匹配</li>
 * </ul>
 */
public class PolicyRegionSyncService implements PolicyDataConstants {
    private static final Log LOG = LogFactory.getLog(PolicyRegionSyncService.class);

    /**
     * 同步政策地区
     * <p>
     * 1. 行政区域没匹配上的，记录提示{@code 未匹配到对应的行政区划，若需使用请手工维护}；
     * 2. 存在变更 则更新存入
     * 3. 不存在变更 则无需覆盖
     * </p>
     * @param areas 待同步的区域列表（可为空列表，表示当前无数据）
     * @return 同步结果统计（新增/更新/跳过/失败）
     */
    public SyncResult sync(List<PolicyAreaDTO> areas) {
        // 1. 空数据校验
        if (areas == null || areas.isEmpty()) {
            LOG.warn("[SBT][Region] areas list is empty, skip sync");
            // The empty result never has setMessageList called, so its message list is null, not
            // an empty list.
            return SyncResult.empty();
        }
        LOG.info("[SBT][Region] start sync, total={}", areas.size());

        // 2. 批量加载所有已存在的政策地区（按 number 索引，仅一次 DB 查询）
        Map<String, DynamicObject> existingMap = loadExistingRegions(areas);
        LOG.info("[SBT][Region] existing count={}", existingMap.size());

        // 3. 全量加载匹配上下文（传入 + 已有地区名称，仅加载一次行政区 DB）
        AdminDivisionMatchService matchService = new AdminDivisionMatchService();
        Set<String> allRegionNames = new HashSet<>(16);
        for (PolicyAreaDTO dto : areas) {
            if (dto.getName() != null) {
                allRegionNames.add(dto.getName());
            }
        }
        // Stored names are added as well, so a child division that has its own region, old or new,
        // is kept out of its parent's links.
        for (DynamicObject existing : existingMap.values()) {
            String name = existing.getString("name");
            if (name != null) {
                allRegionNames.add(name);
            }
        }
        // One context serves the whole batch, so the matching below never queries divisions again.
        AdminDivisionMatchService.MatchContext ctx = matchService.createContext(allRegionNames);

        // 4. 收集待保存数据
        // 新增：匹配成功 -> save（触发业务校验），匹配失败 -> savenovalidate
        List<DynamicObject> matchedSave = new ArrayList<>(10);
        List<DynamicObject> unmatchedSave = new ArrayList<>(10);
        // 更新：匹配成功 -> save（触发业务校验），匹配失败 -> savenovalidate
        List<DynamicObject> matchedUpdate = new ArrayList<>(10);
        List<DynamicObject> unmatchedUpdate = new ArrayList<>(10);
        int skipCount = 0;

        // 获取实体类型（用于创建新实例）
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsbs_policyregion");
        // 未匹配提示信息
        List<String> messageList = new ArrayList<>(10);
        // 匹配失败备注
        String notMatchMsg = ResManager.loadKDString("政策地区“%1$s”未匹配到对应的行政区划，若需使用请手工维护。", "PolicyRegionSyncService_0", "swc-hsbs-business");
        for (PolicyAreaDTO dto : areas) {
            String number = dto.getId();
            // DTOs without an id are counted as skipped, not failed, and add no message.
            if (number == null || number.isEmpty()) {
                LOG.warn("[SBT][Region] skip dto with null id: {}", dto);
                skipCount++;
                continue;
            }

            // existingMap is not updated inside the loop, so an id that appears twice and is not
            // yet stored builds two new records.
            DynamicObject existing = existingMap.get(number);
            if (existing == null) {
                // 新增路径：构建新实体
                DynamicObject newObj = buildNewRegion(dto, dataEntityType);
                // 无论匹配成功与否都收集，匹配成功 save / 失败 savenovalidate，匹配失败需要记录提示；
                int matchedCount = matchService.matchRegion(newObj, ctx);
                if (matchedCount > 0) {
                    matchedSave.add(newObj);
                } else {
                    unmatchedSave.add(newObj);
                    messageList.add(String.format(Locale.ROOT, notMatchMsg, dto.getName()));
                }
            } else {
                // The comparison runs before applyUpdate, so it sees the stored values, not the
                // incoming ones.
                boolean fieldChanged = needsUpdate(existing, dto);
                if (fieldChanged) {
                    applyUpdate(existing, dto);
                }

                // 记录重新匹配前的行政区ID集合（用于判断是否变更）
                Set<Long> oldDivIds = collectAdminDivIds(existing);
                int matchedCount = matchService.matchRegion(existing, ctx);
                Set<Long> newDivIds = collectAdminDivIds(existing);

                // Sets ignore order; for example, stored links {11, 12} and re-matched {12, 11}
                // count as unchanged, and only a different set of ids counts as a change.
                boolean divChanged = !oldDivIds.equals(newDivIds);
                if (!fieldChanged && !divChanged) {
                    skipCount++;
                    // 匹配失败 需要记录提示
                    if (matchedCount <= 0) {
                        messageList.add(String.format(Locale.ROOT, notMatchMsg, existing.getString("name")));
                    }
                } else if (matchedCount > 0) {
                    matchedUpdate.add(existing);
                } else {
                    unmatchedUpdate.add(existing);
                    messageList.add(String.format(Locale.ROOT, notMatchMsg, existing.getString("name")));
                }
            }
        }

        LOG.info("[SBT][Region] matchedSave={}, unmatchedSave={}, matchedUpdate={}, unmatchedUpdate={}, skip={}",
                matchedSave.size(), unmatchedSave.size(), matchedUpdate.size(), unmatchedUpdate.size(), skipCount);

        // 5. 一次性批量保存（按匹配结果分组，各用不同 operation）
        int savedCount = 0;
        int updatedCount = 0;
        // 5.1 新增 × 匹配成功 -> save（触发业务校验）
        if (!matchedSave.isEmpty()) {
            // Each group is a separate operation call; new records are written before updates.
            savedCount += batchSave(matchedSave, "save");
        }
        // 5.2 新增 × 匹配失败 -> savenovalidate
        if (!unmatchedSave.isEmpty()) {
            savedCount += batchSave(unmatchedSave, "savenovalidate");
        }
        // 5.3 更新 × 匹配成功 -> save（触发业务校验）
        if (!matchedUpdate.isEmpty()) {
            updatedCount += batchSave(matchedUpdate, "save");
        }
        // 5.4 更新 × 匹配失败 -> savenovalidate
        if (!unmatchedUpdate.isEmpty()) {
            updatedCount += batchSave(unmatchedUpdate, "savenovalidate");
        }

        // The failed count is always 0 from this method; a failed write shows only as a lower
        // saved or updated count and a warning in the log.
        SyncResult result = new SyncResult(savedCount, updatedCount, skipCount, 0);
        result.setMessageList(messageList);
        LOG.info("[SBT][Region] sync done: {}", result);
        return result;
    }

    /**
     * 批量加载已存在的政策地区，按 number 建立快速查找索引
     *
     * @param areas 待同步区域列表
     * @return number -> DynamicObject 的映射
     */
    private Map<String, DynamicObject> loadExistingRegions(List<PolicyAreaDTO> areas) {
        // Null and empty ids are dropped before the query; repeated ids stay in the IN list.
        List<String> ids = areas.stream()
                .map(PolicyAreaDTO::getId)
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toList());

        Map<String, DynamicObject> map = new HashMap<>(ids.isEmpty() ? 16 : ids.size() * 2);
        // With no usable id the query is skipped and an empty map is returned.
        if (ids.isEmpty()) {
            return map;
        }

        // 使用 SWCDataServiceHelper 批量加载，number in (list) 查询
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_policyregion");
        QFilter filter = new QFilter("number", "in", ids);
        DynamicObject[] existing = helper.loadDynamicObjectArray(new QFilter[]{filter});
        if (existing != null) {
            for (DynamicObject obj : existing) {
                // 以 number 作为 key
                String number = obj.getString("number");
                if (number != null && !number.isEmpty()) {
                    // Records with an empty number are left out, and if two stored records share a
                    // number, the later one in the array replaces the earlier.
                    map.put(number, obj);
                }
            }
        }
        return map;
    }

    /**
     * 构建新的政策地区动态对象
     * <p>
     * 必填字段赋值：
     * </p>
     * <ul>
     *   <li>number：对应 DTO 的 id</li>
     *   <li>name：地区名称</li>
     *   <li>province：省份名称</li>
     *   <li>provinceid：省份 ID（为空时存空串）</li>
     * </ul>
     * <p>
     * 使用 {@link DynamicObjectType#createInstance()} 创建实例
     * </p>
     *
     * @param dto       区域 DTO
     * @param dataEntityType 实体类型（来自 EntityMetadataCache）
     * @return 新的动态对象（未保存）
     */
    private DynamicObject buildNewRegion(PolicyAreaDTO dto, DynamicObjectType dataEntityType) {
        // createInstance returns Object, so the cast is needed to work with the DynamicObject API.
        DynamicObject obj = (DynamicObject) dataEntityType.createInstance();
        obj.set("number", dto.getId());
        obj.set("name", dto.getName());
        obj.set("province", dto.getProvince());
        // On create a null provinceId is stored as an empty string; on update, applyUpdate keeps
        // the stored value.
        obj.set("provinceid", dto.getProvinceId() != null ? dto.getProvinceId() : "");
        // 1：启用
        obj.set("enable", "1");
        return obj;
    }

    /**
     * 判断已存在的政策地区是否需要更新
     * <p>
     * 比较字段：name、province、provinceid（任一不一致则需更新）
     * </p>
     *
     * @param existing 已存在的动态对象
     * @param dto       区域 DTO
     * @return true 表示需要更新，false 表示无需更新
     */
    private boolean needsUpdate(DynamicObject existing, PolicyAreaDTO dto) {
        String existingName = existing.getString("name");
        String existingProvince = existing.getString("province");
        String existingProvinceId = existing.getString("provinceid");

        // A null incoming name, province or provinceId never counts as a change; for example,
        // stored "44" with incoming null is unchanged on its own, and if the name changed too,
        // applyUpdate keeps "44".
        boolean nameChanged = dto.getName() != null && !dto.getName().equals(existingName);
        boolean provinceChanged = dto.getProvince() != null && !dto.getProvince().equals(existingProvince);
        boolean provinceIdChanged = dto.getProvinceId() != null && !dto.getProvinceId().equals(existingProvinceId);

        return nameChanged || provinceChanged || provinceIdChanged;
    }

    /**
     * 将 DTO 数据应用到已存在的动态对象（更新字段）
     *
     * @param existing 已存在的动态对象
     * @param dto       区域 DTO
     */
    private void applyUpdate(DynamicObject existing, PolicyAreaDTO dto) {
        // Called only after needsUpdate returned true, and it changes the object in memory only.
        existing.set("name", dto.getName() != null ? dto.getName() : existing.getString("name"));
        existing.set("province", dto.getProvince() != null ? dto.getProvince() : existing.getString("province"));
        existing.set("provinceid", dto.getProvinceId() != null ? dto.getProvinceId() : existing.getString("provinceid"));
    }

    /**
     * 收集动态对象中所有关联的行政区 ID
     *
     * @param region 政策地区动态对象
     * @return 行政区 ID 集合（可能为空）
     */
    private Set<Long> collectAdminDivIds(DynamicObject region) {
        DynamicObjectCollection col = region.getDynamicObjectCollection("admindivision");
        Set<Long> ids = new HashSet<>(col.size());
        for (DynamicObject row : col) {
            long divId = row.getLong("fbasedataid_id");
            // Rows whose id is 0 or less are ignored, so empty base-data rows do not make two link
            // sets look different.
            if (divId > 0) {
                ids.add(divId);
            }
        }
        return ids;
    }

    /**
     * 批量保存政策地区
     * <p>
     * 使用 {@code option.setVariableValue} 配置：
     * </p>
     * <ul>
     *   <li>ishasright=true：跳过功能权限检查</li>
     *   <li>skipCheckDataPermission=true：跳过数据权限校验</li>
     *   <li>skipCheckSpecialDataPermission=true：跳过特殊数据权限校验</li>
     * </ul>
     *
     * @param objects 待保存的动态对象列表
     * @param operation 操作编码（save / savenovalidate）
     * @return 成功保存的条数
     */
    private int batchSave(List<DynamicObject> objects, String operation) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");// 跳过数据权限校验
        option.setVariableValue("skipCheckSpecialDataPermission", "true");// 跳过特殊数据权限校验

        DynamicObject[] arr = objects.toArray(new DynamicObject[0]);
        // The caller picks the operation: "save" for matched groups and "savenovalidate" for
        // unmatched ones.
        OperationResult result = OperationServiceHelper.executeOperate(
                operation,
                "hsbs_policyregion",
                arr,
                option
        );
        if (!result.isSuccess()) {
            LOG.warn("[SBT][Region] batchSave partial failed, operation={}, successCount={}, totalInput={}",
                    operation, result.getSuccessPkIds().size(), objects.size());
        }
        // Returns the number of successful primary keys, which can be smaller than the input size
        // after a partial failure.
        return result.getSuccessPkIds().size();
    }

    // ==================== 结果 ====================

    /**
     * 同步结果统计
     */
    public static class SyncResult {
        /** 新增条数 */
        private final int savedCount;
        /** 更新条数 */
        private final int updatedCount;
        /** 跳过条数 */
        private final int skippedCount;
        /** 失败条数 */
        private final int failedCount;
        /** 提示信息 */
        private List<String> messageList;

        public SyncResult(int savedCount, int updatedCount, int skippedCount, int failedCount) {
            this.savedCount = savedCount;
            this.updatedCount = updatedCount;
            this.skippedCount = skippedCount;
            this.failedCount = failedCount;
        }

        public static SyncResult empty() {
            return new SyncResult(0, 0, 0, 0);
        }

        public int getSavedCount() { return savedCount; }

        public int getUpdatedCount() { return updatedCount; }

        public int getSkippedCount() { return skippedCount; }

        public int getFailedCount() { return failedCount; }

        public List<String> getMessageList() {
            return messageList;
        }

        public void setMessageList(List<String> messageList) {
            this.messageList = messageList;
        }

        public int getTotalProcessed() {
            // Save failures only lower the saved and updated counts and failedCount is 0 from
            // sync, so the total can be below the input size; for example, 10 DTOs with 1 skipped
            // and 9 written, 2 of which fail, give 8.
            return savedCount + updatedCount + skippedCount + failedCount;
        }

        @Override
        public String toString() {
            return "SyncResult{" +
                    "saved=" + savedCount +
                    ", updated=" + updatedCount +
                    ", skipped=" + skippedCount +
                    ", failed=" + failedCount + '}';
        }
    }
}
