/*
 * Moves calculation task templates onto schedule plan configurations. It creates one configuration
 * per schedule plan and writes each new configuration id back into the template table.
 * getBizIdAndSchIdMap supplies the map from template id to schedule id. assembleParamAndSave takes
 * that map, the plan records, and the schedule ids that already have a configuration. The
 * configuration save and the template update run in one new transaction. compensate fills the
 * configuration field on templates still at 0 or null by matching their schedule against existing
 * configurations.
 */
package kd.swc.hsbs.business.basedata.schedule.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.schedule.SwcBizSchConfigConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbs.business.basedata.schedule.ISchConfig;
import kd.swc.hsbs.business.basedata.schedule.SchConfigCreateService;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.Nullable;

public class CalTaskTplSchConfigImpl implements ISchConfig {

    private static final String SCH_SCHEDULE = "sch_schedule";

    private static final String KEY_SCHEDULE = "schedule";

    private static final String KEY_USEOBJ = "useobj";

    private static final String KEY_SCHCONFIG = "schconfig";

    private static final Log logger = LogFactory.getLog(CalTaskTplSchConfigImpl.class);

    @Nullable
    @Override
    public Map<Long, String> getBizIdAndSchIdMap() {
        // Delegates to the shared service, passing the template entity and its configuration and
        // schedule field names.
        return new SchConfigCreateService().getBizIdAndSchIdMap("hsas_caltasknewtpl", KEY_SCHCONFIG, KEY_SCHEDULE);
    }

