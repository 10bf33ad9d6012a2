/*
 * Runs as a one-off scheduled task that moves the calculation task templates onto schedule-plan
 * configurations (SchConfigCreateService.upgrade with CalTaskTplSchConfigImpl), then disables its own
 * job and schedule. A plan that already has a configuration gets no second one, so a rerun creates
 * nothing.
 */
package kd.swc.hsbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbs.business.basedata.schedule.SchConfigCreateService;
import kd.swc.hsbs.business.basedata.schedule.impl.CalTaskTplSchConfigImpl;

/**
 * @Description: 系统升级后把核算任务模板的调度计划迁移到调度计划配置。
 */
public class SchConfigCreateUTask extends AbstractTask {

	@Override
	public void execute(RequestContext context, Map<String, Object> param) throws KDException {
		//核算任务模板升级调度计划配置
		new SchConfigCreateService().upgrade(new CalTaskTplSchConfigImpl());
		//设置定时任务状态为禁用
		disableTask();
	}

	/**
	 * @Description 设置定时任务状态为禁用
	 */
	private void disableTask() {
		ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		service.disableJob(taskInfo.getJobId());
		service.disableSchedule(taskInfo.getScheduleId());
	}
}
