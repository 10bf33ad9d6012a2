/*
 * Exercises FetchConfigHelper's checks against rows loaded per test: chains of configurations in
 * which each one references items that another produces, loops between items, the grammar of
 * condition expressions, required condition fields, the replacement of link rows, reference
 * messages, area and country fit, and small lookups. The result codes seen here are "0" for no
 * problem, "1" for a cycle, "2" for a chain that is too deep, "3" for an item that another
 * configuration also uses and "4" for a referenced item that nothing produces.
 */
package kd.swc.hsbs.business.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.enums.ResultFetchStrategyEnum;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import standin.data.Loader;
import standin.data.Store;

class FetchConfigChecksTest {
    /**
     * Items shared by several tests; Zed (id 9, code Z) is owned by no configuration anywhere in
     * this class.
     */
    private static final String ITEMS = """
            "hsbs_fetchitem": [{"id": 1, "name": "A", "uniquecode": "A"}, {"id": 2, "name": "B", "uniquecode": "B"},
                 {"id": 3, "name": "C", "uniquecode": "C"}, {"id": 4, "name": "D", "uniquecode": "D"},
                 {"id": 5, "name": "E", "uniquecode": "E"}, {"id": 9, "name": "Zed", "uniquecode": "Z"}]""";

    /** Plain configs 10..13 with the given item codes; A..E are produced by 11, 12, 13, 10 and the disabled 14. */
    private static FetchItemCheckResultVo configCycle(String codes10, String codes11, String codes12, String codes13) {
        // Only the compare values of configs 10 to 13 change between calls; the ownership rows
        // stay fixed, so each code string decides which config the walk moves to next, and the
        // walk always starts at config 10.
        Loader.fresh("{" + ITEMS + """
                , "hsbs_fetchconfig": [
                 {"id": 10, "name": "Cfg10", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "%s"}]},
                 {"id": 11, "name": "Cfg11", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "%s"}]},
                 {"id": 12, "name": "Cfg12", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "%s"}]},
                 {"id": 13, "name": "Cfg13", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "%s"}]},
                 {"id": 14, "name": "Cfg14", "enable": "0", "relationentity": [{"valuetype": "3", "comparevalue": "A"}]}],
                 "hsbs_fetchconfigitem": [{"fetchconfig": 11, "fetchitem": 1, "enable": "1", "configtype": "0"},
                 {"fetchconfig": 12, "fetchitem": 2, "enable": "1", "configtype": "0"},
                 {"fetchconfig": 13, "fetchitem": 3, "enable": "1", "configtype": "0"},
                 {"fetchconfig": 10, "fetchitem": 4, "enable": "1", "configtype": "0"},
                 {"fetchconfig": 14, "fetchitem": 5, "enable": "1", "configtype": "0"}]}
                """.formatted(codes10, codes11, codes12, codes13));
        return FetchConfigHelper.checkFetchConfigCycle(10L);
    }

    @Test
    void configCycleRules() {
        // A leads to 11, B to 12, and D to 10 again, so the names give the path in walk order up
        // to the return to the start.
        FetchItemCheckResultVo cycle = configCycle("A", "B", "D", "");
        assertEquals("1", cycle.getCode());
        assertEquals(List.of("Cfg10", "Cfg11", "Cfg12"), cycle.getNames());
        // Z is referenced directly by the starting config and has no producer, so the result is
        // code "4" naming the item instead of a config.
        FetchItemCheckResultVo unlinked = configCycle("A;Z", "", "", "");
        assertEquals("4", unlinked.getCode());
        assertEquals(List.of("Zed"), unlinked.getNames());
        // The walk goes 10, 11, 12, 13 and then A leads back to 11, which is a repeat though not
        // of the start; every config on the path is named, including Cfg10.
        FetchItemCheckResultVo repeat = configCycle("A", "B", "C", "A");
        assertEquals("1", repeat.getCode());
        assertEquals(List.of("Cfg10", "Cfg11", "Cfg12", "Cfg13"), repeat.getNames());
        // 10 -> 11 -> {12, 13} and 12 -> 13: two branches meeting is no cycle; disabled 14 is not walked
        assertEquals("0", configCycle("A", "B;C", "C", "E").getCode());
        // a code nothing produces, below the first level, ends its branch
        assertEquals("0", configCycle("A", "Z", "", "").getCode());
        // With no compare values, config 10 references nothing and the walk stops at once.
        assertEquals("0", configCycle("", "", "", "").getCode());
    }

