/*
 * Writes a region's yearly average social wage and minimum wage figures from a policy detail into
 * two entities, creating records for new years and updating synced ones. syncAreaWages reads the
 * sync range from a WageSyncParam, runs syncAvgWages, syncMinWages or both, and merges their
 * WageSyncResult counts and messages. Each of those walks its DTO list and looks up an existing
 * record by year string in a map the caller preloaded into the param. It sorts every entry into
 * skip, insert or update, then hands inserts and updates to batchSave as two separate save
 * operations. The param must carry the admin division, policy region id, entity types, sync range
 * and both existing-record maps before a sync runs; the service keeps no state between calls.
 */
package kd.swc.hsbs.business.policy.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.business.policy.dto.PolicyDetailDTO;
import kd.swc.hsbs.business.policy.dto.SalaryAvgDTO;
import kd.swc.hsbs.business.policy.dto.SalaryMinDTO;
import kd.swc.hsbs.common.constants.PolicyDataConstants;

/**
 * 工资基数同步服务
 * 同步区域社平工资（hsbs_avgsocialwage）和最低工资标准（hsbs_minwagestd）
 */
public class WageSyncService implements PolicyDataConstants {

    private static final Log LOG = LogFactory.getLog(WageSyncService.class);

    /** 社平工资实体标识 */
    private static final String ENTITY_AVG_WAGE = "hsbs_avgsocialwage";
    /** 最低工资标准实体标识 */
    private static final String ENTITY_MIN_WAGE = "hsbs_minwagestd";
    /** 行政区划实体标识 */
    private static final String ENTITY_ADMINDIV = "bd_admindivision";
    /** 币种实体标识 */
    private static final String ENTITY_CURRENCY = "bd_currency";
    /** 人民币编码 */
    private static final String CNY_NUMBER = "CNY";
    /** 执行月格式 yyyyMM */
    private static final String FMT_YYYYMM = "yyyyMM";
    /** 年份格式 yyyy */
    private static final String FMT_YYYY = "yyyy";
    /** 版本时间格式 */
    private static final String FMT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * 根据政策明细同步社平工资和最低工资
     * @param param  同步参数
     * @param detail 政策明细数据
     * @return WageSyncResult
     */
    public WageSyncResult syncAreaWages(WageSyncParam param, PolicyDetailDTO detail) {
        // A missing detail gives an all-zero result rather than an error, so callers can merge it
        // like any other. param must still be non-null because its number is logged.
        if (detail == null) {
            LOG.warn("[SBT][Wage] detail is null for param={}, skip", param.getNumber());
            return WageSyncResult.empty();
        }

        // 同步范围：0-全部，1-社平工资，2-最低工资
        String syncRange = param.getSyncRange();
        // Any range value other than "0", "1" or "2", including null, leaves both flags false, so
        // nothing is synced and an empty result comes back; e.g. "1" syncs only average wages.
        boolean needAvg = "0".equals(syncRange) || "1".equals(syncRange);
        boolean needMin = "0".equals(syncRange) || "2".equals(syncRange);

        WageSyncResult avgResult = WageSyncResult.empty();
        // A null list means nothing to sync, but an empty list is passed on and reported as one
        // failure with a no-match message.
        if (needAvg && detail.getSalaryAvgList() != null) {
            avgResult = syncAvgWages(detail.getSalaryAvgList(), param);
        }

        WageSyncResult minResult = WageSyncResult.empty();
        // Same null-versus-empty rule as the average list.
        if (needMin && detail.getSalaryMinList() != null) {
            minResult = syncMinWages(detail.getSalaryMinList(), param);
        }

        // Counts are summed field by field, and average-wage messages come before minimum-wage
        // ones in the merged list.
        WageSyncResult result = avgResult.merge(minResult);
        LOG.info("[SBT][Wage] param={} sync done: avg({} saved/{} updated/{} skip), min({} saved/{} updated/{} skip)",
                param.getNumber(),
                avgResult.savedCount, avgResult.updatedCount, avgResult.skippedCount,
                minResult.savedCount, minResult.updatedCount, minResult.skippedCount);
        return result;
    }


