// Stand-in for the salary platform's parameter service: each parameter is a row of the stand-in
// entity hsbp_salaryparam, whose "params" text holds the parameter's values as a JSON object.
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {
    /** The values of a parameter form, or null when it is not set. */
    public static Map<String, Object> getSalaryParam(String number) {
        DynamicObject row = new SWCDataServiceHelper("hsbp_salaryparam").queryOne("params",
                new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            return null;
        }
        String params = row.getString("params");
        return params == null || params.trim().isEmpty() ? new LinkedHashMap<>() : JSON.parseObject(params, Feature.OrderedField);
    }

    /** The separator between number and name of same-named salary items ("duplicatename" parameter). */
    public static String getDuplicateNameSeparator() {
        Map<String, Object> params = getSalaryParam("duplicatename");
        Object separator = params == null ? null : params.get("separator");
        return separator == null ? "" : separator.toString();
    }
}
