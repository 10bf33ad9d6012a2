/*
 * What a wage sync is asked to do: the divisions, the year strategy ("0" latest year, "1" the year
 * of policyYear, "2" all years), the range ("0" both, "1" average wages, "2" minimum wages) and
 * whether manually kept rows are overwritten.
 */
package kd.swc.hsbs.common.vo;

import java.util.Date;
import java.util.List;

/**
 * 政策工资数据同步参数
 */
public class SyncPolicyWageDataVo {
    private List<Long> specifiedDivIds;
    private String syncStrategy;
    private Date policyYear;
    private String syncRange;
    private Boolean coverHandwork;

    public List<Long> getSpecifiedDivIds() {
        return specifiedDivIds;
    }

    public void setSpecifiedDivIds(List<Long> specifiedDivIds) {
        this.specifiedDivIds = specifiedDivIds;
    }

    public String getSyncStrategy() {
        return syncStrategy;
    }

    public void setSyncStrategy(String syncStrategy) {
        this.syncStrategy = syncStrategy;
    }

    public Date getPolicyYear() {
        return policyYear;
    }

    public void setPolicyYear(Date policyYear) {
        this.policyYear = policyYear;
    }

    public String getSyncRange() {
        return syncRange;
    }

    public void setSyncRange(String syncRange) {
        this.syncRange = syncRange;
    }

    public Boolean getCoverHandwork() {
        return coverHandwork;
    }

    public void setCoverHandwork(Boolean coverHandwork) {
        this.coverHandwork = coverHandwork;
    }
}
