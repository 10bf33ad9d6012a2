/*
 * Tests StatisticsTagHelper's tag tree, permission filters and cache removal against one tag set.
 * The TAGS template takes extra entities through %s, so each case adds its own data rule or none.
 * tree() renders each node as parentid>id followed by its data. The expected strings follow from
 * which tags are enabled, used by a salary item, in org 100 and allowed by the tag-level rule.
 */
package kd.swc.hsbs.business.statistictag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCAppCache;
import standin.data.Loader;

class StatisticsTagHelperTest {
    /**
     * Tag 10 is disabled but is the parent of 11, which salary item 1 uses; 12 is disabled and
     * unused, 13 is the only level-9 tag, and 14 belongs to org 200.
     */
    private static final String TAGS = """
            {"bos_org": [{"id": 100}, {"id": 200}],
             "hsbs_taglevel": [{"id": 7, "number": "L7"}, {"id": 8, "number": "L8"}, {"id": 9, "number": "L9"}],
             "bd_country": [{"id": 5, "number": "CN"}, {"id": 6, "number": "HK"}],
             "hsbs_statisticstag": [
               {"id": 10, "number": "P", "name": "Parent", "enable": "0", "longnumber": "P", "taglevel": 7, "createorg": 100},
               {"id": 11, "number": "C", "name": "Child", "parent": 10, "enable": "1", "longnumber": "P.C", "taglevel": 8, "createorg": 100},
               {"id": 12, "number": "D", "name": "Unused", "enable": "0", "longnumber": "D", "taglevel": 8, "createorg": 100},
               {"id": 13, "number": "E", "name": "Level 9", "enable": "1", "longnumber": "E", "taglevel": 9, "createorg": 100},
               {"id": 14, "number": "F", "name": "Other org", "enable": "1", "longnumber": "F", "taglevel": 8, "createorg": 200}],
             "hsbs_salaryitem": [{"id": 1, "statisticstag": 11}]%s}
            """;

    private static String tree(String appId) {
        return StatisticsTagHelper.getStatisticsTagTreeNode(List.of(100L), appId).stream()
                .map(node -> node.getParentid() + ">" + node.getId() + node.getData()).collect(Collectors.joining(" "));
    }

    @Test
    void treeKeepsDisabledTagsOnlyAboveUsedOnesWithinOrgAndRules() {
        Loader.fresh(TAGS.formatted(""));
        // With no rule, 12 and 14 drop out, disabled 10 stays above used 11, and the root's parent
        // id renders as empty.
        assertEquals(">root[13, 10, 11, 11] root>13null root>10[11] 10>11null", tree("hsas"));
        Loader.fresh(TAGS.formatted("""
                , "hsbp_datarule": [{"appid": "hsas", "entitynum": "hsbs_statisticstag",
                 "permitem": "47150e89000000ac", "field": "taglevel", "values": "7, 8"}]"""));
        // A rule allowing levels 7 and 8 removes level-9 tag 13 and nothing else.
        assertEquals(">root[10, 11, 11] root>10[11] 10>11null", tree("hsas"));
        Loader.fresh(TAGS.formatted("""
                , "hsbp_datarule": [{"appid": "hsas", "entitynum": "hsbs_statisticstag",
                 "permitem": "47150e89000000ac", "field": "taglevel", "values": "8"}]"""));
        // Adds level-8 tag 15 under 11 to the data just loaded.
        Loader.load("""
                {"hsbs_statisticstag": [{"id": 15, "number": "G", "name": "Grandchild", "parent": 11, "enable": "1",
                 "longnumber": "P.C.G", "taglevel": 8, "createorg": 100}]}""");
        // With only level 8 allowed, tag 10 is no longer returned, yet 11 keeps 10 as its parent
        // id.
        assertEquals(">root[11, 15] 10>11[15] 11>15null", tree("hsas"));
        // An org with no tags gives an empty list.
        assertEquals(List.of(), StatisticsTagHelper.getStatisticsTagTreeNode(List.of(300L), "hsas"));
    }

    @Test
    void permissionFiltersAreNullWithoutRuleAndInFiltersWithOne() {
        Loader.fresh(TAGS.formatted(""));
        // With no hsbp_datarule row for the app, both filters are null.
        assertNull(StatisticsTagHelper.getTagLevelFilterForStatisticTag("hsas"));
        assertNull(StatisticsTagHelper.getCountryFilterForStatisticTag("hsas"));
        Loader.fresh(TAGS.formatted("""
                , "hsbp_datarule": [
                 {"appid": "hsas", "entitynum": "hsbs_statisticstag", "propkey": "taglevel", "field": "number", "values": "L7,L9"},
                 {"appid": "hsas", "entitynum": "hsbs_statisticstag", "propkey": "country", "field": "number", "values": "HK"}]"""));
        // The level rule lists the numbers L7 and L9, and the filter holds the ids 7 and 9 that
        // they map to through hsbs_taglevel.
        QFilter level = StatisticsTagHelper.getTagLevelFilterForStatisticTag("hsas");
        assertEquals("taglevel in", level.getProperty() + " " + level.getCP());
        assertEquals(Set.of(7L, 9L), level.getValue());
        QFilter country = StatisticsTagHelper.getCountryFilterForStatisticTag("hsas");
        assertEquals("country", country.getProperty());
        // Country number HK maps to id 6 through bd_country.
        assertEquals(Set.of(6L), country.getValue());
        // No rule exists for app "other", so the effective level set is null rather than empty.
        assertNull(StatisticsTagHelper.getEffectiveTagLevelIdSet("other"));
    }

    @Test
    void removeCacheDropsOnlyThatSortCode() {
        Loader.fresh("{}");
        // Cache entries are keyed as superiorTagIdSet_ plus the sort code.
        SWCAppCache.get("superiorTagCache").put("superiorTagIdSet_001", Set.of(1L));
        SWCAppCache.get("superiorTagCache").put("superiorTagIdSet_002", Set.of(2L));
        StatisticsTagHelper.removeCache("001");
        assertEquals(Arrays.asList(null, Set.of(2L)), Arrays.asList(SWCAppCache.get("superiorTagCache").get("superiorTagIdSet_001", Set.class),
                SWCAppCache.get("superiorTagCache").get("superiorTagIdSet_002", Set.class)));
    }
}
