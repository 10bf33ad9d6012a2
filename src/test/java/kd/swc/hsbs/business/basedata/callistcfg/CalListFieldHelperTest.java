/*
 * Checks the tree CalListFieldHelper.queryAndBuildTreeNode builds under the root "all". Rule
 * objects with parent 0 become branches and their children become leaves whose data is the object
 * number. The employee leaf never appears, and the tax branch appears only when the taxcal
 * parameter's enable flag is false.
 */
package kd.swc.hsbs.business.basedata.callistcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import standin.data.Loader;

class CalListFieldHelperTest {
    /**
     * Reloads the rows for one switch value and flattens the result to text, e.g. "all
     * 10001[20002:hsas_salaryfile]" is the root id, then each branch id followed by its bracketed
     * leaves as id:data.
     */
    private static String tree(boolean taxOn) {
        // The formatted placeholder lands inside the escaped JSON string held in "params", so
        // taxOn sets the enable flag of the taxcal parameter.
        Loader.fresh("""
                {"hsbp_salaryparam": [{"number": "taxcal", "params": "{\\"enable\\": %s}"}],
                 "hsbs_perruleobj": [{"id": 10003, "parentid": 0, "name": "Tax", "index": 1}, {"id": 10001, "parentid": 0, "name": "Pay", "index": 2},
                 {"id": 20002, "parentid": 10001, "name": "File", "number": "hsas_salaryfile", "index": 4},
                 {"id": 20001, "parentid": 10001, "name": "Employee", "number": "hsas_employee", "index": 3},
                 {"id": 20003, "parentid": 10003, "name": "Tax data", "number": "hsas_taxdata", "index": 5}]}
                """.formatted(taxOn));
        TreeNode root = CalListFieldHelper.queryAndBuildTreeNode();
        return root.getId() + root.getChildren().stream().map(node -> " " + node.getId() + node.getChildren().stream()
                .map(leaf -> "[" + leaf.getId() + ":" + leaf.getData() + "]").collect(Collectors.joining())).collect(Collectors.joining());
    }

    @Test
    void taxSwitchDropsTheTaxBranchAndEmployeesAreNeverShown() {
        assertEquals("all 10001[20002:hsas_salaryfile]", tree(true));
        // With tax off, 10003 (index 1) is listed before 10001 (index 2), and 20002 stays as the
        // only leaf under Pay.
        assertEquals("all 10003[20003:hsas_taxdata] 10001[20002:hsas_salaryfile]", tree(false));
    }
}
