// Stand-in for the host platform's schedule helper: task records of the stand-in store
// (sch_task, sch_job, sch_schedule).
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import standin.data.Store;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = Store.get().loadById("sch_task", taskId);
        return task == null ? null : new TaskInfo(taskId, task.getString("job_id"), task.getString("schedule_id"));
    }

    /** The schedule manager that ServiceFactory hands out: it switches records off. */
    public static final class Manager implements ScheduleManager {
        @Override
        public void disableJob(String jobId) {
            disable("sch_job", jobId);
        }

        @Override
        public void disableSchedule(String scheduleId) {
            disable("sch_schedule", scheduleId);
        }

        private static void disable(String entity, String id) {
            DynamicObject record = Store.get().loadById(entity, id);
            if (record != null) {
                record.set("enable", Boolean.FALSE);
                Store.get().save(record);
            }
        }
    }
}
