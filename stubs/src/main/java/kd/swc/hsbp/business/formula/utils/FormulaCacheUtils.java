// Stand-in for the salary platform's formula cache: the stored formulas (hsas_formula) are searched
// for the given unique codes, as "<type>[code]" references in the expression or in dependonsitem.
package kd.swc.hsbp.business.formula.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class FormulaCacheUtils {
    /** The codes that some formula uses, each with the numbers of the formulas using it. */
    public static Map<String, Set<String>> checkItemIsUsedForFormula(List<String> codes, String type) {
        Map<String, Set<String>> used = new LinkedHashMap<>();
        for (DynamicObject formula : new SWCDataServiceHelper("hsas_formula").queryOriginalCollection(
                "number,originalexp,dependonsitem", new QFilter[]{new QFilter("1", "=", 1)})) {
            String expression = formula.getString("originalexp");
            String depends = formula.getString("dependonsitem");
            List<String> dependCodes = Arrays.asList((depends == null ? "" : depends).replace(" ", "").split(","));
            for (String code : codes) {
                if ((expression != null && expression.contains(type + "[" + code + "]")) || dependCodes.contains(code)) {
                    used.computeIfAbsent(code, key -> new LinkedHashSet<>()).add(formula.getString("number"));
                }
            }
        }
        return used;
    }
}
