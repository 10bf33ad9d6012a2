/*
 * Rewrites the display expression (originalexp) of every formula so that salary item references
 * match the "allow duplicate salary item names" setting. The public entry point hands the work to
 * a background thread, which runs the non-draft pass first and then the draft pass. Non-draft
 * formulas find their salary items through the comma-separated unique codes in dependonsitem.
 * Draft formulas try every audited, enabled salary item name instead. Both passes collect only the
 * formulas whose text changed and send them to one shared writer, which updates a row only if its
 * modify time is still the one that was read.
 */
package kd.swc.hsbs.business.formula.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.hrswc.thread.SWCThreadExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 根据"允许相同名称薪酬项目"参数刷新所有公式的显示名称（originalexp）
 * <p>
 * 处理逻辑分为两部分：
 * <ul>
 *   <li>非草稿公式（isdraft=0）：通过 dependonsitem 中的 uniquecode 匹配薪酬项目后替换 SL[...] 格式</li>
 *   <li>草稿公式（isdraft=1）：按薪酬项目名称匹配后替换 SL[...] 格式；同名时取首条</li>
 * </ul>
 */
public final class FormulaRefreshService {

    private static final Log LOG = LogFactory.getLog(FormulaRefreshService.class);

    /**
     * Number of changed formulas gathered before a write call. Each formula is still written by
     * its own UPDATE statement, so this only groups the work and its log line.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * 已知的连接符列表，用于在替换时尝试匹配不同的分隔符
     */
    private static final String[] KNOWN_SEPARATORS = {"&", "_", "-", ".", "|"};

    private FormulaRefreshService() {
    }

    /**
     * 异步刷新所有公式的显示名称
     *
     * @param newAllowDuplicate 新的"允许相同名称薪酬项目"值
     */
    public static void asyncRefreshFormulas(boolean newAllowDuplicate) {
        // The request and operation contexts are captured on the calling thread and passed to the
        // task. Any exception inside the task is logged and swallowed, so the caller never sees a
        // failure.
        SWCThreadExecutorService.execute(
                () -> {
                    try {
                        refreshAllFormulas(newAllowDuplicate);
                    } catch (Exception e) {
                        LOG.error("FormulaRefreshService.asyncRefreshFormulas error, newAllowDuplicate=" + newAllowDuplicate, e);
                    }
                },
                SWCUnifiedTaskTypeEnum.SWC_HSAS_COMMONASYNCTASK,
                RequestContext.get(),
                OperationContext.get()
        );
    }

    /**
     * 刷新所有公式的 originalexp（含非草稿与草稿两部分）
     */
    private static void refreshAllFormulas(boolean newAllowDuplicate) {
        LOG.info("FormulaRefreshService.refreshAllFormulas begin, newAllowDuplicate={}", newAllowDuplicate);

        // 第一部分：非草稿公式
        refreshNonDraftFormulas(newAllowDuplicate);

        // 第二部分：草稿公式
        refreshDraftFormulas(newAllowDuplicate);

        LOG.info("FormulaRefreshService.refreshAllFormulas end");
    }

    /**
     * 刷新非草稿公式（isdraft=0）
     * 通过 dependonsitem 中的 uniquecode 查询薪酬项目 number+name 后替换
     */
    private static void refreshNonDraftFormulas(boolean newAllowDuplicate) {
        // Read once per pass and used only when duplicates are allowed. When duplicates are not
        // allowed, every separator in KNOWN_SEPARATORS is tried instead.
        String separator = SWCSalaryParameterServiceHelper.getDuplicateNameSeparator();

        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter nonDraftFilter = new QFilter("isdraft", "=", Boolean.FALSE);
        // modifytime is selected only so the later UPDATE can require that the row still holds
        // this value.
        DynamicObjectCollection allFormulas = formulaHelper.queryOriginalCollection(
                "id,originalexp,dependonsitem,modifytime", new QFilter[]{nonDraftFilter});

        // Built once and shared by every formula in this pass, so each unique code costs a map
        // lookup instead of a query.
        Map<String, DynamicObject> slItemMap = querySalaryItemsByUniqueCode();

        List<DynamicObject> batch = new ArrayList<>(BATCH_SIZE);

        for (DynamicObject formula : allFormulas) {
            String originalExp = formula.getString("originalexp");
            String dependOnSItem = formula.getString("dependonsitem");

            // Formulas with no text or no dependencies cannot contain a resolvable reference, so
            // they are skipped and never written.
            if (SWCStringUtils.isEmpty(originalExp) || SWCStringUtils.isEmpty(dependOnSItem)) {
                continue;
            }

            String newExp = buildNewExp(originalExp, dependOnSItem, slItemMap, newAllowDuplicate, separator);
            // Formulas whose text is unchanged are left out of the batch, so a second run with the
            // same setting writes nothing.
            if (newExp.equals(originalExp)) {
                continue;
            }

            // 保留查询到的 modifytime，供乐观锁更新使用
            formula.set("originalexp", newExp);
            batch.add(formula);

            // Flushes every 20 changed formulas. For example, 45 changes are written as 20 at the
            // 20th, 20 at the 40th, and the last 5 by the flush after the loop.
            if (batch.size() >= BATCH_SIZE) {
                batchUpdateWithOptimisticLock(batch);
                batch.clear();
            }
        }

        // Writes the remainder that never reached a full batch.
        if (!batch.isEmpty()) {
            batchUpdateWithOptimisticLock(batch);
        }
    }