    /**
     * 同步社平工资到 hsbs_avgsocialwage 实体
     * @param dtos  社平工资DTO列表
     * @param param 同步参数
     * @return 同步结果
     */
    private WageSyncResult syncAvgWages(List<SalaryAvgDTO> dtos, WageSyncParam param) {

        // The id is used only in the handwork skip log. getAdminDivDy must be non-null even for an
        // empty list, since the no-match message reads its name.
        Long adminDivId = param.getAdminDivDy().getLong("id");
        boolean isCoverHandwork = param.isCoverHandwork();
        // Keyed by the year string exactly as the DTO sends it, so a record stored under "2023" is
        // found only by a DTO year of "2023". The map must be non-null once any valid DTO reaches
        // the lookup.
        Map<String, DynamicObject> existingMap = param.getExistingAvgWages();

        List<DynamicObject> toSave = new ArrayList<>(10);
        List<DynamicObject> toUpdate = new ArrayList<>(10);
        int skipCount = 0;
        List<String> allErrors = new ArrayList<>(10);
        // Loaded once per call and formatted for each kept manual record with the division name
        // and that record's policy year.
        String skipMsg = ResManager.loadKDString("行政区划“%1$s”，"
                        + "在%2$s年已存在数据来源为“手工维护”的社平工资数据，"
                        + "将保留手工维护数据。",
                "WageSyncService_0", "swc-hsbs-business");
        String noMatchMsg = ResManager.loadKDString("行政区划“%1$s”，未匹配到对应年份的政策信息。",
                "WageSyncService_2", "swc-hsbs-business");

        // An empty list means no policy year matched, which is counted as one failure with zero
        // skips so it shows in failedCount.
        if (dtos.isEmpty()) {
            allErrors.add(String.format(Locale.ROOT, noMatchMsg, param.getAdminDivDy().getString("name")));
            return new WageSyncResult(0, 0, skipCount, 1, allErrors);
        }
        for (SalaryAvgDTO dto : dtos) {
            // 校验必填字段，为空时打印日志
            if (null == dto.getYear() || null == dto.getAvgSalary()) {
                LOG.warn("[SBT][Wage][Avg] skip invalid dto: {}", dto);
                // Such entries count as skipped, not failed, and give the caller no message, only
                // a log line.
                skipCount++;
                continue;
            }

            Date policyYearDate = parseYear(dto.getYear());
            // An unparsable year is also a skip; parseYear has already logged it.
            if (policyYearDate == null) {
                skipCount++;
                continue;
            }

            String yearStr = dto.getYear();
            DynamicObject existing = existingMap.get(yearStr);

            if (existing == null) {
                toSave.add(buildNewAvgWage(dto, param, policyYearDate));
                continue;
            }
            // 数据来源：0-同步，1-手工维护
            if (!isCoverHandwork && "1".equals(existing.getString("datasource"))) {
                // Manual records survive unless the caller opts to cover them. Each kept record
                // adds one message whose division name and year come from the stored record, not
                // from the DTO.
                LOG.debug("[SBT][Wage][Avg] skip handwork record: adminDivId={}, year={}", adminDivId, yearStr);
                skipCount++;
                allErrors.add(String.format(Locale.ROOT, skipMsg,
                        existing.getString("admindivision.name"),
                        SWCDateTimeUtils.getYear(existing.getDate("policyyear"))));
                continue;
            }

            // A synced record whose version equals the incoming one is left alone and counted as a
            // skip. A manual record that got here because isCoverHandwork is true never matches,
            // since the test needs datasource "0", so it is always overwritten.
            if ("0".equals(existing.getString("datasource"))
                    && dto.getVersion() != null
                    && dto.getVersion().equals(existing.getString("version"))) {
                skipCount++;
                continue;
            }

            // The existing object is changed in place and saved back through the same save
            // operation as the inserts.
            applyAvgWageUpdate(existing, dto, policyYearDate);
            toUpdate.add(existing);
        }
        // 批量新增
        int savedCount = 0;
        int updatedCount = 0;
        // Inserts and updates run as separate batches so their success counts stay apart; a failed
        // insert batch does not stop the update batch.
        if (!toSave.isEmpty()) {
            BatchSaveResult saveResult = batchSave(toSave, "save", ENTITY_AVG_WAGE);
            savedCount = saveResult.successCount;
            allErrors.addAll(saveResult.errorMessages);
        }
        // 批量更新
        if (!toUpdate.isEmpty()) {
            BatchSaveResult updateResult = batchSave(toUpdate, "save", ENTITY_AVG_WAGE);
            updatedCount = updateResult.successCount;
            allErrors.addAll(updateResult.errorMessages);
        }
        // Failures are the records each batch did not report as saved; e.g. 3 inserts with 2
        // successes and 4 updates with 4 successes give 1 failure. Skips never count here.
        int failedCount = toSave.size() - savedCount + (toUpdate.size() - updatedCount);
        return new WageSyncResult(savedCount, updatedCount, skipCount, failedCount, allErrors);
    }

