/*
 * Walks one source entity through three snapshot saves and a cleanup. The first save creates a
 * detail and a latest relation per employee, and saving unchanged rows adds nothing. A save after
 * changes flags superseded rows for deletion unless useSnap has marked them in use, and the
 * cleanup task then removes only the flagged rows. relations() and details() render each table as
 * sorted strings, so each step is checked with one assertion.
 */
package kd.swc.hsbs.business.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbs.business.task.DeleteSnapshotTask;
import standin.Host;
import standin.data.Loader;
import standin.data.Store;

class DataSnapshotHelperTest {
    private static final String REL = "hsbs_empposorgrelsnaprel";

    @Test
    void snapshotsReuseUnchangedRowsReplaceChangedOnesAndCleanUpWhatIsNotInUse() throws Exception {
        // The snapshot setting maps hsbs_empposorgrel to its relation and detail entities, and
        // employee is the field that ties a source row to an employee.
        Loader.fresh("""
                {"hsbp_snapshotsetting": [{"sourceentity": "hsbs_empposorgrel", "relentity": "hsbs_empposorgrelsnaprel",
                                           "detentity": "hsbs_empposorgrelsnapdet", "empfield": "employee"}],
                 "hsbs_employee": [{"id": 1001}, {"id": 1002}, {"id": 1003}],
                 "hsbs_empposorgrel": [{"id": 501, "employee": 1001, "position": "Lead", "modifytime": "2024-01-01 10:00:00"},
                                       {"id": 601, "employee": 1002, "position": "Clerk", "modifytime": "2024-01-01 10:00:00"},
                                       {"id": 701, "employee": 1003, "position": "Clerk", "modifytime": "2024-01-01 10:00:00"}]}
                """);
        // This overload takes employee ids per source entity; each employee here has exactly one
        // source row.
        assertEquals(true, DataSnapshotHelper.saveSnapshot(Map.of("hsbs_empposorgrel", Set.of(1001L, 1002L, 1003L))).get("success"));
        assertEquals(List.of("501 latest", "601 latest", "701 latest"), relations());

        // unchanged rows reuse their details: nothing new is written
        assertEquals(true, DataSnapshotHelper.saveSnapshot(Store.get().loadAll("hsbs_empposorgrel")).get("success"));
        assertEquals(3, Store.get().loadAll("hsbs_empposorgrelsnapdet").size());
        assertEquals(List.of("501 latest", "601 latest", "701 latest"), relations());

        // 1002's snapshot is in use
        long used = Store.get().loadAll(REL).stream().filter(rel -> rel.getLong("snapdet.sourceid") == 601L)
                .findFirst().orElseThrow().getLong("id");
        // Marks the relation of 601 (employee 1002) as in use, which later keeps its superseded
        // snapshot from being flagged.
        DataSnapshotHelper.useSnap(Map.of("hsbs_empposorgrel", Map.of(1002L, List.of(used))));

        // 501 and 601 change; 1003 has no data this time
        List<DynamicObject> changed = Store.get().loadAll("hsbs_empposorgrel").subList(0, 2);
        // Only 501 and 601 get a new position and a later modify time; 701 is left out of the
        // saved list.
        for (DynamicObject row : changed) {
            row.set("position", "Head");
            row.set("modifytime", "2024-02-01 10:00:00");
            Store.get().save(row);
        }
        // This overload takes the changed rows plus the full employee set, so 1003 counts as
        // having no data in this save.
        assertEquals(true, DataSnapshotHelper.saveSnapshot(changed, "hsbs_empposorgrel", Set.of(1001L, 1002L, 1003L)).get("success"));
        // Expected: 501's old relation is flagged and loses latest, 601's old relation keeps its
        // in-use mark and is not flagged, the new relations of both are latest, and 701 loses
        // latest without being flagged.
        assertEquals(List.of("501 deleted", "501 latest", "601 in use", "601 latest", "701"), relations());
        // Only 501's Lead detail is flagged; 601's Clerk detail sits behind an in-use relation and
        // 701's detail is untouched.
        assertEquals(List.of("501 Head", "501 Lead deleted", "601 Clerk", "601 Head", "701 Clerk"), details());

        // the cleanup removes the flagged rows that are not in use
        Host.runTask(DeleteSnapshotTask.class.getName(), "{}");
        // 501's flagged relation and its Lead detail are gone, while the in-use 601 rows and 701's
        // rows stay.
        assertEquals(List.of("501 latest", "601 in use", "601 latest", "701"), relations());
        assertEquals(List.of("501 Head", "601 Clerk", "601 Head", "701 Clerk"), details());
    }

    /**
     * One string per relation: the source id of its detail, then markers for latest and usestatus
     * values of "1" and for the delete flag. String sorting puts "501 deleted" before "501
     * latest".
     */
    private static List<String> relations() {
        return Store.get().loadAll(REL).stream().map(rel -> rel.getLong("snapdet.sourceid")
                        + ("1".equals(rel.getString("latest")) ? " latest" : "")
                        + ("1".equals(rel.getString("usestatus")) ? " in use" : "")
                        + (rel.getBoolean("issnapdelete") ? " deleted" : ""))
                .sorted().collect(Collectors.toList());
    }

    private static List<String> details() {
        return Store.get().loadAll("hsbs_empposorgrelsnapdet").stream().map(det -> det.getLong("sourceid") + " "
                        + det.getString("position") + (det.getBoolean("issnapdelete") ? " deleted" : ""))
                .sorted().collect(Collectors.toList());
    }
}
