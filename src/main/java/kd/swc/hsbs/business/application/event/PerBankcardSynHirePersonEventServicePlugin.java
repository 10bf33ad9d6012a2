/*
 * Turns a hire change into employee bank cards by copying the candidate's bank cards. handleEvent
 * reads the businesskey values from the event's JSON array and loads the matching hpfs_chgrecord
 * rows. It keeps only the rows whose change event id is 1010, then groups their bill ids by bill
 * source entity number and remembers each bill's employee. For each bill entity, dealData maps
 * candidates to employees and loads their hcf_canbankcard rows. savePerBankCard turns these into
 * hsbs_perbankcard objects with new ids and copied attachments, and they are then saved in one
 * operation.
 */
package kd.swc.hsbs.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbs.service.PerBankCardService;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * <p> 银行卡入职后反写——银行卡事件 </p>
 */
public class PerBankcardSynHirePersonEventServicePlugin implements IEventServicePlugin {
    private static final Log LOGGER = LogFactory.getLog(PerBankcardSynHirePersonEventServicePlugin.class);

    /**
     * Every path that completes returns null. An empty array, or one that yields no keys, stops
     * early with a warning. Any exception is logged and rethrown unchanged, so bill entities not
     * yet processed in the forEach are skipped.
     */
    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        try {
            //获取事件源数据
            String source = kdBizEvent.getSource();
            LOGGER.info("start PerBankcardSynHirePersonEventServicePlugin source");
            //获取业务键businesskey集合，用于过滤查询变动记录
            List<Long> businessKeyList;
            //解析事件源数据
            JSONArray jsonArray = JSON.parseArray(source);
            if (jsonArray.size() == 0) {
                LOGGER.warn("JSONArray is empty, nothing to process.");
                return null;
            }
            businessKeyList = this.parseJsonArrayToSyncBusinessKey(jsonArray);
            if (CollectionUtils.isEmpty(businessKeyList)) {
                LOGGER.warn("businessKeyList is empty, nothing to process.");
                return null;
            }
            //查询变动记录
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpfs_chgrecord");
            QFilter filter = new QFilter("id", "in", businessKeyList);
            DynamicObject[] recordArray = serviceHelper.load("id,chgcategory.chgevent.id,billsource,bill,employee",filter.toArray());

            //分好类的单据-id的map,Map<单据，[id]>
            Map<String,List<Long>> billMap = new HashMap<>(16);
            //单据-员工map,Map<单据，员工>
            Map<Long,DynamicObject> billEmployeeMap = new HashMap<>(16);
            for (DynamicObject record : recordArray) {
                //入职事件
                if (record.getLong("chgcategory.chgevent.id") == 1010L) {
                    String billNumber = record.getString("billsource.number");
                    // The first record from a source creates a list and the put stores it; later
                    // records append to that same list. For example, bills 5 and 7 from source "X"
                    // give {"X":[5,7]}, and a repeated bill id is added twice.
                    List<Long> billIdList = billMap.getOrDefault(billNumber,new ArrayList<>(10));
                    billIdList.add(record.getLong("bill"));
                    billMap.put(billNumber,billIdList);
                    // Keyed by bill id alone, so when several records name the same bill, the
                    // employee of the last one is kept.
                    billEmployeeMap.put(record.getLong("bill"),record.getDynamicObject("employee"));
                }
            }
            //按单据类型分别处理
            billMap.forEach((billNumber,billIds) -> {
                this.dealData(billNumber,billIds,billEmployeeMap);
            });
            return null;
        } catch (Exception e) {
            LOGGER.error("Error processing KDBizEvent: {}",e.getMessage(),e);
            throw e;
        }
    }

    /**
     * Collects businesskey values in array order. A null element, or one without businesskey,
     * gives an empty Optional and is skipped. For example, [{"businesskey":5}, null, {"x":1}]
     * gives [5]. A value that cannot be read as a Long throws, and that exception is rethrown as a
     * KDBizException with the full stack trace.
     */
    private List<Long> parseJsonArrayToSyncBusinessKey(JSONArray jsonArray) {
        //获取每条数据中的businesskey值,跳过为空的数据
        int size = jsonArray.size();
        //businesskey集合
        List<Long> businessKeyList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; ++i) {
            JSONObject data = jsonArray.getJSONObject(i);
            try {
                Optional.ofNullable(data).map((data1) -> {
                    return data1.getLong("businesskey");
                }).ifPresent(businessKeyList::add);
            } catch (Exception e) {
                LOGGER.error("PerBankcardSynHirePersonEventServicePlugin_parseJsonArrayToSyncBusinessKey_error",e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
        return businessKeyList;
    }

    /**
     * Reads the candidate of each bill and links it to the employee through the bill id. If two
     * bills share a candidate, the bill read later decides the employee. Then all bank cards of
     * these candidates are converted and saved together.
     */
    private void dealData(String billNumber,List<Long> billIdList,Map<Long,DynamicObject> billEmployeeMap) {
        //获取待处理数据
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billNumber);
        QFilter filter = new QFilter("id","in",billIdList);
        //查询单据对应的候选人
        DynamicObject[] billArray = serviceHelper.queryOriginalArray("id,candidate.id",filter.toArray());
        //候选人-员工map,Map<候选人，员工>
        Map<Long,DynamicObject> candidateEmployeeMap = new HashMap<>(16);
        for (DynamicObject billData : billArray) {
            Long billId = billData.getLong("id");
            candidateEmployeeMap.put(billData.getLong("candidate.id"),billEmployeeMap.get(billId));
        }

        serviceHelper = new SWCDataServiceHelper("hcf_canbankcard");
        filter = new QFilter("candidate.id","in",candidateEmployeeMap.keySet());
        DynamicObject[] canBankcardArray = serviceHelper.loadDynamicObjectArray(filter.toArray());
        //保存银行卡
        List<DynamicObject> perBankCards = this.savePerBankCard(canBankcardArray,candidateEmployeeMap);
        OperateOption operateOption = OperateOption.create();
        // Going by their keys, these variables make the save run without the rights and
        // data-permission checks.
        operateOption.setVariableValue("ishasright","true");
        operateOption.setVariableValue("skipCheckDataPermission","true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission","true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save","hsbs_perbankcard",perBankCards.toArray(new DynamicObject[0]),operateOption);
        // A failed save fails the event with the error details.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
            if (CollectionUtils.isNotEmpty(allErrorInfo)) {
                throw new KDBizException("Failed to save perBankCard！" + allErrorInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";")));
            }
        }
    }

    /**
     * Builds one new employee card for each candidate card, in the same order. Ids are generated
     * in one batch sized to the array, and card i gets perBankCardIds[i].
     */
    private List<DynamicObject> savePerBankCard(DynamicObject[] canBankcardArray,Map<Long,DynamicObject> candidateEmployeeMap) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_perbankcard");
        //获取候选人银行卡的业务实体类
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hcf_canbankcard");
        //获取hcf_canbankcard的属性集合
        List<String> allFields = SWCEntityServiceHelper.getFields(mainEntityType);
        //删除候选人的值
        allFields.remove("candidate");
        //n个银行卡的主键值 批量生成
        long[] perBankCardIds = ORM.create().genLongIds("hsbs_perbankcard",canBankcardArray.length);
        //存放员工银行卡对象集合
        List<DynamicObject> perBankCardList = new ArrayList<>(10);
        for (int index = 0; index < canBankcardArray.length; ++index) {
            //候选人银行卡
            DynamicObject canBankcard = canBankcardArray[index];
            //员工银行卡
            DynamicObject perBankcard = serviceHelper.generateEmptyDynamicObject();
            Long perBankCardId = perBankCardIds[index];
            for (String field : allFields) {
                // A multi-basedata field is not assigned directly. Each source row is recreated in
                // the row type of the target collection, copying only fbasedataid. An empty source
                // collection is skipped, so the target stays empty.
                if (mainEntityType.getProperties().get(field) instanceof MulBasedataProp) {
                    DynamicObjectCollection collection = canBankcard.getDynamicObjectCollection(field);
                    if (collection.isEmpty()) {
                        continue;
                    }
                    DynamicObjectCollection dyColl = perBankcard.getDynamicObjectCollection(field);
                    DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
                    for (DynamicObject col : collection) {
                        DynamicObject mulBaseDataDy = new DynamicObject(dynamicObjectType);
                        mulBaseDataDy.set("fbasedataid",col.getDynamicObject("fbasedataid"));
                        dyColl.add(mulBaseDataDy);
                    }
                    perBankcard.set(field,dyColl);
                    continue;
                }
                // Every other field is assigned from the candidate card under the same name.
                perBankcard.set(field,canBankcard.get(field));
            }
            // Set after the field loop, so any id copied in the loop is replaced by the generated
            // one.
            perBankcard.set("id",perBankCardId);
            // If the candidate is not in the map, the employee is set to null.
            perBankcard.set("employee",candidateEmployeeMap.get(canBankcard.getLong("candidate.id")));
            //复制附件到员工银行卡
            uploadAttachmentList(canBankcard.getLong("id"),perBankCardId);
            perBankCardList.add(perBankcard);
        }
        return perBankCardList;
    }

    /**
     * Reads the candidate card's attachments from "attachmentpanel". When there are none it
     * returns without any upload. Otherwise each entry is adjusted by
     * SWCURLHelper.setAttachmentData and uploaded against the new employee card id.
     */
    private void uploadAttachmentList(Long canBankcardId,Long perBankCardId) {
        List<Map<String,Object>> attachmentData = AttachmentServiceHelper.getAttachments("hcf_canbankcard",canBankcardId,"attachmentpanel",false);
        if (CollectionUtils.isEmpty(attachmentData)) {
            return;
        }
        attachmentData.forEach(SWCURLHelper::setAttachmentData);
        PerBankCardService service = new PerBankCardService();
        service.uploadAttachment(attachmentData,perBankCardId);
    }

}
