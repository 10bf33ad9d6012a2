/*
 * Checks the pay business process helper against one process whose three entry rows form a small
 * graph. Action 1 has no predecessors, action 2 follows 1, and action 3 follows both 1 and 2. The
 * data is reloaded before each test, and the entry collection kept here is what both tests pass to
 * the helper: one test opens the flow chart, the other computes node depths.
 */
package kd.swc.hsbs.business.paybizproc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import standin.data.Loader;
import standin.data.Store;
import standin.form.FormView;

class PayBizProcHelperTest {
    private DynamicObjectCollection entries;

    @BeforeEach
    void load() {
        Loader.fresh("""
                {"hsbs_paybizaction": [{"id": 1, "number": "A01", "name": "Calc"}, {"id": 2, "number": "A02", "name": "Audit"},
                                       {"id": 3, "number": "A03", "name": "Pay"}],
                 "hsbs_paybizproc": [{"id": 50, "number": "P1", "name": "Proc X", "entryentity": [
                     {"paybizaction": 1, "prepaybizaction": []}, {"paybizaction": 2, "prepaybizaction": [1]},
                     {"paybizaction": 3, "prepaybizaction": [1, 2]}]}]}
                """);
        // Each entry row pairs a paybizaction id with its list of predecessor ids; the helper maps
        // are built from these two fields.
        entries = Store.get().loadById("hsbs_paybizproc", 50L).getDynamicObjectCollection("entryentity");
    }

    @Test
    void flowChartOpensModallyWithTheGraph() {
        FormView view = new FormView("hsbs_paybizproc");
        PayBizProcHelper.viewFlowChart(view, entries, "Proc X");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hsbs_paybizflowchart", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("作业流程 - Proc X", shown.getCaption());
        // The next map inverts the predecessor lists: 1 is a predecessor of 2 and 3, so "1" → [2,
        // 3], and 3 is nobody's predecessor, so it maps to an empty list. Keys here are strings,
        // while the pre map checked below uses Long keys.
        assertEquals(Map.of("1", List.of(2L, 3L), "2", List.of(3L), "3", List.of()), shown.getCustomParam("entry_node_next_map"));
        assertEquals(Map.of(1L, Map.of("payTaskName", "Calc", "payTaskNumber", "A01"), 2L,
                Map.of("payTaskName", "Audit", "payTaskNumber", "A02"), 3L, Map.of("payTaskName", "Pay", "payTaskNumber", "A03")),
                shown.getCustomParam("entry_node_info_map"));
        assertEquals(Map.of(1L, List.of(), 2L, List.of(1L), 3L, List.of(1L, 2L)), PayBizProcHelper.getEntryPreMap(entries));
    }

    @Test
    void nodeLengthIsTheLongestPathToTheNode() {
        Map<String, List<Long>> next = PayBizProcHelper.getEntryNextMap(entries);
        Map<Long, Integer> lengths = new HashMap<>();
        // The walk starts at node 1 with length 1. Node 3 is reached directly from 1 (length 2)
        // and through 2 (length 3); the expected 3 shows that the larger value is kept.
        PayBizProcHelper.setNodeLengthDoLoop(1L, next.get("1"), next, lengths, 1);
        assertEquals(Map.of(1L, 1, 2L, 2, 3L, 3), lengths);
    }
}
