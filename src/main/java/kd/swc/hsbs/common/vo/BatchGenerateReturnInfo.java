/*
 * The settings of a batch generation of calculation periods, and the first and last periods that
 * the generation fills in. Rules are "add" or "sub" a number of days from the use field
 * ("startdate", "enddate" or "paydate"); day 31 means the month end.
 */
package kd.swc.hsbs.common.vo;

import java.util.Date;

/**
 * 批量生成期间信息
 */
public class BatchGenerateReturnInfo {
    /**
     * setStartDate keeps the caller's Date object itself, so a later change to that object by the
     * caller shows through this field.
     */
    private Date startDate;
    /**
     * Stored with no range check, so zero or a negative count is kept as given.
     */
    private int createRowCount;
    /**
     * Typed Object, so the caller's key passes through without conversion.
     */
    private Object calFrequencyPkValue;
    /**
     * Read together with rateDateDay and rateDateUseField as one rule; for example "add", 5 and
     * "startdate" means five days after the period start date.
     */
    private String rateDateRule;
    private int rateDateDay;
    private String rateDateUseField;
    /**
     * The same three-part rule as the rate date, applied to the pay date.
     */
    private String payDateRule;
    private int payDateDay;
    private String payDateUseField;
    /**
     * The period and tax dates take only a use field, with no rule or day count.
     */
    private String periodDateUseField;
    private String taxDateUseField;
    /**
     * The half-month and month days are plain ints with no check on range or on how the two
     * half-month days compare.
     */
    private int halfMonthFirstDay;
    private int halfMonthSecDay;
    private int monthDay;
    /**
     * The first and last period dates have no single setters and stay null until setFirstPeriod or
     * setLastPeriod is called.
     */
    private Date firstPeriodStartDate;
    private Date firstPeriodEndDate;
    private Date lastPeriodStartDate;
    private Date lastPeriodEndDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getCreateRowCount() {
        return createRowCount;
    }

    public void setCreateRowCount(int createRowCount) {
        this.createRowCount = createRowCount;
    }

    public Object getCalFrequencyPkValue() {
        return calFrequencyPkValue;
    }

    public void setCalFrequencyPkValue(Object calFrequencyPkValue) {
        this.calFrequencyPkValue = calFrequencyPkValue;
    }

    public String getRateDateRule() {
        return rateDateRule;
    }

    public void setRateDateRule(String rateDateRule) {
        this.rateDateRule = rateDateRule;
    }

    public int getRateDateDay() {
        return rateDateDay;
    }

    public void setRateDateDay(int rateDateDay) {
        this.rateDateDay = rateDateDay;
    }

    public String getRateDateUseField() {
        return rateDateUseField;
    }

    public void setRateDateUseField(String rateDateUseField) {
        this.rateDateUseField = rateDateUseField;
    }

    public String getPayDateRule() {
        return payDateRule;
    }

    public void setPayDateRule(String payDateRule) {
        this.payDateRule = payDateRule;
    }

    public int getPayDateDay() {
        return payDateDay;
    }

    public void setPayDateDay(int payDateDay) {
        this.payDateDay = payDateDay;
    }

    public String getPayDateUseField() {
        return payDateUseField;
    }

    public void setPayDateUseField(String payDateUseField) {
        this.payDateUseField = payDateUseField;
    }

    public String getPeriodDateUseField() {
        return periodDateUseField;
    }

    public void setPeriodDateUseField(String periodDateUseField) {
        this.periodDateUseField = periodDateUseField;
    }

    public String getTaxDateUseField() {
        return taxDateUseField;
    }

    public void setTaxDateUseField(String taxDateUseField) {
        this.taxDateUseField = taxDateUseField;
    }

    public int getHalfMonthFirstDay() {
        return halfMonthFirstDay;
    }

    public void setHalfMonthFirstDay(int halfMonthFirstDay) {
        this.halfMonthFirstDay = halfMonthFirstDay;
    }

    public int getHalfMonthSecDay() {
        return halfMonthSecDay;
    }

    public void setHalfMonthSecDay(int halfMonthSecDay) {
        this.halfMonthSecDay = halfMonthSecDay;
    }

    public int getMonthDay() {
        return monthDay;
    }

    public void setMonthDay(int monthDay) {
        this.monthDay = monthDay;
    }

    public Date getFirstPeriodStartDate() {
        return firstPeriodStartDate;
    }

    public Date getFirstPeriodEndDate() {
        return firstPeriodEndDate;
    }

    /**
     * Sets start and end in one call, so both always come from the same period, and a later call
     * replaces both.
     */
    public void setFirstPeriod(Date startDate, Date endDate) {
        this.firstPeriodStartDate = startDate;
        this.firstPeriodEndDate = endDate;
    }

    public Date getLastPeriodStartDate() {
        return lastPeriodStartDate;
    }

    public Date getLastPeriodEndDate() {
        return lastPeriodEndDate;
    }

    /**
     * Like setFirstPeriod, this replaces both dates of the last period together.
     */
    public void setLastPeriod(Date startDate, Date endDate) {
        this.lastPeriodStartDate = startDate;
        this.lastPeriodEndDate = endDate;
    }
}
