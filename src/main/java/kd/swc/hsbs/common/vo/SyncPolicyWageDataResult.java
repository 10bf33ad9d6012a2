/*
 * The outcome of a wage sync: the request it answers, the messages to show and the number of
 * divisions or regions that failed. Added messages are copied, so the caller may clear its list.
 */
package kd.swc.hsbs.common.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 政策工资数据同步结果
 */
public class SyncPolicyWageDataResult {
    private final SyncPolicyWageDataVo param;
    private final List<String> detailMsg = new ArrayList<>();
    private int fail;

    public SyncPolicyWageDataResult(SyncPolicyWageDataVo param) {
        this.param = param;
    }

    public SyncPolicyWageDataVo getParam() {
        return param;
    }

    public List<String> getDetailMsg() {
        return detailMsg;
    }

    public void addDetailMsg(String msg) {
        detailMsg.add(msg);
    }

    public void addAllDetailMsg(List<String> msgs) {
        detailMsg.addAll(msgs);
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public void addFail(int count) {
        fail += count;
    }
}
