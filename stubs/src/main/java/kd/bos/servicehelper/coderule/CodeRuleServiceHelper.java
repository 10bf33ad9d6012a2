// Stand-in for the host platform's code rules over bos_coderule (the enabled rule of an entity:
// prefix, sort item, serial length) and bos_coderule_maxserial (the last serial per rule and
// value of the sort item). A number is prefix + sort value + serial.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {
    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("bos_coderule");
    private static final HRBaseServiceHelper SERIALS = new HRBaseServiceHelper("bos_coderule_maxserial");

    /** The enabled rule of the entity, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject object, String orgId) {
        DynamicObject rule = RULES.queryOne("", new QFilter[]{new QFilter("bizobjectid.number", "=", entity),
                new QFilter("enable", "=", "1")});
        return rule == null ? null : new CodeRuleInfo(rule);
    }

    /** Takes the next number: the serial of the object's sort value goes up by one. */
    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject object) {
        if (rule == null) {
            return null;
        }
        DynamicObject serial = serial(rule.getRule(), object);
        serial.set("maxserial", serial.getLong("maxserial") + 1);
        SERIALS.saveOne(serial);
        return number(rule.getRule(), serial.getString("sortitemvalue"), serial.getLong("maxserial"));
    }

    /** The number the object would take next, without taking it; a new sort value's serial starts at 0. */
    public static synchronized String readNumber(String entity, DynamicObject object, String orgId) {
        CodeRuleInfo rule = getCodeRule(entity, object, orgId);
        if (rule == null) {
            return null;
        }
        DynamicObject serial = serial(rule.getRule(), object);
        if (serial.getLong("id") == 0L) {
            SERIALS.saveOne(serial);
        }
        return number(rule.getRule(), serial.getString("sortitemvalue"), serial.getLong("maxserial") + 1);
    }

    private static DynamicObject serial(DynamicObject rule, DynamicObject object) {
        String sortItem = rule.getString("sortitem");
        String sortValue = sortItem == null || sortItem.isEmpty() ? "" : object.getString(sortItem);
        DynamicObject serial = SERIALS.queryOne("", new QFilter[]{new QFilter("coderuleid", "=", rule.getPkValue()),
                new QFilter("sortitemvalue", "=", sortValue)});
        if (serial == null) {
            serial = SERIALS.generateEmptyDynamicObject();
            serial.set("coderuleid", rule.getPkValue());
            serial.set("sortitemvalue", sortValue);
        }
        return serial;
    }

    private static String number(DynamicObject rule, String sortValue, long serial) {
        String digits = String.valueOf(serial);
        int length = Math.max(rule.getInt("seriallength"), digits.length());
        return rule.getString("prefix") + sortValue + "0".repeat(length - digits.length()) + digits;
    }
}
