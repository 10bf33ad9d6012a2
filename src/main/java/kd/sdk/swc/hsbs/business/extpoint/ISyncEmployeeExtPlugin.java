/*
 * Extension point of the employee sync: called after the source rows are copied onto the target
 * objects and before they are saved, so a replacement may change the objects.
 */
package kd.sdk.swc.hsbs.business.extpoint;

import kd.sdk.swc.hsbs.common.events.employee.AfterSyncEmployeeCopyEventArgs;

/**
 * 人员同步扩展插件
 */
public interface ISyncEmployeeExtPlugin {
    /**
     * 人员同步复制后
     */
    void afterSyncEmployeeCopy(AfterSyncEmployeeCopyEventArgs args);
}
