/*
 * Runs the asynchronous formula refresh over stored salary items and formulas and checks the
 * rewritten expression texts. With duplicates allowed, item names inside SL[...] gain their number
 * and the separator from the duplicatename parameter; without, any number prefix is removed. A
 * database trigger simulates a concurrent save to show that a formula modified during the refresh
 * is left alone.
 */
package kd.swc.hsbs.business.formula.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.hrswc.thread.SWCThreadExecutorService;
import standin.data.Store;
import standin.data.Loader;

class FormulaRefreshServiceTest {
    @BeforeEach
    void load() {
        // Item Old is disabled, formula 62 has an empty dependonsitem and 63 is a draft without
        // one; the expected texts show how each case is treated.
        Loader.fresh("""
                {"hsbp_salaryparam": [{"number": "duplicatename", "params": "{\\"separator\\": \\"_\\"}"}],
                 "hsbs_salaryitem": [{"id": 1, "number": "S001", "name": "Base", "uniquecode": "U1", "status": "C", "enable": "1"},
                 {"id": 2, "number": "S002", "name": "Bonus", "uniquecode": "U2", "status": "C", "enable": "1"},
                 {"id": 3, "number": "S003", "name": "Old", "uniquecode": "U3", "status": "C", "enable": "0"}],
                 "hsas_formula": [
                 {"id": 61, "originalexp": "SL[Base]+SL[Bonus]*0.1+SL[Old]", "dependonsitem": "U1, U2, U3", "modifytime": "2024-01-01 10:00:00"},
                 {"id": 62, "originalexp": "SL[Base]", "dependonsitem": "", "modifytime": "2024-01-01 10:00:00"},
                 {"id": 63, "originalexp": "SL[Bonus]-100", "isdraft": true, "modifytime": "2024-01-01 10:00:00"}]}
                """);
    }

    /**
     * Waits for the executor so the stored texts are read only after the refresh has finished;
     * results come back in load order.
     */
    private static List<String> refresh(boolean allowDuplicate) {
        FormulaRefreshService.asyncRefreshFormulas(allowDuplicate);
        SWCThreadExecutorService.awaitAll();
        return Store.get().loadAll("hsas_formula").stream().map(formula -> formula.getString("originalexp")).collect(Collectors.toList());
    }

    @Test
    void namesGetTheirNumberAndLoseItAgain() {
        // Formula 61 gets numbers only for its enabled items, 62 keeps its text, and the draft 63
        // is rewritten although it lists no dependency.
        assertEquals(List.of("SL[S001_Base]+SL[S002_Bonus]*0.1+SL[Old]", "SL[Base]", "SL[S002_Bonus]-100"), refresh(true));
        assertEquals(List.of("SL[Base]+SL[Bonus]*0.1+SL[Old]", "SL[Base]", "SL[Bonus]-100"), refresh(false));
    }

    @Test
    void everySeparatorLosesItsNumber() {
        Loader.load("""
                {"hsas_formula": [{"id": 64, "originalexp": "SL[S001_Base]+SL[S001-Base]", "dependonsitem": "U1", "modifytime": "2024-01-01 10:00:00"}]}
                """);
        // Index 3 is formula 64; both the configured "_" and "-" count as separators when the
        // number is removed.
        assertEquals("SL[Base]+SL[Base]", refresh(false).get(3));
    }

    /** Another user saves formula 61 while the refresh reads the salary items. */
    public static class TouchFormula implements Trigger {
        @Override
        public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
            try (Statement statement = connection.createStatement()) {
                // The new modify time makes formula 61 differ from the version the refresh read.
                statement.executeUpdate("UPDATE t_hsas_formula SET fmodifytime = TIMESTAMP '2024-01-02 09:00:00' WHERE fid = 61");
            }
        }
    }

    @Test
    void aFormulaChangedMeanwhileIsSkipped() {
        // The trigger fires on every read of the salary item table, so formula 61 changes while
        // the refresh runs.
        Store.get().execute("swc", "CREATE TRIGGER touch BEFORE SELECT ON t_hsbs_salaryitem CALL \""
                + TouchFormula.class.getName() + "\"", new Object[0]);
        // Only 61 keeps its text; 62 and 63 come out as they do without the trigger.
        assertEquals(List.of("SL[Base]+SL[Bonus]*0.1+SL[Old]", "SL[Base]", "SL[S002_Bonus]-100"), refresh(true));
    }
}