    /**
     * 刷新草稿公式（isdraft=1）
     * 按薪酬项目名称匹配表达式中的 SL[...] 后替换
     */
    private static void refreshDraftFormulas(boolean newAllowDuplicate) {
        String separator = SWCSalaryParameterServiceHelper.getDuplicateNameSeparator();

        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter draftFilter = new QFilter("isdraft", "=", Boolean.TRUE);
        DynamicObjectCollection draftFormulas = formulaHelper.queryOriginalCollection(
                "id,originalexp,modifytime", new QFilter[]{draftFilter});

        // Draft formulas have no dependency list, so every name is tried against the expression.
        // Items that share a name are grouped so the first one can be picked.
        Map<String, List<DynamicObject>> slItemByNameMap = querySalaryItemsByName();

        List<DynamicObject> batch = new ArrayList<>(BATCH_SIZE);

        for (DynamicObject formula : draftFormulas) {
            String originalExp = formula.getString("originalexp");
            if (SWCStringUtils.isEmpty(originalExp)) {
                continue;
            }

            String newExp = buildDraftNewExp(originalExp, slItemByNameMap, newAllowDuplicate, separator);
            if (newExp.equals(originalExp)) {
                continue;
            }

            // 保留查询到的 modifytime，供乐观锁更新使用
            formula.set("originalexp", newExp);
            batch.add(formula);

            if (batch.size() >= BATCH_SIZE) {
                batchUpdateWithOptimisticLock(batch);
                batch.clear();
            }
        }

        if (!batch.isEmpty()) {
            batchUpdateWithOptimisticLock(batch);
        }
    }

    // ========================================
    // 非草稿公式处理方法
    // ========================================

    /**
     * 构建非草稿公式的新 originalexp
     * 通过 dependonsitem（逗号分隔的 uniquecode 列表）逐一查找薪酬项目：
     * 允许重名时 SL[name] → SL[number{sep}name]，否则 SL[number{任一已知分隔符}name] → SL[name]
     */
    private static String buildNewExp(String originalExp, String dependOnSItem,
                                      Map<String, DynamicObject> slItemMap,
                                      boolean newAllowDuplicate, String separator) {
        // Codes are trimmed before lookup. A code with no audited, enabled item is skipped, so its
        // reference stays as it is.
        String[] uniqueCodes = dependOnSItem.split(",");
        String newExp = originalExp;

        for (String uniqueCode : uniqueCodes) {
            DynamicObject slItem = slItemMap.get(uniqueCode.trim());
            if (slItem == null) {
                continue;
            }

            String number = slItem.getString("number");
            String name = slItem.getString("name");

            if (newAllowDuplicate) {
                // For example, with name "Base", number "S001" and separator "_", SL[Base] becomes
                // SL[S001_Base]. A reference that is already SL[S001_Base] does not contain
                // "SL[Base]", so it is not changed twice.
                newExp = newExp.replace("SL[" + name + "]", "SL[" + number + separator + name + "]");
            } else {
                newExp = replaceWithAnySeparator(newExp, number, name);
            }
        }

        return newExp;
    }

    // ========================================
    // 草稿公式处理方法
    // ========================================

