/*
 * Tests SyncEmployeeHelper, which copies employee data from hrpi source entities into hsbs target
 * entities along configured source–target pairs. Bulk sync by employee number is called through
 * Host.call with JSON arguments. It is checked for inserts, updates, deletes, the monitor row and
 * its counts, after-save work on salary files and code-rule serials, and snapshots. A second test
 * breaks one target table to show that the whole batch rolls back while the monitor and failure
 * log stay. Other tests cover parameter checks, sync by record id, how pairs and common fields are
 * chosen, serial opening, and relation queries.
 */
package kd.swc.hsbs.business.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.data.Loader;
import standin.data.Store;

class SyncEmployeeHelperTest {
    /**
     * Metadata shared by the tests. Code rule 1 numbers monitors with prefix SYNC and four digits.
     * Code rule 9 numbers salary files by employee number and already holds serial 1 for E001. Two
     * enabled pairs map employees and org relations, and snapshot settings name the relation and
     * detail entities for each target.
     */
    static final String CONFIG = """
            {"bos_entityobject": [{"id": "hrpi_employee", "number": "hrpi_employee"}, {"id": "hsbs_employee", "number": "hsbs_employee"},
               {"id": "hrpi_empposorgrel", "number": "hrpi_empposorgrel"}, {"id": "hsbs_empposorgrel", "number": "hsbs_empposorgrel"},
               {"id": "hsas_salaryfile", "number": "hsas_salaryfile"}, {"id": "hsbs_syncemployeemonitor", "number": "hsbs_syncemployeemonitor"}],
             "bos_coderule": [{"id": "1", "bizobjectid": "hsbs_syncemployeemonitor", "enable": "1", "prefix": "SYNC", "seriallength": 4},
               {"id": "9", "bizobjectid": "hsas_salaryfile", "enable": "1", "prefix": "SF", "sortitem": "employee.empnumber", "seriallength": 3}],
             "bos_coderule_maxserial": [{"coderuleid": "9", "sortitemvalue": "E001", "maxserial": 1}],
             "hsbs_employeesyncconf": [{"sourceentity": "hrpi_employee", "targetentity": "hsbs_employee", "enable": "1", "index": 1},
               {"sourceentity": "hrpi_empposorgrel", "targetentity": "hsbs_empposorgrel", "enable": "1", "index": 2}],
             "hsbp_snapshotsetting": [
               {"sourceentity": "hsbs_employee", "relentity": "hsbs_employeesnaprel", "detentity": "hsbs_employeesnapdet", "empfield": "boid"},
               {"sourceentity": "hsbs_empposorgrel", "relentity": "hsbs_empposorgrelsnaprel", "detentity": "hsbs_empposorgrelsnapdet", "empfield": "employee"}],
             "haos_adminorg": [{"id": 31, "number": "ORG1"}, {"id": 32, "number": "ORG2"}]}
            """;

    @BeforeEach
    void load() {
        Loader.fresh(CONFIG);
        // Sources: Ann (1001) with a birthday and a text gender, Bob (1002), and relations 501
        // (org 31, primary) and 502. Targets start out of date: 1001 is named Old, 1500 is another
        // row for boid 1002, relation 501 points at org 32, relation 503 has no source, and salary
        // file 71 is at org 32.
        Loader.load("""
                {"hrpi_employee": [{"id": 1001, "boid": 1001, "empnumber": "E001", "name": "Ann", "birthday": "1990-02-03", "gender": "F", "iscurrentversion": true},
                                   {"id": 1002, "boid": 1002, "empnumber": "E002", "name": "Bob", "iscurrentversion": true}],
                 "hrpi_empposorgrel": [{"id": 501, "employee": 1001, "adminorg": 31, "position": "Lead", "isprimary": true},
                                       {"id": 502, "employee": 1001, "adminorg": 32, "position": "Clerk"}],
                 "hsbs_employee": [{"id": 1001, "boid": 1001, "empnumber": "E001", "name": "Old", "iscurrentversion": true},
                                   {"id": 1500, "boid": 1002, "empnumber": "E002", "name": "Stale", "iscurrentversion": true}],
                 "hsbs_empposorgrel": [{"id": 501, "employee": 1001, "adminorg": 32, "position": "Clerk", "isprimary": true},
                                       {"id": 503, "employee": 1001, "adminorg": 32, "position": "Old"}],
                 "hsas_salaryfile": [{"id": 71, "name": "Old", "employee": 1001, "adminorg": 32}]}
                """);
    }

