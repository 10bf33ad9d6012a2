/*
 * Checks BizDataRuleHelper.getBizDataRuleObj, which answers with a map: "success" tells whether a
 * rule row matched the filter, and the matched row is carried under "data" only when one did.
 */
package kd.swc.hsbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.data.Loader;

class BizDataRuleHelperTest {
    @BeforeEach
    void load() {
        // Both rules are reloaded before each test, so each test starts from the same two rows
        // whatever the other one did.
        Loader.fresh("""
                {"hsbs_bizdataobjrule": [{"id": 42, "number": "R001", "name": "Rule one"},
                                         {"id": 43, "number": "R002", "name": "Rule two"}]}
                """);
    }

    @Test
    void matchingRuleComesBackWithSuccess() {
        // R002 is the second row, so getting id 43 back shows that the filter chose the row rather
        // than the first row stored.
        Map<String, Object> result = BizDataRuleHelper.getBizDataRuleObj(new QFilter("number", "=", "R002"));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(43L, ((DynamicObject) result.get("data")).getLong("id"));
        assertEquals("Rule two", ((DynamicObject) result.get("data")).getString("name"));
    }

    @Test
    void noMatchGivesFailureWithoutData() {
        // R404 matches neither rule, so the map holds only the FALSE flag.
        Map<String, Object> result = BizDataRuleHelper.getBizDataRuleObj(new QFilter("number", "=", "R404"));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertFalse(result.containsKey("data"));
    }
}
