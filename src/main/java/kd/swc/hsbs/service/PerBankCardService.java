/*
 * Reads, adds, changes and deletes personal bank-card records of the entity "hsbs_perbankcard" for
 * callers that pass a "dataList" of row maps, and wraps every outcome with ApiResult.toMap. Adding
 * fills in missing ids, optionally validates, builds blank objects, copies row values onto them by
 * walking the entity's property list, then runs "save". Modifying checks each row's "boid" against
 * the current undeleted version, copies that version into a new non-current object, overlays the
 * row values and runs "confirmchange". Validators remove failing rows from the shared working list
 * in place, so object building only sees rows that passed, and object i always pairs with row i.
 * Validation errors are merged into the operation result, and row attachments are uploaded in a
 * new transaction.
 */
package kd.swc.hsbs.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;

/**
 * Holds no per-call state apart from a logger and a constant list; every method builds its own
 * service helpers, so one instance can serve concurrent calls.
 */
public class PerBankCardService {
    private static Log LOGGER = LogFactory.getLog(PerBankCardService.class);

    /**
     * 设置属性值和校验时忽略的系统属性
     */
    private static final List<String> IGNORESYSLIST = Arrays.asList("id", "number", "multilanguagetext", "disabler",
        "creator", "createtime", "modifier", "modifiertime", "modifytime", "vid", "sourcevid",
        "firstbsed", "changedescription", "hisversion");

    /**
     * 获取人员银行卡
     */
    public Map<String, Object> queryPerBankCard(List<Long> employeeIds) {
        // A null or empty id list is rejected before any query, with the same "param is null"
        // message the other entry points use.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        // Keeps only cards of the given employees that are not deleted and are the current
        // version, so history versions never reach the result.
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(new QFilter("isdelete", "=", Boolean.FALSE));
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        DynamicObject[] query = perBankCardServiceHelper
            .query(SWCEntityServiceHelper.getSelectProperties("hsbs_perbankcard"), filter.toArray());
        // Groups cards by employee id; an employee without cards has no key at all rather than an
        // empty list. Two cards for employee 10 and one for 11 give {10:[a,b], 11:[c]}.
        Map<Long, List<DynamicObject>> perBankCardMap = new HashMap<>(16);
        for (DynamicObject perBankCard : query) {
            Long employeeId = perBankCard.getLong("employee.id");
            // getOrDefault hands back a fresh list for a new key, so the put below is what
            // registers that list in the map.
            List<DynamicObject> list = perBankCardMap.getOrDefault(employeeId, new ArrayList<>());
            list.add(perBankCard);
            perBankCardMap.put(employeeId, list);
        }
        return ApiResult.toMap(ApiResult.success(perBankCardMap));
    }

