/*
 * Syncs the custom columns of the hrpi tables on each scheduled run, passing today's date as a
 * timestamp string.
 */
package kd.swc.hsbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.business.employee.SyncEmployeeHelper;

public class EmployeeTableUpdateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //同步hrpi表自定义列
        SyncEmployeeHelper syncEmployeeHelper = new SyncEmployeeHelper();
        // The date has no time part, so the formatted string always ends in 000000.
        String date = SWCDateTimeUtils.format(SWCDateTimeUtils.getTodayDateWithoutTime(), "yyyyMMddHHmmss");
        syncEmployeeHelper.syncHrpiTableColumn(date);
    }
}
