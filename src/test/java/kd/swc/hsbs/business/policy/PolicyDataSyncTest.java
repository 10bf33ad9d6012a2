/*
 * Covers synchronization of policy regions and of average and minimum wage data from an HTTP
 * policy API. The API is served locally by two servers on free ports, each with its own data set.
 * The load helper resets the store to a fixed tree of administrative divisions, adds each test's
 * rows, and writes the sync parameter record, which points at the main server unless the test
 * supplies another base URL. Tests then run the region sync, the division match service, the
 * scheduled task or the wage sync, and read back region-division links and wage rows keyed by
 * year.
 */
package kd.swc.hsbs.business.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbs.business.policy.service.AdminDivisionMatchService;
import kd.swc.hsbs.business.task.PolicyDataTask;
import kd.swc.hsbs.common.vo.PolicyRegionVo;
import kd.swc.hsbs.common.vo.SyncPolicyWageDataResult;
import kd.swc.hsbs.common.vo.SyncPolicyWageDataVo;
import standin.Host;
import standin.PolicyApiServer;
import standin.data.Loader;
import standin.data.Store;

class PolicyDataSyncTest {
    /**
     * Division 32 is the parent of 100 (number 320500), and 100 is the parent of 101 and 102;
     * division 200 has no parent. All of them belong to country 1000001 and are enabled.
     */
    private static final String DIVISIONS = """
            {"bd_country": [{"id": 1000001, "number": "CN", "name": "中国"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "人民币"}],
             "bd_admindivision": [{"id": 32, "name": "江苏省", "country": 1000001, "enable": "1"},
               {"id": 100, "number": "320500", "name": "苏州市", "parent": 32, "country": 1000001, "enable": "1"},
               {"id": 101, "name": "姑苏区", "parent": 100, "country": 1000001, "enable": "1"},
               {"id": 102, "name": "昆山市", "parent": 100, "country": 1000001, "enable": "1"},
               {"id": 200, "name": "深圳市", "country": 1000001, "enable": "1"}]}
            """;
    /**
     * Region su links divisions 100 and 101, region gone links 102, and region sz is disabled and
     * links 200. Division 100 has a synced 2023 average wage row of version a22 (datasource "0")
     * and a manual 2023 minimum wage row (datasource "1").
     */
    private static final String REGIONS = """
            {"hsbs_policyregion": [{"id": 9001, "number": "su", "name": "苏州市（市区）", "enable": "1", "admindivision": [100, 101]},
               {"id": 9002, "number": "gone", "name": "旧地区", "enable": "1", "admindivision": [102]},
               {"id": 9003, "number": "sz", "name": "深圳市", "enable": "0", "admindivision": [200]}],
             "hsbs_avgsocialwage": [{"id": 5001, "admindivision": 100, "policyyear": "2023-01-01", "avgwage": 9800, "datasource": "0", "version": "a22"}],
             "hsbs_minwagestd": [{"id": 6001, "admindivision": 100, "policyyear": "2023-01-01", "minmonthwage": 2300, "datasource": "1"}]}
            """;
    private static PolicyApiServer server;
    /** Sends sz with no province id, ks with no name, and 2022 wages for sz. */
    private static PolicyApiServer szServer;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which port() later reports. The app id and
        // secret given here are what requests must match, or the server refuses them. Only area su
        // has wage details, and area xx has no province id.
        server = PolicyApiServer.start(0, "APP1", "s3cret", """
                {"areaList": [{"id": "su", "name": "苏州市（市区）", "province": "江苏省", "provinceId": "32"},
                   {"id": "ks", "name": "昆山市", "province": "江苏省", "provinceId": "32"},
                   {"id": "sz", "name": "深圳市", "province": "广东省", "provinceId": "44"},
                   {"id": "xx", "name": "某市", "province": "某省"}],
                 "details": {"su": {
                   "salaryAvgList": [{"year": "2022", "avgSalary": 9000, "version": "a22"},
                     {"year": "2023", "avgSalary": 10000, "execMonth": "202307", "version": "a23", "versionTime": "2024-03-15 10:20:30"}],
                   "salaryMinList": [{"year": "2023", "minMonthSalary": 2420, "minHourSalary": 22, "version": "m23"}]}}}
                """);
        // This server sends sz without a province id and ks without a name, and it offers only
        // 2022 wages for sz.
        szServer = PolicyApiServer.start(0, "APP1", "s3cret", """
                {"areaList": [{"id": "sz", "name": "深圳市", "province": "广东省"}, {"id": "ks", "province": "江苏省", "provinceId": "32"}],
                 "details": {"sz": {"salaryAvgList": [{"year": "2022", "avgSalary": 11500, "version": "s22"}],
                   "salaryMinList": [{"year": "2022", "minMonthSalary": 2360, "version": "sm22"}]}}}
                """);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        szServer.stop();
    }

    private static String atSzServer() {
        return "{\"baseurl\": \"http://127.0.0.1:" + szServer.port() + "\"}";
    }

    /** Loads the data, with the parameter pointing at the stand-in server, plus any changes to it. */
    private static void load(String data, String paramChanges) {
        Loader.fresh(DIVISIONS);
        Loader.load(data);
        // The default parameters are overlaid with the test's changes. With putIfAbsent, a change
        // that brings its own baseurl keeps it.
        JSONObject params = JSON.parseObject("""
                {"appid": "APP1", "secret": "czNjcmV0", "isenablesync": true, "syncrange": "1,2", "admindivisionid": "100, x"}
                """).fluentPutAll(JSON.parseObject(paramChanges));
        params.putIfAbsent("baseurl", "http://127.0.0.1:" + server.port());
        // The parameters are stored as one JSON string in the hsbp_salaryparam row numbered
        // hsbs_policydataparam.
        Loader.load(new JSONObject().fluentPut("hsbp_salaryparam",
                List.of(Map.of("number", "hsbs_policydataparam", "params", params.toJSONString()))).toJSONString());
    }

    private static Map<String, Long> links() {
        // Each key joins the region number and a division id, for example "su100"; only the keys
        // are compared, and the TreeMap keeps them sorted.
        Map<String, Long> links = new TreeMap<>();
        for (DynamicObject region : Store.get().loadAll("hsbs_policyregion")) {
            region.getDynamicObjectCollection("admindivision").forEach(row -> links.put(region.getString("number") + row.getLong("fbasedataid_id"), 1L));
        }
        return links;
    }

    /** year → wage of a division's rows ("avgwage" or "minmonthwage"), with "*" marking a manual row. */
    private static Map<String, String> wages(String entity, String field) {
        Map<String, String> wages = new TreeMap<>();
        for (DynamicObject row : Store.get().loadAll(entity)) {
            // A later row of the same year replaces an earlier one in the map, so duplicate rows
            // show only through ids(). For example, 10000 becomes "10000" through
            // stripTrailingZeros and toPlainString.
            wages.put(new SimpleDateFormat("yyyy").format(row.getDate("policyyear")),
                    row.getBigDecimal(field).stripTrailingZeros().toPlainString() + ("1".equals(row.getString("datasource")) ? "*" : ""));
        }
        return wages;
    }

    private static List<Object> ids(String entity) {
        return Store.get().loadAll(entity).stream().map(DynamicObject::getPkValue).toList();
    }

    private static SyncPolicyWageDataResult syncWages(String voJson) {
        return PolicyDataSyncHelper.syncWageData(JSON.parseObject(voJson, SyncPolicyWageDataVo.class));
    }

    @Test
    void regionSyncSavesNewRegionsAndLinksDivisions() {
        load("""
                {"hsbs_policyregion": [{"id": 9003, "number": "sz", "name": "深圳市", "province": "广东省", "provinceid": "44", "enable": "1", "admindivision": [200]}]}
                """, "{}");
        // The server sends su, ks, sz and xx. Region sz is already stored with the same values, so
        // it counts as neither added nor updated. su, ks and xx are added, and xx is added even
        // though it matches no division, which gives the first message.
        List<String> messages = PolicyDataSyncHelper.syncPolicyRegionData();
        assertEquals(List.of("政策地区“某市”未匹配到对应的行政区划，若需使用请手工维护。", "政策地区同步完成，新增 3 条，更新 0 条。"), messages);
        // Region xx ends up with no link, and su is linked to both 100 and 101.
        assertEquals(new TreeSet<>(List.of("ks102", "su100", "su101", "sz200")), links().keySet());
        assertEquals(4, Store.get().loadAll("hsbs_policyregion").size());
    }

    @Test
    void regionSyncKeepsTheStoredValuesThatAreNotSent() {
        load("""
                {"hsbs_policyregion": [{"id": 9003, "number": "sz", "name": "深圳", "province": "广东省", "provinceid": "44", "enable": "1", "admindivision": [200]},
                  {"id": 9004, "number": "ks", "name": "昆山市", "province": "江苏省", "provinceid": "32", "enable": "1", "admindivision": [102]}]}
                """, atSzServer());
        // Region sz is updated for its changed name only.
        assertEquals(List.of("政策地区同步完成，新增 0 条，更新 1 条。"), PolicyDataSyncHelper.syncPolicyRegionData());
        DynamicObject sz = Store.get().loadById("hsbs_policyregion", 9003L);
        // The province id that was not sent keeps its stored value 44.
        assertEquals(List.of("深圳市", "44"), List.of(sz.getString("name"), sz.getString("provinceid")));
        // Region ks arrives without a name, so its stored name is kept, and it does not count as
        // updated.
        assertEquals("昆山市", Store.get().loadById("hsbs_policyregion", 9004L).getString("name"));
    }

    @Test
    void signatureOrAppIdMismatchIsRefusedAndNothingIsWritten() {
        load("{}", "{\"secret\": \"d3Jvbmc=\"}");
        // The failure message carries the trace id of the current request context.
        assertEquals(List.of("获取政策地区失败（invalid signature）。TraceId：" + RequestContext.get().getTraceId()), PolicyDataSyncHelper.syncPolicyRegionData());
        load("{}", "{\"appid\": \"APP2\"}");
        assertEquals(List.of("获取政策地区失败（invalid appId）。TraceId：" + RequestContext.get().getTraceId()), PolicyDataSyncHelper.syncPolicyRegionData());
        // Neither refused call wrote a region.
        assertTrue(Store.get().loadAll("hsbs_policyregion").isEmpty());
    }

    @Test
    void matchAndSaveRelinksEnabledRegions() {
        load("""
                {"hsbs_policyregion": [{"id": 1, "number": "su", "name": "苏州市（市区）", "enable": "1"},
                   {"id": 2, "number": "ks", "name": "昆山市", "enable": "1", "admindivision": [200]},
                   {"id": 3, "number": "sz", "name": "深圳市", "enable": "0"}]}
                """, "{}");
        // Disabled region 3 is skipped. Region ks's link to 200 is replaced by 102, and su gets
        // 100 and 101.
        AdminDivisionMatchService.MatchResult result = new AdminDivisionMatchService().matchAndSave();
        assertEquals("MatchResult{matched=2, noMatch=0, saved=2}", result.toString());
        assertEquals(new TreeSet<>(List.of("ks102", "su100", "su101")), links().keySet());
    }

    @Test
    void matchAndSaveStoresTheClearedLinksOfRegionsThatMatchNothing() {
        load("""
                {"hsbs_policyregion": [{"id": 1, "number": "su", "name": "苏州市（市区）", "enable": "1", "admindivision": [340]},
                   {"id": 2, "number": "md", "name": "某地", "enable": "1", "admindivision": [100]}]}
                """, "{}");
        AdminDivisionMatchService.MatchResult result = new AdminDivisionMatchService().matchAndSave();
        // Region md matches nothing, yet its cleared link list is still saved, so saved is 2 while
        // matched is 1.
        assertEquals("MatchResult{matched=1, noMatch=1, saved=2}", result.toString());
        // With no ks region present, division 102 is linked to su along with 100 and 101.
        assertEquals(new TreeSet<>(List.of("su100", "su101", "su102")), links().keySet());
    }

    @Test
    void taskSyncsTheLatestYearOfTheParameterDivisions() throws Exception {
        load(REGIONS, "{}");
        // The default range "1,2" covers both wage kinds for division 100, and the latest year
        // sent is 2023.
        Host.runTask(PolicyDataTask.class.getName(), "{}");
        // the synced 2023 row of another version is updated, the manual minimum row is kept
        assertEquals(Map.of("2023", "10000"), wages("hsbs_avgsocialwage", "avgwage"));
        assertEquals(Map.of("2023", "2300*"), wages("hsbs_minwagestd", "minmonthwage"));
        DynamicObject updated = Store.get().loadAll("hsbs_avgsocialwage").get(0);
        assertEquals("a23", updated.getString("version"));
        // Exec month 202307 is stored as the first day of that month.
        assertEquals("2023-07-01", new SimpleDateFormat("yyyy-MM-dd").format(updated.getDate("execmonth")));

        load(REGIONS, "{\"isenablesync\": false}");
        // With sync disabled, the task writes nothing, and the average wage keeps its seeded 9800.
        Host.runTask(PolicyDataTask.class.getName(), "{}");
        assertEquals(Map.of("2023", "9800"), wages("hsbs_avgsocialwage", "avgwage"));
    }

    @Test
    void taskRangeSelectsTheWageKindsAndCoverReplacesManualRows() throws Exception {
        // Range "2" limits the task to minimum wages, so the average row stays at 9800. Cover mode
        // replaces the manual row with the synced 2420, which has no manual mark.
        load(REGIONS, "{\"syncrange\": \"2\", \"iscoverhandwork\": true}");
        Host.runTask(PolicyDataTask.class.getName(), "{}");
        assertEquals(Map.of("2023", "9800"), wages("hsbs_avgsocialwage", "avgwage"));
        assertEquals(Map.of("2023", "2420"), wages("hsbs_minwagestd", "minmonthwage"));
    }

    @Test
    void yearStrategiesPickTheYearsToWrite() {
        load(REGIONS, "{}");
        // Strategy "2" writes every year the server sends, here 2022 and 2023.
        assertEquals(0, syncWages("{\"specifiedDivIds\": [100], \"syncStrategy\": \"2\", \"syncRange\": \"1\"}").getFail());
        assertEquals(Map.of("2022", "9000", "2023", "10000"), wages("hsbs_avgsocialwage", "avgwage"));

        load(REGIONS, "{}");
        // Strategy "1" writes only the year of policyYear, and range "0" covers both wage kinds.
        SyncPolicyWageDataResult result = syncWages("""
                {"specifiedDivIds": [100], "syncStrategy": "1", "policyYear": "2022-01-01", "syncRange": "0"}""");
        assertEquals(Map.of("2022", "9000", "2023", "9800"), wages("hsbs_avgsocialwage", "avgwage"));
        // The server has no 2022 minimum wage for su, so that one part fails and is reported.
        assertEquals(List.of("行政区划“苏州市”，未匹配到对应年份的政策信息。"), result.getDetailMsg());
        assertEquals(1, result.getFail());
    }

    @Test
    void aDateWithinTheYearFindsTheStoredRowsOfThatYear() {
        // Both a January 1 date and a mid-year date must find the rows already stored for 2022.
        for (String policyYear : List.of("2022-01-01", "2022-06-15")) {
            load("""
                    {"hsbs_policyregion": [{"id": 9003, "number": "sz", "name": "深圳市", "enable": "1", "admindivision": [200]}],
                     "hsbs_avgsocialwage": [{"id": 5001, "admindivision": 200, "policyyear": "2022-01-01", "avgwage": 11000, "datasource": "0", "version": "s21"}],
                     "hsbs_minwagestd": [{"id": 6001, "admindivision": 200, "policyyear": "2022-01-01", "minmonthwage": 2200, "datasource": "1"}]}
                    """, atSzServer());
            SyncPolicyWageDataResult result = syncWages("{\"specifiedDivIds\": [200], \"syncStrategy\": \"1\", \"policyYear\": \""
                    + policyYear + "\", \"syncRange\": \"0\"}");
            // The server sends a 2022 minimum wage of 2360, yet the manual row with 2200 is kept.
            assertEquals(List.of("行政区划“深圳市”，在2022年已存在数据来源为“手工维护”的最低工资标准数据，将保留手工维护数据。"), result.getDetailMsg(), policyYear);
            // one row each: the synced 2022 row updated to the new version, the manual one kept
            assertEquals(List.of(5001L), ids("hsbs_avgsocialwage"), policyYear);
            assertEquals(Map.of("2022", "11500"), wages("hsbs_avgsocialwage", "avgwage"), policyYear);
            assertEquals(List.of(6001L), ids("hsbs_minwagestd"), policyYear);
            assertEquals(Map.of("2022", "2200*"), wages("hsbs_minwagestd", "minmonthwage"), policyYear);
        }
    }

    @Test
    void manualRowsUnknownAreasAndDivisionsWithoutRegionGiveMessages() {
        load(REGIONS, "{}");
        // Division 999 belongs to no region. Division 100 has a manual 2023 minimum row, and with
        // coverHandwork false that row is kept. Division 102 maps to region gone, which the server
        // does not know.
        SyncPolicyWageDataResult result = syncWages("""
                {"specifiedDivIds": [100, 102, 999], "syncStrategy": "0", "syncRange": "0", "coverHandwork": false}""");
        assertEquals(List.of("行政区划“999”，未找到匹配的政策地区，请检查行政区划配置。",
                "行政区划“苏州市”，在2023年已存在数据来源为“手工维护”的最低工资标准数据，将保留手工维护数据。",
                "行政区划“昆山市”，获取地区政策详情失败（地区：gone，area not found: gone）。TraceId：" + RequestContext.get().getTraceId()),
                result.getDetailMsg());
        // Each of the three messages counts as one failure.
        assertEquals(3, result.getFail());
        assertEquals(Map.of("2023", "2300*"), wages("hsbs_minwagestd", "minmonthwage"));
    }

    @Test
    void findAreasByDivisionIdsKeepsRequestedDivisionsOfEnabledRegions() {
        load(REGIONS, "{}");
        // Division 101 maps to enabled region su. Division 200 belongs only to disabled region sz,
        // and no region links division 32, so both are dropped.
        Map<Long, PolicyRegionVo> areas = PolicyDataSyncHelper.findAreasByDivisionIds(List.of(101L, 200L, 32L));
        assertEquals(List.of(101L), List.copyOf(areas.keySet()));
        assertEquals("su", areas.get(101L).getNumber());
        // The value is the whole region, with every division linked to it, not just the division
        // that was asked for.
        assertEquals(List.of(100L, 101L), areas.get(101L).getAdminDivisionList());
    }
}
