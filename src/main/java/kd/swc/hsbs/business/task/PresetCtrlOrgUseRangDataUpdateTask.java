/*
 * Applies control-organization use ranges to preset data in six swc entities, then disables its
 * own job and schedule. For each entity, updateData collects the records with issyspreset "1" and
 * maps each id to its create organization. It passes that map, with the table name, to
 * BaseDataServiceHelper.presetCtrlOrgUseRangData. Any exception is logged and rethrown as a
 * KDBizException carrying the full stack trace. Because disabling comes last, a failure leaves the
 * task scheduled.
 */
package kd.swc.hsbs.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description: 预置数据处理实现控制组织
 *
 */
public class PresetCtrlOrgUseRangDataUpdateTask extends AbstractTask {
	
	private static final Log LOGGER = LogFactory.getLog(PresetCtrlOrgUseRangDataUpdateTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			updateData("swc", "hsbs_salaryitemtype", null, false);
			updateData("swc", "hsbs_paybizaction", null, false);
			updateData("swc", "hsbs_salaryadjustrsn", null, false);
			updateData("swc", "hsbs_salaryitem", null, false);
			// These two entities name their tables explicitly because the tables differ from the
			// default t_ plus entity id.
			updateData("swc", "hsbs_standardspecialitem", "T_HSBS_STANDARDITEM", false);
			updateData("swc", "hsbs_salaryspecialrank", "T_HSBS_SALARYRANK", false);
			//将定时任务状态置为禁用
			ScheduleManager serviceManager = ServiceFactory.getService(ScheduleManager.class);
			// taskId is inherited from AbstractTask and identifies this task's own job and
			// schedule.
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			serviceManager.disableJob(taskInfo.getJobId());
			serviceManager.disableSchedule(taskInfo.getScheduleId());
		} catch (Exception exception) {
			LOGGER.error("PresetCtrlOrgUseRangDataUpdateTaskp_execute_error", exception);
			throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
		}
	}
	
	/**
	 * @Description: 更新数据
	 */
	private void updateData(String dbKey, String entityId, String tableName, boolean isTreeType) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
		//预置数据
		QFilter filter = new QFilter("issyspreset", "=", "1");
		DynamicObject[] dataArray = helper.query("id,createorg", new QFilter[] {
				filter
		});
		if (tableName == null) {
			// The default table name is derived from the entity id, for example hsbs_salaryitem
			// gives t_hsbs_salaryitem.
			tableName = "t_" + entityId;
		}
		Map<Long, Long> dataOrgMap = new HashMap<>(16);
		for (DynamicObject data : dataArray) {
			// Each map entry keys a record id to its create organization id, read through the
			// createorg reference.
			dataOrgMap.put(data.getLong("id"), data.getLong("createorg.id"));
		}
		// Every call in execute passes isTreeType false.
		BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityId, tableName, dataOrgMap, isTreeType);
	}

}