    @Override
    public void assembleParamAndSave(Map<Long, String> taskTplAndSchIdMap, DynamicObjectCollection planDys, Set<String> existSchCfgIds) {
        String desc = ResManager.loadKDString("系统升级数据。", "CalTaskTplSchConfigImpl_0", "swc-hsbs-business");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsbs_schplancfg");
        Date createTime = new Date();
        // 调度计划id与调度计划配置Id映射
        Map<String, Long> planAndSchCfgIdMap = new HashMap<>(16);
        DynamicObjectCollection schCfgDys = new DynamicObjectCollection();
        // One id is reserved per plan, but index advances only when a configuration is actually
        // built. For example, with three plans where the second is skipped, the two created
        // configurations get the first two ids.
        long[] schCfgIds = DB.genLongIds("T_HSBS_SCHPLANCFG", planDys.size());
        int index = 0;
        for (DynamicObject planDy : planDys) {
            String planId = planDy.getString("id");
            // Plans that already have a configuration are logged and skipped, so a rerun creates
            // no second configuration for them.
            if (existSchCfgIds != null && existSchCfgIds.contains(planId)) {
                logger.error("调度计划对应的调度计划配置已存在，调度计划id = {}", planId);
                continue;
            }
            DynamicObject schCfgDy = (DynamicObject) dataEntityType.createInstance();
            schCfgDy.set("id", schCfgIds[index]);
            // New records use their own id as masterid.
            schCfgDy.set("masterid", schCfgIds[index]);
            schCfgDy.set("number", planDy.getString("number"));
            String name = planDy.getString("name");
            // An empty name falls back to the plan number.
            if (StringUtils.isEmpty(name)) {
                name = planDy.getString("number");
            }
            schCfgDy.set("name", name);
            schCfgDy.set(KEY_SCHEDULE, planId);
            // Every created configuration gets the preset calculation-task-template use object and
            // the fixed status and enable values below.
            schCfgDy.set(KEY_USEOBJ, SwcBizSchConfigConstants.PRE_DATA_CAL_TASK_TPL);
            schCfgDy.set("description", desc);
            schCfgDy.set("status", "C");
            schCfgDy.set("enable", "1");
            schCfgDy.set("createtime", createTime);
            schCfgDy.set("starttime", planDy.getDate("starttime"));
            schCfgDy.set("endtime", planDy.getDate("endtime"));
            schCfgDys.add(schCfgDy);
            planAndSchCfgIdMap.put(planId, schCfgIds[index]);
            index++;
        }

        String updateSql = "UPDATE T_HSAS_CALTASKNEWTPL SET FSCHCONFIGID = ? WHERE FID = ?"; // NOSONAR
        List<Object[]> params = new ArrayList<>(taskTplAndSchIdMap.size());
        for (Map.Entry<Long, String> entry : taskTplAndSchIdMap.entrySet()) {
            Object[] param = new Object[2];
            // The positions follow the SQL placeholders: index 0 is FSCHCONFIGID and index 1 is
            // FID.
            param[1] = entry.getKey();
            param[0] = planAndSchCfgIdMap.get(entry.getValue());
            // A template whose schedule got no new configuration, for example because that plan
            // was skipped as existing, is written with 0 and logged. compensate later selects
            // templates with 0.
            if (param[0] == null) {
                param[0] = 0L;
                logger.error("核算任务模板更新调度计划配置失败，核算任务模板id = {}", entry.getKey());
            }
            params.add(param);
        }
        // If no configuration was built, the template update is skipped as well, even though its
        // parameters were prepared.
        if (schCfgDys.isEmpty()) {
            return;
        }
        // requiresNew opens a separate transaction, so the configuration save and the batch update
        // commit or roll back together.
        TXHandle txHandle = TX.requiresNew();
        try {
            new SWCDataServiceHelper("hsbs_schplancfg").save(schCfgDys);
            SWCDbUtil.executeBatch(new DBRoute("swc"), updateSql, params);
        } catch (Exception exc) {
            txHandle.markRollback();
            logger.error("CalTaskTplSchConfigImpl_assembleParamAndSave_error", exc);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exc));
        } finally {
            // Because close is in finally, it runs on both success and failure.
            txHandle.close();
        }
    }

    @Override
    public void compensate() {
        SWCDataServiceHelper calTaskTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        // Selects templates whose configuration is 0 or null. This includes those written with 0
        // by assembleParamAndSave.
        QFilter qFilter = new QFilter(KEY_SCHCONFIG, "=", 0);
        qFilter.or(QFilter.isNull(KEY_SCHCONFIG));
        DynamicObject[] calTaskTpls = calTaskTplHelper.query("id, schconfig, schedule", new QFilter[]{qFilter});
        if (calTaskTpls == null || calTaskTpls.length <= 0) {
            return;
        }
        Set<String> schIds = Arrays.stream(calTaskTpls)
                .map(calTaskTpl -> calTaskTpl.getString(KEY_SCHEDULE))
                .collect(Collectors.toCollection(() -> new HashSet<>(16)));
        SWCDataServiceHelper schCfgHelper = new SWCDataServiceHelper("hsbs_schplancfg");
        // Fetches the configurations for all those schedules in a single query.
        DynamicObjectCollection existSchCfgs = schCfgHelper.queryOriginalCollection("id,schedule", new QFilter(KEY_SCHEDULE, "in", schIds).toArray());
        if (existSchCfgs == null || existSchCfgs.isEmpty()) {
            return;
        }
        // If several configurations share a schedule, the merge function keeps the last one read.
        Map<String, Long> schAndSchCfgIdMap = existSchCfgs.stream().collect(Collectors.toMap(existSchCfg -> existSchCfg.getString(KEY_SCHEDULE),
                existSchCfg -> existSchCfg.getLong("id"), (oldValue, newValue) -> newValue, () -> new HashMap<>(16)));
        for (DynamicObject calTaskTpl : calTaskTpls) {
            String scheduleId = calTaskTpl.getString(KEY_SCHEDULE);
            // A schedule with no configuration yields null from the map, and that null is what
            // gets set on the template.
            calTaskTpl.set(KEY_SCHCONFIG, schAndSchCfgIdMap.get(scheduleId));
        }
        // Saves all the loaded templates in one call, including any whose value was set to null
        // above.
        calTaskTplHelper.save(calTaskTpls);
    }
}
