/*
 * Exercises personal bank card handling: service methods called by class and method name with JSON
 * argument arrays, the submit operation, the edit bill helper and the hire event plugin. Every
 * test starts from the same data: employee 7 has current cards 3001 and 3002 and an older version
 * row 4001 of card 3001. Bank 11 is enabled and bank 12 is disabled, and card 3001 has one edit
 * bill in status B and one in status C. Uploaded files go to a JUnit temporary directory that is
 * registered once, before any test runs. Small helpers unwrap the "data" entry of a service
 * result, key the messages by primary key, and list sorted purpose ids.
 */
package kd.swc.hsbs.business.perbankcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbs.business.application.event.PerBankcardSynHirePersonEventServicePlugin;
import kd.swc.hsbs.service.PerBankCardService;
import standin.Host;
import standin.data.Loader;
import standin.data.Store;

/** Personal bank cards: the service, the purpose reset, the edit bills and the hire event. */
class PerBankCardTest {
    /**
     * Host.call uses this class name to locate the service whose named method it invokes.
     */
    private static final String SERVICE = PerBankCardService.class.getName();

    @TempDir
    static Path files;

    @BeforeAll
    static void fileStore() {
        // This is set before any test so that uploads write under the temporary directory, where
        // the upload test reads the copied file back.
        System.setProperty("standin.files", files.toString());
    }

    @BeforeEach
    void load() {
        // The context user id 1 is what the add test later expects in creator_id. Card 4001 shares
        // boid 3001 but is not current, and card 3001 points at it through sourcevid.
        Loader.fresh("""
                {"$context": {"userId": 1},
                 "hsbs_employee": [{"id": 7}],
                 "bd_bebank": [{"id": 11, "status": "C", "enable": "1"}, {"id": 12, "status": "C", "enable": "0"}],
                 "hbss_accountrelation": [{"id": 21, "status": "C", "enable": "1"}],
                 "hbss_cardpurpose": [{"id": 1001000, "status": "C", "enable": "1"}, {"id": 1002000, "status": "C", "enable": "1"},
                                      {"id": 1003000, "status": "C", "enable": "1"}],
                 "hsbs_perbankcard": [
                   {"id": 3001, "boid": 3001, "sourcevid": 4001, "iscurrentversion": true, "employee": 7, "username": "Zhang",
                    "bankdeposit": 11, "accountrelation": 21, "bankcardnum": "6222", "cardpurpose": [1001000], "enable": "1", "status": "C"},
                   {"id": 3002, "boid": 3002, "iscurrentversion": true, "employee": 7, "username": "Zhang", "bankdeposit": 11,
                    "accountrelation": 21, "bankcardnum": "6333", "cardpurpose": [1002000, 1003000], "enable": "1", "status": "C"},
                   {"id": 4001, "boid": 3001, "iscurrentversion": false, "employee": 7, "username": "Zhang", "bankdeposit": 11,
                    "accountrelation": 21, "bankcardnum": "old", "cardpurpose": [1002000], "enable": "1", "status": "C"}],
                 "hsas_perbceditbill": [{"id": 801, "perbankcard": 3001, "billstatus": "B", "bankcardnum": "6222"},
                                        {"id": 802, "perbankcard": 3001, "billstatus": "C", "bankcardnum": "6222"}]}
                """);
    }

    @Test
    void queryGivesTheCurrentCardsByEmployeeAsMaps() throws Exception {
        // The argument text is a JSON array of call arguments; here there is a single argument,
        // the list of employee ids [7].
        Map<String, Object> result = (Map<String, Object>) Host.call(SERVICE, "queryPerBankCard", "[[7]]");
        // The raw result is regrouped by employee id; only the current cards 3001 and 3002 appear,
        // so the old version's number "old" is absent.
        List<Map<String, Object>> cards = (List<Map<String, Object>>) new PerBankCardService().perBankCardDyToMap(result).get(7L);
        assertEquals(List.of("6222", "6333"), cards.stream().map(card -> card.get("bankcardnum")).collect(Collectors.toList()));
    }

