/*
 * Copies employee data from source entities into target entities, using the enabled
 * source-to-target pairs in the sync configuration, and records progress and failures. The bulk
 * path runs syncData(Map), then syncData(int, ...), then loopSyncData for each batch, then
 * syncPersonInfo for each entity pair, then the private syncPersonOneEntity. That last step copies
 * the fields both entities share with compatible types, deletes target rows the source no longer
 * has, saves, runs the extension and post-save hooks, and stores a snapshot. A monitor row keyed
 * by a generated batch number adds up the total, success and fail counts across batches. Failures
 * become per-employee log rows that are saved after each batch. syncEmployeeEntityData syncs by
 * record id instead, and when source and target share one database only snapshots are written.
 */
package kd.swc.hsbs.business.employee;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsbs.business.extpoint.ISyncEmployeeExtPlugin;
import kd.sdk.swc.hsbs.common.events.employee.AfterSyncEmployeeCopyEventArgs;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCTableManageHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.snapshot.DataSnapshotHelper;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Used as a singleton through getInstance. The shared mutable state is the monitor row in the
 * database, and monitorLock serializes its updates inside this JVM.
 */
public class SyncEmployeeHelper {

    private static final Log logger = LogFactory.getLog(SyncEmployeeHelper.class);
    private static final SyncEmployeeHelper service = new SyncEmployeeHelper();
    /**
     * A static monitor object for saveMonitorDy, so two threads in the same JVM cannot interleave
     * the read, add and write of the monitor counters; it does not coordinate other processes.
     */
    private static final Object monitorLock = new Object();

    public static SyncEmployeeHelper getInstance() {
        return service;
    }

    /**
     * Returns enabled source-to-target entity numbers and skips rows where either number is blank.
     * The query is sorted by index, and the merge function keeps the first value, so a duplicate
     * source keeps the target with the lowest index.
     */
    public Map<String, String> getFormIdMap(){
        Map<String, String> formIdMap = new LinkedHashMap<String, String>(16);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_employeesyncconf");

        DynamicObject[] dys = empHelper.query("id,sourceentity.number,targetentity.number", new QFilter[]{new QFilter("enable", QCP.equals, "1")}, "index");

        formIdMap = Arrays.stream(dys)
                .filter(dy -> StringUtils.isNotEmpty(dy.getString("sourceentity.number")))
                .filter(dy -> StringUtils.isNotEmpty(dy.getString("targetentity.number")))
                .collect(Collectors.toMap(dy -> dy.getString("sourceentity.number"), dy -> dy.getString("targetentity.number"), (v1, v2) -> v1, LinkedHashMap::new));
        return formIdMap;
    }