    /**
     * 构建草稿公式的新 originalexp
     * 与非草稿不同，草稿公式遍历所有薪酬项目名称：
     * 允许重名时 SL[name] → SL[number{sep}name]，否则 SL[number{任一已知分隔符}name] → SL[name]
     */
    private static String buildDraftNewExp(String originalExp,
                                           Map<String, List<DynamicObject>> slItemByNameMap,
                                           boolean newAllowDuplicate, String separator) {
        String newExp = originalExp;

        for (Map.Entry<String, List<DynamicObject>> entry : slItemByNameMap.entrySet()) {
            String name = entry.getKey();
            List<DynamicObject> items = entry.getValue();

            // querySalaryItemsByName always adds an item when it creates a list, so lists from it
            // are never empty here.
            if (items.isEmpty()) {
                continue;
            }

            // 同名候选项场景下取首条
            DynamicObject slItem = items.get(0);
            // The first item is whichever came first in the query result. With duplicate names,
            // the chosen number depends on that order.
            String number = slItem.getString("number");

            if (newAllowDuplicate) {
                // 允许重名：SL[name] → SL[number{sep}name]
                newExp = newExp.replace("SL[" + name + "]", "SL[" + number + separator + name + "]");
            } else {
                // 不允许重名：SL[number{sep}name] → SL[name]
                newExp = replaceWithAnySeparator(newExp, number, name);
            }
        }

        return newExp;
    }

    /**
     * 将表达式中 SL[number{sep}name] 格式替换为 SL[name] 格式，
     * 遍历所有已知分隔符进行匹配
     */
    private static String replaceWithAnySeparator(String exp, String number, String name) {
        // Every separator is tried, so SL[S001_Base] and SL[S001-Base] both become SL[Base].
        for (String sep : KNOWN_SEPARATORS) {
            String target = "SL[" + number + sep + name + "]";
            if (exp.contains(target)) {
                exp = exp.replace(target, "SL[" + name + "]");
            }
        }
        return exp;
    }

    // ========================================
    // 数据查询方法
    // ========================================

    /**
     * 查询已审核且启用的薪酬项目并构建 uniquecode → DynamicObject 映射，
     * 用于非草稿公式通过 dependonsitem 精准命中
     */
    private static Map<String, DynamicObject> querySalaryItemsByUniqueCode() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        // Only items with status C that are enabled are loaded. References to any other item are
        // never rewritten.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection items = helper.queryOriginalCollection(
                "id,number,name,uniquecode", new QFilter[]{filter});

        // 同 uniquecode 理论唯一；冲突时后者覆盖前者
        Map<String, DynamicObject> map = new HashMap<>(items.size() * 2);
        for (DynamicObject item : items) {
            map.put(item.getString("uniquecode"), item);
        }
        return map;
    }

    /**
     * 查询已审核且启用的薪酬项目并按 name 分组（一对多），供草稿公式使用。
     * 同名候选项按查询结果顺序存放，转换时取首条。
     */
    private static Map<String, List<DynamicObject>> querySalaryItemsByName() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection items = helper.queryOriginalCollection(
                "id,number,name,uniquecode", new QFilter[]{filter});

        Map<String, List<DynamicObject>> map = new HashMap<>(items.size() * 2);
        for (DynamicObject item : items) {
            String name = item.getString("name");
            // Names are grouped in query order, so index 0 of each list is the first match
            // returned by the query.
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(item);
        }
        return map;
    }

    // ========================================
    // 批量更新
    // ========================================

    /**
     * 基于乐观锁的批量更新（供非草稿和草稿公式共享）。
     * SQL 条件使用 WHERE id AND modifytime，当 modifytime 已被他人修改时更新行数为0，
     * 跳过该条记录，避免覆盖其他用户的修改
     */
    private static void batchUpdateWithOptimisticLock(List<DynamicObject> batch) {
        int successCount = 0;
        int skipCount = 0;
        for (DynamicObject formula : batch) {
            // The id and modifytime are the values read by the pass's query. Only originalexp was
            // changed in memory.
            long id = formula.getLong("id");
            String newOriginalExp = formula.getString("originalexp");
            Date originalModifyTime = formula.getDate("modifytime");

            try {
                // Matches on both id and the modify time that was read. If the row changed since
                // the query, 0 rows match and the formula is skipped. The statement leaves
                // fmodifytime as it is.
                int updated = DB.update(DBRoute.of("swc"),
                        "UPDATE t_hsas_formula SET foriginalexp = ? WHERE fid = ? AND fmodifytime = ?",
                        new Object[]{newOriginalExp, id, originalModifyTime});

                if (updated > 0) {
                    successCount++;
                } else {
                    skipCount++;
                    LOG.warn("FormulaRefreshService: formula id={} has been modified by another user, skip refresh", id);
                }
            } catch (Exception e) {
                LOG.error("FormulaRefreshService: update formula id=" + id + " error", e);
                skipCount++;
            }
        }
        LOG.info("FormulaRefreshService.batchUpdateWithOptimisticLock: success={}, skip={}", successCount, skipCount);
    }
}