    @Test
    void addSavesTheGoodRowAndKeysTheCheckMessagesByTheGeneratedIds() throws Exception {
        // There are three rows: a complete one, one without a card number, and one naming bank 99,
        // which does not exist. None of them carries an id, so the service generates one for each.
        OperationResult result = data(Host.call(SERVICE, "addPerBankCardResult", """
                [{"ischeck": true, "dataList": [
                  {"employee.id": 7, "username": "Li", "bankcardnum": "622", "bankdeposit.id": 11, "accountrelation.id": 21, "cardpurpose.id": [1001000]},
                  {"employee.id": 7, "username": "Li", "bankdeposit.id": 11, "accountrelation.id": 21},
                  {"employee.id": 7, "username": "Li", "bankcardnum": "623", "bankdeposit.id": 99, "accountrelation.id": 21}]}]"""));
        long saved = (Long) result.getSuccessPkIds().get(0);
        // Keying the errors as saved + 1 and saved + 2 relies on the generated ids being
        // consecutive in input order, with only the first row saved.
        assertEquals(Map.of(saved + 1, "请填写“银行卡号”。", saved + 2, "开户银行“99”不存在或不可用。"), messages(result));
        DynamicObject card = Store.get().loadById("hsbs_perbankcard", saved);
        assertEquals("622", card.getString("bankcardnum"));
        // Card purposes are stored as multi-select rows, and each row holds the purpose id in
        // fbasedataid_id.
        assertEquals(1001000L, card.getDynamicObjectCollection("cardpurpose").get(0).getLong("fbasedataid_id"));
        assertEquals(1L, card.getLong("creator_id"));
    }

    @Test
    void checksNameEveryMissingFieldAndEveryUnusableBaseData() throws Exception {
        // Row 901 lacks the user name, account relation and card number. Row 902 names bank 12,
        // whose enable flag is "0", and row 903 names two unknown purposes. The given ids become
        // the message keys.
        OperationResult result = data(Host.call(SERVICE, "addPerBankCardResult", """
                [{"ischeck": true, "dataList": [
                  {"id": 901, "employee.id": 7, "bankdeposit.id": 11},
                  {"id": 902, "employee.id": 7, "username": "Li", "bankcardnum": "1", "bankdeposit.id": 12, "accountrelation.id": 21},
                  {"id": 903, "employee.id": 7, "username": "Li", "bankcardnum": "1", "bankdeposit.id": 11, "accountrelation.id": 21,
                   "cardpurpose.id": [1001000, 98, 99]}]}]"""));
        Map<Object, String> messages = messages(result);
        // All three missing fields of row 901 are reported together in one message, which is what
        // lets the messages helper keep one entry per row.
        assertTrue(messages.get(901L).contains("“账户名”") && messages.get(901L).contains("“账户关系”")
                && messages.get(901L).contains("“银行卡号”"), messages.get(901L));
        assertEquals("开户银行“12”不存在或不可用。", messages.get(902L));
        // Both unknown purposes are listed in a single message, in input order.
        assertEquals("银行卡用途“98” 、“99”不存在或不可用。", messages.get(903L));
        // Every row failed a check, so nothing is saved.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void modifyWritesANewCurrentVersionAndRejectsAnUnknownBoid() throws Exception {
        // Row 5001 is a new version of card 3001, row 5002 points at boid 9999, which does not
        // exist, and row 5003 updates card 3002 but gives no employee and no purposes.
        OperationResult result = data(Host.call(SERVICE, "modifyPerBankCardResult", """
                [{"dataList": [
                  {"id": 5001, "boid": 3001, "employee.id": 7, "username": "Zhang", "bankcardnum": "7777", "bankdeposit.id": 11,
                   "accountrelation.id": 21, "cardpurpose.id": [1001000]},
                  {"id": 5002, "boid": 9999, "employee.id": 7, "username": "Zhang", "bankcardnum": "1", "bankdeposit.id": 11,
                   "accountrelation.id": 21},
                  {"id": 5003, "boid": 3002, "username": "Zhang", "bankcardnum": "8888", "bankdeposit.id": 11, "accountrelation.id": 21}]}]"""));
        assertEquals(List.of(5001L, 5003L), result.getSuccessPkIds());
        // The fields that row 5003 left out keep their stored values: employee 7 and purposes
        // 1002000 and 1003000.
        assertEquals(7L, Store.get().loadById("hsbs_perbankcard", 3002).getLong("employee_id"));
        assertEquals(List.of(1002000L, 1003000L), purposes(3002));
        // The error for the unknown card is keyed by the boid, not by the row id 5002.
        assertEquals(Map.of(9999L, "“9999”不存在或已删除。"), messages(result));
        // The current record keeps its id 3001 and takes the new card number. Its sourcevid now
        // points at 5001, which is stored as a non-current version row.
        DynamicObject current = Store.get().loadById("hsbs_perbankcard", 3001);
        assertEquals("7777", current.getString("bankcardnum"));
        assertEquals(5001L, current.getLong("sourcevid"));
        assertTrue(current.getBoolean("iscurrentversion"));
        assertFalse(Store.get().loadById("hsbs_perbankcard", 5001).getBoolean("iscurrentversion"));
    }

