/*
 * Drives FileServiceHelper through the stored entities that set up a salary-file detail page.
 * genSalaryFileRelateSet writes a display setting and possibly a parameter whitelist for a page,
 * genRelatePanelSet derives a relate panel from such a setting, and reOrderSalaryFileRelateSet
 * rewrites indexes and visibility. Each test loads a small data set, calls the helper and reads
 * the written rows back through Store, comparing the returned preset ids with what was written.
 * Repeat calls check that a page already set up gets nothing new.
 */
package kd.swc.hsbs.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.data.Loader;
import standin.data.Store;

class FileServiceHelperTest {
    @BeforeEach
    void load() {
        // The context user id 7 becomes the creator, and the two existing settings on entity type
        // 1010 hold indexes 1030 and 1020, from which the next index is derived.
        Loader.fresh("""
                {"$context": {"userId": 7},
                 "bos_entityobject": [{"id": "hsas_bonus", "number": "hsas_bonus", "name": "奖金"},
                                      {"id": "hsas_salaryfile", "number": "hsas_salaryfile", "name": "薪资档案"}],
                 "bos_devportal_bizapp": [{"id": 31, "number": "hsas"}],
                 "hsbs_entitytype": [{"id": 1010, "relatepageinfo": "hsas_salaryfile"}],
                 "hsbs_filedetaildisplayset": [{"id": 1, "pagenumber": "hsas_a", "entitytype": 1010, "index": 1030},
                                               {"id": 2, "pagenumber": "hsas_b", "entitytype": 1010, "index": 1020}],
                 "hsbs_relatepanelset": [{"id": 7001, "index": 5, "enable": "1"}, {"id": 7002, "index": 6, "enable": "0"}]}
                """);
    }