    /**
     * Builds a blank monitor object only so the monitor entity's code rule can produce a number.
     * That number is the batch number that links one run's monitor row and its failure log rows.
     */
    public static String newRuleNumber() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hsbs_syncemployeemonitor");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule,dynamicObject);
    }

    /**
     * Adds or extends one failure log row for each employee id that exists in hrpi_employee; ids
     * not found there get no row. When logDyList already has a row for the employee, the entity
     * names are appended with a space and the message with " | ", so a single row gathers failures
     * from several entity pairs. Otherwise a new row is added with status F, the given way and the
     * batch number.
     */
    public void buildSyncLogData(String orgEntity, String destEntity, List<Long> employeeIds, int way, List<DynamicObject> logDyList, String msg, String monitorNumber) {
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_employee");

        DynamicObject[] empDys = empHelper.query("id,empnumber,name", new QFilter[]{new QFilter("id", QCP.in, employeeIds)});
        boolean flag;
        for (DynamicObject empDy : empDys) {
            long employee = empDy.getLong("id");
            flag = false;
            // A linear scan of the batch's log rows; each employee can match at most one existing
            // row, because rows are only ever added when no match is found.
            for (DynamicObject logDy : logDyList) {
                long existEmployee = logDy.getLong("employee");
                if (employee != existEmployee) {
                    continue;
                }
                logDy.set("targetentity", logDy.getString("targetentity") + " " + destEntity);
                logDy.set("sourceentity", logDy.getString("sourceentity") + " " + orgEntity);
                String failReason = logDy.getString("syncfailurereason");
                // The message is appended only when a reason already exists and is shorter than
                // 1700 characters. For example, a 1650-character reason still takes a
                // 200-character message (about 1853 characters); after that, further messages are
                // dropped.
                if (StringUtils.isNotEmpty(failReason) && failReason.length() < 1700) {
                    logDy.set("syncfailurereason", failReason + " | " + msg);
                }
                flag = true;
                break;
            }

            if (!flag) {
                SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsbs_syncemployeefaillog");
                DynamicObject dy = logHelper.generateEmptyDynamicObject();
                dy.set("targetentity", destEntity);
                dy.set("sourceentity", orgEntity);
                dy.set("syncfailurereason", msg);
                dy.set("employee", employee);
                dy.set("empnumber", empDy.getString("empnumber"));
                dy.set("empname", empDy.getString("name"));
                dy.set("sourceapplication", "hrpi");
                dy.set("syncway", way);
                dy.set("syncstatus", "F");
                dy.set("syncdate", new Date());
                dy.set("batchnumber", monitorNumber);
                // Creator and modifier take the numeric current user id from the one-argument
                // overload.
                setSystemFieldValue(dy);

                logDyList.add(dy);
            }
        }
    }

    /**
     * Stamps creator and modifier with the current user's numeric id, and stamps both timestamps
     * with the same instant.
     */
    public void setSystemFieldValue(DynamicObject destDy) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        destDy.set("creator", userId);
        destDy.set("modifier", userId);
        destDy.set("createtime", now);
        destDy.set("modifytime", now);
    }

    /**
     * Entry point for a map holding an "empnumbers" list. It loads the matching employees and
     * records the total on the monitor with status 1. Then it runs the batched sync, sets status 0
     * and copies the final counts into param, which it returns as data alongside the batch number.
     */
    public Map<String, Object> syncData(Map<String, Object> param){
        Map<String, Object> result = new HashMap<String, Object>();

        if (param == null) {
            result.put("data", null);
            result.put("success", Boolean.FALSE);
            result.put("message", "param is null");
            return result;
        }

        // The batch number is generated before the filter check, so it is produced even when the
        // call then returns "no filter".
        String monitorNumber = SyncEmployeeHelper.newRuleNumber();
        //转换条件为空直接返回
        List<QFilter> qfilters = new ArrayList<>(10);

        Object empnumbersObj = param.get("empnumbers");
        // Only a List value adds a filter. A missing key, a single string or an array leaves the
        // filters empty, and the call returns "no filter".
        if (empnumbersObj instanceof List) {
            qfilters.add(new QFilter("empnumber", "in", empnumbersObj));
        }

        if (qfilters.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no filter");
            return result;
        }

        qfilters.add(BaseDataHisHelper.getAllHisCurrFilter());
        qfilters.add(getValidateFilter());
        // Loads only ids, ordered by id and capped at 100000 rows. The history filter keeps only
        // current versions; the validity filter matches every row.
        DynamicObject[] empDys = BusinessDataServiceHelper.load("hrpi_employee", "id", qfilters.toArray(new QFilter[0]), "id", 100000);
        List<Map<Long, Long>> empList = getIdMap(empDys);
        int totalRows = empList.size();
        // A zero total is passed as -1 because saveMonitorDy reads 0 as "keep the stored total"
        // and -1 as "write 0".
        if (totalRows == 0) {
            totalRows = -1;
        }
        int way = 2;
        // Creates the monitor row, or updates it, with status 1 before any batch runs, so progress
        // counts have a row to add to.
        SyncEmployeeHelper.getInstance().saveMonitorDy(totalRows, null, monitorNumber, "1");
        syncData(way, empList, monitorNumber);

        // Passing 0 and null leaves the total and the counts the batches have accumulated
        // unchanged, and only switches the status to 0.
        SyncEmployeeHelper.getInstance().saveMonitorDy(0, null, monitorNumber, "0");

        // Reads the monitor back after all batches, so param reports the summed success and fail
        // counts.
        setMonitorLog(param, monitorNumber);

        result.put("success", Boolean.TRUE);
        result.put("data", param);
        result.put("monitorNumber", monitorNumber);
        return result;
    }

    /**
     * Writes the batch number and the monitor's total, success and fail counts into the caller's
     * map. Each count defaults to 0 when no monitor row has that batch number.
     */
    private void setMonitorLog(Map<String, Object> param, String monitorNumber) {
        SWCDataServiceHelper monitorHelper = new SWCDataServiceHelper("hsbs_syncemployeemonitor");
        DynamicObject monitorDy = monitorHelper.queryOne("id,totalcount,successcount,failcount,syncstatus,modifytime",
                new QFilter[] { new QFilter("batchnumber", QCP.equals, monitorNumber) });

        param.put("monitorNumber", monitorNumber);
        param.put("total", 0);
        param.put("success", 0);
        param.put("fail", 0);
        if (!SWCObjectUtils.isEmpty(monitorDy)) {
            param.put("total", monitorDy.get("totalcount"));
            param.put("success", monitorDy.get("successcount"));
            param.put("fail", monitorDy.get("failcount"));
        }
    }

    /**
     * Wraps each id in a one-entry map whose key and value are both the id; the sync code reads
     * only the keys. Null input gives an empty list.
     */
    private List<Map<Long, Long>> getIdMap(DynamicObject[] dys) {
        List<Map<Long, Long>> empIds = new ArrayList<>(16);
        if (dys == null) {
            return empIds;
        }
        for (DynamicObject dy : dys) {
            Map<Long, Long> data = new HashMap<>(1);
            data.put(dy.getLong("id"), dy.getLong("id"));
            empIds.add(data);
        }

        return empIds;
    }

    /**
     * Splits the list into batches of getBatchSize() and syncs each batch in its own transaction
     * through loopSyncData. For example, 1200 ids with the default size of 500 give batches of
     * 500, 500 and 200. A size of zero or less makes Lists.partition throw.
     */
    public void syncData(int way, List<Map<Long, Long>> empList, String monitorNumber){
        List<List<Map<Long, Long>>> batchList = Lists.partition(empList, getBatchSize());
        for (List<Map<Long, Long>> mapList : batchList) {
            //停止同步人员检查
            boolean ifBreak = ifBreak();
            if (ifBreak) {
                break;
            }

            loopSyncData(way, mapList, monitorNumber, "1");

        }
    }

    /**
     * Reads the batch size from the custom system parameter and defaults to 500. A value that is
     * not numeric throws NumberFormatException.
     */
    private int getBatchSize() {
        String systemParamKey = "SWC_HSBS_EMPLOYEE_SYNC_BATCHSIZE";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String batchsizeStr = MapUtils.getString(systemParam, systemParamKey, "500");
        return Integer.parseInt(batchsizeStr);
    }

    /**
     * True only when the parameter is exactly "true". Any other value, or no value, gives false,
     * and then no column creation is attempted.
     */
    private boolean ifSyncHrpiTableColumn() {
        String systemParamKey = "SWC_HSBS_EMPLOYEE_SYNC_IFSYNCHRPITABLECOLUMN";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String syncTableColumn = MapUtils.getString(systemParam, systemParamKey, "false");
        if("true".equals(syncTableColumn)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the stop parameter is exactly "true"; syncData checks it between batches.
     */
    private boolean ifBreak() {
        String systemParamKey = "SWC_HSBS_EMPLOYEE_SYNC_STOP";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String stopSyncEmployee = MapUtils.getString(systemParam, systemParamKey, "false");
        if("true".equals(stopSyncEmployee)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Syncs one batch for every configured entity pair inside a new transaction, then updates the
     * monitor and saves the batch's failure log rows. The first pair that fails stops the rest,
     * because syncPersonInfo rethrows after building log rows, and the whole batch's copies roll
     * back. For example, 500 ids with 3 log rows count as 3 failed and 497 succeeded.
     */
    public Map<String, Object> loopSyncData(int way, List<Map<Long, Long>> currentList, String monitorNumber, String syncStatus){
        // Cached reference loading is off for the whole batch and is switched back on in finally,
        // even when the batch fails.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        Map<String, Object> countMap = new HashMap<String, Object>(2);
        List<DynamicObject> logDyList = new ArrayList<>();

        TXHandle txHandle = null;
        boolean isNormal = true;
        try{
            txHandle = TX.requiresNew();
            Map<String, String> formIdMap = getFormIdMap();
            boolean ifSyncHrpiTableColumn = ifSyncHrpiTableColumn();
            // Column creation runs inside the batch transaction but keeps its own
            // once-per-batch-number guard.
            if(ifSyncHrpiTableColumn) {
                //检查列是否存在，不存在则建列
                syncHrpiTableColumn(monitorNumber);
            }

            logger.info("SyncEmployeeDataList.syncAllPersons...execing...subList..loopSyncData..begin...{}...{}",monitorNumber, currentList.get(0).toString());
            // Every pair receives the same id list and the same logDyList, so an employee that
            // fails in several pairs still ends up as one log row.
            formIdMap.forEach((key, value) ->{
                syncPersonInfo(key, value, currentList, way, logDyList, monitorNumber);
            });
            logger.info("SyncEmployeeDataList.syncAllPersons...execing...subList..loopSyncData..end...{}...{}",monitorNumber, currentList.get(0).toString());
            txHandle.commit();
        }catch(Exception e){
            if (txHandle != null) {
                txHandle.markRollback();
            }
            logger.error("loopSyncData error.logHelper.save.. ", e);
            logger.error("loopSyncData error.logHelper.logDyList.size.. ", logDyList.size());

            // An error that produced no log rows would otherwise count the batch as fully
            // successful. It is marked abnormal so that all of the batch's ids count as failed.
            if (logDyList.size() == 0 ) {
                isNormal = false;
            }
        }finally{
            if (txHandle != null) {
                txHandle.close();
            }
            //计算成功、失败数量
            if (isNormal) {
                countMap.put("failcount", logDyList.size());
                countMap.put("succcount", currentList.size() - logDyList.size());
            } else {
                countMap.put("failcount", currentList.size());
                countMap.put("succcount", 0);
            }

            //回写监控表
            saveMonitorDy(0, countMap, monitorNumber, syncStatus);

            SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsbs_syncemployeefaillog");
            // Log rows are saved after the batch transaction has closed, so the failure reasons
            // survive the batch's rollback.
            logHelper.save(logDyList.toArray(new DynamicObject[logDyList.size()]));

            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }

        return countMap;
    }

    /**
     * Creates the target columns needed by each configured pair, at most once per batch number. A
     * distributed lock named after the batch number makes callers wait up to 600000 ms, and an app
     * cache flag marks completion. When source and target routes share a database, only the flag
     * is set. A lock timeout raises KDBizException, which the outer catch logs instead of passing
     * on.
     */
    public void syncHrpiTableColumn(String monitorNumber) {
        String lockKey = "syncHrpiTableColumn_" + monitorNumber;
        DLock lock = DLock.create(lockKey);
        try {
            if(!lock.tryLock(600000)) {
                String errorMsg = ResManager.loadKDString("人员数据同步失败，请稍后重试或联系系统管理员。", "SyncEmployeeHelper_0", "swc-hsbs-business", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            ISWCAppCache appCache = SWCAppCache.get("hpdi");
            String syncHrpiTableColumnCacheVal = appCache.get(lockKey, String.class);
            // Later batches of the same run find the flag and return at once, so the column work
            // happens only on the first batch that gets here.
            if(SWCStringUtils.isNotEmpty(syncHrpiTableColumnCacheVal)) {
                return;
            }

            logger.info("SyncEmployeeHelper_syncHrpiTableColumn_begin_{}", monitorNumber);
            boolean sameDB = SWCTableManageHelper.isSameDB(SWCTableManageHelper.getObjectiveRoute(), SWCTableManageHelper.getOriginRoute());
            if(sameDB) {
                appCache.put(lockKey, "syncHrpiTableColumn_success");
                return;
            }
            Map<String, String> formIdMap = getFormIdMap();
            for(Map.Entry<String, String> formIdM : formIdMap.entrySet()) {
                // A failure for one pair is logged, and the loop moves on to the remaining pairs;
                // the flag is still set afterwards.
                try {
                    SWCTableManageHelper.createObjectiveEntityName(formIdM.getKey(), formIdM.getValue());
                }catch(Exception ex){
                    logger.error("SyncEmployeeHelper_syncHrpiTableColumn_error" ,ex);
                }

            }

            appCache.put(lockKey, "syncHrpiTableColumn_success");

            logger.info("SyncEmployeeHelper_syncHrpiTableColumn_end_{}", monitorNumber);
        } catch(Exception exception) {
            logger.error("syncHrpiTableColumn lock fail:" ,exception);

        } finally {
            lock.unlock();
            lock.close();
        }

    }


    /**
     * Syncs one source/target pair for a batch of employee ids. An hrpi_employee source matches on
     * boid and other sources on employee.boid, and the same filter selects the existing target
     * rows.
     */
    private void syncPersonInfo(String orgEntity, String destEntity, List<Map<Long, Long>> empList, int way, List<DynamicObject> logDyList, String monitorNumber){
        List<Long> idList = new ArrayList<>(10);
        try{
            logger.info("syncAllPersons..syncPersonInfo..begin.orgEntity:{}, destEntity:{}, id=:{}", orgEntity, destEntity, empList.get(0).toString());
            if (CollectionUtils.isEmpty(empList)) {
                return;
            }
            for (Map<Long, Long> idMap : empList) {
                idList.addAll(idMap.keySet());
            }

            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper(orgEntity);
            QFilter qFilter;
            switch (orgEntity){
                case "hrpi_employee":
                    qFilter = new QFilter("boid", QCP.in, idList);
                    break;
                default:
                    qFilter = new QFilter("employee.boid", QCP.in, idList);
            }

            List<String> commFieldList = getCommFieldList(orgEntity, destEntity);
            // Joins the field list into a select string by stripping the brackets from
            // List.toString, so [name, id] becomes "name, id".
            String fields = commFieldList.toString().replace("[", "").replace("]", "");

            DynamicObject[] orgDys = orgHelper.query(fields, new QFilter[]{qFilter});
            SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
            // Target rows are loaded with all of their select properties, so the objects can be
            // updated in place and saved whole.
            DynamicObject[] destDys = desthelper.query(SWCEntityServiceHelper.getSelectProperties(destEntity), new QFilter[]{qFilter});

            logger.info("syncAllPersons..syncPersonInfo..execing.orgEntity:{}, destEntity:{}, id=:{}", orgEntity, destEntity, empList.get(0).toString());
            Set<Long> allEmpIds = new HashSet<>(16);
            // All batch ids are handed on for the snapshot, even those with no rows in this
            // entity.
            allEmpIds.addAll(idList);
            syncPersonOneEntity(orgEntity, destEntity, commFieldList, orgDys, destDys, allEmpIds);
            logger.info("syncAllPersons..syncPersonInfo..end.orgEntity:{}, destEntity:{}, id=:{}", orgEntity, destEntity, empList.get(0).toString());

        } catch (Exception e){
            logger.error("syncPersonInfo error. " , e);
            String msg = "";
            // Messages longer than 200 characters are cut to 190, then prefixed with the target
            // entity, for example "destEntity:X(...)".
            if (e.getMessage() != null && e.getMessage().length() > 200) {
                msg = e.getMessage().substring(0, 190);
            } else {
                msg = e.getMessage();
            }
            msg = "destEntity:" + destEntity + "(" + msg + ")";
            //如果异常，建立好日志记录数据
            buildSyncLogData(orgEntity, destEntity, idList, way, logDyList, msg, monitorNumber);

            // Rethrowing after the log rows are built lets loopSyncData roll back the whole batch
            // and skip the remaining pairs.
            throw new KDException(e, new ErrorCode("SYNCPERSONINFO ONE ENTITY ERROR", e.getMessage()));
        }

    }

    /**
     * Creates or updates the monitor row for a batch number in its own transaction. A totalCount
     * of -1 writes 0, 0 keeps the stored total, and any other value replaces it. When countMap is
     * given, its succcount and failcount are added to the stored counts; for example, a stored
     * 497/3 plus a batch's 200/0 gives 697/3. Any failure rolls back and is rethrown as
     * KDBizException.
     */
    public void saveMonitorDy(int totalCount, Map<String, Object> countMap, String monitorNumber, String syncstatus) {
        synchronized (monitorLock) {
            TXHandle txHandle = TX.requiresNew();
            try {
                SWCDataServiceHelper monitorHelper = new SWCDataServiceHelper("hsbs_syncemployeemonitor");
                DynamicObject monitorDy = monitorHelper.queryOne("id,totalcount,successcount,failcount,syncstatus,modifytime",
                        new QFilter[] { new QFilter("batchnumber", QCP.equals, monitorNumber) });

                // A new row starts at zero counts and takes its creator fields from the string-id
                // overload.
                if (SWCObjectUtils.isEmpty(monitorDy)) {
                    monitorDy = monitorHelper.generateEmptyDynamicObject();
                    monitorDy.set("batchnumber", monitorNumber);
                    monitorDy.set("successcount", 0);
                    monitorDy.set("failcount", 0);
                    setSystemFieldValue(null, monitorDy);
                }
                monitorDy.set("syncstatus", syncstatus);
                monitorDy.set("modifytime", new Date());

                if (totalCount == -1) {
                    monitorDy.set("totalcount", 0);
                } else if (totalCount != 0) {
                    monitorDy.set("totalcount", totalCount);
                }

                if (countMap != null) {
                    // Each count goes through String.valueOf before Long.parseLong, so a missing
                    // key becomes "null" and throws NumberFormatException.
                    monitorDy.set("successcount", monitorDy.getLong("successcount") + Long.parseLong(String.valueOf(countMap.get("succcount"))));
                    monitorDy.set("failcount", monitorDy.getLong("failcount") + Long.parseLong(String.valueOf(countMap.get("failcount"))));
                }

                monitorHelper.saveOne(monitorDy);

                txHandle.commit();
            } catch (Exception e) {
                txHandle.markRollback();

                logger.error("saveMonitorDy error. " , e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * Stamps the same four system fields with the current user id string; orgDy is not read.
     */
    private void setSystemFieldValue(DynamicObject orgDy, DynamicObject destDy) {
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        destDy.set("creator", userId);
        destDy.set("modifier", userId);
        destDy.set("createtime", now);
        destDy.set("modifytime", now);
    }

    /**
     * Finds the first configured pair whose target is destEntity and returns that pair's common
     * fields. Returns an empty list when no pair targets destEntity.
     */
    @NotNull
    public List<String> getCommFieldList(String destEntity) {
        Map<String, String> formIdMap = getFormIdMap();
        for(Map.Entry<String, String> formMap : formIdMap.entrySet()){
            if(formMap.getValue().equals(destEntity)) {
                return getCommFieldList(formMap.getKey(), formMap.getValue());
            }
        }
        return new ArrayList<>(1);
    }

    /**
     * Intersects the source and target field lists, always adds id and removes changedescription.
     * It then drops any field whose property classes differ, unless the two types are text and
     * multilingual text, date and date-time, or basedata and history-model basedata, in either
     * direction. Names are checked after removing ".id", so "org.id" is looked up as "org". A
     * field missing from either entity's field map is dropped.
     */
    @NotNull
    public List<String> getCommFieldList(String orgEntity, String destEntity) {
        List<String> commFieldList;
        MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType(orgEntity);
        List<String> orgFieldList =  SWCEntityServiceHelper.getEntityFieldsOnlyId(orgEntityType, orgEntity);

        MainEntityType destEntityType = EntityMetadataCache.getDataEntityType(destEntity);
        List<String> destFieldList =  SWCEntityServiceHelper.getEntityFieldsOnlyId(destEntityType, destEntity);

        commFieldList = orgFieldList.stream().filter(orgField -> destFieldList.contains(orgField)).collect(Collectors.toList());
        // id is added after the intersection, so the select always includes the primary key that
        // rows are matched by.
        commFieldList.add("id");
        commFieldList.remove("changedescription");

        // 源实体及目标实体都包含的字段 且 类型相同才复制
        Iterator<String> it = commFieldList.iterator();
        while(it.hasNext()){
            String field = it.next().replace(".id", "");
            Object orgType = orgEntityType.getAllFields().get(field);
            Object destType = destEntityType.getAllFields().get(field);

            // id is never dropped, even though the type lookup uses the stripped name.
            if("id".equals(field)){
                continue;
            }
            if (orgType == null || destType == null){
                it.remove();
                continue;
            }

            // isAssignableFrom here is true when the property's runtime class is the named class
            // or one of its supertypes; a subclass of a named type does not pass the check.
            if(!orgType.getClass().equals(destType.getClass())){
                //多语文本、文本
                if((orgType.getClass().isAssignableFrom(TextProp.class) && destType.getClass().isAssignableFrom(MuliLangTextProp.class))
                    || (orgType.getClass().isAssignableFrom(MuliLangTextProp.class) && destType.getClass().isAssignableFrom(TextProp.class))){
                    continue;
                }

                //日期、日期时间
                if((orgType.getClass().isAssignableFrom(DateProp.class) && destType.getClass().isAssignableFrom(DateTimeProp.class))
                        || (orgType.getClass().isAssignableFrom(DateTimeProp.class) && destType.getClass().isAssignableFrom(DateProp.class))){
                    continue;
                }

                //基础资料、历史模型基础资料
                if((orgType.getClass().isAssignableFrom(BasedataProp.class) && destType.getClass().isAssignableFrom(HisModelBasedataProp.class))
                        || (destType.getClass().isAssignableFrom(BasedataProp.class) && orgType.getClass().isAssignableFrom(HisModelBasedataProp.class))){
                    continue;
                }

                it.remove();
                logger.info("syncEmployeeInfo..getCommFieldList..exists type not equal..field:{}", field);
            }
        }
        return commFieldList;
    }

    /**
     * Syncs records given as source entity number mapped to record ids, with each pair in its own
     * transaction. Source entities without a configured target are skipped. The first failure ends
     * the loop and returns success false with its message, while pairs already synced stay
     * committed.
     */
    public Map<String, Object> syncEmployeeEntityData(Map<String, List<Long>> param){
        Map<String, Object> result = new HashMap<>(4);

        if (param == null) {
            result.put("data", null);
            result.put("success", Boolean.FALSE);
            result.put("message", "param is null");
            return result;
        }

        result.put("success", Boolean.TRUE);
        result.put("data", null);
        try{
            Map<String, String> formIdMap = getFormIdMap();
            for (Map.Entry<String, List<Long>> entry : param.entrySet()) {
                String orgEntity = entry.getKey();
                List<Long> entityBoIds = entry.getValue();
                String destEntity = formIdMap.get(orgEntity);
                if (SWCStringUtils.isEmpty(destEntity)) {
                    continue;
                }

                //调用单实体同步处理
                syncPersonOneEntity(orgEntity, destEntity, entityBoIds);
            }
        } catch (Exception ex){
            logger.error("syncEmployeeInfo..syncEmployeeEntityData...error.", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }

        return result;
    }

    /**
     * Syncs one pair for specific record ids in a new transaction. hrpi_employee matches on boid,
     * and other entities without an employee field filter on id. Cached reference loading is off
     * until finally.
     */
    public void syncPersonOneEntity(String orgEntity, String destEntity, List<Long> entityBoIds){
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        TXHandle txHandle = TX.requiresNew();
        try {
            List<String> commFieldList = getCommFieldList(orgEntity, destEntity);

            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper(orgEntity);
            SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(orgEntity);
            List<String> allFields = SWCEntityServiceHelper.getFields(mainEntityType);
            QFilter qFilter = new QFilter("id", QCP.in, entityBoIds);

            Set<Long> entityEmpIds = new HashSet<>(16);
            // For entities that have an employee field, the ids are widened to every record of the
            // affected employees. This lets the merge see every row of those employees and delete
            // target rows the source no longer has.
            if (!"hrpi_employee".equals(orgEntity)
                    && allFields.contains("employee")) {
                DynamicObject[] entityEmpDys = orgHelper.query("employee.id", new QFilter[]{new QFilter("id", QCP.in, entityBoIds)});
                entityEmpIds.addAll(Arrays.stream(entityEmpDys).map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet()));

                // Target rows are searched too, so an employee whose source record is already gone
                // is still included.
                entityEmpDys = desthelper.query("employee.id", new QFilter[]{new QFilter("id", QCP.in, entityBoIds)});
                entityEmpIds.addAll(Arrays.stream(entityEmpDys).map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet()));
                boolean sameDB = SWCTableManageHelper.isSameDB(SWCTableManageHelper.getObjectiveRoute(), SWCTableManageHelper.getOriginRoute());
                if(sameDB) {
                    // With a shared database, the target may hold only snapshots, so the employees
                    // of those rows are looked up through the snapshot detail entity.
                    findEmployeeIdFromSnapshot(destEntity, entityBoIds, entityEmpIds);
                }

                qFilter = new QFilter("employee.id", QCP.in, entityEmpIds);
            } else if ("hrpi_employee".equals(orgEntity)) {
                qFilter = new QFilter("boid", QCP.in, entityBoIds);
            }

            String fields = commFieldList.toString().replace("[", "").replace("]", "");
            DynamicObject[] entityDys = orgHelper.query(fields, new QFilter[]{qFilter});
            DynamicObject[] destDys = desthelper.query(SWCEntityServiceHelper.getSelectProperties(destEntity), new QFilter[]{qFilter});

            boolean sameDB = SWCTableManageHelper.isSameDB(SWCTableManageHelper.getObjectiveRoute(), SWCTableManageHelper.getOriginRoute());
            // With a shared database, only a snapshot of the loaded target rows is saved and
            // nothing is copied; a failed snapshot throws and rolls back.
            if(sameDB) {
                //hrpi同库时只生成镜像
                Map<String, Object> snapshot = DataSnapshotHelper.saveSnapshot(Arrays.stream(destDys).collect(Collectors.toList()), destEntity, entityEmpIds);
                if(!MapUtils.getBoolean(snapshot, "success", Boolean.FALSE)){
                    throw new KDBizException(new ErrorCode("GenSnapshotError_1", MapUtils.getString(snapshot, "errorMsg")));
                }
            } else {
                syncPersonOneEntity(orgEntity, destEntity, commFieldList, entityDys, destDys, entityEmpIds);
            }

            txHandle.commit();
        }catch(Exception ex){
            txHandle.markRollback();
            // Rolls back the copy and the snapshot and passes the same exception to the caller.
            throw ex;
        }finally{
            txHandle.close();
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }
    }

    /**
     * Adds employee ids taken from the snapshot detail entity configured for destEntity, where the
     * detail row's sourceid is one of the given record ids. Nothing is added when destEntity has
     * no settings row.
     */
    private static void findEmployeeIdFromSnapshot(String destEntity, List<Long> entityBoIds, Set<Long> entityEmpIds) {
        Table<String, String, String> settings = DataSnapshotHelper.snapshotSettings();
        if(settings.containsRow(destEntity)) {
            final String detEntityNumber = settings.get(destEntity, "detEntity");
            final String empFieldNumber = settings.get(destEntity, "empField") + ".id";
            DynamicObject[] entityEmpDysSnapshot = new SWCDataServiceHelper(detEntityNumber).query(empFieldNumber, new QFilter[]{new QFilter("sourceid", QCP.in, entityBoIds)});
            entityEmpIds.addAll(Arrays.stream(entityEmpDysSnapshot).map(dy -> dy.getLong(empFieldNumber)).collect(Collectors.toSet()));
        }
    }

    /**
     * Merges source rows into target rows by id. Existing target objects are updated in place,
     * missing ones are created with the source id, and target rows with no matching source id are
     * marked for deletion. Saving and deleting happen only when the databases differ. The
     * after-save hooks and the snapshot always run, and a failed snapshot throws so the caller's
     * transaction rolls back.
     */
    private void syncPersonOneEntity(String orgEntity, String destEntity, List<String> commFieldList, DynamicObject[] entityDys, DynamicObject[] destDys, Set<Long> allEmployeeIds) {
        SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
        // Duplicate target ids keep the first loaded object.
        Map<Long, DynamicObject> dbDyMap = Arrays.stream(destDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        Set<Long> hrpiIds = new HashSet<>(16);
        List<DynamicObject> destDyList = new ArrayList<>(10);
        Arrays.stream(entityDys).forEach(orgDy -> {
            Long id = orgDy.getLong("id");
            hrpiIds.add(id);
            DynamicObject newDy = dbDyMap.get(id);
            if(newDy == null) {
                // A new object uses the loaded rows' entity type when any target row exists, and
                // otherwise the helper's empty object.
                if(destDys == null || destDys.length < 1) {
                    newDy = desthelper.generateEmptyDynamicObject();
                } else {
                    newDy = (DynamicObject) destDys[0].getDataEntityType().createInstance();
                }
                // The source id becomes the target id, so later runs match the same pair of rows
                // again instead of creating duplicates.
                newDy.set("id", id);
            }

            SWCBaseUtils.copyFieldId(newDy, orgDy, commFieldList.toArray(new String[commFieldList.size()]));
            destDyList.add(newDy);
        });

        // 删除源实体中没有的数据
        List<Object> waitDelIdList = new ArrayList<>(10);
        // destDys was loaded with the same filter as the source, so a target row without a source
        // id belongs to a synced employee but has been removed at the source.
        for(DynamicObject destDy : destDys){
            if(!hrpiIds.contains(destDy.getLong("id"))){
                waitDelIdList.add(destDy.getPkValue());
            }
        }

        /* 复制后处理 */
        doAfterCopy(destEntity, destDyList);

        /* 保存 */
        logger.info("syncAllPersons..syncPersonOneEntity...save begin orgEntity:{}, destEntity:{}, entityDys.size:{}", orgEntity, destEntity, entityDys.length);
        DynamicObject[] waitSaveDestDys = destDyList.toArray(new DynamicObject[destDyList.size()]);
        boolean sameDB = SWCTableManageHelper.isSameDB(SWCTableManageHelper.getObjectiveRoute(), SWCTableManageHelper.getOriginRoute());
        if(!sameDB) {
            OperateOption operateOption = OperateOption.create();
            // Keeps the modify dates copied from the source instead of stamping the save time.
            operateOption.setVariableValue("updateModifyDate", "false");

            desthelper.save(waitSaveDestDys, operateOption);
            logger.info("syncAllPersons..syncPersonOneEntity...save begining orgEntity:{}, destEntity:{}, entityDys.size:{} saveend", orgEntity, destEntity, entityDys.length);

            if (!SWCListUtils.isEmpty(waitDelIdList)) {
                desthelper.delete(waitDelIdList.toArray());
                logger.info("syncAllPersons..syncPersonOneEntity...delete end orgEntity:{}, destEntity:{}, .waitDelIdList:{} saveend", orgEntity, destEntity, waitDelIdList);
            }
        }

        /* 保存后处理 */
        doAfterSave(destEntity, destDyList);
        // The snapshot covers all synced employee ids, including those with no rows left in this
        // entity.
        Map<String, Object> snapshot = DataSnapshotHelper.saveSnapshot(Arrays.stream(waitSaveDestDys).collect(Collectors.toList()), destEntity, allEmployeeIds);
        if(!MapUtils.getBoolean(snapshot, "success", Boolean.FALSE)){
            throw new KDBizException(new ErrorCode("GenSnapshotError_1", MapUtils.getString(snapshot, "errorMsg")));
        }

        logger.info("syncAllPersons..syncPersonOneEntity...save end orgEntity:{}, destEntity:{}, entityDys.size:{}", orgEntity, destEntity, entityDys.length);
    }

    /**
     * Does nothing for an empty list. Otherwise it passes the target entity and the copied objects
     * to the extension point, which may change them before the save.
     */
    private void doAfterCopy(String destEntity, List<DynamicObject> destDyList) {
        if (CollectionUtils.isEmpty(destDyList))
            return;

        AfterSyncEmployeeCopyEventArgs afterSyncPersonCopyEvent = new AfterSyncEmployeeCopyEventArgs();
        afterSyncPersonCopyEvent.setDestEntity(destEntity);
        afterSyncPersonCopyEvent.setDestDyList(destDyList);
        invokeAfterSyncPersonCopy(afterSyncPersonCopyEvent);
    }

    /**
     * Wraps the default SyncEmployeeExtPlugin in an HR plugin proxy for ISyncEmployeeExtPlugin and
     * calls afterSyncEmployeeCopy through callReplaceIfPresent.
     */
    private void invokeAfterSyncPersonCopy(AfterSyncEmployeeCopyEventArgs args){
        ISyncEmployeeExtPlugin syncEmployeeExtPlugin = new SyncEmployeeExtPlugin();
        HRPluginProxy<ISyncEmployeeExtPlugin> hrPluginProxy =  HRPlugInProxyFactory.create(syncEmployeeExtPlugin, ISyncEmployeeExtPlugin.class, "kd.sdk.swc.hsbs.business.extpoint.ISyncEmployeeExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(basePlugin -> {
            basePlugin.afterSyncEmployeeCopy(args);
            return null;
        });
    }

    /**
     * Maps the ids found in propName of the given objects to their names in entity. remove(0L) is
     * List.remove(Object), which drops only the first zero id. A list with no ids returns an empty
     * map, and a repeated id in the query result makes Collectors.toMap throw.
     */
    @NotNull
    private Map<Long, String> queryBaseDataNameMap(List<DynamicObject> destDyList, String propName, String entity){
        List<Long> personIds = destDyList.stream().map(dy -> dy.getLong(propName)).collect(Collectors.toList());
        personIds.remove(0L);
        if(personIds.size() == 0)
            return new HashMap<>(0);
        
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(entity);
        QFilter qFilter = new QFilter("id", QCP.in, personIds);
        DynamicObjectCollection personDys = personHelper.queryOriginalCollection("id, name", new QFilter[] { qFilter });

        return personDys.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
    }

    /**
     * After hsbs_employee saves, calls the hsas ISalaryFileService refreshFileName with the saved
     * ids. After hsbs_empposorgrel saves, calls refreshAdminorgVid with those rows' employee ids.
     * Then it handles salary file numbers.
     */
    private void doAfterSave(String destEntity, List<DynamicObject> destDyList) {
        //刷新薪资档案名称
        if ("hsbs_employee".equals(destEntity)) {
            Set<Long> employeeIds = destDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            SWCMServiceUtils.invokeSWCService("hsas", "ISalaryFileService", "refreshFileName", new Object[] { employeeIds });
        }

        if ("hsbs_empposorgrel".equals(destEntity)) {
            Set<Long> employeeIds = destDyList.stream().map(dy -> dy.getLong("employee")).collect(Collectors.toSet());
            SWCMServiceUtils.invokeSWCService("hsas", "ISalaryFileService", "refreshAdminorgVid", new Object[] { employeeIds });
        }

        readNumber(destDyList);
    }

    /**
     * Calls CodeRuleServiceHelper.readNumber for a new salary file object linked to each
     * current-version employee whose employee number has no max-serial record under the enabled
     * hsas_salaryfile code rule. It does nothing for an empty list, for objects of another entity,
     * or when no enabled rule exists, and any error is only logged.
     */
    public static void readNumber(List<DynamicObject> destDyList) {
        logger.info("SyncPersonHelper.readNumber...begin...");

        try {
            // Only the first element's entity type is checked, so the whole list is treated as
            // hsbs_employee objects.
            if (CollectionUtils.isEmpty(destDyList) || !"hsbs_employee".equals(destDyList.get(0).getDynamicObjectType().getName()))
                return;

            // 人员工号集合
            Set<String> personNumbers = destDyList.stream().map(dy -> dy.getString("empnumber")).collect(Collectors.toSet());
            
            SWCDataServiceHelper bosCodeHelper = new SWCDataServiceHelper("bos_coderule");
            String bosCodeProps = SWCEntityServiceHelper.getSelectProperties(bosCodeHelper.getEntityName());
            QFilter fileObjFilter = new QFilter("bizobjectid.number", QCP.equals, "hsas_salaryfile");
            fileObjFilter.and("enable", QCP.equals, "1");

            DynamicObject fileCodeDy = bosCodeHelper.queryOne(bosCodeProps, new QFilter[] { fileObjFilter });
            if (fileCodeDy == null)
                return;

            String fileCodeId = fileCodeDy.getString("id");
            
            SWCDataServiceHelper bosServiceHelper = new SWCDataServiceHelper("bos_coderule_maxserial");
            QFilter idFilter = new QFilter("coderuleid.id", QCP.equals, fileCodeId);
            // Employee numbers are matched against sortitemvalue, so the lookup finds which
            // employee numbers already have serials.
            idFilter.and("sortitemvalue", QCP.in, personNumbers);
            String props = SWCEntityServiceHelper.getSelectProperties(bosServiceHelper.getEntityName());

            // 查询字段中去掉sortitemvalue1
            props = props.replace(",sortitemvalue1", "");
            props = props.replace("sortitemvalue1,", "");

            DynamicObject[] maxserials = bosServiceHelper.query(props, new QFilter[] { idFilter });
            Set<String> sortitemvalues = Arrays.stream(maxserials).map(dy -> dy.getString("sortitemvalue")).collect(Collectors.toSet());
            int size = 0;
            for (DynamicObject destDy : destDyList) {
                // Only current versions get a number, so history rows of the same employee add no
                // extra calls.
                if (!destDy.getBoolean("iscurrentversion"))
                    continue;

                String empNumber = destDy.getString("empnumber");
                if (sortitemvalues.contains(empNumber))
                    continue;

                DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
                fileObj.set("employee", destDy);
                CodeRuleServiceHelper.readNumber("hsas_salaryfile", fileObj, null);
                size++;
            }

            logger.info("SyncPersonHelper.readNumber...end...size = {}", size);

        } catch (Exception ex) {
            logger.error("SyncPersonHelper.readNumber...error...", ex);
        }
    }

    /**
     * Always matches every row; syncData adds it beside the history filter.
     */
    public static QFilter getValidateFilter() {
        return QFilter.of("1=1", new Object[0]);
    }

    /**
     * Builds filters for hrpi_empentrel. The current-data filter is always present, followed by
     * optional filters for an id list, an employee number-or-name list, and a startdate range.
     * bsed is the inclusive lower bound and bsled the inclusive upper bound. A null map gives only
     * the current-data filter, and a value of the wrong type throws ClassCastException.
     */
    public static List<QFilter> getReturnDataQFilters(Map<String, Object> returnDataMap) {
        List<QFilter> qfilters = new ArrayList<>(10);

        //将QFilter("iscurrentdata", QCP.equals, Boolean.TRUE)固化
        QFilter currFilter = new QFilter("iscurrentdata", QCP.equals, Boolean.TRUE);
        qfilters.add(currFilter);
        if(returnDataMap == null) {
            return qfilters;
        }

        List<Long> empentrelIdList = (List<Long>)returnDataMap.get("empentrelIdList");
        if(kd.bos.util.CollectionUtils.isNotEmpty(empentrelIdList)) {
            QFilter qfilter = new QFilter("id", QCP.in, empentrelIdList);
            qfilters.add(qfilter);
        }

        List<String> empNumberOrNameList = (List<String>)returnDataMap.get("empNumberOrNameList");
        if(kd.bos.util.CollectionUtils.isNotEmpty(empNumberOrNameList)) {
            QFilter numberQfilter = new QFilter("employee.empnumber", QCP.in, empNumberOrNameList);
            // Number and name are or-ed inside one filter, so an entry matches either field.
            numberQfilter.or("employee.name", QCP.in, empNumberOrNameList);
            qfilters.add(numberQfilter);
        }

        Date startdate = (Date)returnDataMap.get("bsed");
        if(startdate != null) {
            QFilter qfilter = new QFilter("startdate", QCP.large_equals, startdate);
            qfilters.add(qfilter);
        }

        Date enddate = (Date)returnDataMap.get("bsled");
        if(enddate != null) {
            QFilter qfilter = new QFilter("startdate", QCP.less_equals, enddate);
            qfilters.add(qfilter);
        }

        return qfilters;
    }

    /**
     * Counts distinct employee ids in hrpi_empentrel that match the filters. A null list gives 0,
     * and the caller must supply the current-data filter.
     */
    public static int queryTotalRows(List<QFilter> qfilters) {
        if (qfilters == null) {
            return 0;
        }

        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_empentrel");

        return empHelper.count(empHelper.getEntityName(), "employee.id", qfilters.toArray(new QFilter[0]), WithDistinctable.get());
    }

    /**
     * Adds the current-data filter to the caller's own list before querying, so that list grows by
     * one on each call. Returns the id of each matching hrpi_empentrel row, or null when the list
     * is null.
     */
    public static List<Long> queryEmpIds(List<QFilter> qfilters) {
        if (qfilters == null) {
            return null;
        }
        //将QFilter("iscurrentdata", QCP.equals, Boolean.TRUE)固化
        QFilter currFilter = new QFilter("iscurrentdata", QCP.equals, Boolean.TRUE);
        qfilters.add(currFilter);

        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_empentrel");
        DynamicObject[] empDys = empHelper.query(qfilters.toArray(new QFilter[0]));

        return Arrays.stream(empDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

}
