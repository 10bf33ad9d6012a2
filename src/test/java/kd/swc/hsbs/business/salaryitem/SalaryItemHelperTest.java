/*
 * Checks SalaryItemHelper on a small data set: which salary items a calculation rule or formula
 * uses, what that check leaves in the map it is given, and the fields read back for one item.
 */
package kd.swc.hsbs.business.salaryitem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.data.Loader;

class SalaryItemHelperTest {
    @Test
    void itemsUsedByRuleFormulaOrFormulaTextAreFound() {
        Loader.fresh("""
                {"hsbs_salaryitem": [{"id": 1, "number": "S001", "uniquecode": "SI001", "status": "C"}, {"id": 2, "uniquecode": "SI002"},
                 {"id": 3, "uniquecode": "SI003"}, {"id": 4, "uniquecode": "SI004"}, {"id": 5, "uniquecode": "SI005"}],
                 "hsas_calrule": [{"id": 50, "number": "R1", "calruleitementry": [{"salaryitem": 1}]}],
                 "hsas_formula": [{"id": 60, "number": "F1", "salaryitem": 2, "originalexp": "SL[Base]", "dependonsitem": "SI001"},
                 {"id": 61, "number": "F2", "originalexp": "SL[SI005]*2", "dependonsitem": "SI001, SI003"}]}
                """);
        // This is a mutable copy because the check removes entries from the map it receives.
        Map<Long, String> items = new HashMap<>(Map.of(1L, "SI001", 2L, "SI002", 3L, "SI003", 4L, "SI004", 5L, "SI005"));
        // Item 1 is in rule R1's entry, 2 is formula F1's own salary item, 3 is named in F2's
        // dependonsitem list and 5 appears inside F2's expression; 4 appears nowhere.
        assertEquals(Set.of(1L, 2L, 3L, 5L), new SalaryItemHelper().checkIsUsedByCalRuleOrFormula(items));
        // Afterwards 1 and 2 are gone from the map, while 3 and 5, found only through formula
        // text, stay, as does unused 4.
        assertEquals(Map.of(3L, "SI003", 4L, "SI004", 5L, "SI005"), items);

        DynamicObject[] rows = new SalaryItemHelper().getSalaryItemData(Set.of(1L));
        assertEquals(1, rows.length);
        assertEquals("S001", rows[0].getString("number"));
        assertEquals("C", rows[0].getString("status"));
    }
}