    /** Enabled plain configs, each referencing the item owned by the next one; the last references none. */
    private static FetchItemCheckResultVo chainCycle(long... ids) {
        StringBuilder items = new StringBuilder();
        StringBuilder configs = new StringBuilder();
        StringBuilder links = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            String sep = i == 0 ? "" : ",";
            items.append(sep).append("{\"id\": %d, \"name\": \"I%d\", \"uniquecode\": \"I%d\"}".formatted(ids[i], ids[i], ids[i]));
            links.append(sep).append("{\"fetchconfig\": %d, \"fetchitem\": %d, \"enable\": \"1\", \"configtype\": \"0\"}".formatted(ids[i], ids[i]));
            // The last config gets an empty relationentity array, which ends the path.
            String entries = i + 1 < ids.length ? "{\"valuetype\": \"3\", \"comparevalue\": \"I%d\"}".formatted(ids[i + 1]) : "";
            configs.append(sep).append("{\"id\": %d, \"name\": \"Cfg%d\", \"enable\": \"1\", \"relationentity\": [%s]}".formatted(ids[i], ids[i], entries));
        }
        Loader.fresh("{\"hsbs_fetchitem\": [" + items + "], \"hsbs_fetchconfig\": [" + configs + "], \"hsbs_fetchconfigitem\": [" + links + "]}");
        return FetchConfigHelper.checkFetchConfigCycle(ids[0]);
    }

    @Test
    void configChainRepeatsAndDepth() {
        // id 1 is not on the path "10"
        assertEquals("0", chainCycle(10, 1, 7).getCode());
        // a path of six configurations is too deep, one of five is not
        assertEquals("2", chainCycle(1100, 1101, 1102, 1103, 1104, 1105).getCode());
        // Five levels pass and six fail, so any change to the depth limit shows between these two
        // asserts.
        assertEquals("0", chainCycle(1100, 1101, 1102, 1103, 1104).getCode());
    }

    @Test
    void itemCycleNamesThePlainConfigsLinkedOrReferencing() {
        // Item 1 is linked to CfgA and item 2 to Plug20, and match entries 501 and 502 tie the two
        // items to each other in a loop. CfgC references I2 through its compare value, which holds
        // an I6 that matches no item.
        Loader.fresh("""
                {"hsbs_fetchconfig": [{"id": 10, "name": "CfgA", "enable": "1"},
                 {"id": 12, "name": "CfgC", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "I2;I6"}]}],
                 "hsbs_custfetchconfig": [{"id": 20, "name": "Plug20", "enable": "1"}],
                 "hsbs_fetchitem": [{"id": 1, "name": "Base pay", "uniquecode": "I1"}, {"id": 2, "name": "Bonus", "uniquecode": "I2"}],
                 "hsbs_fetchconfigitem": [{"fetchconfig": 10, "fetchitem": 1, "enable": "1", "configtype": "0", "fetchfieldentry": 501},
                 {"custfetchconfig": 20, "fetchitem": 2, "enable": "1", "configtype": "2", "fetchfieldentry": 502}],
                 "t_hsbs_calitemmatchentry": [{"id": 501, "matchfetchitem": 1, "itemtype": "4", "fetchitementry": 2},
                 {"id": 502, "matchfetchitem": 2, "itemtype": "4", "fetchitementry": 1}]}
                """);
        // Starting from item 1, the loop through item 2 gives code "1".
        FetchItemCheckResultVo cycle = FetchConfigHelper.checkFetchItemCycle(1L, new ArrayList<>());
        assertEquals("1", cycle.getCode());
        // Plug20 is a plugin config and is not named, while both plain configs are; the names are
        // sorted because the test does not rely on their order.
        assertEquals(List.of("CfgA", "CfgC"), cycle.getNames().stream().sorted().collect(Collectors.toList()));
    }

    /**
     * Stores one config whose relation rows carry the given condition numbers and returns that
     * collection as read back from the store.
     */
    private static DynamicObjectCollection conditions(String... numbers) {
        StringBuilder rows = new StringBuilder();
        for (String number : numbers) {
            rows.append(rows.length() == 0 ? "" : ",").append("{\"conditionnumber\": \"").append(number).append("\"}");
        }
        Loader.fresh("{\"hsbs_fetchconfig\": [{\"id\": 1, \"relationentity\": [" + rows + "]}]}");
        return Store.get().loadById("hsbs_fetchconfig", 1L).getDynamicObjectCollection("relationentity");
    }

    @Test
    void conditionExpressionRules() {
        // Codes 1, 2 and 3 are the only valid operands in the cases below.
        DynamicObjectCollection codes = conditions("1", "2", "3");
        Map<String, String> cases = new java.util.LinkedHashMap<>();
        // Valid expressions give an empty string, with or without outer brackets.
        cases.put("(1 AND 2) OR 3", "");
        cases.put("((1 OR 2) AND 3)", "");
        cases.put("", "请填写条件表达式。");
        // Every entry code must appear in the expression; the missing 3 is named.
        cases.put("1 AND 2", "条件逻辑表达式有误，未包含以下分录编码：3。");
        // Unknown tokens are listed in the order they appear, joined by a comma: 4 and then XOR.
        cases.put("1 AND 2 OR 4 XOR 3", "以下关键词或条件分录编码不存在：4,XOR。");
        // One more opening bracket than closing bracket is caught as a count mismatch before any
        // position check.
        cases.put("(1 AND 2 OR 3", "条件表达式中的括号数量不匹配。");
        // The counts match here, but a closing bracket comes before its opening one.
        cases.put("1) AND (2 OR 3", "条件逻辑表达式有误，括号位置有误。");
        // A full-width opening bracket gets its own message rather than an unknown-token one.
        cases.put("（1 AND 2) OR 3", "请使用英文括号，条件表达式有误。");
        // Brackets with no code inside are rejected.
        cases.put("( )", "条件表达式有误，不包含条件编码。");
        cases.put("AND 1 AND 2 OR 3", "条件表达式不得以关键词开头或结尾。");
        // AND followed directly by OR has no code between them.
        cases.put("1 AND OR 2 3", "条件逻辑表达式有误，连接关键词之间没有条件编码。");
        // 1 and 2 stand next to each other with no keyword between them.
        cases.put("1 2 AND 3", "条件逻辑表达式有误，条件编码之间没有连接关键词。");
        // brackets are tokens whether or not spaces surround them
        cases.put("(1) AND 2 OR 3", "条件逻辑表达式有误，括号位置有误。");
        // A closing bracket right after AND is rejected as a bracket beside a keyword.
        cases.put("(1 AND)2 OR 3", "条件逻辑表达式有误，括号不能和连接关键词相邻。");
        // The expression is passed as the assert message, so a failure names the case that broke.
        cases.forEach((text, message) -> assertEquals(message, FetchConfigHelper.checkConditionLogic(text, codes), text));
        // a code is used only as a whole token
        assertEquals("条件逻辑表达式有误，未包含以下分录编码：1。",
                FetchConfigHelper.checkConditionLogic("10 AND 2", conditions("1", "2", "10")));
    }

    @Test
    void emptyConditionFieldsAreNamedPerRow() {
        // Row 1 uses "is null" and needs no further field, row 2 lacks a value type and a compare
        // value, row 3 is complete, and row 4 lacks the condition field.
        Loader.fresh("""
                {"hsbs_fetchconfig": [{"id": 1, "relationentity": [
                 {"comparetype": "is null"},
                 {"comparetype": "=", "condition": "age", "valuetype": "", "comparevalue": ""},
                 {"comparetype": "=", "condition": "age", "valuetype": "1", "comparevalue": "3"},
                 {"comparetype": ">", "valuetype": "1", "comparevalue": "3"}]}]}
                """);
        // Rows are counted from 1, the messages are joined with CRLF, and fields are named in the
        // order value type, then compare value.
        assertEquals("请填写关联信息第2行以下字段：值类型，比较值。\r\n请填写关联信息第4行以下字段：条件字段。",
                FetchConfigHelper.checkConditionEntryMustImput(
                        Store.get().loadById("hsbs_fetchconfig", 1L).getDynamicObjectCollection("relationentity")));
    }

    @Test
    void replacedLinkRowsAndUsedItemsByEntryAndConfig() {
        // Plugin 20 links items A and B through entries 501 and 502, plugin 21 also links B, and
        // result config 30 has a single link row with enable "0".
        Loader.fresh("{" + ITEMS + """
                , "hsbs_custfetchconfig": [{"id": 20, "name": "Plug20", "enable": "1"}, {"id": 21, "name": "Plug21", "enable": "1"}],
                 "hsbs_fetchconfigitem": [{"id": 101, "custfetchconfig": 20, "fetchitem": 1, "enable": "1", "configtype": "2", "fetchfieldentry": 501},
                 {"id": 102, "custfetchconfig": 20, "fetchitem": 2, "enable": "1", "configtype": "2", "fetchfieldentry": 502},
                 {"id": 103, "custfetchconfig": 21, "fetchitem": 2, "enable": "1", "configtype": "2", "fetchfieldentry": 503},
                 {"id": 104, "resultfetchconfig": 30, "fetchitem": 3, "enable": "0", "configtype": "1"}]}
                """);
        // Of plugin 20's entries, only B is also linked by another config (row 103), so the code
        // is "3" and only B is named.
        FetchItemCheckResultVo used = FetchConfigHelper.checkBatchFetchItemEnableByEntryIds(List.of(501L, 502L), 20L);
        assertEquals("3", used.getCode());
        assertEquals(List.of("B"), used.getNames());
        // Plugin 20's items are joined with a full-width comma.
        assertEquals("A，B", FetchConfigHelper.checkConfigFetchItemEnable(20L, "2"));
        // Config 30's only link row is disabled, and the answer is empty.
        assertEquals("", FetchConfigHelper.checkConfigFetchItemEnable(30L, "1"));

        // Config 20's rows 101 and 102 give way to one new row for item D through entry 601; the
        // "configType" key is spelled with a capital T here.
        FetchConfigHelper.updateFetchConfigItem(List.of(
                Map.of("custfetchconfig", 20L, "fetchfieldentry", 601L, "fetchitem", 4L, "enable", "1", "configType", "2")), "custfetchconfig");
        FetchConfigHelper.deleteResultFetchConfigItem(30L);
        // What remains is row 103 of plugin 21 followed by the new row, so both the replacement
        // and the deletion for config 30 took effect.
        List<DynamicObject> rows = Store.get().loadAll("hsbs_fetchconfigitem");
        assertEquals(List.of(103L, 4L), List.of(rows.get(0).getLong("id"), rows.get(1).getLong("fetchitem_id")));
        assertEquals(20L, rows.get(1).getLong("custfetchconfig_id"));
        // Item D is linked by no other config, so its entry gives "0".
        assertEquals("0", FetchConfigHelper.checkBatchFetchItemEnableByEntryIds(List.of(601L), 20L).getCode());
    }

    @Test
    void quoteMessagesNameEachReferencingConfig() {
        // Item A is referenced by CfgX's compare value, by Plug20's input row of item type "2" and
        // by R1's start item. R2 is disabled, and Plug20's item-type "1" input row points at C.
        Loader.fresh("{" + ITEMS + """
                , "hsbs_fetchconfig": [{"id": 10, "name": "CfgX", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "A"}]}],
                 "hsbs_custfetchconfig": [{"id": 20, "name": "Plug20", "enable": "1", "inputfieldentry": [
                 {"inputparamitemtype": "2", "inputparamfetchitem": 1}, {"inputparamitemtype": "1", "inputparamfetchitem": 3}]}],
                 "hsbs_resultfetchconfig": [{"id": 30, "name": "R1", "enable": "1", "startitem": 1, "enditem": 9},
                 {"id": 31, "name": "R2", "enable": "0", "startitem": 1}]}
                """);
        // With the last flag false, the first argument comes back unchanged.
        assertEquals("x", FetchConfigHelper.selectFetchCOnfigQuote("x", new FetchConfigHelper(), List.of(1L), false));
        // With the flag true, the text holds only messages and not the first argument. R1 ends at
        // Zed (item 9), and that appears in the expected text as well.
        assertEquals("“A”被取数配置“CfgX”关联。 “A”被插件取数配置“Plug20”关联。“Zed”被薪酬结果取数配置“R1”关联。\r\n“A”被薪酬结果取数配置“R1”关联。\r\n",
                FetchConfigHelper.selectFetchCOnfigQuote("x", new FetchConfigHelper(), List.of(1L), true));
        // B is referenced by no config, so the text is empty.
        assertEquals("", FetchConfigHelper.selectFetchCOnfigQuote("x", new FetchConfigHelper(), List.of(2L), true));
    }

    @Test
    void quoteMessagesNameEveryReferencedItem() {
        // CfgMulti references B and E in one compare value, while CfgBoth references them in two
        // separate rows.
        Loader.fresh("{" + ITEMS + """
                , "hsbs_fetchconfig": [{"id": 10, "name": "CfgMulti", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "B;E"}]},
                 {"id": 11, "name": "CfgBoth", "enable": "1", "relationentity": [{"valuetype": "3", "comparevalue": "B"}, {"valuetype": "3", "comparevalue": "E"}]}]}
                """);
        String onlyB = FetchConfigHelper.selectFetchCOnfigQuote("", new FetchConfigHelper(), List.of(2L), true);
        // Asking only for B names B alone, even though CfgMulti's compare value also holds E; the
        // asserts check substrings only.
        assertTrue(onlyB.contains("“B”被取数配置“CfgMulti”关联。"), onlyB);
        String both = FetchConfigHelper.selectFetchCOnfigQuote("", new FetchConfigHelper(), List.of(2L, 5L), true);
        // When both items are asked for, CfgBoth's two references are merged into one message
        // naming "B,E".
        assertTrue(both.contains("“B,E”被取数配置“CfgBoth”关联。"), both);
    }

    @Test
    void areaTypeAndCountryFit() {
        // Item A has area type "2" and country 5, and item B has area type "1" and no country.
        Loader.fresh("""
                {"bd_country": [{"id": 5, "number": "CN"}, {"id": 6, "number": "HK"}],
                 "hsbs_fetchitem": [{"id": 1, "uniquecode": "A", "areatype": "2", "country": 5}, {"id": 2, "uniquecode": "B", "areatype": "1"}]}
                """);
        // Items are fetched by code, giving A and then B, which subList(1, 2) relies on below.
        List<DynamicObject> items = FetchConfigHelper.getFetchSpItemDyObjList(List.of("A", "B"), "hsbs_fetchitem");
        // Area type "2" fits when the given country matches A's country 5.
        assertTrue(FetchConfigHelper.checkAreaTypeAndCountryMatch("2", Store.get().loadById("bd_country", 5L), items));
        // Country 6 differs from A's country, so the check fails.
        assertFalse(FetchConfigHelper.checkAreaTypeAndCountryMatch("2", Store.get().loadById("bd_country", 6L), items));
        assertFalse(FetchConfigHelper.checkAreaTypeAndCountryMatch("2", null, items));
        // Area type "1" with a country fails while A is among the items.
        assertFalse(FetchConfigHelper.checkAreaTypeAndCountryMatch("1", Store.get().loadById("bd_country", 5L), items));
        // Area type "1" with no country fits when only B is checked.
        assertTrue(FetchConfigHelper.checkAreaTypeAndCountryMatch("1", null, items.subList(1, 2)));
    }

    @Test
    void utilities() {
        Loader.fresh("""
                {"hsbs_datatype": [{"id": 70, "storagetype": "amount"}],
                 "hsbs_fetchitem": [{"id": 101, "uniquecode": "A", "datatype": 70}, {"id": 102, "uniquecode": "B"}],
                 "hsbs_resultfetchconfig": [{"id": 30, "enable": "10"}, {"id": 31, "enable": "1"}]}
                """);
        // Unknown storage types fall back to String, the same as text.
        assertEquals(List.of("Amount", "BigDecimal", "Date", "String", "String"), List.of("amount", "num", "date", "text", "x")
                .stream().map(FetchConfigHelper::assembleDataTypeShow).collect(Collectors.toList()));
        // Amounts allow a sum as well as last and first, in that order; text allows only last and
        // first.
        assertEquals(List.of(ResultFetchStrategyEnum.TYPE_SUM, ResultFetchStrategyEnum.TYPE_LAST, ResultFetchStrategyEnum.TYPE_FIRST),
                FetchConfigHelper.getByDataType("amount"));
        assertEquals(List.of(ResultFetchStrategyEnum.TYPE_LAST, ResultFetchStrategyEnum.TYPE_FIRST), FetchConfigHelper.getByDataType("text"));
        // Each code is wrapped in full-width brackets, and an empty list gives an empty string.
        assertEquals("【A】【B】", FetchConfigHelper.assembleFetchItemStr(List.of("A", "B")));
        assertEquals("", FetchConfigHelper.assembleFetchItemStr(new ArrayList<>()));
        // Config 30 is stored with enable "10", and the check with "0" answers true.
        assertTrue(FetchConfigHelper.checkResultFetchConfigEnable(30L, "0"));
        assertTrue(FetchConfigHelper.checkResultFetchConfigEnable(31L, "1"));
        // An id with no row answers false.
        assertFalse(FetchConfigHelper.checkResultFetchConfigEnable(99L, "1"));
        // Codes are split on semicolons and mapped to ids in the same order; Q has no item and is
        // dropped.
        assertEquals("101;102", FetchConfigHelper.getItemIdByEntityAndUniquecode("hsbs_fetchitem", "A;B;Q"));
        assertEquals("", FetchConfigHelper.getItemIdByEntityAndUniquecode("hsbs_fetchitem", ""));
        assertEquals("B", FetchConfigHelper.getItemUniqueCodeByEntityAndId("hsbs_fetchitem", 102L));
        // An id with no row gives an empty code.
        assertEquals("", FetchConfigHelper.getItemUniqueCodeByEntityAndId("hsbs_fetchitem", 103L));
        // The row is loaded together with its data type, so the storage type is readable through
        // the dotted path.
        assertEquals("amount", FetchConfigHelper.selectDyObjByType(101L, "hsbs_fetchitem").getString("datatype.storagetype"));
    }

    @Test
    void itemsSelectableForCalculationLevels() {
        // Config 10 is at level "1" and links A, config 11 is at level "2" and links B, and config
        // 12 is disabled. Result config 30 links D and has a disabled row for Zed.
        Loader.fresh("{" + ITEMS + """
                , "hsbs_fetchconfig": [{"id": 10, "enable": "1", "dimensionality": "1"}, {"id": 11, "enable": "1", "dimensionality": "2"},
                 {"id": 12, "enable": "0", "dimensionality": "1"}],
                 "hsbs_resultfetchconfig": [{"id": 30, "enable": "1"}],
                 "hsbs_fetchconfigitem": [{"fetchconfig": 10, "fetchitem": 1, "enable": "1", "configtype": "0"},
                 {"fetchconfig": 11, "fetchitem": 2, "enable": "1", "configtype": "0"},
                 {"fetchconfig": 12, "fetchitem": 3, "enable": "1", "configtype": "0"},
                 {"resultfetchconfig": 30, "fetchitem": 4, "enable": "1", "configtype": "1"},
                 {"resultfetchconfig": 30, "fetchitem": 9, "enable": "0", "configtype": "1"}]}
                """);
        // Level "1" gets only the items of plain configs at that level; C is absent because its
        // config is disabled.
        assertEquals(List.of("A"), FetchConfigHelper.selectRelatedFetchItem("1"));
        // Level "2" adds the result config's enabled item D after B.
        assertEquals(List.of("B", "D"), FetchConfigHelper.selectRelatedFetchItem("2"));
        // An empty level gives the items of every enabled config, in the order A, B, D.
        assertEquals(List.of("A", "B", "D"), FetchConfigHelper.selectRelatedFetchItem(""));
    }
}
