/*
 * Builds deduplicated snapshots of employee-related source records. Each source row is copied into
 * a detail record, identified by an MD5 hash of its content. A relation record links that detail
 * to a per-employee snapshot id and carries the latest, usestatus and issnapdelete flags. The
 * saveSnapshot overloads group rows or ids by source entity, then for each batch of at most 100
 * employees load source, relation and detail rows. processSnapshotMap proposes new or reused
 * details and relations, relDataCompare and detDataCompare decide which old rows to keep, mark
 * non-latest or soft-delete, and save writes everything. Per source entity, the settings table
 * names the relation entity, detail entity and employee field, and every public result is a map
 * with "success", "data" and, on failure, "errorMsg".
 */
package kd.swc.hsbs.business.snapshot;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.snapshot.SWCSnapshotHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Stateless static helper. All working state lives in local maps and SnapshotObject instances
 * created per call.
 */
public class DataSnapshotHelper {

    private static final Log LOGGER = LogFactory.getLog(DataSnapshotHelper.class);

    /**
     * Lowercase hex digits indexed by nibble value, used to render digests. Changing this table
     * changes every computed hash, so stored details would no longer match new ones.
     */
    protected static char[] hexDigits = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Rows are source entity numbers; the columns read in this class are "relEntity", "detEntity"
     * and "empField". Each method fetches the table itself, except processSnapshotMap, which
     * receives it.
     */
    public static Table<String, String, String> snapshotSettings() {
        return SWCSnapshotHelper.getInstance().snapshotSettings();
    }

    /**
     * 保存快照，并将本次无数据人员的最新快照关系置为非最新
     */
    public static Map<String, Object> saveSnapshot(List<DynamicObject> empObjectList,
                                                   String sourceEntity,
                                                   Set<Long> allEmployeeIds) {
        // Employees in allEmployeeIds with no row in empObjectList are treated as having lost
        // their data: after the normal save, their latest relations are switched off. For
        // "hsbs_employee" that step is skipped and only the plain save runs.
        Table<String, String, String> settings = DataSnapshotHelper.snapshotSettings();
        //本次保存的有数据的人员id
        Set<Long> hasDataEmpIds = new HashSet<>(16);
        //遍历empObjectList，取出有数据的empIds
        if (!"hsbs_employee".equals(sourceEntity) && !CollectionUtils.isEmpty(empObjectList)) {
            // Without an empField setting, hasDataEmpIds stays empty and every id in
            // allEmployeeIds counts as having no data.
            String empField = settings.get(sourceEntity, "empField");
            if (empField != null) {
                for (DynamicObject dy : empObjectList) {
                    // The employee field may be a reference, read through "empField.id", or hold
                    // the id itself; a 0 from the first read falls back to the second. If both
                    // give 0, that 0 is still added.
                    long empId = dy.getLong(empField + ".id");
                    if (empId == 0L) {
                        empId = dy.getLong(empField);
                    }
                    hasDataEmpIds.add(empId);
                }
            }
        }
        //无数据的empId
        Set<Long> noDataEmpIds = new HashSet<>(allEmployeeIds);
        // Example: allEmployeeIds {1,2,3} with rows for employees 1 and 3 gives noDataEmpIds {2}.
        noDataEmpIds.removeAll(hasDataEmpIds);

        // The main save groups rows by their own entity type, not by sourceEntity, so rows of
        // other configured entities in the list are handled as well.
        Map<String, Object> result = DataSnapshotHelper.saveSnapshot(empObjectList);
        // A failed save is returned unchanged and no invalidation runs; a missing flag counts as
        // false.
        if (!MapUtils.getBoolean(result, "success", Boolean.FALSE)) {
            return result;
        }
        if (!"hsbs_employee".equals(sourceEntity) && !noDataEmpIds.isEmpty()) {
            // The invalidation result becomes the overall result of this call.
            return invalidateLatestSnapshot(sourceEntity, noDataEmpIds);
        }
        return success(null);
    }

