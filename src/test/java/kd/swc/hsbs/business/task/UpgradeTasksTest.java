/*
 * Tests three upgrade tasks through Host.runTask: the close-audit task, the biz item group
 * use-range task and the preset use-range task. Each case loads its rows, runs the task and reads
 * the resulting tables back with column(), which turns the first value of each row into a string.
 * assertDisabled checks that a run leaves the first job and schedule disabled.
 */
package kd.swc.hsbs.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.data.Loader;
import standin.data.Store;

class UpgradeTasksTest {
    /**
     * The %s is the status of paynode 5, which decides whether the audit task may update anything;
     * config 2 and whitelist 11 belong to hsbs_other.
     */
    private static final String AUDIT_DATA = """
            {"hbss_parameterconfig": [{"id": 1, "basedatafield": "hsas_paynode", "isaudit": "0"},
                                      {"id": 2, "basedatafield": "hsbs_other", "isaudit": "0"},
                                      {"id": 3, "basedatafield": "sitbs_sumitem", "isaudit": "0"}],
             "hbss_paramwhitelist": [{"id": 10, "basedata": "hsas_paynode", "entryentity": [{"paramtype": "x", "defval": "y"},
                                        {"paramtype": "audit", "defval": "audit_0"}, {"paramtype": "audit", "defval": "audit_0"}]},
                                     {"id": 11, "basedata": "hsbs_other", "entryentity": [{"paramtype": "audit", "defval": "audit_0"}]}],
             "hsas_paynode": [{"id": 5, "status": "%s"}]}
            """;

    @Test
    void closeAuditSetsTheFlagAndTheWhitelistDefaultThenDisablesItself() throws Exception {
        Loader.fresh(AUDIT_DATA.formatted("C"));
        Host.runTask(BaseDataCloseAuditUpgradeTask.class.getName(), "{\"fisaudit\": \"1\"}");
        // With flag 1, configs 1 and 3 (hsas_paynode and sitbs_sumitem) are set, while config 2
        // keeps 0.
        assertEquals(List.of("1", "0", "1"), column("hr", "SELECT fisaudit FROM t_hbss_parameterconfig ORDER BY fid"));
        // Rows are ordered by whitelist id, then sequence: only the first audit entry of whitelist
        // 10 gets audit_1, while its second entry and whitelist 11's entry stay audit_0.
        assertEquals(List.of("y", "audit_1", "audit_0", "audit_0"), column("hr", "SELECT fdefval FROM t_hbss_paramwhitelist_entryentity ORDER BY fid, fseq"));
        assertDisabled();
    }

    @Test
    void closeAuditWithAnEmptyFlagWritesZero() throws Exception {
        // Starts with every flag at 1 and every audit default at audit_1.
        Loader.fresh(AUDIT_DATA.formatted("C").replace("\"isaudit\": \"0\"", "\"isaudit\": \"1\"").replace("audit_0", "audit_1"));
        // An empty fisaudit value is written as 0, to the same rows that flag 1 changes in the
        // first case.
        Host.runTask(BaseDataCloseAuditUpgradeTask.class.getName(), "{\"fisaudit\": \"\"}");
        assertEquals(List.of("0", "1", "0"), column("hr", "SELECT fisaudit FROM t_hbss_parameterconfig ORDER BY fid"));
        assertEquals(List.of("y", "audit_0", "audit_1", "audit_1"), column("hr", "SELECT fdefval FROM t_hbss_paramwhitelist_entryentity ORDER BY fid, fseq"));
    }