    @Test
    void deleteRemovesTheCards() throws Exception {
        // The argument wraps the ids to delete in a dataList, the same shape the add and modify
        // calls use.
        Host.call(SERVICE, "deletePerBankCard", "[{\"dataList\": [{\"id\": 3002}]}]");
        assertNull(Store.get().loadById("hsbs_perbankcard", 3002));
    }

    @Test
    void uploadKeepsTheTempFileAndAttachesIt() throws Exception {
        // The upload URL carries the temporary file id t1, so the file must already exist at
        // tempfile/t1 under the file root.
        Files.createDirectories(files.resolve("tempfile"));
        Files.writeString(files.resolve("tempfile/t1"), "scan");
        Host.call(SERVICE, "uploadAttachment", """
                [[{"url": "http://files.test/tempfile/download.do?configKey=redis.serversession&id=t1", "name": "a.png"}], 3001]""");
        DynamicObject attachment = Store.get().loadAll("bos_attachment").get(0);
        assertEquals("/hsbs/hsbs_perbankcard/3001/a.png", attachment.getString("url"));
        assertEquals("3001", attachment.getString("billpkid"));
        // The uid is 30 lowercase hex characters followed by "-0".
        assertTrue(attachment.getString("uid").matches("[0-9a-f]{30}-0"));
        assertEquals("scan", Files.readString(files.resolve("hsbs/hsbs_perbankcard/3001/a.png")));
    }

    @Test
    void savingATaxCardTakesTheTaxPurposeFromTheOtherCurrentCardsButSubmitDoesNot() throws Exception {
        DynamicObject card = Store.get().loadById("hsbs_perbankcard", 3001);
        card.getDynamicObjectCollection("cardpurpose").addNew().set("fbasedataid", 1002000L);
        // Submitting card 3001 with purpose 1002000 added leaves card 3002 untouched, even though
        // 3002 already holds that purpose.
        OperationServiceHelper.executeOperate("submit", "hsbs_perbankcard", new DynamicObject[]{card}, OperateOption.create());
        assertEquals(List.of(1001000L, 1002000L), purposes(3001));
        assertEquals(List.of(1002000L, 1003000L), purposes(3002));

        // Adding a card for employee 7 with purpose 1002000 removes that purpose from every other
        // current card of the employee.
        Host.call(SERVICE, "addPerBankCardResult", """
                [{"dataList": [{"employee.id": 7, "username": "Li", "bankcardnum": "622", "bankdeposit.id": 11,
                  "accountrelation.id": 21, "cardpurpose.id": [1002000]}]}]""");
        assertEquals(List.of(1003000L), purposes(3002));
        // Removing the purpose from card 3002 writes a new version row: sourcevid points at a row
        // whose boid is 3002.
        DynamicObject current = Store.get().loadById("hsbs_perbankcard", 3002);
        DynamicObject version = Store.get().loadById("hsbs_perbankcard", current.getLong("sourcevid"));
        assertEquals(3002L, version.getLong("boid"));
        assertEquals(List.of(1001000L), purposes(3001));
        // The non-current version 4001 keeps purpose 1002000, because only current cards are
        // changed.
        assertEquals(List.of(1002000L), purposes(4001));
    }