    /**
     * 构建新的社平工资对象
     * @param dto         社平工资DTO数据
     * @param param       同步参数（包含行政区划、币种等上下文）
     * @param policyYearDate 解析后的政策年份日期
     * @return 构建好的社平工资动态对象
     */
    private DynamicObject buildNewAvgWage(SalaryAvgDTO dto, WageSyncParam param, Date policyYearDate) {
        // Creates a blank record from the preloaded entity type, then fills every field the sync
        // owns.
        DynamicObject obj = (DynamicObject) param.getAvgWageType().createInstance();
        // 复制行政区划主数据
        Long adminDivId = param.getAdminDivDy().getLong("id");
        // The division reference is built from the id plus copies of its number and name only, so
        // the new record carries those display values with the id.
        DynamicObject adminDivDy = new DynamicObject(param.getAdminDivType(), adminDivId);
        adminDivDy.set("number", param.getAdminDivDy().getString("number"));
        adminDivDy.set("name", param.getAdminDivDy().getString("name"));
        // The record's own name is the division name.
        obj.set("name", param.getAdminDivDy().getString("name"));
        obj.set("admindivision", adminDivDy);
        obj.set("policyyear", policyYearDate);
        if (dto.getAvgSalary() != null) {
            // BigDecimal.valueOf goes through the double's shortest decimal text, so 8765.5 stays
            // 8765.5 and not a long binary expansion.
            obj.set("avgwage", BigDecimal.valueOf(dto.getAvgSalary().doubleValue()));
        }
        // An execution month such as "202307" becomes 1 July 2023; a missing or unparsable one is
        // stored as null.
        obj.set("execmonth", parseExecMonth(dto.getExecMonth()));
        // Datasource "0" marks the record as synced, which lets a later run update it or skip it
        // by version.
        obj.set("datasource", "0");
        // A null version is stored as an empty string. The later version check first needs a
        // non-null DTO version, so such a record is always updated on the next run.
        obj.set("version", dto.getVersion() != null ? dto.getVersion() : "");
        obj.set("versiontime", parseVersionTime(dto.getVersionTime()));
        obj.set("enable", "1");
        obj.set("policyregion", new DynamicObject(param.getPolicyRegionType(), param.getPolicyRegionId()));
        // Currency is always the CNY id constant from PolicyDataConstants, whatever the DTO holds.
        obj.set("currency", new DynamicObject(param.getCurrencyType(), BD_CURRENCY_CNY_ID));
        // The creator is the user of the current request context.
        obj.set("creator", RequestContext.get().getCurrUserId());
        return obj;
    }

    /**
     * 更新已有的社平工资对象
     * @param existing       已存在的动态对象
     * @param dto            新的社平工资DTO数据
     * @param policyYearDate 解析后的政策年份日期
     */
    private void applyAvgWageUpdate(DynamicObject existing, SalaryAvgDTO dto, Date policyYearDate) {
        // Only the synced fields are overwritten; division, policy year, name, region, currency
        // and enable keep their stored values. The caller has already made sure the salary is
        // non-null.
        existing.set("avgwage", BigDecimal.valueOf(dto.getAvgSalary().doubleValue()));
        existing.set("execmonth", parseExecMonth(dto.getExecMonth()));
        existing.set("version", dto.getVersion() != null ? dto.getVersion() : "");
        existing.set("versiontime", parseVersionTime(dto.getVersionTime()));
        // Resetting datasource to "0" turns a covered manual record into a synced one, so later
        // runs judge it by version and no longer guard it.
        existing.set("datasource", "0");
    }

