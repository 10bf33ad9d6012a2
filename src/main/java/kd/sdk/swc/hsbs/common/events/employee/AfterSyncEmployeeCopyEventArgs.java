/*
 * Arguments of ISyncEmployeeExtPlugin.afterSyncEmployeeCopy: the target entity and the live list
 * of copied objects that is saved afterwards.
 */
package kd.sdk.swc.hsbs.common.events.employee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员同步复制后事件参数
 */
public class AfterSyncEmployeeCopyEventArgs {
    private String destEntity;
    private List<DynamicObject> destDyList;

    public String getDestEntity() {
        return destEntity;
    }

    public void setDestEntity(String destEntity) {
        this.destEntity = destEntity;
    }

    public List<DynamicObject> getDestDyList() {
        return destDyList;
    }

    public void setDestDyList(List<DynamicObject> destDyList) {
        this.destDyList = destDyList;
    }
}
