/*
 * Checks that EmployeeTableUpdateTask adds a column that the target table of an enabled
 * hsbs_employeesyncconf row lacks compared with its source, and that a second run right after does
 * not add it again.
 */
package kd.swc.hsbs.business.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.data.Loader;
import standin.data.Store;

class EmployeeTableUpdateTaskTest {
    @Test
    void addsLackingTargetColumnsOnceADay() throws Exception {
        Loader.fresh("""
                {"bos_entityobject": [{"id": "hrpi_empposorgrel", "number": "hrpi_empposorgrel"}, {"id": "hsbs_empposorgrel", "number": "hsbs_empposorgrel"}],
                 "hsbs_employeesyncconf": [{"sourceentity": "hrpi_empposorgrel", "targetentity": "hsbs_empposorgrel", "enable": "1", "index": 1}]}
                """);
        // Removes fposition from the target table so that it lacks a column its source has.
        dropPosition();

        Host.runTask(EmployeeTableUpdateTask.class.getName(), "{}");
        assertTrue(hasPosition());

        dropPosition();
        // The second run finds the column missing again but leaves it missing.
        Host.runTask(EmployeeTableUpdateTask.class.getName(), "{}");
        assertFalse(hasPosition());
    }

    private static void dropPosition() {
        Store.get().execute("swc", "ALTER TABLE t_hsbs_empposorgrel DROP COLUMN fposition", new Object[0]);
    }

    private static boolean hasPosition() {
        // Table and column names are matched in upper case, as H2 stores unquoted identifiers.
        return !Store.get().rows("swc", "SELECT column_name FROM information_schema.columns WHERE table_name = ? AND column_name = ?",
                "T_HSBS_EMPPOSORGREL", "FPOSITION").isEmpty();
    }
}
