// Stand-in for the salary platform's tax service switch: the salary parameter "taxcal" (row of
// hsbp_salaryparam) with its "enable" value; off when the parameter is not set.
package kd.swc.hsbp.business.taxservice;

import java.util.Map;

import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import standin.data.Values;

public class TaxCalServiceHelper {
    public static boolean getTaxCalEnableStatus() {
        Map<String, Object> params = SWCSalaryParameterServiceHelper.getSalaryParam("taxcal");
        return params != null && Values.toBoolean(params.get("enable"));
    }
}
