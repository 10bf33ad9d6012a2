/*
 * Asks the "getPayer" method of the "cas" agentPayInfoService for a list of payer ids, passing no
 * arguments. Any failure is logged and rethrown as a KDBizException that carries the full stack
 * trace as its message.
 */
package kd.swc.hsbs.business.agencypay;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

public class AgencyPayMService {
	private static final Log logger = LogFactory.getLog(AgencyPayMService.class);

	public AgencyPayMService() {
	}

	public static List<Long> getAgentPayIdList() {
		try {
			// The returned object is cast to a list without checking its element type.
			return (List) SWCMServiceUtils.invokeFIService("cas", "agentPayInfoService", "getPayer", new Object[0]);
		} catch (Exception ex) {
			logger.error("AgencyPayMService_getAgentPayIdList_error", ex);
			throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
		}
	}
}