    @Test
    @SuppressWarnings("unchecked")
    void bulkSyncCopiesUpdatesDeletesAndCounts() throws Exception {
        // The JSON array holds the single map argument, here a list of two employee numbers.
        Map<String, Object> result = (Map<String, Object>) Host.call(SyncEmployeeHelper.class.getName(), "syncData",
                "[{\"empnumbers\": [\"E001\", \"E002\"]}]");

        assertEquals(Boolean.TRUE, result.get("success"));
        // This is the first serial of code rule 1: prefix SYNC, padded to four digits.
        assertEquals("SYNC0001", result.get("monitorNumber"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        // data gives total as an Integer and the counts as Longs, and List equality compares with
        // equals, so the expected types must match.
        assertEquals(List.of(2, 2L, 0L), List.of(data.get("total"), data.get("success"), data.get("fail")));
        DynamicObject monitor = one("hsbs_syncemployeemonitor");
        assertEquals("0", monitor.getString("syncstatus"));
        assertEquals(2L, monitor.getLong("successcount"));

        // 1001 renamed and given the compatible date, the int gender left alone; 1002 created; 1500 deleted
        assertEquals(List.of(1001L, 1002L), ids("hsbs_employee"));
        DynamicObject ann = Store.get().loadById("hsbs_employee", 1001L);
        assertEquals("Ann", ann.getString("name"));
        assertEquals("1990-02-03", new SimpleDateFormat("yyyy-MM-dd").format(ann.getDate("birthday")));
        assertEquals(0, ann.getInt("gender"));
        assertEquals("Bob", Store.get().loadById("hsbs_employee", 1002L).getString("name"));
        // Relation 503, which is absent from the source, is deleted, and 502 is added.
        assertEquals(List.of(501L, 502L), ids("hsbs_empposorgrel"));

        // after-save hooks: salary-file name and admin org, a serial opened for the new number E002
        DynamicObject file = one("hsas_salaryfile");
        // Org 31 matches the source's primary relation 501.
        assertEquals(List.of("Ann", 31L), List.of(file.getString("name"), file.getLong("adminorg.id")));
        // E002 gets its own serial row next to the one E001 already had.
        assertEquals(List.of("", "E001", "E002"), Store.get().loadAll("bos_coderule_maxserial").stream()
                .map(row -> row.getString("sortitemvalue")).sorted().collect(Collectors.toList()));
        // snapshots of both targets
        assertEquals(2, Store.get().loadAll("hsbs_employeesnaprel").size());
        assertEquals(2, Store.get().loadAll("hsbs_empposorgrelsnapdet").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void failedBatchIsRolledBackWhileMonitorAndFailureLogRemain() throws Exception {
        // the target table has no column for the copied position: the second pair's save fails
        Store.get().execute("swc", "ALTER TABLE t_hsbs_empposorgrel DROP COLUMN fposition", new Object[0]);

        Map<String, Object> result = (Map<String, Object>) Host.call(SyncEmployeeHelper.class.getName(), "syncData",
                "[{\"empnumbers\": [\"E001\", \"E002\"]}]");

        Map<String, Object> data = (Map<String, Object>) result.get("data");
        // The call itself reports success; the failure shows only in the counts, with both
        // employees failed.
        assertEquals(List.of(true, 0L, 2L), List.of(result.get("success"), data.get("success"), data.get("fail")));
        // the first pair's writes are undone with the batch: targets, hooks, serials and snapshots
        assertEquals(List.of(1001L, 1500L), ids("hsbs_employee"));
        assertEquals("Old", Store.get().loadById("hsbs_employee", 1001L).getString("name"));
        assertEquals("Old", one("hsas_salaryfile").getString("name"));
        assertEquals(2, Store.get().loadAll("bos_coderule_maxserial").size());
        assertTrue(Store.get().loadAll("hsbs_employeesnaprel").isEmpty());
        // the monitor and one failure row per employee stay
        DynamicObject monitor = one("hsbs_syncemployeemonitor");
        // The monitor keeps the totals and status "0" despite the rollback.
        assertEquals(List.of(2L, 0L, 2L, "0"), List.of(monitor.getLong("totalcount"), monitor.getLong("successcount"),
                monitor.getLong("failcount"), monitor.getString("syncstatus")));
        List<DynamicObject> logs = Store.get().loadAll("hsbs_syncemployeefaillog");
        assertEquals(List.of(1001L, 1002L), logs.stream().map(log -> log.getLong("employee.id")).sorted().collect(Collectors.toList()));
        DynamicObject log = logs.get(0);
        // Each failure reason starts with the target entity whose save failed.
        assertTrue(log.getString("syncfailurereason").startsWith("destEntity:hsbs_empposorgrel("));
        // Each log row carries the monitor number, failure status "F", sync way 2, the source
        // application hrpi and the failing target.
        assertEquals(List.of("SYNC0001", "F", 2, "hrpi", "hsbs_empposorgrel"), List.of(log.getString("batchnumber"),
                log.getString("syncstatus"), log.getInt("syncway"), log.getString("sourceapplication"), log.getString("targetentity")));

        // with column sync switched on, the batch first adds the lacking column, and then copies
        Loader.load("{\"bos_customparam\": [{\"key\": \"SWC_HSBS_EMPLOYEE_SYNC_IFSYNCHRPITABLECOLUMN\", \"value\": \"true\"}]}");
        result = (Map<String, Object>) Host.call(SyncEmployeeHelper.class.getName(), "syncData", "[{\"empnumbers\": [\"E001\", \"E002\"]}]");
        assertEquals(2L, ((Map<String, Object>) result.get("data")).get("success"));
        // Relation 501 now carries the source position Lead, which the dropped column could not
        // hold before.
        assertEquals("Lead", Store.get().loadById("hsbs_empposorgrel", 501L).getString("position"));
    }

    @Test
    void malformedOrMissingParameterIsRejected() {
        SyncEmployeeHelper helper = SyncEmployeeHelper.getInstance();
        // An empnumbers value given as a single string rather than a list is rejected with "no
        // filter"; a null argument gives "param is null".
        assertEquals(Map.of("success", false, "message", "no filter"), helper.syncData(Map.of("empnumbers", "E001")));
        Map<String, Object> none = helper.syncData(null);
        assertEquals(List.of(false, "param is null"), List.of(none.get("success"), none.get("message")));
        // Neither rejection creates a monitor row.
        assertTrue(Store.get().loadAll("hsbs_syncemployeemonitor").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void syncByRecordIdReplacesThatEmployeesRows() throws Exception {
        // Keys name source entities and map them to record ids; the unknown key is skipped.
        Map<String, Object> result = (Map<String, Object>) Host.call(SyncEmployeeHelper.class.getName(), "syncEmployeeEntityData",
                "[{\"hrpi_empposorgrel\": [501], \"x_unknown\": [1]}]");

        assertEquals(Boolean.TRUE, result.get("success"));
        // Syncing relation 501 replaces all org relations of employee 1001: 503 goes and 502 is
        // added, though only 501 was named.
        assertEquals(List.of(501L, 502L), ids("hsbs_empposorgrel"));
        assertEquals("Lead", Store.get().loadById("hsbs_empposorgrel", 501L).getString("position"));
        assertEquals(31L, one("hsas_salaryfile").getLong("adminorg.id"));
        assertEquals(2, Store.get().loadAll("hsbs_empposorgrelsnaprel").size());
        // The employee row is not touched, since only the relation entity was named.
        assertEquals("Old", Store.get().loadById("hsbs_employee", 1001L).getString("name"));
    }

    @Test
    void configuredPairsAndTheirCommonFields() {
        // Pairs name entity objects by id (a to d), which resolve to entity numbers. Source a maps
        // to both c and b, while d has one row with no target and one disabled row.
        Loader.fresh("""
                {"bos_entityobject": [{"id": "a", "number": "hrpi_employee"}, {"id": "b", "number": "hsbs_employee"},
                                      {"id": "c", "number": "hsbs_empposorgrel"}, {"id": "d", "number": "hrpi_empposorgrel"}],
                 "hsbs_employeesyncconf": [{"sourceentity": "a", "targetentity": "c", "enable": "1", "index": 2},
                                           {"sourceentity": "a", "targetentity": "b", "enable": "1", "index": 1},
                                           {"sourceentity": "d", "enable": "1", "index": 3},
                                           {"sourceentity": "d", "targetentity": "c", "enable": "0", "index": 4}]}
                """);
        SyncEmployeeHelper helper = SyncEmployeeHelper.getInstance();
        // Only the index-1 pair of source a appears, and d's rows add nothing.
        assertEquals(Map.of("hrpi_employee", "hsbs_employee"), helper.getFormIdMap());

        // text/mtext and date/datetime kept, text/int dropped, changedescription never copied
        List<String> fields = helper.getCommFieldList("hsbs_employee");
        assertTrue(fields.containsAll(List.of("id", "boid", "empnumber", "name", "birthday", "modifytime")));
        assertTrue(!fields.contains("gender") && !fields.contains("changedescription"));
        // basedata/history basedata kept
        assertTrue(helper.getCommFieldList("hrpi_empposorgrel", "hsbs_empposorgrel").contains("adminorg.id"));
        // The one-argument form follows the pairs in the map above, and none of them targets
        // hsbs_empposorgrel.
        assertEquals(List.of(), helper.getCommFieldList("hsbs_empposorgrel"));
    }

    @Test
    void configuredPairsKeepTheirIndexOrder() {
        // Rows are listed in index order 3, 1, 2, with sources d and e both targeting c.
        Loader.fresh("""
                {"bos_entityobject": [{"id": "a", "number": "hrpi_employee"}, {"id": "b", "number": "hsbs_employee"},
                                      {"id": "c", "number": "hsbs_empposorgrel"}, {"id": "d", "number": "hrpi_empposorgrel"},
                                      {"id": "e", "number": "hrpi_empentrel"}],
                 "hsbs_employeesyncconf": [{"sourceentity": "d", "targetentity": "c", "enable": "1", "index": 3},
                                           {"sourceentity": "a", "targetentity": "b", "enable": "1", "index": 1},
                                           {"sourceentity": "e", "targetentity": "c", "enable": "1", "index": 2}]}
                """);
        SyncEmployeeHelper helper = SyncEmployeeHelper.getInstance();
        // Keys come out sorted by index, not in row order.
        assertEquals(List.of("hrpi_employee", "hrpi_empentrel", "hrpi_empposorgrel"), List.copyOf(helper.getFormIdMap().keySet()));
        // When two sources target one entity, the one-argument form gives the fields of the pair
        // that comes first in the map, here e at index 2 ahead of d at index 3.
        assertEquals(helper.getCommFieldList("hrpi_empentrel", "hsbs_empposorgrel"), helper.getCommFieldList("hsbs_empposorgrel"));
    }

    @Test
    void readNumberOpensSerialsOnlyForCurrentEmployeesWithoutOne() {
        List<DynamicObject> employees = new ArrayList<>();
        // E001 is current and already has a serial, E002 is not current, and E003 is current
        // without a serial.
        for (Object[] row : new Object[][]{{"E001", true}, {"E002", false}, {"E003", true}}) {
            DynamicObject employee = new DynamicObject(Store.type("hsbs_employee"));
            employee.set("empnumber", row[0]);
            employee.set("iscurrentversion", row[1]);
            employees.add(employee);
        }
        SyncEmployeeHelper.readNumber(employees);
        SyncEmployeeHelper.readNumber(List.of(Store.get().loadById("hsbs_empposorgrel", 501L)));

        // Only E003 gets a new row, starting at 0. E001 keeps its serial 1, E002 is skipped, and
        // the org relation row adds nothing.
        assertEquals(List.of("E001:1", "E003:0"), Store.get().loadAll("bos_coderule_maxserial").stream()
                .map(row -> row.getString("sortitemvalue") + ":" + row.getLong("maxserial")).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void employeeRelationQueries() {
        // Relations 11 and 12 of employee 1001 start in 2024, relation 13 of 1002 starts in 2023,
        // and relation 14 is not current.
        Loader.load("""
                {"hrpi_empentrel": [{"id": 11, "employee": 1001, "startdate": "2024-03-01", "iscurrentdata": true},
                                    {"id": 12, "employee": 1001, "startdate": "2024-05-01", "iscurrentdata": true},
                                    {"id": 13, "employee": 1002, "startdate": "2023-05-01", "iscurrentdata": true},
                                    {"id": 14, "employee": 1002, "startdate": "2024-06-01", "iscurrentdata": false}]}
                """);
        // E001 matches by number and Bob by name, within the year 2024.
        Map<String, Object> request = Map.of("empNumberOrNameList", List.of("E001", "Bob"),
                "bsed", Host.convert("2024-01-01", java.util.Date.class), "bsled", Host.convert("2024-12-31", java.util.Date.class));
        List<QFilter> filters = SyncEmployeeHelper.getReturnDataQFilters(request);

        // Only employee 1001 has current relations starting in 2024. The count is 1, while the id
        // query gives both of that employee's rows, 11 and 12.
        assertEquals(1, SyncEmployeeHelper.queryTotalRows(filters));
        assertEquals(List.of(11L, 12L), SyncEmployeeHelper.queryEmpIds(filters));
        // Without a request every current relation comes back, which leaves out 14.
        assertEquals(List.of(11L, 12L, 13L), SyncEmployeeHelper.queryEmpIds(SyncEmployeeHelper.getReturnDataQFilters(null)));
        // With no filters the count is 0 and the id query gives null.
        assertEquals(0, SyncEmployeeHelper.queryTotalRows(null));
        assertNull(SyncEmployeeHelper.queryEmpIds(null));
    }

    /**
     * Asserts that the entity has exactly one row, naming the entity on failure, and returns that
     * row.
     */
    static DynamicObject one(String entity) {
        List<DynamicObject> rows = Store.get().loadAll(entity);
        assertEquals(1, rows.size(), entity);
        return rows.get(0);
    }

    /**
     * Returns the primary keys of every row of the entity, in load order.
     */
    static List<Object> ids(String entity) {
        return Store.get().loadAll(entity).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