    /**
     * 删除人员银行卡
     */
    public Map<String, Object> deletePerBankCard(Map<String, Object> param) {
        // Only a null map is rejected here; the rows are read from "dataList" without further
        // checks.
        if (param == null) {
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        // 传入dataList参数数据
        List<Map<String, Object>> mapList = (List) param.get("dataList");
        // 设置操作option
        OperateOption operateOption = OperateOption.create();
        // The permission flag defaults to "true" when absent; a non-String value fails the cast.
        // Data-permission and special data-permission checks are skipped on every call.
        operateOption.setVariableValue("ishasright", (String) param.getOrDefault("ishasright", "true"));
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        // Records are loaded by the ids in the rows, so an id that matches no record simply yields
        // no object to delete.
        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_delete", "hsbs_perbankcard", getPerBankCardDeleteObjs(mapList), operateOption);
        return ApiResult.toMap(ApiResult.success(operationResult));
    }

    /**
     * 添加人员银行卡
     */
    public Map<String, Object> addPerBankCardResult(Map<String, Object> param) {
        if (param == null) {
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        // 封装传入dataList参数数据
        List<Map<String, Object>> mapList = (List) param.get("dataList");
        // Works on a copy so the validators' removeIf calls do not shrink the caller's list; the
        // row maps themselves are shared, so ids written into them are visible to the caller.
        List<Map<String, Object>> mapCopyList = new ArrayList<>(mapList);
        // Ids are filled before validation so the required "id" check passes for new rows and
        // error messages are keyed by real ids.
        setPerBankCardId(mapCopyList);
        // 检查导入的数据
        Boolean isCheck = (Boolean) param.getOrDefault("ischeck", false);
        // 校验传入数据合法性
        OperationResult checkResult = checkSaveData(mapCopyList, isCheck);
        // 设置动态属性值
        DynamicObject[] perBankCardObjs = getPerBankCardObjs(mapCopyList);
        // Safe to index in step because getPerBankCardObjs built exactly one object per row of the
        // same, already filtered list.
        setDynamicObjectArray(perBankCardObjs, mapCopyList);
        // 设置操作option
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", (String) param.getOrDefault("ishasright", "true"));
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        // 执行保存操作，并合并校验结果
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "hsbs_perbankcard", perBankCardObjs, operateOption);
        // Rows dropped by validation never reached "save", so merging puts their errors next to
        // the save outcome; with ischeck false the merged result is empty.
        operationResult.mergeOperateResult(checkResult);
        return ApiResult.toMap(ApiResult.success(operationResult));
    }

    /**
     * Each row names the current version to change by "boid" and carries the id the new version
     * will get; the required-field and existence checks run on every call, while ischeck only
     * switches on the base-data check.
     */
    public Map<String, Object> modifyPerBankCardResult(Map<String, Object> param) {
        if (param == null) {
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        // 封装传入dataList参数数据
        List<Map<String, Object>> mapList = (List) param.get("dataList");
        List<Map<String, Object>> mapCopyList = new ArrayList<>(mapList);
        // Filled by checkPerBankCardIsExist with boid mapped to the loaded current version, then
        // read by getPerBankCardModifyObjs.
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        Boolean isCheck = (Boolean) param.getOrDefault("ischeck", false);
        // Rows that fail are removed from the copy here, so only rows with a loaded current
        // version reach object building.
        OperationResult checkResult = checkModifyData(mapCopyList, dataMap, isCheck);
        // 设置动态属性值
        DynamicObject[] perBankCardObjs = getPerBankCardModifyObjs(mapCopyList, dataMap);
        setDynamicObjectArray(perBankCardObjs, mapCopyList);
        // 设置操作option
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", (String) param.getOrDefault("ishasright", "true"));
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        // The new version objects are submitted through "confirmchange" rather than "save".
        OperationResult operationCheckResult = OperationServiceHelper.executeOperate("confirmchange", "hsbs_perbankcard", perBankCardObjs, operateOption);
        operationCheckResult.mergeOperateResult(checkResult);
        return ApiResult.toMap(ApiResult.success(operationCheckResult));
    }

    private OperationResult getHisVersionChangeResult(List<DynamicObject> checkSuccessDatas) {
        OperationResult operationResult = new OperationResult();
        if (!checkSuccessDatas.isEmpty()) {
        }
        return operationResult;
    }

    /**
     * Builds one new version per row by copying the current version loaded during validation.
     */
    private DynamicObject[] getPerBankCardModifyObjs(List<Map<String, Object>> mapList, Map<Long, DynamicObject> dataMap) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        List<DynamicObject> perBankcardList = new ArrayList<>(mapList.size());
        for (int index = 0; index < mapList.size(); index++) {
            Map<String, Object> map = mapList.get(index);
            // The boid lookup cannot miss, because checkPerBankCardIsExist removed every row whose
            // boid was not loaded.
            DynamicObject perBankcard = dataMap.get((Long) map.get("boid"));
            // 设置需要忽略的字段
            Set<String> ignoreField = Sets.newHashSet();
            // Excluding id and sourcevid keeps the current version's primary key and source link
            // off the copy.
            ignoreField.add("id");
            ignoreField.add("sourcevid");
            // 将当前版本的人员银行卡的数据复制给新版本
            DynamicObject perBankcardNew = perBankCardServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(perBankcard, perBankcardNew, ignoreField, true);
            // The new version's id comes from the row as given; the modify path does not generate
            // ids.
            perBankcardNew.set("id", map.get("id"));
            // The copy is flagged non-current with datastatus "-3"; row values are laid over it
            // afterwards by setDynamicObjectArray.
            perBankcardNew.set("datastatus", "-3");
            perBankcardNew.set("iscurrentversion", Boolean.FALSE);
            perBankcardList.add(perBankcardNew);
        }
        return perBankcardList.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] getPerBankCardDeleteObjs(List<Map<String, Object>> mapList) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        // Ids are taken from the rows in order; duplicates simply match the same record once.
        List<Object> ids = mapList.stream().map(map -> map.get("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids);
        return perBankCardServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * Each object starts blank with only the row's id set; every other value is filled later by
     * setDynamicObjectArray.
     */
    private DynamicObject[] getPerBankCardObjs(List<Map<String, Object>> mapList) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        DynamicObject[] objs = new DynamicObject[mapList.size()];
        for (int i = 0; i < mapList.size(); i++) {
            DynamicObject obj = perBankCardServiceHelper.generateEmptyDynamicObject();
            obj.set("id", mapList.get(i).get("id"));
            objs[i] = obj;
        }
        return objs;
    }

    /**
     * 根据map数据设置动态对象属性值
     */
    private void setDynamicObjectArray(DynamicObject[] objs, List<Map<String, Object>> mapList) {
        // A blank object is built once only to read the entity's property list, which is then
        // reused for every row.
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        DynamicObject perBankCard = perBankCardServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = perBankCard.getDataEntityType().getProperties();
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, Object> map = mapList.get(i);
            // Relies on objs and mapList having the same length and order.
            setPerBankCardValue(properties, map, objs[i]);
        }
    }

    /**
     * 根据map数据设置动态对象属性值
     */
    private void setPerBankCardValue(DataEntityPropertyCollection properties, Map<String, Object> map, DynamicObject perBankcard) {
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // System fields are never taken from the row; creator, create time, modifier and
            // modify time are set below instead.
            if (IGNORESYSLIST.contains(name)) {
                continue;
            }
            // A base-data field the map leaves out keeps the value copied from the current version.
            if ((property instanceof BasedataProp || property instanceof MulBasedataProp) && !map.containsKey(name + ".id")) {
                continue;
            }
            if (property instanceof BasedataProp) {
                // A single base-data field becomes an id-only reference of the base entity, or
                // null when the id is null or zero. A row with "x.id" = 5 sets x to a reference
                // whose primary key is 5.
                perBankcard.set(name, getDynamicObjectById(((BasedataProp) property).getBaseEntityId(), (Long) map.get(name + ".id")));
            } else if (property instanceof MulBasedataProp) {
                // The whole collection is rebuilt from the row's id list, so an empty or null list
                // clears the field.
                perBankcard.set(name, getMulBaseDataDyColl("hsbs_perbankcard", (List<Long>) map.get(name + ".id"), name, ((MulBasedataProp) property).getBaseEntityId()));
            } else if (map.get(name) != null) {
                perBankcard.set(name, map.get(name));
            }
        }
        // 设置创建人、修改人、创建时间、修改时间
        long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp serves both create and modify time, so they are equal on every object
        // written here.
        Date now = new Date();
        // boid is set from the row even on the add path; on modify it equals the id of the loaded
        // current version.
        perBankcard.set("boid", map.get("boid"));
        // Creator and create time are reset to the current user and time, including on new
        // versions built by modify.
        perBankcard.set("creator", currUserId);
        perBankcard.set("createtime", now);
        perBankcard.set("modifier", currUserId);
        perBankcard.set("modifytime", now);
        // 上传附件
        List<Map<String, Object>> attachmentData = (List<Map<String, Object>>) map.get("attachment");
        if (CollectionUtils.isEmpty(attachmentData)) {
            return;
        }
        // Uses the object's id, which on add is the id generated earlier, so attachments are filed
        // under the record about to be saved.
        uploadAttachment(attachmentData, perBankcard.getLong("id"));
    }