    @Test
    void closeAuditSkipsBothUpdatesWhileAListedEntityIsInUse() throws Exception {
        Loader.fresh(AUDIT_DATA.formatted("A"));
        // System.err is swapped for a buffer to catch the task's message, and it is restored in
        // finally so later output still reaches the console.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Host.runTask(BaseDataCloseAuditUpgradeTask.class.getName(), "{\"fisaudit\": \"1\"}");
        } finally {
            System.setErr(err);
        }
        // Status A of paynode 5 blocks the run, and the logged message names the entity involved.
        assertTrue(log.toString().contains("hsas_paynode(1)"), log.toString());
        // Neither the config flags nor the whitelist defaults change, yet the task still disables
        // itself.
        assertEquals(List.of("0", "0", "0"), column("hr", "SELECT fisaudit FROM t_hbss_parameterconfig ORDER BY fid"));
        assertEquals(List.of("y", "audit_0", "audit_0", "audit_0"), column("hr", "SELECT fdefval FROM t_hbss_paramwhitelist_entryentity ORDER BY fid, fseq"));
        assertDisabled();
    }

    @Test
    void bizItemGroupsOfTheRootGetTheirUseRowsAndAllGroupsTheirRegistrationOnce() throws Exception {
        // Groups 1 and 3 belong to root org 100000 and group 2 to sub org 200; group 3 already has
        // a use row and group 2 a registration row.
        Loader.fresh("""
                {"bos_org": [{"id": 100000, "number": "root"}, {"id": 200, "number": "sub", "parent": 100000}],
                 "hsbs_bizitemgroup": [{"id": 1, "useorg": 100000, "createorg": 100000, "org": 100000, "ctrlstrategy": "5"},
                                       {"id": 2, "useorg": 200, "createorg": 200, "org": 200, "ctrlstrategy": "1"},
                                       {"id": 3, "useorg": 100000, "createorg": 100000, "org": 100000, "ctrlstrategy": "5"}],
                 "t_hsbs_bizitemgroup_u": [{"fdataid": 3, "fuseorgid": 100000}],
                 "t_hsbs_bizitemgroupusereg": [{"fdataid": 2, "fuseorgid": 200, "fcreateorgid": 200, "fadminorgid": 200,
                                                "fctrlstrategy": "1", "fisassign": "1"}]}
                """);
        // Two runs must produce the same tables, so rows already present are not duplicated.
        for (int run = 0; run < 2; run++) {
            Host.runTask(BizItemGroupCreateUTask.class.getName(), "{}");
            // Only the root-org groups get a use row, with the root as use org; group 2 gets none.
            assertEquals(List.of("1:100000", "3:100000"), column("swc", "SELECT fdataid || ':' || fuseorgid FROM t_hsbs_bizitemgroup_u ORDER BY fdataid"));
            // Every group has one registration row: 1 and 3 copy their orgs and strategy 5 with
            // assign 0, while 2 keeps its own row with assign 1.
            assertEquals(List.of("1:100000:100000:100000:5:0", "2:200:200:200:1:1", "3:100000:100000:100000:5:0"), column("swc",
                    "SELECT CONCAT_WS(':', fdataid, fuseorgid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign) FROM t_hsbs_bizitemgroupusereg ORDER BY fdataid"));
        }
        assertDisabled();
    }

    @Test
    void presetRowsGetTheirCreateOrgAsUser() throws Exception {
        // Items 11, 21 and 31 are preset and 12 is not; 31 already has a use row for org 200.
        Loader.fresh("""
                {"bos_org": [{"id": 100000, "number": "root"}, {"id": 200, "number": "sub", "parent": 100000}],
                 "hsbs_salaryitem": [{"id": 11, "issyspreset": "1", "createorg": 100000}, {"id": 12, "issyspreset": "0", "createorg": 200}],
                 "hsbs_standardspecialitem": [{"id": 21, "issyspreset": "1", "createorg": 200}],
                 "hsbs_salaryspecialrank": [{"id": 31, "issyspreset": "1", "createorg": 100000}],
                 "t_hsbs_salaryrank_u": [{"fdataid": 31, "fuseorgid": 200}]}
                """);
        Host.runTask(PresetCtrlOrgUseRangDataUpdateTask.class.getName(), "{}");
        // Preset item 11 gets its create org 100000 as use org; non-preset item 12 gets nothing.
        assertEquals(List.of("11:100000"), column("swc", "SELECT fdataid || ':' || fuseorgid FROM t_hsbs_salaryitem_u"));
        assertEquals(List.of("21:200"), column("swc", "SELECT fdataid || ':' || fuseorgid FROM t_hsbs_standarditem_u"));
        // Item 31 keeps only its existing row for 200; no row for its create org 100000 is added.
        assertEquals(List.of("31:200"), column("swc", "SELECT fdataid || ':' || fuseorgid FROM t_hsbs_salaryrank_u"));
        assertDisabled();
    }

    private static void assertDisabled() {
        // Reads enable from the first sch_job row and the first sch_schedule row; both must be
        // false after a run.
        assertEquals("false false", Store.get().loadAll("sch_job").get(0).getString("enable") + " "
                + Store.get().loadAll("sch_schedule").get(0).getString("enable"));
    }

    private static List<Object> column(String route, String sql) {
        return Store.get().rows(route, sql).stream().map(row -> String.valueOf(row.values().iterator().next())).collect(Collectors.toList());
    }
}
