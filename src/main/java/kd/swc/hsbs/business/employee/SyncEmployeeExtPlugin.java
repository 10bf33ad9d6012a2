/*
 * After an employee copy is synced, this extension point method returns at once and does no
 * further work.
 */
package kd.swc.hsbs.business.employee;

import kd.sdk.swc.hsbs.business.extpoint.ISyncEmployeeExtPlugin;
import kd.sdk.swc.hsbs.common.events.employee.AfterSyncEmployeeCopyEventArgs;

public class SyncEmployeeExtPlugin implements ISyncEmployeeExtPlugin {

    @Override
    public void afterSyncEmployeeCopy(AfterSyncEmployeeCopyEventArgs afterSyncPersonCopyEvent) {
        // 人员同步复制后不做额外处理
    }

}
