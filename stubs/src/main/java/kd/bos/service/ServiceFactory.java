// Stand-in for the host platform's service factory: the stand-in services by interface.
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) new ScheduleServiceHelper.Manager();
        }
        throw new IllegalArgumentException("No stand-in service " + type.getName());
    }
}
