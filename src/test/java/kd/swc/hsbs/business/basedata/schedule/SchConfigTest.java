/*
 * Tests two paths around schedule-plan configs. The first is the quote check: before a config is
 * disabled or unaudited, it looks for calculation-task templates that reference the config and
 * asks the user with a confirm. The second is the upgrade, which creates one config per schedule
 * used by templates, links templates to the new configs, and then links the rest through
 * compensate. The scheduled upgrade task is also run twice, to show that a second run creates
 * nothing and that the task disables its job.
 */
package kd.swc.hsbs.business.basedata.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.business.basedata.schedule.impl.CalTaskTplSchConfigImpl;
import kd.swc.hsbs.business.task.SchConfigCreateUTask;
import standin.Host;
import standin.data.Loader;
import standin.data.Store;
import standin.form.FormView;

class SchConfigTest {
    /**
     * A JSON fragment without braces that ends in a comma, so each test wraps it in "{" and
     * appends its own entries and the closing brace. Use object 1010 ties the template entity's
     * schconfig field to configs, and config 900 covers schedule 1002.
     */
    private static final String CONFIG = """
            "hsbp_schuseobj": [{"id": 1010, "number": "CTT", "entity": "hsas_caltasknewtpl", "fieldkey": "schconfig"}],
            "hsbs_schplancfg": [{"id": 900, "number": "S02", "schedule": "1002", "useobj": 1010}],
            """;

    @Test
    void referencedConfigAsksBeforeDisableOrUnaudit() {
        // Templates 1 to 3 all reference config 900, and templates 1 and 3 share the number T01;
        // template 4 has no config.
        Loader.fresh("{" + CONFIG + """
                "hsas_caltasknewtpl": [{"id": 1, "number": "T01", "schconfig": 900}, {"id": 2, "number": "T02", "schconfig": 900},
                                       {"id": 3, "number": "T01", "schconfig": 900}, {"id": 4, "number": "T04"}]}
                """);
        FormView view = new FormView("hsbs_schplancfg");
        // With references present, both operations return false and queue a confirm instead of
        // letting the operation go ahead.
        assertFalse(SchConfigCheckQuoteData.checkQuoteDataById(view, "disable", 900L, "plugin.X"));
        assertFalse(SchConfigCheckQuoteData.checkQuoteDataById(view, "unaudit", 900L, "plugin.X"));
        FormView.Confirm confirm = view.getConfirms().get(0);
        // The detail lists each referencing template number once, so T01 from templates 1 and 3
        // appears a single time, before T02.
        assertEquals("核算任务模板：T01、T02。", confirm.detail());
        // The callback id is the operation key followed by "_schConfig", and the plugin name is
        // the one passed in.
        assertEquals(List.of(MessageBoxOptions.OKCancel, ConfirmTypes.Default, "disable_schConfig", "plugin.X"),
                List.of(confirm.options(), confirm.type(), confirm.listener().getCallBackId(), confirm.listener().getPluginName()));
        assertEquals("unaudit_schConfig", view.getConfirms().get(1).listener().getCallBackId());
    }

