/*
 * A one-time scheduled upgrade that sets the audit flag (FISAUDIT) for a fixed list of base-data
 * entities. The flag comes from the "fisaudit" parameter and defaults to "0". If none of the
 * listed entities has a record with status A or B, it updates t_hbss_parameterconfig through the
 * "hr" route and then the audit default in hbss_paramwhitelist; otherwise both updates are
 * skipped. In either case the task then disables its own job and schedule, so it does not fire
 * again.
 */
package kd.swc.hsbs.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public class BaseDataCloseAuditUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(BaseDataCloseAuditUpgradeTask.class);

    private static final String PARAM_FISAUDIT = "fisaudit";
    private static final String DEFAULT_FISAUDIT = "0";

    /**
     * The order of this list sets the SQL bindings: the entity at index i is bound to argument i +
     * 1.
     */
    private static final List<String> ENTITY_IDS = Arrays.asList(
        "hcdm_adjapprovescm",
        "hcdm_coefficient",
        "hcdm_coefficienttab",
        "hcdm_salaystructure",
        "hcdm_stdscm",
        "hcsi_sinsurdclrule",
        "hcsi_sinsurfile",
        "hcsi_displayscheme",
        "hcss_incomeproofscheme",
        "hsas_accumulator",
        "hsas_approvebilltpl",
        "hsas_bankoffertpl",
        "hsas_callistrule",
        "hsas_callistview",
        "hsas_calresulttpl",
        "hsas_caltasknewtpl",
        "hsas_datagrade",
        "hsas_itemgroup",
        "hsas_migrationtpl",
        "hsas_payaccountcfg",
        "hsas_paynode",
        "hsas_paynodegrp",
        "hsas_paynodescm",
        "hsas_payrollgrp",
        "hsas_payrollscene",
        "hsas_payscheduletpl",
        "hsas_prorationgenrule",
        "hsas_prorationrule",
        "hsas_salarycalcstyle",
        "hsas_salaryfile",
        "hsas_calstepcfg",
        "hsbs_bizitemcategory",
        "hsbs_bizitemprop",
        "hsbs_calperiodtype",
        "hsbs_insurproscheme",
        "hsbs_onholdmsgcfg",
        "hsbs_paybizaction",
        "hsbs_paybizproc",
        "hsbs_paysubject",
        "hsbs_salaryadjustrsn",
        "hsbs_salarygrade",
        "hsbs_salaryrank",
        "hsbs_salaryslipview",
        "hsbs_salaryspecialrank",
        "hsbs_schplancfg",
        "hsbs_sinsbsfetchcfg",
        "hsbs_standarditem",
        "hsbs_standardspecialitem",
        "hsbs_supportitem",
        "hsbs_taxprojscheme",
        "hsbs_trdtaxfieldmap",
        "hsbs_salslipsumview",
        "hsbs_salslipprint",
        "hsbs_attintegmapscmnew",
        "lcs_costadaption",
        "lcs_costitem",
        "lcs_coststru",
        "pcs_costdeptcfg",
        "pcs_costempcfg",
        "pcs_costitemcfg",
        "pcs_costpayrollcalmap",
        "pcs_costpayrollgroupmap",
        "pcs_costpostcfg",
        "pcs_costsalaryfilecfg",
        "pcs_costsalaryitemcfg",
        "pcs_splitbillrule",
        "hrcs_coordrulesch19",
        "hrcs_coordrulesch11",
        "hrcs_coordrulesch12",
        "hrcs_coordrulesch13",
        "hrcs_coordstrategy19",
        "hrcs_coordstrategy11",
        "hrcs_coordstrategy12",
        "hrcs_coordstrategy13",
        "sitbs_accumulator",
        "sitbs_basecalrule",
        "sitbs_basefetchitem",
        "sitbs_calrule",
        "sitbs_insuranceitem",
        "sitbs_insuranceprop",
        "sitbs_schplancfg",
        "sitbs_sinsurstd",
        "sitbs_sinsurstdcfg",
        "sitbs_sinsurstddim",
        "sitbs_sumitem",
        "sitbs_welfarepayer",
        "sitbs_welfaretype"
    );

    /**
     * The status check, the two updates and the self-disable run in this fixed order.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // Read parameter
        String fisauditValue = MapUtils.getString(param, PARAM_FISAUDIT, DEFAULT_FISAUDIT);
        // MapUtils returns the default only when the key is missing, so an empty string is reset
        // here. Any other value is written to FISAUDIT as given.
        if (SWCStringUtils.isEmpty(fisauditValue)) {
            fisauditValue = DEFAULT_FISAUDIT;
        }
        LOG.info("BaseDataCloseAuditUpgradeTask start, fisaudit={}", fisauditValue);

        // Safety check: skip update if any entity has records with status A or B
        QFilter statusFilter = new QFilter("status", "in", new String[]{"A", "B"});
        List<String> blockedEntities = new ArrayList<>(16);
        // Runs one count query per entity. Each blocked entity is logged as id(count), for example
        // hsas_paynode(3).
        for (String entityId : ENTITY_IDS) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
            int count = helper.count(new QFilter[]{statusFilter});
            if (count > 0) {
                blockedEntities.add(entityId + "(" + count + ")");
            }
        }
        if (!blockedEntities.isEmpty()) {
            LOG.info("BaseDataCloseAuditUpgradeTask skip: {} entities have customer records: {}, skip update.",
                    blockedEntities.size(), String.join(", ", blockedEntities));
        } else {
            // Build batch update SQL for parameterconfig table
            String updateSql = "UPDATE t_hbss_parameterconfig SET FISAUDIT = ? WHERE fbasedatafield IN ("
                    + buildInClause(ENTITY_IDS.size()) + ")";
            // args[0] binds FISAUDIT; the rest bind the IN list in ENTITY_IDS order.
            Object[] args = buildArgs(fisauditValue, ENTITY_IDS);

            DB.execute(new DBRoute("hr"), updateSql, args);

            LOG.info("BaseDataCloseAuditUpgradeTask parameterconfig updated, fisaudit={}", fisauditValue);

            // Update parameter whitelist
            updateParamWhitelist(fisauditValue);
        }

        // Disable this task (regardless of skip or not)
        disableTask();

        LOG.info("BaseDataCloseAuditUpgradeTask finished and disabled.");
    }

    /**
     * Update parameter whitelist for all ENTITY_IDS.
     * fisaudit=1 -> defval=audit_1, otherwise defval=audit_0
     * Only update entries where paramtype=audit.
     */
    private void updateParamWhitelist(String fisauditValue) {
        // Only the exact value "1" gives audit_1; "0", or any other value, gives audit_0.
        String defVal = "1".equals(fisauditValue) ? "audit_1" : "audit_0";

        SWCDataServiceHelper whiteHelper = new SWCDataServiceHelper("hbss_paramwhitelist");
        QFilter whiteFilter = new QFilter("basedata", "in", ENTITY_IDS.toArray(new String[0]));
        // Loads full objects rather than a query projection, so the edited entries can be saved
        // back through update.
        DynamicObject[] whiteList = whiteHelper.load(
                "id,basedata,entryentity.paramtype,entryentity.defval", whiteFilter.toArray());

        if (whiteList == null || whiteList.length == 0) {
            LOG.info("BaseDataCloseAuditUpgradeTask paramwhitelist: no records found, skip.");
            return;
        }

        int updatedCount = 0;
        // Only the first entry of each record whose paramtype is "audit" is changed. Records
        // without such an entry are still passed to update unchanged.
        for (DynamicObject white : whiteList) {
            DynamicObjectCollection entries = white.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                if ("audit".equals(entry.getString("paramtype"))) {
                    entry.set("defval", defVal);
                    updatedCount++;
                    break;
                }
            }
        }

        whiteHelper.update(whiteList);
        LOG.info("BaseDataCloseAuditUpgradeTask paramwhitelist updated: {} records, defval={}", updatedCount, defVal);
    }

    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        // Looks up this running task by taskId and disables both its job and its schedule.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

    /**
     * Builds the comma-separated placeholders. For example, a size of 3 gives "?,?,?".
     */
    private String buildInClause(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * For example, "1" with [a, b] gives ["1", a, b], which matches the SET placeholder followed
     * by the IN placeholders.
     */
    private Object[] buildArgs(String fisauditValue, List<String> entityIds) {
        Object[] args = new Object[1 + entityIds.size()];
        args[0] = fisauditValue;
        for (int i = 0; i < entityIds.size(); i++) {
            args[i + 1] = entityIds.get(i);
        }
        return args;
    }
}
