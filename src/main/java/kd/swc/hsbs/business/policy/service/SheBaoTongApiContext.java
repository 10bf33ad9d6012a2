/*
 * Mutable holder shared by a caller and the client: failed calls append localized messages to one
 * list, and the current administrative division labels those messages.
 */
package kd.swc.hsbs.business.policy.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 社保通API调用上下文，记录处理过程中的错误信息。
 */
public class SheBaoTongApiContext {

    /** 当前处理的行政区划（用于错误信息上下文） */
    private DynamicObject adminDivDy;
    /** 累积错误信息 */
    private List<String> errorMsg = new ArrayList<>(16);

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    /**
     * Replaces the list by reference, so later addError calls write straight into the caller's
     * list.
     */
    public void setErrorMsg(List<String> errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void addError(String msg) {
        this.errorMsg.add(msg);
    }

    public boolean hasErrors() {
        return !this.errorMsg.isEmpty();
    }

    public DynamicObject getAdminDivDy() {
        return adminDivDy;
    }

    public void setAdminDivDy(DynamicObject adminDivDy) {
        this.adminDivDy = adminDivDy;
    }
}