    @Test
    void editBillsAreAbandonedAndSubmittedThroughTheSalaryPayService() {
        // Only bill 801, which is in status B, is abandoned; bill 802, in status C, stays as it
        // is.
        assertEquals(List.of(801L), PerBankCardHelper.abandonEditBill(3001L).getSuccessPkIds());
        DynamicObject card = Store.get().loadById("hsbs_perbankcard", 3001);
        OperationResult submitted = PerBankCardHelper.abandonAndSubmitNewEditBill(List.of(), card);
        DynamicObject bill = Store.get().loadById("hsas_perbceditbill", submitted.getSuccessPkIds().get(0));
        // The new bill has edit type "1", takes the card's sourcevid 4001 as perbankcardvid,
        // copies the card number, and is left in status B.
        assertEquals(List.of("1", 4001L, "6222", "B"), List.of(bill.getString("edittype"), bill.getLong("perbankcardvid"),
                bill.getString("bankcardnum"), bill.getString("billstatus")));

        // With an empty card number, the helper returns null before it changes anything.
        card.set("bankcardnum", "");
        assertNull(PerBankCardHelper.abandonAndSubmitNewEditBill(List.of(), card));
        // The bill submitted earlier is not abandoned, and the count of 3 (801, 802 and that bill)
        // shows that no new bill was added.
        assertEquals("B", Store.get().loadById("hsas_perbceditbill", bill.getPkValue()).getString("billstatus"));
        assertEquals(3, Store.get().loadAll("hsas_perbceditbill").size());
    }

