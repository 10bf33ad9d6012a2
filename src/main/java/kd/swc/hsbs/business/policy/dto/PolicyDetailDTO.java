/*
 * Holds one region's policy detail: the average-wage list, the minimum-wage list and a digest
 * string for each list, set and read through plain accessors with no logic of its own.
 */
package kd.swc.hsbs.business.policy.dto;

import java.util.List;

/**
 * 单个地区政策的明细内容
 * <p>
 * 职责：只负责存储最低工资/平均工资数据及其 MD5，
 * 不负责行改变判断、版本比对等业务逻辑。
 * </p>
 */
public class PolicyDetailDTO {
    /**
     * 平均工资列表
     */
    private List<SalaryAvgDTO> salaryAvgList;
    /**
     * 最低工资标准列表
     */
    private List<SalaryMinDTO> salaryMinList;
    /**
     * 平均工资列表的 MD5
     */
    private String salaryAvgListMd5;
    /**
     * 最低工资列表的 MD5
     */
    private String salaryMinListMd5;

    public List<SalaryAvgDTO> getSalaryAvgList() {
        return salaryAvgList;
    }

    /**
     * The field takes the caller's list reference as it is, so later changes the caller makes to
     * that list show through this object.
     */
    public void setSalaryAvgList(List<SalaryAvgDTO> salaryAvgList) {
        this.salaryAvgList = salaryAvgList;
    }

    public List<SalaryMinDTO> getSalaryMinList() {
        return salaryMinList;
    }

    public void setSalaryMinList(List<SalaryMinDTO> salaryMinList) {
        this.salaryMinList = salaryMinList;
    }

    public String getSalaryAvgListMd5() {
        return salaryAvgListMd5;
    }

    /**
     * The digest is stored apart from its list; nothing here recomputes it when the list changes,
     * so callers set the list and its digest together.
     */
    public void setSalaryAvgListMd5(String salaryAvgListMd5) {
        this.salaryAvgListMd5 = salaryAvgListMd5;
    }

    public String getSalaryMinListMd5() {
        return salaryMinListMd5;
    }

    public void setSalaryMinListMd5(String salaryMinListMd5) {
        this.salaryMinListMd5 = salaryMinListMd5;
    }
}
