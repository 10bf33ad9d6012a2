// Stand-in for the payroll application's salary pay service (hsas): the bank card edit bills kept
// in hsas_perbceditbill. billstatus "A" saved, "B" submitted, "C" audited, "D" abandoned; a bill
// is open while it is "A" or "B". Each answer is {success, data: OperationResult, message}.
package standin.remote.hsas;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ISalaryPayService {
    private final SWCDataServiceHelper bills = new SWCDataServiceHelper("hsas_perbceditbill");

    /** Abandons the open edit bills of a bank card. */
    public Map<String, Object> abandonEditBillByPerBankCardId(Long perBankCardId) {
        return answer(true, abandon(perBankCardId), null);
    }

    /** Abandons the card's open edit bills, then submits a new bill built from the payload. */
    public Map<String, Object> abandonAndSubmitNewEditBill(Map<String, Object> param) {
        Map<String, Object> card = (Map<String, Object>) param.get("bankcard");
        try (TXHandle tx = TX.required()) {
            OperationResult result = abandon(card.get("perbankcard.id"));
            DynamicObject bill = bills.generateEmptyDynamicObject();
            bill.set("id", param.get("id"));
            bill.set("edittype", param.get("edittype"));
            bill.set("employee", param.get("employee"));
            bill.set("perbankcard", card.get("perbankcard.id"));
            bill.set("perbankcardvid", card.get("perbankcard.vid"));
            for (String field : Arrays.asList("username", "bankcardnum", "description")) {
                bill.set(field, card.get(field));
            }
            for (String field : Arrays.asList("bankdeposit", "accountrelation")) {
                bill.set(field, card.get(field + ".id"));
            }
            for (Object purpose : (List<?>) card.get("cardpurpose.id")) {
                bill.getDynamicObjectCollection("cardpurpose").addNew().set("fbasedataid", purpose);
            }
            bill.set("billstatus", "B");
            OperationResult submitted = OperationServiceHelper.executeOperate("submit", "hsas_perbceditbill",
                    new DynamicObject[]{bill}, OperateOption.create());
            if (!submitted.isSuccess()) {
                tx.markRollback();
                return answer(false, submitted, submitted.getAllErrorOrValidateInfo().get(0).getMessage());
            }
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) card.get("attachment");
            if (attachments != null && !attachments.isEmpty()) {
                AttachmentServiceHelper.upload("hsas_perbceditbill", bill.getPkValue(), "attachmentpanel", attachments);
            }
            result.mergeOperateResult(submitted);
            return answer(true, result, null);
        }
    }

    private OperationResult abandon(Object perBankCardId) {
        QFilter filter = new QFilter("perbankcard", "=", perBankCardId);
        filter.and(new QFilter("billstatus", "in", Arrays.asList("A", "B")));
        DynamicObject[] open = bills.loadDynamicObjectArray(new QFilter[]{filter});
        OperationResult result = new OperationResult();
        for (DynamicObject bill : open) {
            bill.set("billstatus", "D");
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        bills.save(open);
        result.setBillCount(open.length);
        return result;
    }

    private static Map<String, Object> answer(boolean success, OperationResult data, String message) {
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("success", success);
        answer.put("data", data);
        answer.put("message", message);
        return answer;
    }
}