    /**
     * 同步最低工资标准
     * @param dtos  最低工资DTO列表
     * @param param 同步参数
     * @return WageSyncResult
     */
    private WageSyncResult syncMinWages(List<SalaryMinDTO> dtos, WageSyncParam param) {

        boolean isCoverHandwork = param.isCoverHandwork();
        // Keyed by year string like the average map, and must be non-null once a valid DTO reaches
        // the lookup.
        Map<String, DynamicObject> existingMap = param.getExistingMinWages();

        List<DynamicObject> toSave = new ArrayList<>(10);
        List<DynamicObject> toUpdate = new ArrayList<>(10);
        int skipCount = 0;
        List<String> allErrors = new ArrayList<>(10);
        String skipMsg = ResManager.loadKDString("行政区划“%1$s”，"
                        + "在%2$s年已存在数据来源为“手工维护”的最低工资标准数据，"
                        + "将保留手工维护数据。",
                "WageSyncService_1", "swc-hsbs-business");
        String noMatchMsg = ResManager.loadKDString("行政区划“%1$s”，未匹配到对应年份的政策信息。",
                "WageSyncService_2", "swc-hsbs-business");
        if (dtos.isEmpty()) {
            allErrors.add(String.format(Locale.ROOT, noMatchMsg, param.getAdminDivDy().getString("name")));
            return new WageSyncResult(0, 0, skipCount, 1, allErrors);
        }
        for (SalaryMinDTO dto : dtos) {
            // Unlike the average sync, one salary may be missing here as long as the other is
            // present.
            if (null == dto.getYear()) {
                LOG.warn("[SBT][Wage][Min] skip invalid dto: {}", dto);
                skipCount++;
                continue;
            }
            // With both monthly and hourly wages absent there is nothing to store, so the entry is
            // a skip.
            if (null == dto.getMinMonthSalary() && null == dto.getMinHourSalary()) {
                LOG.warn("[SBT][Wage][Min] both wages null, skip: {}", dto);
                skipCount++;
                continue;
            }


            Date policyYearDate = parseYear(dto.getYear());
            if (policyYearDate == null) {
                skipCount++;
                continue;
            }

            String yearStr = dto.getYear();
            DynamicObject existing = existingMap.get(yearStr);

            if (existing == null) {
                toSave.add(buildNewMinWage(dto, param, policyYearDate));
                continue;
            }

            // Same handwork rule as the average sync, but with no debug log line.
            if (!isCoverHandwork && "1".equals(existing.getString("datasource"))) {
                skipCount++;
                allErrors.add(String.format(Locale.ROOT, skipMsg,
                        existing.getString("admindivision.name"),
                        SWCDateTimeUtils.getYear(existing.getDate("policyyear"))));
                continue;
            }

            if ("0".equals(existing.getString("datasource"))
                    && dto.getVersion() != null
                    && dto.getVersion().equals(existing.getString("version"))) {
                skipCount++;
                continue;
            }

            applyMinWageUpdate(existing, dto, policyYearDate);
            toUpdate.add(existing);
        }
        // 批量新增
        int savedCount = 0;
        int updatedCount = 0;
        if (!toSave.isEmpty()) {
            BatchSaveResult saveResult = batchSave(toSave, "save", ENTITY_MIN_WAGE);
            savedCount = saveResult.successCount;
            allErrors.addAll(saveResult.errorMessages);
        }
        if (!toUpdate.isEmpty()) {
            BatchSaveResult updateResult = batchSave(toUpdate, "save", ENTITY_MIN_WAGE);
            updatedCount = updateResult.successCount;
            allErrors.addAll(updateResult.errorMessages);
        }
        // Same arithmetic as the average sync; skips and handwork messages pass through unchanged.
        int failedCount = toSave.size() - savedCount + (toUpdate.size() - updatedCount);
        return new WageSyncResult(savedCount, updatedCount, skipCount, failedCount, allErrors);
    }

