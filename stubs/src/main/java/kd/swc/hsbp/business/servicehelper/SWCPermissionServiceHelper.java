// Stand-in for the salary platform's permission service: data rules are rows of the stand-in
// entity hsbp_datarule (app, entity, base-data property or permission item, and "field in values");
// where no rule is set there is no limit.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.data.Store;

public class SWCPermissionServiceHelper {
    /** The rule on the base data a property of the entity refers to, run on that base data; null: none. */
    public static QFilter getDataRuleForBdProp(String appId, String entity, String prop) {
        List<QFilter> rules = rules(appId, entity, new QFilter("propkey", "=", prop));
        return rules.isEmpty() ? null : rules.get(0);
    }

    /** The rules on the entity's own rows for a permission item; empty when there is none. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItemId) {
        return rules(appId, entity, new QFilter("permitem", "=", permItemId));
    }

    /** The rows created by the given orgs, or null when the entity keeps no org data. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSub) {
        return Store.type(entity).getProperty("createorg") == null ? null : new QFilter("createorg", "in", orgIds);
    }

    private static List<QFilter> rules(String appId, String entity, QFilter kind) {
        QFilter filter = new QFilter("appid", "=", appId).and("entitynum", "=", entity).and(kind);
        List<QFilter> rules = new ArrayList<>();
        for (DynamicObject rule : new SWCDataServiceHelper("hsbp_datarule").query("field,values", new QFilter[]{filter})) {
            rules.add(new QFilter(rule.getString("field"), "in", Arrays.asList(rule.getString("values").split("\\s*,\\s*"))));
        }
        return rules;
    }
}