    /**
     * 将指定人员的最新快照关系标记为非最新
     */
    private static Map<String, Object> invalidateLatestSnapshot(String sourceEntity, Set<Long> employeeIds) {
        Table<String, String, String> settings = DataSnapshotHelper.snapshotSettings();
        // An unconfigured source entity, or one without a relation entity, is a no-op that still
        // reports success.
        if (!settings.containsRow(sourceEntity)) {
            return success(null);
        }
        String relEntityNumber = settings.get(sourceEntity, "relEntity");
        // Relation rows reach the employee only through their snapdet detail reference, so the
        // filter path below is built from this field.
        String empFieldNumber = settings.get(sourceEntity, "empField") + ".id";
        if (SWCStringUtils.isEmpty(relEntityNumber)) {
            return success(null);
        }
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(relEntityNumber);
        // All batches share one transaction. An exception in any batch marks it for rollback, and
        // close() in finally ends it on every path.
        TXHandle txHandle = TX.required();
        try {
            // Batches of 100 keep each "in" filter bounded; for example, 250 ids give batches of
            // 100, 100 and 50.
            List<List<Long>> partition = Lists.partition(new ArrayList<>(employeeIds), 100);
            for (List<Long> batchIds : partition) {
                //快照关系最新标记变更--start
                String snapEmployeeId = "snapdet." + empFieldNumber;
                // Only relations that are current and not soft-deleted are loaded, with just the
                // fields needed to flip the flag.
                DynamicObject[] latestRelObjects = relHelper.load("id,latest," + snapEmployeeId,
                        new QFilter[]{
                                new QFilter(snapEmployeeId, "in", batchIds),
                                new QFilter("latest", "=", "1"),
                                new QFilter("issnapdelete", "=", "0")
                        });
                if (latestRelObjects.length == 0) {
                    continue;
                }
                // Built per batch; save() uses the same set of options, so audit fields stay as
                // they were.
                OperateOption operateOption = OperateOption.create();
                //不更新修改时间
                operateOption.setVariableValue( "updateModifyDate", "false");
                //不更新最新版本的修改人为orm的当前用户
                operateOption.setVariableValue( "enableUpdateModifierNew", "false");
                // 不更新审批人修改人
                operateOption.setVariableValue( "enableUpdateModifierAudit", "false");
                //不更新新增数据的创建人为orm的当前用户
                operateOption.setVariableValue("currentUserId", "");
                for (DynamicObject relObject : latestRelObjects) {
                    // latest is stored as the string "1" or "0", matching the filter above.
                    relObject.set("latest", "0");
                }
                relHelper.save(latestRelObjects, operateOption);
                LOGGER.info("invalidateLatestSnapshot...sourceEntity={},batchIds.size={}",sourceEntity,batchIds.size());
                //快照关系最新标记变更--end
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("invalidateLatestSnapshot error, sourceEntity=" + sourceEntity, ex);
            // The error map carries only the exception message; the stack trace goes to the log.
            return error(ex.getMessage(), null);
        } finally {
            txHandle.close();
        }
        return success(null);
    }

    /**
     * 保存薪酬类数据信息，自动判断员工列表
     */
    public static Map<String, Object> saveSnapshot(List<DynamicObject> empObjectList) {
        // A null or empty list is a success with nothing to do.
        if (CollectionUtils.isEmpty(empObjectList)) {
            return success(null);
        }
        Table<String, String, String> settings = DataSnapshotHelper.snapshotSettings();
        // Rows are bucketed by their own entity type name. Rows whose entity has no settings row
        // are skipped silently.
        Set<String> entitySet = settings.rowKeySet();
        Map<String, Set<Long>> snapMap = new HashMap<>(16);
        for (DynamicObject empObject : empObjectList) {
            String name = empObject.getDynamicObjectType().getName();
            if (!entitySet.contains(name)) {
                continue;
            }
            String empField = settings.get(name, "empField");
            // A set per entity, so several rows of one employee collapse to one id.
            Set<Long> empIds = snapMap.computeIfAbsent(name, item -> new HashSet<>(10));
            // Same reference-or-plain-id fallback as in the three-argument overload.
            long employeeId = empObject.getLong(empField + ".id");
            if (employeeId == 0L) {
                employeeId = empObject.getLong(empField);
            }
            empIds.add(employeeId);
        }
        // Only employee ids go on. The passed rows are not saved themselves; source data is
        // reloaded from the database per batch.
        return saveSnapshot(snapMap);
    }

    /**
     * 执行快照数据保存逻辑
     *
     * @param employeeIdListMap 原始表单名称-员工ID列表
     */
    public static Map<String, Object> saveSnapshot(Map<String, Set<Long>> employeeIdListMap) {
        // Every save path ends here. A null or empty map returns success without reading settings.
        if (CollectionUtils.isEmpty(employeeIdListMap)) {
            return success(null);
        }
        // queryStartDate is today minus the configured day count when date control is on; for
        // example, 30 days gives a date 30 days back. It is empty otherwise, which means no
        // enddate filter.
        Table<String, String, String> settings = DataSnapshotHelper.snapshotSettings();
        //查询开始时间
        Optional<Date> queryStartDate = getDateRange()
                .map(item -> SWCDateTimeUtils.addDay(new Date(),-item));

        // Each source entity gets its own transaction and cache switch. An error returns at once,
        // so later entities in the map are not processed.
        for (Map.Entry<String, Set<Long>> entry : employeeIdListMap.entrySet()) {
            String sourceEntityNumber = entry.getKey();
            Set<Long> idList = entry.getValue();
            if (!SWCSnapshotHelper.getInstance().snapshotSettings().containsRow(sourceEntityNumber)) {
                continue;
            }
            // Batches of at most 100 employee ids per query.
            List<List<Long>> partition = Lists.partition(new ArrayList<>(idList), 100);
            String relEntityNumber = settings.get(sourceEntityNumber, "relEntity");
            String detEntityNumber = settings.get(sourceEntityNumber, "detEntity");
            // Filters and reads go through the employee reference's id, hence the ".id" suffix.
            String empFieldNumber = settings.get(sourceEntityNumber, "empField") + ".id";
            SWCDataServiceHelper sourceHelper = new SWCDataServiceHelper(sourceEntityNumber);
            SWCDataServiceHelper detHelper = new SWCDataServiceHelper(detEntityNumber);
            SWCDataServiceHelper relHelper = new SWCDataServiceHelper(relEntityNumber);
            TXHandle txHandle = TX.required();
            try {
                //关闭基础资料缓存
                CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
                // The reference cache is switched off for the whole entity and switched back in
                // finally, whatever happens. Memory in MB is logged on both sides to track load
                // size.
                LOGGER.info("saveSnapshot.disableRefBasedataCache.true...sourceEntityNumber={},idList.size={},maxMemory={} MB,totalMemory={} MB,freeMemory={} MB"
                        ,sourceEntityNumber,
                        idList.size(),
                        Runtime.getRuntime().maxMemory() / 1048576L,
                        Runtime.getRuntime().totalMemory() / 1048576L,
                        Runtime.getRuntime().freeMemory() / 1048576L);
                // Each batch is loaded, compared and saved before the next one starts, all inside
                // the same transaction.
                for (List<Long> batchIds : partition) {
                    //获取源数据
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
                    //判断是否有结束日期字段，控制人员是否需要快照
                    boolean isContainEndDate = dataEntityType.getProperties().containsKey("enddate");
                    QFilter employeeFilter = new QFilter(empFieldNumber, "in", batchIds);
                    // Source entities with an enddate property keep only rows ending on or after
                    // queryStartDate, so records that ended earlier get no snapshot. Without that
                    // property, or with date control off, every row of the batch is loaded.
                    QFilter filter = (isContainEndDate && queryStartDate.isPresent()) ?
                            employeeFilter.and(new QFilter("enddate", ">=", queryStartDate.get()))
                            : employeeFilter;
                    // Full rows are loaded with the entity's select properties, because every
                    // property feeds both the hash and the detail copy.
                    DynamicObject[] sourceObjects = sourceHelper.load(
                            SWCEntityServiceHelper.getSelectProperties(sourceEntityNumber),
                            new QFilter[]{filter});
                    // If no source rows are found, the batch is skipped, so existing relations and
                    // details of those employees stay untouched.
                    if (sourceObjects.length == 0 || SWCStringUtils.isEmpty(relEntityNumber)
                            || SWCStringUtils.isEmpty(detEntityNumber)) {
                        continue;
                    }
                    //关系数据
                    String snapEmployeeId = "snapdet." + empFieldNumber;
                    // All non-deleted relations of the batch are loaded, latest or not.
                    // relDataCompare needs the full history to decide what to keep or soft-delete.
                    DynamicObject[] relObjects = relHelper.load(
                            SWCEntityServiceHelper.getSelectProperties(relEntityNumber),
                            new QFilter[]{
                                    new QFilter(snapEmployeeId, "in", batchIds),
                                    new QFilter("issnapdelete", "=", "0")
                            });

                    //详情数据
                    DynamicObject[] detObjects = detHelper.load(
                            "id,hash,usestatus,issnapdelete,modifytime,sourceid," + empFieldNumber + (isContainEndDate?",startdate":""),
                            new QFilter[]{
                                    new QFilter(empFieldNumber, "in", batchIds),
                                    new QFilter("issnapdelete", "=", "0")
                            });
                    // Details are indexed by employee for soft-delete decisions. They carry only
                    // the fields the comparisons read, plus startdate when the source has an
                    // enddate.
                    Map<Long, List<DynamicObject>> empRelObjectMap = Arrays.stream(relObjects)
                            .collect(Collectors.groupingBy(item -> item.getLong(snapEmployeeId)));
                    Map<Long, List<DynamicObject>> empDetObjectMap = Arrays.stream(detObjects)
                            .collect(Collectors.groupingBy(item -> item.getLong(empFieldNumber)));
                    // Indexed by content hash for reuse lookups. One hash group can hold several
                    // details, so processSnapshotMap narrows further by sourceid and modifytime.
                    Map<String, List<DynamicObject>> dataBaseDetObjectMap = Arrays.stream(detObjects)
                            .collect(Collectors.groupingBy(item -> item.getString("hash")));

                    //处理源数据和详情、关系数据对比
                    Map<Long, SnapshotObject> relMap = processSnapshotMap(
                            settings,
                            sourceEntityNumber,
                            sourceObjects,
                            dataBaseDetObjectMap);
                    //关系复用判断和详情软删除判断
                    relMap.forEach((empId, snap) -> {
                        // The relation comparison must run first: it adds the details of kept
                        // relations to beReferedDetSet, which detDataCompare reads to spare them
                        // from soft deletion.
                        relDataCompare(empRelObjectMap, empId, snap);
                        detDataCompare(empDetObjectMap, empId, snap);
                    });
                    //保存快照数据
                    DataSnapshotHelper.save(detHelper, relHelper, relMap);
                }
            } catch (Exception ex) {
                // Rollback covers every batch of this source entity, including batches already
                // saved.
                txHandle.markRollback();
                LOGGER.error(ex.getMessage(), ex);
                return DataSnapshotHelper.error(ex.getMessage(), null);
            } finally {
                // The transaction is closed before the cache is switched back on, also on the
                // early error return.
                txHandle.close();
                //恢复基础资料缓存设置
                CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
                LOGGER.info("saveSnapshot.disableRefBasedataCache.false...sourceEntityNumber={},idList.size={},maxMemory={} MB,totalMemory={} MB,freeMemory={} MB"
                        ,sourceEntityNumber,
                        idList.size(),
                        Runtime.getRuntime().maxMemory() / 1048576L,
                        Runtime.getRuntime().totalMemory() / 1048576L,
                        Runtime.getRuntime().freeMemory() / 1048576L);
            }
        }
        return DataSnapshotHelper.success(null);
    }

    /**
     * Reads the "empsnapshot" salary parameter. A range is returned only when "iscontroldate" is
     * true and "daycount" is positive. A missing parameter, a false flag or a 0 day count all mean
     * no date limit.
     */
    private static Optional<Integer> getDateRange() {
        Map<String, Object> snapShotParam = SWCSalaryParameterServiceHelper.getSalaryParam("empsnapshot");
        Boolean isControlDate = MapUtils.getBoolean(snapShotParam, "iscontroldate", Boolean.FALSE);
        Integer dayCount = MapUtils.getInteger(snapShotParam, "daycount", 0);
        if (dayCount > 0 && isControlDate) {
            return Optional.of(dayCount);
        }
        return Optional.empty();
    }

    /**
     * Builds one SnapshotObject per employee from the batch's source rows. Each row either reuses
     * a stored detail with the same hash, sourceid and modifytime, or gets a new detail. In both
     * cases a new relation points to it under the employee's new snapshot id. Nothing is saved
     * here; the result only holds proposals.
     */
    private static Map<Long, SnapshotObject> processSnapshotMap(Table<String, String, String> settings,
                                                                String entityNumber,
                                                                DynamicObject[] sourceObjects,
                                                                Map<String, List<DynamicObject>> dataBaseDetObjectMap) {
        String relEntityNumber = settings.get(entityNumber, "relEntity");
        String detEntityNumber = settings.get(entityNumber, "detEntity");
        String empFieldNumber = settings.get(entityNumber, "empField") + ".id";
        Map<Long, SnapshotObject> relMap = new HashMap<>(16);
        // One snapshot id and one detail id are reserved per source row. Only the first row of
        // each employee supplies the snapshot id, and a detail id is used only when a new detail
        // is created, so the rest stay unused.
        long[] newSnapIds = DB.genGlobalLongIds(sourceObjects.length);
        long[] detIds = DB.genGlobalLongIds(sourceObjects.length);
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(relEntityNumber);

        for (int i = 0; i < sourceObjects.length; i++) {
            DynamicObject originalObject = sourceObjects[i];
            long employeeId = originalObject.getLong(empFieldNumber);
            long newSnapId = newSnapIds[i];
            // computeIfAbsent keeps the first row's values, so all relations of one employee in
            // this batch share one snapid. Example: if rows 0 and 2 belong to employee 7, both use
            // newSnapIds[0].
            SnapshotObject snapshotObject = relMap.computeIfAbsent(
                    employeeId, item -> {
                        SnapshotObject snapshot = new SnapshotObject();
                        snapshot.setEmployeeId(employeeId);
                        snapshot.setSourceNumber(entityNumber);
                        snapshot.setDetNumber(detEntityNumber);
                        snapshot.setRelNumber(relEntityNumber);
                        snapshot.setSnapshotId(newSnapId);
                        return snapshot;
                    });
            // The hash ignores audit fields, so a row whose only change is its modify time hashes
            // the same as before.
            String hashValue = calHash(originalObject);
            DynamicObject dataBaseObject;
            List<DynamicObject> dataBaseObjectList = dataBaseDetObjectMap.get(hashValue);
            //生成新数据以及关系数据
            if (CollectionUtils.isEmpty(dataBaseObjectList)) {
                // No stored detail has this content hash, so a new detail copies the source row.
                dataBaseObject = newDetObject(detEntityNumber, originalObject, hashValue, detIds[i]);
                snapshotObject.getAddDetList().add(dataBaseObject);
            } else {
                long originalId = originalObject.getLong("id");
                Date originalModifyTime = originalObject.getDate("modifytime");
                // Reuse requires the stored detail to come from the same source row and to carry
                // the same modifytime. A null time on either side counts as 0, so two null times
                // match.
                Optional<DynamicObject> first = dataBaseObjectList.stream().filter(item -> {
                    Long dataBaseLong = Optional.ofNullable(item.getDate("modifytime")).map(Date::getTime).orElse(0L);
                    Long originalLong = Optional.ofNullable(originalModifyTime).map(Date::getTime).orElse(0L);
                    return originalId == item.getLong("sourceid") && dataBaseLong.equals(originalLong);
                }).findFirst();
                if (first.isPresent()) {
                    dataBaseObject = first.get();
                    snapshotObject.getReuseDetList().add(dataBaseObject);
                } else {
                    // Same content but another source row or another modifytime, so a new detail
                    // is created instead of reusing the stored one.
                    dataBaseObject = newDetObject(detEntityNumber, originalObject, hashValue, detIds[i]);
                    snapshotObject.getAddDetList().add(dataBaseObject);
                }
            }
            // Every source row gets a new relation, even when its detail is reused. relDataCompare
            // may later discard all of them if nothing changed.
            DynamicObject newRelObject = relHelper.generateEmptyDynamicObject();
            newRelObject.set("snapdet", dataBaseObject);
            newRelObject.set("snapid", snapshotObject.getSnapshotId());
            // New relations start as latest ("1") and unused ("0").
            newRelObject.set("latest", "1");
            newRelObject.set("usestatus", "0");
            snapshotObject.getAddRelList().add(newRelObject);
            //如果新生成的关系复用老的详情数据，对应的详情数据也不应该被软删除，同时做个标记
            snapshotObject.getBeReferedDetSet().add(dataBaseObject.getLong("id"));
        }
        return relMap;
    }

    /**
     * Copies all properties of the source row into an empty detail, then sets the fields that
     * reuse matching reads later: sourceid, hash and modifytime.
     */
    private static DynamicObject newDetObject(String detEntityNumber,
                                              DynamicObject originalObject,
                                              String hashValue, long detId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(detEntityNumber);
        DynamicObject dataBaseObject = helper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(originalObject, dataBaseObject);
        dataBaseObject.set("sourceid", originalObject.getLong("id"));
        dataBaseObject.set("hash", hashValue);
        // Set after the copy so the detail uses the id reserved in processSnapshotMap.
        dataBaseObject.set("id", detId);
        //以原始数据的修改时间为准，不取当前时间
        dataBaseObject.set("modifytime", originalObject.getDate("modifytime"));
        // New details start unused, so detDataCompare may later soft-delete them once no relation
        // refers to them.
        dataBaseObject.set("usestatus", "0");
        return dataBaseObject;
    }

    /**
     * For one employee, decides the fate of stored relations. If the new relations point to
     * exactly the details of the current latest relations, no new snapshot is added. Otherwise,
     * old snapshots that are not in use are soft-deleted, and kept latest ones are marked
     * non-latest.
     */
    private static void relDataCompare(Map<Long, List<DynamicObject>> empRelObjectMap, Long empId, SnapshotObject snap) {
        List<DynamicObject> oldRelList = empRelObjectMap.getOrDefault(empId, Collections.emptyList());
        Set<Long> notDeleteRelSnapIdSet = new HashSet<>(16);
        Set<Long> dataBaseDetSet = new HashSet<>(16);
        Long latestSnapId = null;
        // dataBaseDetSet collects the details of the latest relations, and latestSnapId ends as
        // the snapid of the last latest relation in load order. Relations whose usestatus is not
        // "0" protect their whole snapshot.
        for (DynamicObject oldRel : oldRelList) {
            if ("1".equals(oldRel.getString("latest"))) {
                dataBaseDetSet.add(oldRel.getLong("snapdet.id"));
                latestSnapId = oldRel.getLong("snapid");
            }
            if (!"0".equals(oldRel.getString("usestatus"))) {
                notDeleteRelSnapIdSet.add(oldRel.getLong("snapid"));
            }
        }
        // 如果新快照详情所关联的档案历史快照详情记录有变化，则会将其标记为最新，否则将不做修改
        Set<Long> newRelDetSet = snap.getAddRelList().stream().map(item -> item.getLong("snapdet.id"))
                .collect(Collectors.toSet());
        // Equal size plus containment means set equality. Latest details {10,11} against new
        // details {11,10} match, so the new relations are dropped and the latest snapshot is kept.
        // {10} against {10,11} differ, so the new snapshot is added. An employee with no old
        // relations never matches while new relations exist.
        if (newRelDetSet.size() == dataBaseDetSet.size() && dataBaseDetSet.containsAll(newRelDetSet)) {
            snap.getAddRelList().clear();
            if (latestSnapId != null) {
                notDeleteRelSnapIdSet.add(latestSnapId);
            }
        }
        // Keeping is decided per snapshot id, so all relations of a kept snapshot survive
        // together. All others are soft-deleted and lose latest.
        for (DynamicObject oldRelObject : oldRelList) {
            if (!notDeleteRelSnapIdSet.contains(oldRelObject.getLong("snapid"))) {
                oldRelObject.set("issnapdelete", true);
                oldRelObject.set("latest", "0");
                snap.getDeleteRelList().add(oldRelObject);
            } else {
                // 保留的关系所引用的详情不软删除
                snap.getBeReferedDetSet().add(oldRelObject.getLong("snapdet.id"));
                //有新增关系时，将原最新关系改为非最新
                if (!CollectionUtils.isEmpty(snap.getAddRelList()) && !"0".equals(oldRelObject.getString("latest"))) {
                    // Only happens while new relations remain. If they were cleared above, the
                    // kept latest relations stay latest.
                    oldRelObject.set("latest", "0");
                    snap.getNonLatestRelList().add(oldRelObject);
                }
            }
        }
    }

    /**
     * Soft-deletes this employee's stored details that are unused, not referenced by any new or
     * kept relation, and not matched for reuse.
     */
    private static void detDataCompare(Map<Long, List<DynamicObject>> empDetObjectMap, Long empId, SnapshotObject snap) {
        List<DynamicObject> reuseDetList = snap.getReuseDetList();
        // Reused ids are also in beReferedDetSet through processSnapshotMap; both checks are
        // applied.
        Set<Long> reuseIdSet = reuseDetList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> oldDetList = empDetObjectMap.getOrDefault(empId, Collections.emptyList());
        Set<Long> beReferedDetSet = snap.getBeReferedDetSet();
        for (DynamicObject oldDetObject : oldDetList) {
            long detId = oldDetObject.getLong("id");
            //未被引用、未被使用且未被复用的详情数据做软删除
            boolean condition = !beReferedDetSet.contains(detId)
                    && "0".equals(oldDetObject.getString("usestatus"))
                    &&!reuseIdSet.contains(detId);
            // Details whose usestatus is not "0" are never soft-deleted here.
            if (condition){
                oldDetObject.set("issnapdelete",Boolean.TRUE);
                snap.getDeleteDetList().add(oldDetObject);
            }
        }
    }

    /**
     * Delegates entirely to the shared SWCSnapshotHelper instance, which defines the shape of
     * dataMap.
     */
    public static Map<String, Object> useSnap(Map<String, Map<Long, List<Long>>> dataMap) {
        return SWCSnapshotHelper.getInstance().useSnap(dataMap);
    }

    /**
     * 保存快照数据到数据库
     *
     * @param relMap 人员ID-快照图数据
     */
    private static Map<String, Object> save(SWCDataServiceHelper detHelper,
                                            SWCDataServiceHelper relHelper,
                                            Map<Long, SnapshotObject> relMap) {
        // Merges every employee's pending changes into four lists and writes them with at most
        // four save calls, inside the caller's transaction.
        List<DynamicObject> addRelList = new ArrayList<>(10);
        List<DynamicObject> saveRelList = new ArrayList<>(10);
        List<DynamicObject> addDetList = new ArrayList<>(10);
        List<DynamicObject> saveDetList = new ArrayList<>(10);
        relMap.forEach((empId, snapObject) -> {
            // An employee with neither new nor reused details is skipped, including its delete and
            // non-latest changes. processSnapshotMap gives every employee at least one of them, so
            // this mainly guards null entries.
            if (snapObject == null || (CollectionUtils.isEmpty(snapObject.getAddDetList())
                    && CollectionUtils.isEmpty(snapObject.getReuseDetList()))) {
                return;
            }
            addRelList.addAll(snapObject.getAddRelList());
            saveRelList.addAll(snapObject.getNonLatestRelList());
            saveRelList.addAll(snapObject.getDeleteRelList());
            addDetList.addAll(snapObject.getAddDetList());
            saveDetList.addAll(snapObject.getDeleteDetList());
        });

        // Same options as in invalidateLatestSnapshot, so soft deletes and flag changes keep their
        // original audit fields.
        OperateOption operateOption = OperateOption.create();
        //不更新修改时间
        operateOption.setVariableValue("updateModifyDate", "false");
        //不更新最新版本的修改人为orm的当前用户
        operateOption.setVariableValue("enableUpdateModifierNew", "false");
        // 不更新审批人修改人
        operateOption.setVariableValue("enableUpdateModifierAudit", "false");
        //不更新新增数据的创建人为orm的当前用户
        operateOption.setVariableValue("currentUserId", "");

        // Order: changed existing relations first, then new relations, then soft-deleted details,
        // then new details. All four writes happen within the same transaction.
        if (!CollectionUtils.isEmpty(saveRelList)) {
            relHelper.save(saveRelList.toArray(new DynamicObject[]{}), operateOption);
        }
        if (!CollectionUtils.isEmpty(addRelList)) {
            relHelper.save(addRelList.toArray(new DynamicObject[]{}), operateOption);
        }
        if (!CollectionUtils.isEmpty(saveDetList)) {
            detHelper.save(saveDetList.toArray(new DynamicObject[]{}), operateOption);
        }
        if (!CollectionUtils.isEmpty(addDetList)) {
            detHelper.save(addDetList.toArray(new DynamicObject[]{}), operateOption);
        }
        // Always success. A failing save throws into saveSnapshot's catch, which ignores this
        // return value anyway.
        return success(null);
    }

    /**
     * Success shape shared by all public methods; data is always null in this class.
     */
    private static Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /**
     * errorMsg may be null when the exception carried no message.
     */
    private static Map<String, Object> error(String errorMsg, Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", false);
        result.put("data", data);
        result.put("errorMsg", errorMsg);
        return result;
    }

    /***
     * 计算DynamicObject hash值
     */
    private static String calHash(DynamicObject object) {
        // The object is reduced to a key-sorted map, serialized to JSON and MD5-hashed into 32
        // lowercase hex characters. Equal content gives an equal hash whatever the property order.
        String hash = null;
        Map<String, Object> objMap = convertDynamicObjectToMap(object);
        String jsonString = SerializationUtils.toJsonString(objMap);
        try {
            hash = getMD5String(jsonString);
        } catch (Exception ex) {
            // Logged with the entity name and primary key, then rethrown unchecked, which makes
            // the enclosing saveSnapshot roll back.
            LOGGER.error("calHash error, object:{},id={}", object.getDataEntityType().getName(), object.getPkValue());
            throw new RuntimeException(ex);
        }
        return hash;
    }

    //忽略的键集合
    private static Set<String> ignoreKeySet() {
        // Audit fields and the multilingual text container are left out, so edits touching only
        // them do not count as content changes. A new set is built on every call, once per
        // property.
        Set<String> result = new HashSet<>(16);
        result.add("createtime");
        result.add("creator");
        result.add("creator_id");
        result.add("modifier");
        result.add("modifytime");
        result.add("modifier_id");
        result.add("multilanguagetext");
        return result;
    }

    //将DynamicObject转换为Map，过滤掉不参与hash计算的属性，引用类型只取主键
    private static Map<String, Object> convertDynamicObjectToMap(DynamicObject dy) throws KDBizException {
        //key按照字母顺序排列，保证转json格式后字段顺序一致
        Map<String, Object> map = new TreeMap<>(String::compareTo);
        // A null object, or one without properties, becomes an empty map.
        if (dy == null) {
            return map;
        }
        DataEntityPropertyCollection dePros = dy.getDataEntityType().getProperties();
        if (dePros == null || dePros.size() == 0) {
            return map;
        }
        for (IDataEntityProperty pro : dePros) {
            // 不参计算hash
            String proName = pro.getName();
            if (ignoreKeySet().contains(proName)) {
                continue;
            }
            // Null values, empty strings and zero-valued "_id" longs are dropped, so a field that
            // is cleared and one that was never set hash alike.
            Object value = dy.get(proName);
            // 不参计算hash（1.值为null；2.值为空的字符串；3.key以_id结尾，值为0的）
            if (value == null) {
                continue;
            }
            // 为空字符串
            if (value instanceof String && SWCStringUtils.isEmpty((String) value)) {
                continue;
            }
            // 属性名以_id结尾，值为0
            if (proName.endsWith("_id") && value instanceof Long && ((long) value == 0L)) {
                continue;
            }
            // DynamicObject类型
            if (value instanceof DynamicObject) {
                // References contribute only their primary key, so changes inside the referenced
                // record do not change this hash. A reference with pk 0 or an empty pk counts as
                // absent.
                Object pkValue = ((DynamicObject) value).getPkValue();
                //主键值为0
                if (pkValue instanceof Long && ((long) pkValue == 0L)
                        || pkValue instanceof String && SWCStringUtils.isEmpty((String) pkValue)) {
                    continue;
                }
                map.put(proName, pkValue);
            } else if (value instanceof DynamicObjectCollection) {
                // Entry rows are converted recursively and kept in order, so reordering entries
                // changes the hash.
                List<Map<String, Object>> entryList = new ArrayList<>();
                DynamicObjectCollection dyEntries = (DynamicObjectCollection) value;
                for (DynamicObject dyEntry : dyEntries) {
                    Map<String, Object> entryMap = convertDynamicObjectToMap(dyEntry);
                    entryList.add(entryMap);
                }
                map.put(proName, entryList);
            } else {
                // Plain values enter as they are, and their JSON form decides the hash.
                map.put(proName, value);
            }
        }
        return map;
    }

    /**
     * Per-employee change set for one batch. processSnapshotMap fills it, relDataCompare and
     * detDataCompare adjust it, and save drains it.
     */
    private static class SnapshotObject {
        private String sourceNumber;
        private String relNumber;
        private String detNumber;
        private Long employeeId;
        /**
         * Shared by every new relation of this employee in the batch.
         */
        private Long snapshotId;

        /**
         * New relations to insert. relDataCompare clears this list when nothing changed, and save
         * then writes no new relation for the employee.
         */
        private final List<DynamicObject> addRelList = new ArrayList<>(10);
        /**
         * Existing latest relations that are kept but switched to non-latest.
         */
        private final List<DynamicObject> nonLatestRelList = new ArrayList<>(10);
        /**
         * Existing relations that are soft-deleted and set non-latest.
         */
        private final List<DynamicObject> deleteRelList = new ArrayList<>(10);
        private final List<DynamicObject> addDetList = new ArrayList<>(10);
        private final List<DynamicObject> deleteDetList = new ArrayList<>(10);
        /**
         * Ids of details that a new or kept relation points to. detDataCompare never soft-deletes
         * these.
         */
        private final Set<Long> beReferedDetSet = new NullableConcurrentHashSet(10);
        /**
         * Stored details matched by hash, sourceid and modifytime. They are not saved again; they
         * only guard against deletion and make save process the employee.
         */
        private final List<DynamicObject> reuseDetList = new ArrayList<>(10);

        SnapshotObject() {
        }

        public String getSourceNumber() {
            return sourceNumber;
        }

        public void setSourceNumber(String sourceNumber) {
            this.sourceNumber = sourceNumber;
        }

        public String getRelNumber() {
            return relNumber;
        }

        public void setRelNumber(String relNumber) {
            this.relNumber = relNumber;
        }

        public String getDetNumber() {
            return detNumber;
        }

        public void setDetNumber(String detNumber) {
            this.detNumber = detNumber;
        }

        public Long getEmployeeId() {
            return employeeId;
        }

        public void setEmployeeId(Long employeeId) {
            this.employeeId = employeeId;
        }

        public Long getSnapshotId() {
            return snapshotId;
        }

        public void setSnapshotId(Long snapshotId) {
            this.snapshotId = snapshotId;
        }

        public List<DynamicObject> getAddRelList() {
            return addRelList;
        }

        public List<DynamicObject> getAddDetList() {
            return addDetList;
        }

        public List<DynamicObject> getNonLatestRelList() {
            return nonLatestRelList;
        }

        public List<DynamicObject> getDeleteDetList() {
            return deleteDetList;
        }

        public List<DynamicObject> getReuseDetList() {
            return reuseDetList;
        }

        public List<DynamicObject> getDeleteRelList() {
            return deleteRelList;
        }

        public Set<Long> getBeReferedDetSet() {
            return beReferedDetSet;
        }

        /**
         * Reflection lists every field, including the full object lists, so the output can be
         * large.
         */
        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    /**
     * String.getBytes() uses the JVM default charset, so the hash of non-ASCII text depends on
     * that setting.
     */
    private static String getMD5String(String s) {
        return getMD5String(s.getBytes());
    }

    /**
     * NoSuchAlgorithmException is wrapped in KDBizException, with the full stack trace as its
     * message.
     */
    private static String getMD5String(byte[] bytes) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            md5 = bufferToHex(digest.digest());
        }catch (NoSuchAlgorithmException e) {
            LOGGER.error("DataSnapshotHelper_getMD5String_error",e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        return md5;
    }

    private static String bufferToHex(byte[] bytes) {
        return bufferToHex(bytes, 0, bytes.length);
    }

    /**
     * Two characters per byte, so a 16-byte MD5 digest gives a 32-character string.
     */
    private static String bufferToHex(byte[] bytes, int offset, int length) {
        StringBuffer buffer = new StringBuffer(2 * length);
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            appendHexPair(bytes[i], buffer);
        }
        return buffer.toString();
    }

    /**
     * Masking before shifting avoids sign extension. For example, byte -1 (0xff) gives "ff", and
     * 0x0a gives "0a".
     */
    private static void appendHexPair(byte b, StringBuffer buffer) {
        char high = hexDigits[(b & 0xf0) >> 4];
        char low = hexDigits[b & 0x0f];
        buffer.append(high);
        buffer.append(low);
    }

}