    /**
     * 构建新的最低工资标准对象
     * @param dto         最低工资DTO数据
     * @param param       同步参数（包含行政区划、币种等上下文）
     * @param policyYearDate 解析后的政策年份日期
     * @return 构建好的最低工资标准动态对象
     */
    private DynamicObject buildNewMinWage(SalaryMinDTO dto, WageSyncParam param, Date policyYearDate) {

        DynamicObject obj = (DynamicObject) param.getMinWageType().createInstance();
        // 复制行政区划主数据
        Long adminDivId = param.getAdminDivDy().getLong("id");
        DynamicObject adminDivDy = new DynamicObject(param.getAdminDivType(), adminDivId);
        adminDivDy.set("number", param.getAdminDivDy().getString("number"));
        adminDivDy.set("name", param.getAdminDivDy().getString("name"));
        obj.set("name", param.getAdminDivDy().getString("name"));
        obj.set("admindivision", adminDivDy);
        obj.set("policyyear", policyYearDate);
        // Each wage is set only when present, so a new record may hold just a monthly or just an
        // hourly minimum.
        if (null != dto.getMinMonthSalary()) {
            obj.set("minmonthwage", BigDecimal.valueOf(dto.getMinMonthSalary().doubleValue()));
        }
        if (null != dto.getMinHourSalary()) {
            obj.set("minhourwage", BigDecimal.valueOf(dto.getMinHourSalary().doubleValue()));
        }
        obj.set("execmonth", parseExecMonth(dto.getExecMonth()));
        obj.set("datasource", "0");
        obj.set("version", dto.getVersion() != null ? dto.getVersion() : "");
        obj.set("versiontime", parseVersionTime(dto.getVersionTime()));
        obj.set("enable", "1");
        obj.set("policyregion", new DynamicObject(param.getPolicyRegionType(), param.getPolicyRegionId()));
        obj.set("currency", new DynamicObject(param.getCurrencyType(), BD_CURRENCY_CNY_ID));
        obj.set("creator", RequestContext.get().getCurrUserId());
        return obj;
    }

    /**
     * 更新已有的最低工资标准对象
     * @param existing       已存在的动态对象
     * @param dto            新的最低工资DTO数据
     * @param policyYearDate 解析后的政策年份日期
     */
    private void applyMinWageUpdate(DynamicObject existing, SalaryMinDTO dto, Date policyYearDate) {
        // A null wage in the DTO keeps the stored value; e.g. a DTO with only a monthly wage
        // updates minmonthwage and leaves minhourwage as it was.
        if (null != dto.getMinMonthSalary()) {
            existing.set("minmonthwage", BigDecimal.valueOf(dto.getMinMonthSalary().doubleValue()));
        }
        if (null != dto.getMinHourSalary()) {
            existing.set("minhourwage", BigDecimal.valueOf(dto.getMinHourSalary().doubleValue()));
        }
        existing.set("execmonth", parseExecMonth(dto.getExecMonth()));
        existing.set("version", dto.getVersion() != null ? dto.getVersion() : "");
        existing.set("versiontime", parseVersionTime(dto.getVersionTime()));
        existing.set("datasource", "0");
    }