    @Test
    void hireCopiesTheCandidateCardsWithTheirAttachmentsToTheEmployee() {
        // These rows are added on top of the per-test data. Change records 1 and 2 both belong to
        // employee 7 and lead through hire bills to candidates 66 and 67; they differ in change
        // category and change event. Cards 77 and 78 of candidate 66 have attachments.
        Loader.load("""
                {"hrpi_employee": [{"id": 7}],
                 "hpfs_chgevent": [{"id": 1010}, {"id": 1020}],
                 "hpfs_chgcategory": [{"id": 1, "chgevent": 1010}, {"id": 2, "chgevent": 1020}],
                 "bos_entityobject": [{"id": "hom_hirebill", "number": "hom_hirebill"}],
                 "hcf_candidate": [{"id": 66}, {"id": 67}],
                 "hom_hirebill": [{"id": 55, "candidate": 66}, {"id": 56, "candidate": 67}],
                 "hpfs_chgrecord": [{"id": 1, "chgcategory": 1, "billsource": "hom_hirebill", "bill": 55, "employee": 7},
                                    {"id": 2, "chgcategory": 2, "billsource": "hom_hirebill", "bill": 56, "employee": 7}],
                 "hcf_canbankcard": [
                   {"id": 77, "candidate": 66, "username": "Li", "bankdeposit": 11, "accountrelation": 21, "bankcardnum": "622", "cardpurpose": [1001000]},
                   {"id": 78, "candidate": 66, "username": "Li", "bankdeposit": 11, "accountrelation": 21, "bankcardnum": "623", "cardpurpose": [1003000]},
                   {"id": 79, "candidate": 67, "username": "Wu", "bankdeposit": 11, "accountrelation": 21, "bankcardnum": "624"}],
                 "bos_attachment": [{"entitynum": "hcf_canbankcard", "billpkid": "77", "panel": "attachmentpanel", "name": "a.png", "url": "/hcf/77/a.png"},
                                    {"entitynum": "hcf_canbankcard", "billpkid": "78", "panel": "attachmentpanel", "name": "b.png", "url": "/hcf/78/b.png"}]}
                """);
        PerBankcardSynHirePersonEventServicePlugin plugin = new PerBankcardSynHirePersonEventServicePlugin();
        // The business keys are change record ids, and the plugin returns null when it succeeds.
        assertNull(plugin.handleEvent(new KDBizEvent("[{\"businesskey\": 1}, {\"businesskey\": 2}]")));
        // Copies are picked out by an id above 4001, the largest seeded id, which assumes that
        // generated ids are larger than that.
        List<DynamicObject> copies = Store.get().loadAll("hsbs_perbankcard").stream()
                .filter(card -> card.getLong("id") > 4001).collect(Collectors.toList());
        // Only candidate 66's cards are copied; card 624 of candidate 67, reached through change
        // record 2, is not.
        assertEquals(List.of("622", "623"), copies.stream().map(card -> card.getString("bankcardnum")).collect(Collectors.toList()));
        for (DynamicObject copy : copies) {
            // Each copy gets a new id rather than reusing the candidate card id.
            assertFalse(List.of(77L, 78L).contains(copy.getLong("id")));
            assertEquals(7L, copy.getLong("employee_id"));
        }
        assertEquals(List.of(1001000L), purposes(copies.get(0).getLong("id")));
        // Attachment rows are re-created under hsbs_perbankcard: billpkid is the copy's id, and
        // the url stays that of the candidate card's file.
        Map<String, String> urls = Store.get().loadAll("bos_attachment").stream().filter(row -> "hsbs_perbankcard".equals(row.getString("entitynum")))
                .collect(Collectors.toMap(row -> row.getString("billpkid"), row -> row.getString("url")));
        assertEquals(Map.of(copies.get(0).getString("id"), "/hcf/77/a.png", copies.get(1).getString("id"), "/hcf/78/b.png"), urls);

        assertNull(plugin.handleEvent(new KDBizEvent("[]")));
        // The 5 cards are the 3 seeded ones plus the 2 copies, so the empty event added nothing.
        assertEquals(5, Store.get().loadAll("hsbs_perbankcard").size());

        // Card 80 has only a user name, so copying it cannot pass the required fields.
        Loader.load("""
                {"hom_hirebill": [{"id": 57, "candidate": 68}], "hcf_canbankcard": [{"id": 80, "candidate": 68, "username": "Qi"}],
                 "hpfs_chgrecord": [{"id": 3, "chgcategory": 1, "billsource": "hom_hirebill", "bill": 57, "employee": 7}]}""");
        assertThrows(KDBizException.class, () -> plugin.handleEvent(new KDBizEvent("[{\"businesskey\": 3}]")));
        // The count is unchanged, so the failed event did not write even part of its cards.
        assertEquals(5, Store.get().loadAll("hsbs_perbankcard").size());
    }

    private static OperationResult data(Object result) {
        // A service call returns a map whose "data" entry holds the OperationResult.
        return (OperationResult) ((Map<String, Object>) result).get("data");
    }

    private static Map<Object, String> messages(OperationResult result) {
        // Collectors.toMap throws on a duplicate key, so each primary key may carry only one error
        // or validation message.
        return result.getAllErrorOrValidateInfo().stream().collect(Collectors.toMap(IOperateInfo::getPkValue, IOperateInfo::getMessage));
    }

    private static List<Long> purposes(long cardId) {
        // Sorting makes the comparison independent of the order in which purpose rows are stored.
        return Store.get().loadById("hsbs_perbankcard", cardId).getDynamicObjectCollection("cardpurpose").stream()
                .map(row -> row.getLong("fbasedataid_id")).sorted().collect(Collectors.toList());
    }
}
