/*
 * Exercises FetchConfigHelper against a data set that is reloaded before every test. The data
 * holds configs 10 and 11, custom config 20, fetch items 1 to 3, link rows 101 to 103 that tie
 * items to configs, and match entries that point items at each other. The tests cover lookup by
 * dimensionality, the check that an item is already used elsewhere, cycle detection over match
 * entries, replacing a config's link rows on save, and enabling or deleting link rows by config.
 */
package kd.swc.hsbs.business.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import standin.data.Loader;
import standin.data.Store;

class FetchConfigLookupTest {
    @BeforeEach
    void load() {
        // Link 101 ties item 1 to config 10, link 102 ties item 2 to custom config 20 with config
        // type "2", and link 103 ties item 3 to config 11. Match entry 501 leads from item 1 to
        // item 2, and 502 leads from item 2 back to item 1.
        Loader.fresh("""
                {"$context": {"userId": 7},
                 "hsbs_fetchconfig": [{"id": 10, "name": "Cfg10", "enable": "1", "calculationfetch": true, "dimensionality": "1"},
                                      {"id": 11, "name": "Cfg11", "enable": "1", "calculationfetch": false, "dimensionality": "2"}],
                 "hsbs_custfetchconfig": [{"id": 20, "name": "Plug20", "enable": "1", "dimensionality": "1"}],
                 "hsbs_fetchitem": [{"id": 1, "name": "Base pay", "uniquecode": "I1"}, {"id": 2, "name": "Bonus", "uniquecode": "I2"},
                                    {"id": 3, "name": "Tax", "uniquecode": "I3"}],
                 "hsbs_fetchconfigitem": [{"id": 101, "fetchconfig": 10, "fetchitem": 1, "enable": "1", "configtype": "0", "fetchfieldentry": 501},
                                          {"id": 102, "custfetchconfig": 20, "fetchitem": 2, "enable": "1", "configtype": "2", "fetchfieldentry": 502},
                                          {"id": 103, "fetchconfig": 11, "fetchitem": 3, "enable": "1", "configtype": "0"}],
                 "t_hsbs_calitemmatchentry": [{"id": 501, "matchfetchitem": 1, "itemtype": "4", "fetchitementry": 2},
                                              {"id": 502, "matchfetchitem": 2, "itemtype": "4", "fetchitementry": 1}]}
                """);
    }

    @Test
    void itemsByDimensionality() {
        assertEquals(List.of(2L, 3L), FetchConfigHelper.getRelatedFetchItemIdByDimensionality("0"));
        assertEquals(List.of(1L, 2L), FetchConfigHelper.getRelatedFetchItemIdByDimensionality("1"));
    }

    @Test
    void itemUsedByAnotherConfigIsNamed() {
        // Item 2 is also linked through custom config 20, so checking items 1 and 2 for config 10
        // gives code "3" with Bonus named. Item 1 alone, linked only to config 10, gives "0".
        FetchItemCheckResultVo result = FetchConfigHelper.checkBatchFetchItemEnableByIds(List.of(1L, 2L), 10L);
        assertEquals("3", result.getCode());
        assertEquals(List.of("Bonus"), result.getNames());
        assertEquals("0", FetchConfigHelper.checkBatchFetchItemEnableByIds(List.of(1L), 10L).getCode());
    }

    @Test
    void itemChainCycleThroughMatchEntries() {
        // The chain runs from item 1 through entry 501 to item 2, then through entry 502 back to
        // item 1, so the walk revisits its start and reports code "1".
        FetchItemCheckResultVo result = FetchConfigHelper.checkFetchItemCycle(1L, new ArrayList<>());
        assertEquals("1", result.getCode());
    }

    @Test
    void savedLinkRowsReplaceTheConfigsRowsAndCarryTheUser() {
        FetchConfigHelper.saveFetchConfigItem(List.of(
                Map.of("fetchConfigId", 30L, "fetchFieldEntryId", 601L, "fetchitem", 1L, "enable", "1", "configType", "1"),
                Map.of("fetchConfigId", 30L, "fetchFieldEntryId", 602L, "fetchitem", 2L, "enable", "1", "configType", "1")));
        // The second save for config 30 replaces the two rows of the first, so only item 3's row
        // remains. Its creator is user 7 from the loaded context.
        FetchConfigHelper.saveFetchConfigItem(List.of(
                Map.of("fetchConfigId", 30L, "fetchFieldEntryId", 603L, "fetchitem", 3L, "enable", "1", "configType", "1")));
        // Saved rows carry config 30 in the resultfetchconfig field, so that is the field filtered
        // on.
        List<DynamicObject> rows = Store.get().loadAll("hsbs_fetchconfigitem").stream()
                .filter(row -> row.getLong("resultfetchconfig_id") == 30L).collect(Collectors.toList());
        assertEquals(1, rows.size());
        assertEquals(3L, rows.get(0).getLong("fetchitem.id"));
        assertEquals(7L, rows.get(0).getLong("creator_id"));
    }

    @Test
    void enableUpdateAndDeleteWorkOnTheConfigsRows() {
        // Only the link rows of configs 10 and 11 are touched: row 101 turns "0", while row 102,
        // owned by custom config 20, stays "1".
        FetchConfigHelper.updateFetchConfigItemEnable("0", List.of(10L, 11L), "0");
        assertEquals("0", Store.get().loadById("hsbs_fetchconfigitem", 101L).getString("enable"));
        assertEquals("1", Store.get().loadById("hsbs_fetchconfigitem", 102L).getString("enable"));
        // The call is expected to return false here, yet rows 101 and 103 of configs 10 and 11 are
        // still removed, leaving only 102.
        assertFalse(FetchConfigHelper.deleteFetchConfig(List.of(10L, 11L), "0"));
        assertEquals(List.of(102L), Store.get().loadAll("hsbs_fetchconfigitem").stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
