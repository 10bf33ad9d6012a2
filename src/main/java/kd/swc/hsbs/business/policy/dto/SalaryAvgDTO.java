/*
 * Carries one average-wage record (year, amount, execution month, version and version time) as
 * plain properties with no validation or conversion.
 */
package kd.swc.hsbs.business.policy.dto;

/**
 * 平均工资 DTO
 */
public class SalaryAvgDTO {
    /** 年份 */
    private String year;
    /** 平均工资 */
    private Double avgSalary;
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

    public Double getAvgSalary() {
        return avgSalary;
    }

    /**
     * The amount is a boxed Double, so a record whose amount was never set keeps null here rather
     * than 0.
     */
    public void setAvgSalary(Double avgSalary) {
        this.avgSalary = avgSalary;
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
        // The text form shows year, amount, execution month and version; versionTime is not part
        // of it.
        return "SalaryAvgDTO{" +
                "year='" + year + '\'' +
                ", avgSalary=" + avgSalary +
                ", execMonth='" + execMonth + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