    /**
     * 上传附件
     */
    public void uploadAttachment(List<Map<String, Object>> attachmentData, Long id) {
        // A null or empty attachment list does nothing.
        if (CollectionUtils.isEmpty(attachmentData)) {
            return;
        }
        for (int index = 0; index < attachmentData.size(); index++) {
            Map<String, Object> attach = attachmentData.get(index);
            // Missing values turn into the text "null" through String.valueOf.
            String url = String.valueOf(attach.get("url"));
            String name = String.valueOf(attach.get("name"));
            // Only temporary download URLs are moved into the file service; any other URL is kept
            // as given.
            if (url.contains("tempfile/download.do?configKey")) {
                url = AttachmentServiceHelper.saveTempToFileService(url, "hsbs", "hsbs_perbankcard", id, name);
            }
            attach.put("url", url);
            // A dashless UUID has 32 characters, so it is cut to 30 and the entry index appended,
            // giving e.g. 30 characters plus "-0", "-1" for two attachments.
            String uId = UUID.randomUUID().toString();
            uId = uId.replace("-", "");
            uId = uId.length() > 30 ? uId.substring(0, 30) : uId;
            attach.put("uid", uId + "-" + index);
            attach.put("entityNum", "hsbs_perbankcard");
            attach.put("fattachmentpanel", "attachmentpanel");
            attach.put("billPkId", String.valueOf(id));
            attach.put("lastModified", System.currentTimeMillis());
            SWCURLHelper.setAttachmentData(attach);
        }
        // The upload runs in its own new transaction, separate from any the caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            AttachmentServiceHelper.upload("hsbs_perbankcard", id, "attachmentpanel", attachmentData);
        }
    }

    /**
     * 获取多基础资料DynamicObjectCollection
     */
    private DynamicObjectCollection getMulBaseDataDyColl(String entityName, List<Long> fieldValueIds, String fieldName, String mulBasedataEntity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // The scratch object exists only to obtain a collection of the right entry type for
        // fieldName.
        DynamicObject dyObj = helper.generateEmptyDynamicObject();
        DynamicObjectCollection dyColl = dyObj.getDynamicObjectCollection(fieldName);
        // Null or empty ids yield an empty collection, which clears the field on the target.
        if (CollectionUtils.isEmpty(fieldValueIds)) {
            return dyColl;
        }
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        for (Long fieldValueId : fieldValueIds) {
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            DynamicObject basedataDy = getDynamicObjectById(mulBasedataEntity, fieldValueId);
            // Each entry points at its base-data record through "fbasedataid"; a zero id leaves
            // that entry's reference null.
            mulBasedataDy.set("fbasedataid", basedataDy);
            dyColl.add(mulBasedataDy);
        }
        return dyColl;
    }

    private DynamicObject getDynamicObjectById(String entityName, Long id) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Builds a reference holding only the primary key; nothing is read from the database. Null
        // and 0 both mean no value.
        return (id == null || id == 0) ? null : new DynamicObject(dataEntityType, id);
    }

    /**
     * 校验保存数据
     */
    private OperationResult checkSaveData(List<Map<String, Object>> mapList, Boolean isCheck) {
        // Without ischeck no row is checked or removed and the returned result holds no errors.
        if (!isCheck) {
            return new OperationResult();
        }
        // 校验必录项和基础资料合法性
        Map<String, String> mustInputField = new HashMap<>(16);
        Map<String, String> baseDataField = new HashMap<>(16);
        Map<String, String> baseDataEntityName = new HashMap<>(16);
        getPerBankCardMustInputAndBaseData(mustInputField, baseDataField, baseDataEntityName);
        // id is required on add; ids generated earlier are longs, so only an id the caller sent as
        // blank text fails here.
        mustInputField.put("id", "id");
        // The required check runs first and removes failing rows, so the base-data check only sees
        // complete rows and each row gets at most one message.
        Map<Long, String> resultMap = checkFieldMustInput(mapList, mustInputField);
        resultMap.putAll(checkBaseDataField(mapList, baseDataField, baseDataEntityName));
        // 封装校验结果并返回
        return buildOpResult(resultMap);
    }

    /**
     * 校验批量修改数据
     */
    private OperationResult checkModifyData(List<Map<String, Object>> mapList, Map<Long, DynamicObject> dataMap, Boolean isCheck) {
        // Order matters: required fields first, so rows without boid are dropped before the
        // existence query reads boid values.
        Map<Long, String> resultMap = new HashMap<>(16);
        // 设置必录项和基础资料项
        Map<String, String> mustInputField = new HashMap<>(16);
        Map<String, String> baseDataField = new HashMap<>(16);
        Map<String, String> baseDataEntityName = new HashMap<>(16);
        getPerBankCardMustInputAndBaseData(mustInputField, baseDataField, baseDataEntityName);
        // On modify boid is required instead of id.
        mustInputField.put("boid", "boid");
        // 校验必录项
        resultMap.putAll(checkFieldMustInput(mapList, mustInputField));
        // 校验人员银行卡是否存在并返回校验后的数据
        resultMap.putAll(checkPerBankCardIsExist(mapList, dataMap));
        // Existence is checked regardless of ischeck; only the base-data lookup is optional.
        if (isCheck) {
            resultMap.putAll(checkBaseDataField(mapList, baseDataField, baseDataEntityName));
        }
        // 构造校验结果
        return buildOpResult(resultMap);
    }

    /**
     * 必录项和基础资料项
     */
    private void getPerBankCardMustInputAndBaseData(Map<String, String> mustInputField, Map<String, String> baseDataField, Map<String, String> baseDataEntityName) {
        // Reads the entity's metadata from a blank object; all three maps are filled by this one
        // walk.
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        DynamicObject perBankCard = perBankCardServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = perBankCard.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            // System fields are excluded here too, so they are never required or looked up.
            if (IGNORESYSLIST.contains(property.getName())) {
                continue;
            }
            // Keys are field names and values the localized display names used in messages.
            if (property instanceof FieldProp && ((FieldProp) property).isMustInput()) {
                mustInputField.put(property.getName(), property.getDisplayName().getLocaleValue());
            }
            // Base-data keys carry the ".id" suffix to match the row maps; every base-data field
            // is collected for lookup, required or not.
            if (property instanceof BasedataProp) {
                if (((BasedataProp) property).isMustInput()) {
                    mustInputField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                }
                baseDataField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                baseDataEntityName.put(property.getName() + ".id", ((BasedataProp) property).getBaseEntityId());
            }
            // Multi-value base data uses the same ".id" key, and its row value is expected to be a
            // list of ids.
            if (property instanceof MulBasedataProp) {
                if (((MulBasedataProp) property).isMustInput()) {
                    mustInputField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                }
                baseDataField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                baseDataEntityName.put(property.getName() + ".id", ((MulBasedataProp) property).getBaseEntityId());
            }
        }
    }

    /**
     * 校验人员银行卡是否存在
     */
    private Map<Long, String> checkPerBankCardIsExist(List<Map<String, Object>> mapList, Map<Long, DynamicObject> dataMap) {
        // 查询当前版本且未删除的人员银行卡
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        // Looks up the rows' boid values as record ids, limited to current, undeleted versions.
        List<Object> ids = mapList.stream().map(map -> map.get("boid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("isdelete", "=", "0"));
        DynamicObject[] perBankcardArray = perBankCardServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        for (DynamicObject data : perBankcardArray) {
            // Fills the caller's dataMap so the loaded versions can be reused without a second
            // query.
            dataMap.put(data.getLong("id"), data);
        }
        // 校验人员银行卡是否存在
        Map<Long, String> resultMap = new HashMap<>(16);
        mapList.removeIf(data -> {
            // A row whose boid is not loaded is removed and its message is keyed and worded by
            // boid, not by the row's id.
            Long id = (Long) data.getOrDefault("boid", 0L);
            if (dataMap.get(id) == null) {
                resultMap.put(id, String.format(Locale.ROOT, ResManager.loadKDString("“%s”不存在或已删除。", "PerBankCardServiceImpl_2", "swc-hsbs-business", new Object[]{}), id));
                return true;
            }
            return false;
        });
        return resultMap;
    }

    /**
     * 校验必录项是否填写
     */
    private Map<Long, String> checkFieldMustInput(List<Map<String, Object>> mapList, Map<String, String> mustInputField) {
        // Rows missing any required field are removed and reported once, with all their missing
        // fields in one message.
        Map<Long, String> resultMap = new HashMap<>(16);
        mapList.removeIf(data -> {
            List<String> notValueField = new ArrayList<>(10);
            mustInputField.forEach((key, value) -> {
                // A value counts as missing when it is null or its text form is empty.
                if (data.get(key) == null) {
                    notValueField.add(value);
                } else if (HRStringUtils.isEmpty(String.valueOf(data.get(key)))) {
                    notValueField.add(value);
                }
            });
            if (notValueField.isEmpty()) {
                return false;
            }
            // Two missing fields with display names A and B are joined as “A” 、“B” before being
            // placed into the message.
            StringJoiner joiner = new StringJoiner("” 、“", "“", "”");
            notValueField.forEach(joiner::add);
            // Messages are keyed by the row's id, or 0 when it has none; rows sharing a key keep
            // only the last message.
            resultMap.put((Long) data.getOrDefault("id", 0L), String.format(Locale.ROOT, ResManager.loadKDString("请填写%s。", "PerBankCardServiceImpl_0", "swc-hsbs-business", new Object[]{}), joiner.toString()));
            return true;
        });
        return resultMap;
    }

    /**
     * 校验基础资料字段
     */
    private Map<Long, String> checkBaseDataField(List<Map<String, Object>> mapList, Map<String, String> baseDataField, Map<String, String> baseDataEntityName) {
        // First pass gathers, per base-data key, every id used by any row, so each base entity is
        // queried once rather than once per row.
        Map<String, Set<Long>> baseDataMap = new HashMap<>(16);
        mapList.forEach(data -> {
            baseDataField.forEach((key, value) -> {
                Set<Long> baseDataIds = baseDataMap.getOrDefault(key, new HashSet<>(16));
                // Only Long values and lists are collected; values of other types are neither
                // looked up nor reported.
                if (data.get(key) instanceof Long) {
                    baseDataIds.add((Long) data.get(key));
                } else if (data.get(key) instanceof List) {
                    baseDataIds.addAll((List) data.get(key));
                }
                baseDataMap.put(key, baseDataIds);
            });
        });
        // Each set is reduced to the ids that were not found valid. Rows using ids {3, 7} with
        // only 3 found leave {7}.
        baseDataMap.forEach((key, value) -> {
            Set<Long> containIds = queryBaseDataMap(baseDataEntityName.get(key), value);
            value.removeAll(containIds);
        });
        Map<Long, String> resultMap = new HashMap<>(16);
        // Second pass removes each row that uses any id left in those sets.
        mapList.removeIf(data -> {
            List<String> notValueField = new ArrayList<>(10);
            baseDataMap.forEach((key, value) -> {
                if (data.get(key) instanceof Long) {
                    if (value.contains(data.get(key))) {
                        // A single invalid id is reported as the field's display name followed by
                        // the id in quotes.
                        notValueField.add(baseDataField.get(key) + "“" + data.get(key) + "”");
                    }
                } else if (data.get(key) instanceof List) {
                    // Works on a copy so intersecting with the invalid ids leaves the row's own
                    // list unchanged.
                    List<Long> list = new ArrayList<>((List<Long>) data.get(key));
                    list.retainAll(value);
                    if (!list.isEmpty()) {
                        StringJoiner joiner = new StringJoiner("” 、“", "“", "”");
                        list.forEach(id -> joiner.add(String.valueOf(id)));
                        notValueField.add(baseDataField.get(key) + joiner.toString());
                    }
                }
            });
            if (notValueField.isEmpty()) {
                return false;
            }
            // All invalid fields of one row are joined with commas into one message, keyed by the
            // row's id or 0.
            resultMap.put((Long) data.getOrDefault("id", 0L), String.format(Locale.ROOT, ResManager.loadKDString("%s不存在或不可用。", "PerBankCardServiceImpl_1", "swc-hsbs-business", new Object[]{}), String.join(",", notValueField)));
            return true;
        });
        return resultMap;
    }

    /**
     * 查询基础资料
     */
    private Set<Long> queryBaseDataMap(String entityName, Set<Long> ids) {
        // Empty or null id sets return an empty set without a query.
        if (CollectionUtils.isEmpty(ids)) {
            return new HashSet<>(10);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", ids);
        DataEntityPropertyCollection properties = helper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        // Status and enable filters are added only when the entity has those properties; an entity
        // with neither is checked for existence only.
        boolean statusMatch = properties.stream().anyMatch(property -> "status".equals(property.getName()));
        boolean enableMatch = properties.stream().anyMatch(property -> "enable".equals(property.getName()));
        if (statusMatch) {
            filter.and(new QFilter("status", "=", "C"));
        }
        if (enableMatch) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        // Only ids are selected; the result is the subset of requested ids that passed the
        // filters.
        DynamicObject[] query = helper.query("id", new QFilter[]{filter});
        Set<Long> set = new HashSet<>(16);
        for (DynamicObject data : query) {
            set.add(data.getLong("id"));
        }
        return set;
    }

    /**
     * 根据校验结果集合构造操作结果
     */
    private OperationResult buildOpResult(Map<Long, String> resultMap) {
        // 封装校验结果并返回
        OperationResult operationResult = new OperationResult();
        ValidateResultCollection validateResultCollection = new ValidateResultCollection();
        ValidateResult validateResult = new ValidateResult();
        // One ValidateResult is registered under "save", on the modify path as well.
        validateResultCollection.addValidateError("save", validateResult);
        // Error primary keys are the ids, or boids, that keyed the validation messages.
        validateResultCollection.setErrorPkIds(new HashSet<>(resultMap.keySet()));
        List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
        validateResult.setAllErrorInfo(operateErrorInfos);
        operationResult.setValidateResult(validateResultCollection);
        // The bill count equals the number of failing rows; an empty map gives zero and no error
        // entries.
        operationResult.setBillCount(resultMap.size());
        resultMap.forEach((errorPkId, msg) -> {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue(errorPkId);
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(msg);
            operateErrorInfos.add(errorInfo);
        });
        return operationResult;
    }

    /**
     * 为未指定id的数据生成数据库主键
     */
    private void setPerBankCardId(List<Map<String, Object>> mapList) {
        // Only rows whose id is null get a new one; rows that carry an id keep it.
        long count = mapList.stream().filter(data -> data.get("id") == null).count();
        if (count > 0) {
            // Generates all needed ids in a single batch for the table.
            long[] ids = DB.genLongIds("t_hsbs_perbankcard", (int) count);
            int index = 0;
            for (Map<String, Object> mapData : mapList) {
                if (mapData.get("id") == null) {
                    // Ids are handed out in list order: with three rows where only the second
                    // lacks an id, that row gets the first generated id.
                    mapData.put("id", ids[index]);
                    index++;
                }
            }
        }
    }

    /**
     * Turns the map that queryPerBankCard returns into employee id mapped to a list of plain maps,
     * reading its "data" entry.
     */
    public Map<Long, Object> perBankCardDyToMap(Map<String, Object> perBankCardDyDataMap) {
        Map<Long, Object> perBankCardDyToMap = new HashMap<>(16);
        Object data = perBankCardDyDataMap.get("data");
        // Anything other than a HashMap under "data", including null, gives an empty result.
        if (data instanceof HashMap) {
            Map<Long, Object> perBankCardDyMap = (Map<Long, Object>) data;
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(perBankCardDyMap)) {
                for (Iterator<Map.Entry<Long, Object>> iterator = perBankCardDyMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, Object> next = iterator.next();
                    Long employeeId = next.getKey();
                    List<DynamicObject> bankCardList = (List<DynamicObject>) next.getValue();
                    List<Map<String, Object>> bankCardMaps = new ArrayList<>(10);
                    for (DynamicObject bankCardDy : bankCardList) {
                        // Each card object becomes a map, so the result carries no DynamicObject
                        // instances.
                        Map<String, Object> bankCardMap = HRDynamicObjectUtils.convertDynamicObjectToMap(bankCardDy);
                        bankCardMaps.add(bankCardMap);
                    }
                    perBankCardDyToMap.put(employeeId, bankCardMaps);
                }
            }
        }
        return perBankCardDyToMap;
    }
}
