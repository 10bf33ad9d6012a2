/*
 * Fetches a list of country-related records from the sitbs application by invoking
 * getAppcountryrelInfo on ISITBSService with no arguments. Any exception during the call or the
 * cast is logged. It is then rethrown as a KDBizException whose message is the full stack trace.
 */
package kd.swc.hsbs.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/** 
* @Description: 主数据获取
*/

public class TaxCountryInfoPullService {

    private static final Log logger= LogFactory.getLog(TaxCountryInfoPullService.class);

    public TaxCountryInfoPullService() {
        super();
    }

    public List<DynamicObject>  getTaxCountryInfo(){
        List<DynamicObject> response=null;

        try{
            response=invokeGetDataValue();
        } catch (Exception e) {
            logger.error("TaxCountryInfoPullService_getTaxCountryInfo_error", e);
            // The result can still be null if the remote service returns null.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        return response;
    }

    private List<DynamicObject> invokeGetDataValue() {

            Object obj = SWCMServiceUtils.invokeSITService("sitbs",
                    "ISITBSService", "getAppcountryrelInfo", new Object[0]);

        // An unchecked cast, so element types are not verified. A non-List result throws
        // ClassCastException here, which the caller wraps.
        return ((List<DynamicObject>) obj);
    }
}