    /**
     * 解析年份字符串为日期
     * @param yearStr 年份字符串
     * @return 解析后的日期
     */
    private Date parseYear(String yearStr) {
        // Returns null for null or empty text, and callers count that entry as skipped.
        if (yearStr == null || yearStr.isEmpty()) return null;
        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. It uses the
            // default time zone, so "2023" becomes 1 January 2023 at local midnight. parse(String)
            // needs only a leading match, so trailing non-digit text after the year raises no
            // error.
            return new SimpleDateFormat(FMT_YYYY).parse(yearStr);
        } catch (ParseException e) {
            LOG.warn("[SBT][Wage] parse year failed: {}", yearStr);
            return null;
        }
    }

    /**
     * 解析版本时间
     * @param versionTime 版本时间字符串
     * @return 解析后的日期
     */
    private Date parseVersionTime(String versionTime) {
        if (versionTime == null || versionTime.isEmpty()) return null;
        try {
            // Expects text such as "2024-03-15 10:20:30"; a missing or malformed value yields
            // null, which is stored as is.
            return new SimpleDateFormat(FMT_YYYY_MM_DD_HH_MM_SS).parse(versionTime);
        } catch (ParseException e) {
            LOG.warn("[SBT][Wage] parse versionTime failed: {}", versionTime);
            return null;
        }
    }

    /**
     * 解析执行月份字符串为日期
     * @param execMonthStr 执行月份字符串
     * @return 解析后的日期
     */
    private Date parseExecMonth(String execMonthStr) {
        if (execMonthStr == null || execMonthStr.isEmpty()) return null;
        try {
            // The default formatter is lenient, so a month of "13" in "202313" rolls over to
            // January of the next year instead of failing.
            return new SimpleDateFormat(FMT_YYYYMM).parse(execMonthStr);
        } catch (ParseException e) {
            LOG.warn("[SBT][Wage] parse execMonth failed: {}", execMonthStr);
            return null;
        }
    }

    /**
     * 批量执行数据库保存操作
     * @param objects      待保存的动态对象列表
     * @param operation    操作名称
     * @param entityNumber 实体编码
     * @return 保存成功数量和错误信息列表
     */
    private BatchSaveResult batchSave(List<DynamicObject> objects, String operation, String entityNumber) {
        // The option sets the has-right flag and the flags that skip the data and special data
        // permission checks before the save runs.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        DynamicObject[] arr = objects.toArray(new DynamicObject[0]);
        OperationResult result = OperationServiceHelper.executeOperate(
                operation, entityNumber, arr, option);

        // Success is counted from the returned primary keys, so a partly failed batch still
        // reports the records that were stored.
        int successCount = result.getSuccessPkIds().size();
        // Stays an immutable empty list when the operation succeeds; callers only read it or
        // addAll it.
        List<String> errorMessages = Collections.emptyList();
        //获取错误信息
        if (!result.isSuccess()) {
            errorMessages = extractErrorMessages(result);
            LOG.warn("[SBT][Wage] batchSave partial failed, entity={}, successCount={}, totalInput={}, errors={}",
                    entityNumber, successCount, objects.size(), errorMessages);

        }
        return new BatchSaveResult(successCount, errorMessages);
    }

    /**
     * 批量保存结果内部类，用于区分成功数量和错误信息
     */
    private static class BatchSaveResult {
        /**
         * Number of input records whose primary key came back as saved.
         */
        final int successCount;
        final List<String> errorMessages;

        BatchSaveResult(int successCount, List<String> errorMessages) {
            this.successCount = successCount;
            this.errorMessages = errorMessages;
        }
    }

    /**
     * Collects every non-empty message from each validation error of the result, in order. When
     * none are found it falls back to the result's overall message, so the list is empty only if
     * that is null too.
     */
    private List<String> extractErrorMessages(OperationResult result) {
        List<String> messages = new ArrayList<>(10);
        if (result != null && result.getValidateResult() != null) {
            List<ValidateResult> errors = result.getValidateResult().getValidateErrors();
            if (errors != null) {
                for (ValidateResult vr : errors) {
                    List<OperateErrorInfo> errorInfos = vr.getAllErrorInfo();
                    if (errorInfos != null) {
                        for (OperateErrorInfo info : errorInfos) {
                            String msg = info.getMessage();
                            if (msg != null && !msg.isEmpty()) {
                                messages.add(msg);
                            }
                        }
                    }
                }
            }
        }
        // fallback: if no specific errors found, use global message
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return messages;
    }

    // ==================== 内部类 ====================

    /**
     * 工资同步参数封装
     */
    public static class WageSyncParam {

        /** 行政区划主数据 */
        private DynamicObject adminDivDy;
        /** 编码 */
        private String number;
        /** 政策域ID */
        private Long policyRegionId;
        /** 是否覆盖手工维护数据 */
        private boolean isCoverHandwork = false;

        /** 社平工资实体类型 */
        private final DynamicObjectType avgWageType;
        /** 最低工资标准实体类型 */
        private final DynamicObjectType minWageType;
        /** 行政区划实体类型 */
        private final DynamicObjectType adminDivType;
        /** 币种实体类型 */
        private final DynamicObjectType currencyType;
        /** 政策域实体类型 */
        private final DynamicObjectType policyRegionType;

        /** 已有社平工资查询缓存（key=年份字符串） */
        private Map<String, DynamicObject> existingAvgWages;
        /** 已有最低工资查询缓存（key=年份字符串） */
        private Map<String, DynamicObject> existingMinWages;

        /** 同步范围 */
        private String syncRange;

        /**
         * Entity types are fixed here. Everything else is set afterward and must be filled before
         * a sync: the admin division object, policy region id, sync range and, for each range in
         * use, its existing-record map.
         */
        public WageSyncParam(DynamicObjectType avgWageType, DynamicObjectType minWageType, DynamicObjectType adminDivType, DynamicObjectType currencyType, DynamicObjectType policyRegionType) {
            this.avgWageType = avgWageType;
            this.minWageType = minWageType;
            this.adminDivType = adminDivType;
            this.currencyType = currencyType;
            this.policyRegionType = policyRegionType;
        }

        public DynamicObject getAdminDivDy() {
            return adminDivDy;
        }

        public void setAdminDivDy(DynamicObject adminDivDy) {
            this.adminDivDy = adminDivDy;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public Long getPolicyRegionId() {
            return policyRegionId;
        }

        public void setPolicyRegionId(Long policyRegionId) {
            this.policyRegionId = policyRegionId;
        }

        /**
         * Defaults to false, which keeps manual records and reports each one.
         */
        public boolean isCoverHandwork() {
            return isCoverHandwork;
        }

        public void setCoverHandwork(boolean coverHandwork) {
            isCoverHandwork = coverHandwork;
        }

        public DynamicObjectType getAvgWageType() {
            return avgWageType;
        }

        public DynamicObjectType getMinWageType() {
            return minWageType;
        }

        public DynamicObjectType getAdminDivType() {
            return adminDivType;
        }

        public DynamicObjectType getCurrencyType() {
            return currencyType;
        }

        public DynamicObjectType getPolicyRegionType() {
            return policyRegionType;
        }

        /**
         * The map is returned as is, so the sync reads the caller's own instance.
         */
        public Map<String, DynamicObject> getExistingAvgWages() {
            return existingAvgWages;
        }

        public void setExistingAvgWages(Map<String, DynamicObject> existingAvgWages) {
            this.existingAvgWages = existingAvgWages;
        }

        public Map<String, DynamicObject> getExistingMinWages() {
            return existingMinWages;
        }

        public void setExistingMinWages(Map<String, DynamicObject> existingMinWages) {
            this.existingMinWages = existingMinWages;
        }

        public String getSyncRange() {
            return syncRange;
        }

        public void setSyncRange(String syncRange) {
            this.syncRange = syncRange;
        }
    }

    // ==================== 内部类 ====================

    /**
     * 工资同步结果封装（含成功/跳过/失败计数和错误详情）
     */
    public static class WageSyncResult {
        private final int savedCount;
        private final int updatedCount;
        private final int skippedCount;
        private final int failedCount;
        private final List<String> errorMessages;

        /**
         * A null message list is replaced with an empty one, so getErrorMessages and merge never
         * see null.
         */
        public WageSyncResult(int savedCount, int updatedCount, int skippedCount, int failedCount, List<String> errorMessages) {
            this.savedCount = savedCount;
            this.updatedCount = updatedCount;
            this.skippedCount = skippedCount;
            this.failedCount = failedCount;
            this.errorMessages = errorMessages != null ? errorMessages : Collections.<String>emptyList();
        }

        /**
         * Used for skipped ranges and a missing detail; merging with it leaves the other result's
         * counts unchanged.
         */
        public static WageSyncResult empty() {
            return new WageSyncResult(0, 0, 0, 0, Collections.<String>emptyList());
        }

        public int getSavedCount() {
            return savedCount;
        }

        public int getUpdatedCount() {
            return updatedCount;
        }

        public int getSkippedCount() {
            return skippedCount;
        }

        public int getFailedCount() {
            return failedCount;
        }

        public List<String> getErrorMessages() {
            return errorMessages;
        }

        /**
         * Returns a new result with counts summed and this result's messages before the other's,
         * and leaves both originals unchanged. When both lists are empty it reuses the immutable
         * empty list and allocates nothing.
         */
        public WageSyncResult merge(WageSyncResult other) {
            List<String> mergedErrors;
            if (this.errorMessages.isEmpty() && other.errorMessages.isEmpty()) {
                mergedErrors = Collections.<String>emptyList();
            } else {
                mergedErrors = new ArrayList<>(this.errorMessages.size() + other.errorMessages.size());
                mergedErrors.addAll(this.errorMessages);
                mergedErrors.addAll(other.errorMessages);
            }
            return new WageSyncResult(
                    this.savedCount + other.savedCount,
                    this.updatedCount + other.updatedCount,
                    this.skippedCount + other.skippedCount,
                    this.failedCount + other.failedCount,
                    mergedErrors);
        }

        @Override
        public String toString() {
            // Messages are appended only when present, e.g. WageSyncResult{saved=2, updated=1,
            // skipped=0, failed=0}.
            return "WageSyncResult{saved=" + savedCount + ", updated=" + updatedCount
                    + ", skipped=" + skippedCount + ", failed=" + failedCount
                    + (errorMessages.isEmpty() ? "" : ", errors=" + errorMessages) + "}";
        }
    }
}