    @Test
    void unreferencedOrDeletedConfig() {
        // Only template 4 remains, and it has no config, so config 900 is unreferenced.
        Loader.fresh("{" + CONFIG + "\"hsas_caltasknewtpl\": [{\"id\": 4, \"number\": \"T04\"}]}");
        FormView view = new FormView("hsbs_schplancfg");
        assertTrue(SchConfigCheckQuoteData.checkQuoteDataById(view, "disable", 900L, "plugin.X"));
        // Config 901 has no row: the check returns false with a single tip saying it was deleted,
        // and no confirm is shown.
        assertFalse(SchConfigCheckQuoteData.checkQuoteDataById(view, "disable", 901L, "plugin.X"));
        assertEquals(1, view.getTips().size());
        assertTrue(view.getTips().get(0).contains("已被删除"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void upgradeCreatesAConfigPerNewScheduleAndCompensates() {
        // Template 5001 uses schedule 1001. Templates 5002 and 5003 use schedule 1002, and only
        // 5003 is linked to config 900. Template 5004 has no schedule, and schedule 1001 has an
        // empty name.
        Loader.fresh("{" + CONFIG + """
                "sch_schedule": [{"id": "1001", "number": "S01", "name": "", "starttime": "2024-01-01"}, {"id": "1002", "number": "S02"}],
                "hsas_caltasknewtpl": [{"id": 5001, "number": "T01", "schedule": "1001"}, {"id": 5002, "number": "T02", "schedule": "1002"},
                                       {"id": 5003, "number": "T03", "schedule": "1002", "schconfig": 900}, {"id": 5004, "number": "T04"}]}
                """);
        CalTaskTplSchConfigImpl upgrade = new CalTaskTplSchConfigImpl();
        // Every template with a schedule is mapped, whether it is linked or not; 5004 drops out
        // because it has no schedule.
        Map<Long, String> templates = upgrade.getBizIdAndSchIdMap();
        assertEquals(Map.of(5001L, "1001", 5002L, "1002", 5003L, "1002"), templates);
        // Schedule 1002 is passed as already configured, so only schedule 1001 gets a new config.
        // That is why the id-descending query finds two rows, with the new one first.
        upgrade.assembleParamAndSave(templates,
                new SWCDataServiceHelper("sch_schedule").queryOriginalCollection("id,number,name,starttime,endtime", null),
                Set.of("1002"));
        DynamicObject[] created = new SWCDataServiceHelper("hsbs_schplancfg").query("", null, "id desc");
        assertEquals(2, created.length);
        DynamicObject config = created[0];
        assertEquals(config.getLong("id"), config.getLong("masterid"));
        // The schedule's empty name is replaced by its number S01, and the new config is saved
        // with status "C", enabled, and a system-upgrade description.
        assertEquals(List.of("S01", "S01", "1001", 1010L, "C", "1", "系统升级数据。"),
                List.of(config.getString("number"), config.getString("name"), config.getString("schedule"),
                        config.getLong("useobj.id"), config.getString("status"), config.getString("enable"), config.getString("description")));
        assertEquals(config.getLong("id"), Store.get().loadById("hsas_caltasknewtpl", 5001L).getLong("schconfig.id"));
        // Schedule 1002 was skipped above, so template 5002 stays unlinked until compensate runs.
        assertEquals(0L, Store.get().loadById("hsas_caltasknewtpl", 5002L).getLong("schconfig_id"));

        // compensate links template 5002 to config 900 of its schedule; 5003 keeps 900, and 5004,
        // having no schedule, stays unlinked.
        upgrade.compensate();
        assertEquals(900L, Store.get().loadById("hsas_caltasknewtpl", 5002L).getLong("schconfig_id"));
        assertEquals(900L, Store.get().loadById("hsas_caltasknewtpl", 5003L).getLong("schconfig_id"));
        assertEquals(0L, Store.get().loadById("hsas_caltasknewtpl", 5004L).getLong("schconfig_id"));
    }

    @Test
    void upgradeTaskCreatesTheMissingConfigsOnceAndDisablesItself() throws Exception {
        // Only schedule 1003 has a config (903, SCH03). Templates 1 and 2 use schedule 1001, 3
        // uses 1002, 4 uses 1003, and 5 has none.
        Loader.fresh("""
                {"hsbp_schuseobj": [{"id": 1010, "number": "CTT"}],
                 "sch_schedule": [{"id": "1001", "number": "S01", "name": "月度"}, {"id": "1002", "number": "S02"}, {"id": "1003", "number": "S03"}],
                 "hsbs_schplancfg": [{"id": 903, "number": "SCH03", "schedule": "1003", "useobj": 1010}],
                 "hsas_caltasknewtpl": [{"id": 1, "schedule": "1001"}, {"id": 2, "schedule": "1001"}, {"id": 3, "schedule": "1002"},
                                        {"id": 4, "schedule": "1003"}, {"id": 5}]}
                """);
        // The second run must find the configs created by the first and add none, so both runs see
        // three configs.
        for (int run = 0; run < 2; run++) {
            Host.runTask(SchConfigCreateUTask.class.getName(), "{}");
            assertEquals(3, Store.get().loadAll("hsbs_schplancfg").size());
            // Templates 1 and 2 share one new config named after schedule 1001. Template 3 gets
            // S02, with its number as the name. Template 4 keeps SCH03, and template 5 joins to no
            // config.
            assertEquals(List.of("1:S01/月度", "2:S01/月度", "3:S02/S02", "4:SCH03/", "5:/"), Store.get().rows("swc",
                    "SELECT CONCAT(t.fid, ':', c.fnumber, '/', c.fname) FROM t_hsas_caltasknewtpl t LEFT JOIN t_hsbs_schplancfg c ON c.fid = t.fschconfigid ORDER BY t.fid")
                    .stream().map(row -> String.valueOf(row.values().iterator().next())).collect(Collectors.toList()));
        }
        // After running, the task's job row is disabled.
        assertEquals("false", Store.get().loadAll("sch_job").get(0).getString("enable"));
    }
}
