/*
 * Supports personal bank card records in two ways. After save or confirm change, it removes
 * purpose 1002000 from the employee's other cards, so only the saved card keeps it. It also
 * forwards bank card edit bills to the hsas ISalaryPayService. resetPurpose runs at the end of the
 * operation transaction: it loads the employees' other enabled, status C, non-deleted cards that
 * still carry that purpose and writes a new version of each without it. The two service calls
 * share one result contract, and buildParam assembles their payload from a card plus, for an
 * existing card, the current version's sourcevid.
 */
package kd.swc.hsbs.business.perbankcard;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PerBankCardHelper {

    private static final Log LOGGER = LogFactory.getLog(PerBankCardHelper.class);

    public static void resetPurpose(final EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] cards = e.getDataEntities();
        // Any other operation key leaves the cards untouched.
        if (SWCStringUtils.equals("save", operationKey) || SWCStringUtils.equals("confirmchange", operationKey)) {
            Set<Long> employeeIds = new HashSet<>(16);
            Set<Long> cardIds = new HashSet<>(16);
            for (DynamicObject card : cards) {
                DynamicObjectCollection cardpurpose = card.getDynamicObjectCollection("cardpurpose");
                // A card qualifies when any purpose entry references base data id 1002000; its
                // employee id and boid are then collected.
                boolean isHasTax = cardpurpose.stream().anyMatch(dynamicObject -> dynamicObject.getLong("fbasedataid_id") == 1002000L);
                if (isHasTax) {
                    employeeIds.add(card.getLong("employee.id"));
                    cardIds.add(card.getLong("boid"));
                }
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
            QFilter filter = new QFilter("employee", "in", employeeIds);
            // cardIds holds the boid values of the saved cards, and this condition compares them
            // against the id field.
            filter.and(new QFilter("id", "not in", cardIds));
            BaseDataHisHelper.addHisCurrFilter(filter);
            filter.and(new QFilter("cardpurpose.fbasedataid", "=", 1002000L));
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("isdelete", "=", false));
            DynamicObject[] hasTaxCards = helper.loadDynamicObjectArray(filter.toArray());

            List<DynamicObject> newCardVersions = new ArrayList<>(hasTaxCards.length);
            for(DynamicObject hasTaxCard : hasTaxCards) {
                // id and sourcevid are excluded from the copy, so the new object keeps the values
                // that generateEmptyDynamicObject gave it.
                Set<String> ignoreField = Sets.newHashSet();
                ignoreField.add("id");
                ignoreField.add("sourcevid");
                DynamicObject newCardVersion = helper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(hasTaxCard, newCardVersion, ignoreField, true);
                DynamicObjectCollection cardpurpose = newCardVersion.getDynamicObjectCollection("cardpurpose");
                // Only entries for 1002000 are removed; the card's other purposes are copied
                // unchanged.
                cardpurpose.removeIf(dynamicObject -> dynamicObject.getLong("fbasedataid_id") == 1002000L);
                newCardVersions.add(newCardVersion);
            }
            // All new versions are created in one call; the list is empty when no other card
            // matched.
            BaseDataHisHelper.createDataVersions(newCardVersions, null);
        }
    }

    /**
     * The data entry is returned as an OperationResult only when "success" is Boolean.TRUE.
     * Otherwise null is returned, and the message is logged at info level when a map came back.
     */
    public static OperationResult abandonEditBill(Long perBankCardId) {
        Map<String, Object> map = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "ISalaryPayService", "abandonEditBillByPerBankCardId", new Object[] {perBankCardId});
        if (map != null && Boolean.TRUE.equals(map.get("success"))) {
            return (OperationResult) map.get("data");
        } else {
            if (map != null){
                LOGGER.info("abandonEditBill error : {}",map.get("message"));
            }
            return null;
        }
    }

    public static OperationResult abandonAndSubmitNewEditBill(List<Map<String, Object>> attachmentData, DynamicObject perBankCard) {
        Map<String, Object> param = buildParam(attachmentData, perBankCard);
        // Uses the same success/data/message contract as abandonEditBill, but sends the map built
        // by buildParam.
        Map<String, Object> map = (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hsas", "ISalaryPayService", "abandonAndSubmitNewEditBill", new Object[] {param});
        if (map != null && Boolean.TRUE.equals(map.get("success"))) {
            return (OperationResult) map.get("data");
        } else {
            if (map != null) {
                LOGGER.info("abandonAndSubmitNewEditBill error : {} ",map.get("message"));
            }
            return null;
        }
    }

    private static Map<String, Object> buildParam(List<Map<String, Object>> attachmentData, DynamicObject perBankCard) {
        Map<String, Object> map = new HashMap<>(16);
        // A new id for hsas_perbceditbill is generated on every call, so each payload carries a
        // fresh bill id.
        Long bankCardEditBillId = ORM.create().genLongId("hsas_perbceditbill");
        long boid = perBankCard.getLong("boid");
        Long sourcevid = 0L;
        String editType;
        // A boid of 0 selects edit type "0" with sourcevid 0. Any other boid selects "1" and takes
        // sourcevid from the current version, which stays 0 if no current version is found.
        if(boid == 0L){
            editType = "0";
        }else{
            editType = "1";
            DynamicObject currentBankCard = getCurrPerBankCard(boid);
            if (currentBankCard != null) {
                sourcevid = currentBankCard.getLong("sourcevid");
            }
        }
        map.put("id", bankCardEditBillId);
        map.put("edittype", editType);
        map.put("employee", perBankCard.getLong("employee.id"));
        Map<String, Object> bankCardMap = new HashMap<>(16);
        bankCardMap.put("perbankcard.id", boid);
        bankCardMap.put("perbankcard.vid", sourcevid);
        bankCardMap.put("username", perBankCard.getString("username"));
        bankCardMap.put("bankdeposit.id", perBankCard.getLong("bankdeposit.id"));
        // Purpose ids are listed in the collection's order.
        List<Long> cardPurposeList = perBankCard.getDynamicObjectCollection("cardpurpose").stream()
            .map(data -> data.getLong("fbasedataid_id")).collect(Collectors.toList());
        bankCardMap.put("cardpurpose.id", cardPurposeList);
        bankCardMap.put("accountrelation.id", perBankCard.getLong("accountrelation.id"));
        bankCardMap.put("bankcardnum", perBankCard.getString("bankcardnum"));
        bankCardMap.put("description", perBankCard.getString("description"));
        bankCardMap.put("employee.id", perBankCard.getLong("employee.id"));
        bankCardMap.put("attachment", attachmentData);
        map.put("bankcard", bankCardMap);
        return map;
    }

    /**
     * Reads only boid and sourcevid from the record with this boid that is flagged as the current
     * version.
     */
    private static DynamicObject getCurrPerBankCard(Long boid) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter filter = new QFilter("boid", "=", boid);
        filter.and("iscurrentversion", "=", "1");
        return helper.queryOriginalOne("boid,sourcevid", new QFilter[] {filter});
    }
}
