/*
 * Runs DeleteSnapshotTask over one relation entity and one detail entity, and checks that a row is
 * deleted only when its delete flag is set and its use status is not "1". The second setting
 * shares the relation entity but has an empty detail entity, and the run still completes.
 */
package kd.swc.hsbs.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.data.Loader;
import standin.data.Store;

class DeleteSnapshotTaskTest {
    @Test
    void deletesOnlyFlaggedRowsThatAreNotInUse() throws Exception {
        Loader.fresh("""
                {"hsbp_snapshotsetting": [
                   {"sourceentity": "hsbs_employee", "relentity": "hsbs_employeesnaprel", "detentity": "hsbs_employeesnapdet", "empfield": "boid"},
                   {"sourceentity": "hsbs_other", "relentity": "hsbs_employeesnaprel", "detentity": "", "empfield": "employee"}],
                 "hsbs_employeesnapdet": [{"id": 500, "issnapdelete": "1", "usestatus": "0"},
                                          {"id": 501, "issnapdelete": "1", "usestatus": "1"}],
                 "hsbs_employeesnaprel": [{"id": 900, "snapdet": 500, "issnapdelete": "1", "usestatus": "0", "latest": "0"},
                                          {"id": 901, "snapdet": 501, "issnapdelete": "1", "usestatus": "1", "latest": "0"},
                                          {"id": 902, "snapdet": 501, "issnapdelete": "0", "usestatus": "0", "latest": "1"}]}
                """);
        // Expected: relation 900 and detail 500 are removed; 901 and detail 501 stay because they
        // are in use, and 902 stays because it is not flagged.
        Host.runTask(DeleteSnapshotTask.class.getName(), "{}");
        assertEquals(List.of(901L, 902L), ids("hsbs_employeesnaprel"));
        assertEquals(List.of(501L), ids("hsbs_employeesnapdet"));
    }

    /**
     * Primary keys of the entity's rows, compared against an ordered list.
     */
    private static List<Object> ids(String entity) {
        return Store.get().loadAll(entity).stream().map(row -> row.getPkValue()).collect(Collectors.toList());
    }
}
