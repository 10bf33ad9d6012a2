/*
 * Carries one minimum-wage record (year, monthly minimum, hourly minimum, execution month, version
 * and version time) as plain properties with no validation or conversion.
 */
package kd.swc.hsbs.business.policy.dto;

/**
 * 最低工资标准 DTO
 */
public class SalaryMinDTO {
    /** 年份 */
    private String year;
    /** 最低月工资 */
    private Double minMonthSalary;
    /** 最低小时工资 */
    private Double minHourSalary;
    /** 执行月 */
    private String execMonth;
    private String version;
    private String versionTime;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public Double getMinMonthSalary() {
        return minMonthSalary;
    }

    /**
     * Both minimum amounts are boxed Doubles, so either one can stay null on its own while the
     * other is set.
     */
    public void setMinMonthSalary(Double minMonthSalary) {
        this.minMonthSalary = minMonthSalary;
    }

    public Double getMinHourSalary() {
        return minHourSalary;
    }

    public void setMinHourSalary(Double minHourSalary) {
        this.minHourSalary = minHourSalary;
    }

    public String getExecMonth() {
        return execMonth;
    }

    public void setExecMonth(String execMonth) {
        this.execMonth = execMonth;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionTime() {
        return versionTime;
    }

    public void setVersionTime(String versionTime) {
        this.versionTime = versionTime;
    }

    @Override
    public String toString() {
        // The text form shows year, both amounts and execution month but neither version field, so
        // two records that differ only in version or version time print identically.
        return "SalaryMinDTO{" +
                "year='" + year + '\'' +
                ", minMonthSalary=" + minMonthSalary +
                ", minHourSalary=" + minHourSalary +
                ", execMonth='" + execMonth + '\'' +
                '}';
    }
}
