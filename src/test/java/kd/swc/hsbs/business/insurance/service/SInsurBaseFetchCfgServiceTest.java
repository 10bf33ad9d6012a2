/*
 * Checks the lookups and validation in SInsurBaseFetchCfgService for base fetch configs, which
 * point to base fetch items by id or by name. The tests cover mapping configs to item details,
 * filling item ids from names, rejecting a second config for the same country and item, and
 * picking the current version per boid. Each test builds its data with Loader.fresh from the
 * shared ITEMS fragment plus its own configs.
 */
package kd.swc.hsbs.business.insurance.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import standin.data.Loader;
import standin.data.Store;

class SInsurBaseFetchCfgServiceTest {
    /**
     * A JSON fragment without braces, spliced after "{" in each test; only item 501 has a status,
     * and country 1 is the only country.
     */
    private static final String ITEMS = """
            "sitbs_basefetchitem": [{"id": 500, "number": "BF00", "name": "Base salary"}, {"id": 501, "number": "BF01", "name": "Avg wage", "status": "C"},
                 {"id": 502, "number": "BF02", "name": "Min wage"}],
            "bd_country": [{"id": 1, "number": "CN"}]""";

    @Test
    void itemLookupsByConfigStatusAndName() {
        Loader.fresh("{" + ITEMS + """
                , "hsbs_sinsbsfetchcfg": [{"id": 11, "number": "CFG01", "basefetchitem": 501}, {"id": 12, "number": "CFG02", "basefetchitem": 502},
                 {"id": 13, "number": "CFG03", "basefetchitem": 599}]}
                """);
        // Results are keyed by config id as a string and hold the item id as a string; config 13
        // points at the unknown item 599 and is left out.
        assertEquals(Map.of("11", Map.of("number", "BF01", "name", "Avg wage", "id", "501"), "12", Map.of("number", "BF02", "name", "Min wage", "id", "502")),
                SInsurBaseFetchCfgService.getBaseFetchItemInfoByCfg(List.of(11L, 12L, 13L), 1));
        // The third argument "number" keys the result by config number instead of by id.
        assertEquals(Map.of("CFG02", Map.of("number", "BF02", "name", "Min wage", "id", "502")),
                SInsurBaseFetchCfgService.getBaseFetchItemDetailByCfg(List.of(12L), 1, "number"));
        assertEquals(Map.of(), SInsurBaseFetchCfgService.getBaseFetchItemInfoByCfg(List.of(99L), 1));
        // Sorted through a TreeSet because the key order is not fixed; with an empty list and 0,
        // all three items come back.
        assertEquals(List.of(500L, 501L, 502L),
                new ArrayList<>(new java.util.TreeSet<>(SInsurBaseFetchCfgService.getBaseFetchItemInfoByStatus(List.of(), 0).keySet())));
        // This lookup returns a table whose row for each name holds the id as a long and an absent
        // enable as "".
        assertEquals(Map.of("name", "Avg wage", "number", "BF01", "id", 501L, "status", "C", "enable", ""),
                SInsurBaseFetchCfgService.getBaseFetchItemInfoByName(List.of("Avg wage")).row("Avg wage"));
    }

    @Test
    void itemNamesOnConfigsBecomeItemIds() {
        Loader.fresh("{" + ITEMS + """
                , "hsbs_sinsbsfetchcfg": [{"id": 11, "name": "Cfg A", "basefetchitemname": "Avg wage"}, {"id": 12, "name": "Cfg B", "basefetchitemname": "Gone"}]}
                """);
        List<DynamicObject> configs = Store.get().loadAll("hsbs_sinsbsfetchcfg");
        SInsurBaseFetchCfgService.updateBaseFetchItem(configs,
                SInsurBaseFetchCfgService.getBaseFetchItemInfoByName(List.of("Avg wage", "Gone")));
        // The name that matches no item leaves basefetchitem at 0.
        assertEquals(List.of(501L, 0L), configs.stream().map(config -> config.getLong("basefetchitem")).collect(Collectors.toList()));
    }

    /**
     * stored is spliced before the three checked configs, so it must end with a comma; only
     * configs with an id above 20 are checked, so a stored config 20 acts only as existing data.
     * Each duplicate is reported as "name: message".
     */
    private static List<String> duplicates(String stored, String operation) {
        Loader.fresh("{" + ITEMS + """
                , "hsbs_sinsbsfetchcfg": [%s
                 {"id": 21, "boid": 101, "country": 1, "basefetchitem": 500, "status": "C", "name": "Cfg A"},
                 {"id": 22, "boid": 102, "country": 1, "basefetchitem": 500, "status": "A", "name": "Cfg B"},
                 {"id": 23, "boid": 103, "country": 1, "basefetchitem": 501, "status": "C", "name": "Cfg C"}]}
                """.formatted(stored));
        ExtendedDataEntity[] entities = Store.get().loadAll("hsbs_sinsbsfetchcfg").stream().filter(cfg -> cfg.getLong("id") > 20)
                .map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        return SInsurBaseFetchCfgService.getRepetitiveExtendedDataEntity(entities, operation).entrySet().stream()
                .map(entry -> entry.getKey().getDataEntity().getString("name") + ": " + entry.getValue()).collect(Collectors.toList());
    }

    /**
     * %s takes the name of the config that already holds the country and item.
     */
    private static final String TAKEN = "基数取数项目“Base salary”已在社保基数取数配置“%s”中配置，同一国家/地区下不能重复配置。";

    @Test
    void sameCountryAndItemIsRejectedWithTheHoldingConfig() {
        String old = """
                {"id": 20, "boid": 90, "country": 1, "basefetchitem": 500, "status": "C", "enable": "1", "iscurrentversion": true, "name": "Old"},""";
        // On save, the existing config 20 causes no report.
        assertEquals(List.of(), duplicates(old, "save"));
        // Cfg A and Cfg B share country 1 and item 500; only Cfg B, with status A, is reported,
        // against Cfg A, while Cfg C with item 501 is not.
        assertEquals(List.of("Cfg B: " + TAKEN.formatted("Cfg A")), duplicates("", "changesave"));
        assertEquals(List.of("Cfg B: " + TAKEN.formatted("Cfg A")), duplicates("", "enable"));
        // With a current, enabled config 20 for the same pair, both new configs are reported
        // against it instead.
        assertEquals(List.of("Cfg A: " + TAKEN.formatted("Old"),
                "Cfg B: " + TAKEN.formatted("Old")), duplicates(old, "enable"));
        // an old version no longer holds the pair
        assertEquals(duplicates("", "enable"), duplicates(old.replace("\"iscurrentversion\": true", "\"iscurrentversion\": false"), "enable"));
    }

    @Test
    void currentVersionPerBoid() {
        // Only id 1 is marked current; boid 101 also has a second version and boid 102 has none.
        Loader.fresh("""
                {"hsbs_sinsbsfetchcfg": [{"id": 1, "boid": 101, "iscurrentversion": true}, {"id": 2, "boid": 101}, {"id": 3, "boid": 102}]}
                """);
        Map<Long, DynamicObject> current = SInsurBaseFetchCfgService.getModifyNotAllowedCfgData(List.of(101L, 102L));
        // boid 102 has no current version and is absent from the map.
        assertEquals(Map.of(101L, 1L), current.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getLong("id"))));
    }
}