    /**
     * Builds a request map from alternating key and value arguments; each even position must be a
     * String key.
     */
    private static Map<String, Object> param(Object... pairs) {
        Map<String, Object> param = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            param.put((String) pairs[i], pairs[i + 1]);
        }
        return param;
    }

    /**
     * Returns the first display setting for the page, failing with NoSuchElementException when
     * there is none.
     */
    private static DynamicObject displaySet(String page) {
        return Store.get().loadAll("hsbs_filedetaildisplayset").stream()
                .filter(row -> page.equals(row.getString("pagenumber"))).findFirst().orElseThrow();
    }

    @Test
    void relateSetGetsADisplaySettingAndAWhitelistOnce() {
        // showtype 2 comes back as dataquerytype "2".
        Map<String, Object> result = FileServiceHelper.genSalaryFileRelateSet(
                param("pagenumber", "hsas_bonus", "entitytype", "hsas_salaryfile", "showtype", "2"));
        DynamicObject set = displaySet("hsas_bonus");
        DynamicObject white = Store.get().loadAll("hbss_paramwhitelist").get(0);
        assertEquals(Map.of("success", true, "data", Map.of("presetDataMap", Map.of(
                "hsbs_filedetaildisplayset", List.of(set.getLong("id")), "hbss_paramwhitelist", List.of(white.getLong("id"))))), result);
        // Index 1040 is the highest existing index, 1030, plus 10; the flex key is the page number
        // without its underscore plus "flex", and the flex name is the entity name of hsas_bonus.
        assertEquals(List.of(1040, "hsasbonusflex", "奖金", "salaryfile", "hsbp_filemultidata_list", "2", 7L, "1"),
                List.of(set.getInt("index"), set.getString("pageembedflexkey"), set.getString("pageembedflexname"),
                        set.getString("mainpropkey"), set.getString("listformid"), set.getString("dataquerytype"),
                        set.getLong("creator_id"), set.getString("enable")));
        // The whitelist links the page to hsas_salaryfile under app 31, the app numbered hsas.
        assertEquals(List.of("hsas_bonus", 31L, "hsas_salaryfile"),
                List.of(white.getString("basedata"), white.getLong("app_id"), white.getString("refbasedata")));
        assertEquals(List.of("audit", "enable", "log"), white.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("paramtype")).collect(Collectors.toList()));

        // A second call for the same page returns an empty preset map and writes no row, leaving
        // the two loaded settings plus one.
        assertEquals(Map.of("presetDataMap", Map.of()), FileServiceHelper.genSalaryFileRelateSet(
                param("pagenumber", "hsas_bonus", "entitytype", "hsas_salaryfile", "showtype", "2")).get("data"));
        assertEquals(3, Store.get().loadAll("hsbs_filedetaildisplayset").size());
    }

    @Test
    void withoutPageNothingIsWrittenAndAFirstSettingStartsAtThousand() {
        // Without pagenumber the data map is empty and the setting count stays at two.
        assertEquals(Map.of("success", true, "data", Map.of()), FileServiceHelper.genSalaryFileRelateSet(param("showtype", "2")));
        assertEquals(2, Store.get().loadAll("hsbs_filedetaildisplayset").size());

        // With both loaded settings deleted, there is no index left to build on.
        Store.get().delete("hsbs_filedetaildisplayset", List.of(1L, 2L));
        // Once a parameter config for hsas_bonus exists, no whitelist is written, so only the
        // display setting appears in the preset map.
        Loader.load("""
                {"hbss_parameterconfig": [{"basedatafield": "hsas_bonus"}]}
                """);
        Map<String, Object> data = (Map<String, Object>) FileServiceHelper.genSalaryFileRelateSet(param("pagenumber", "hsas_bonus",
                "entitytype", "hsas_salaryfile", "mainpropkey", "salaryfile", "pageembedflexname", "Bonus")).get("data");
        assertEquals(List.of("hsbs_filedetaildisplayset"), List.copyOf(((Map<String, Object>) data.get("presetDataMap")).keySet()));
        // The first setting gets index 1000, and the passed pageembedflexname replaces the entity
        // name.
        assertEquals(List.of(1000, "Bonus"), List.of(displaySet("hsas_bonus").getInt("index"),
                displaySet("hsas_bonus").getString("pageembedflexname")));
        assertTrue(Store.get().loadAll("hbss_paramwhitelist").isEmpty());
    }

    @Test
    void relatePanelFollowsTheDisplaySetting() {
        // No showtype or mainpropkey is passed, yet the panel still gets mainpropname salaryfile.
        FileServiceHelper.genSalaryFileRelateSet(param("pagenumber", "hsas_bonus", "entitytype", "hsas_salaryfile"));
        Map<String, Object> preset = new HashMap<>();
        FileServiceHelper.genRelatePanelSet(displaySet("hsas_bonus"), preset);
        // The second call finds the panel already there and adds neither a row nor a second id.
        FileServiceHelper.genRelatePanelSet(displaySet("hsas_bonus"), preset);
        List<DynamicObject> panels = Store.get().loadAll("hsbs_relatepanelset");
        DynamicObject panel = panels.get(panels.size() - 1);
        assertEquals(Map.of("hsbs_relatepanelset", List.of(panel.getLong("id"))), preset);
        assertEquals(3, panels.size());
        // The name is the entity name with a fixed suffix, the url is the entity type's
        // relatepageinfo plus "side", and index 1040 is the display setting's index, not one after
        // the panels' 5 and 6.
        assertEquals(List.of("hsas_bonus", "奖金历史", "hsas_salaryfileside", "3", "salaryfile", "C", "1", 1010L, 1040),
                List.of(panel.getString("pageinfo_id"), panel.getString("name"), panel.getString("url"), panel.getString("pagetype"),
                        panel.getString("mainpropname"), panel.getString("status"), panel.getString("enable"),
                        panel.getLong("entitytype_id"), panel.getInt("index")));
    }

    @Test
    void aPageWithOnlyBizdatastatusGetsNoPanel() {
        // hsas_bizbonus has no entity object row, yet a display setting is written for it, since
        // displaySet below finds one.
        FileServiceHelper.genSalaryFileRelateSet(param("pagenumber", "hsas_bizbonus", "entitytype", "hsas_salaryfile"));
        Map<String, Object> preset = new HashMap<>();
        FileServiceHelper.genRelatePanelSet(displaySet("hsas_bizbonus"), preset);
        // No panel is written, so the preset map stays empty and the panel count stays at two.
        assertEquals(Map.of(), preset);
        assertEquals(2, Store.get().loadAll("hsbs_relatepanelset").size());
    }

    @Test
    void reorderSetsTenfoldIndexAndHides() {
        // Keys are panel ids: 7001 gets a new index and is hidden, while 7002 carries neither
        // field.
        Map<Long, Map<String, Object>> data = Map.of(7001L, Map.of("index", 3, "ishide", true), 7002L, Map.of());
        Map<String, Object> result = FileServiceHelper.reOrderSalaryFileRelateSet(param("configType", "relatepanelset", "data", data));
        assertEquals(List.of(7001L, 7002L), ((Map<String, List<Long>>) result.get("data")).get("hsbs_relatepanelset"));
        // Index 3 is stored as 30 and hiding sets enable to "0"; the empty entry for 7002 ends at
        // index 10 and stays enabled.
        assertEquals(List.of(30, "0", 10, "1"), List.of(Store.get().loadById("hsbs_relatepanelset", 7001L).getInt("index"),
                Store.get().loadById("hsbs_relatepanelset", 7001L).getString("enable"),
                Store.get().loadById("hsbs_relatepanelset", 7002L).getInt("index"),
                Store.get().loadById("hsbs_relatepanelset", 7002L).getString("enable")));

        // Without configType the ids refer to display settings, and hiding is stored in the
        // boolean ishide rather than in enable.
        FileServiceHelper.reOrderSalaryFileRelateSet(param("data", Map.of(2L, Map.of("index", 1, "ishide", true))));
        assertEquals(List.of(10, true), List.of(displaySet("hsas_b").getInt("index"), displaySet("hsas_b").getBoolean("ishide")));
    }
}
