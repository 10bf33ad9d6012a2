/*
 * Shared base for the calculation-period frequency strategies. It holds the form plugin and data
 * model that each subclass constructor sets, and it supplies the helpers every strategy uses.
 * Subclasses toggle form fields with setFieldMustInput and setCountryVisible. When generating
 * periods, they start a TableValueSetter from createTableValueSetter and add one row per period.
 * Each row's rate and pay dates come from addDayByRule, and its year, month and tax range come
 * from getDate plus the month-boundary helpers.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计发日频率接口实现抽象类
 */
public abstract class AbstractCalPeriodFrequency implements CalPeriodFrequencyService {

    /**
     * Form plugin whose view and controls are changed here; subclass constructors must set it
     * before any helper that touches the view is called.
     */
    protected AbstractFormPlugin abstractFormPlugin;

    /**
     * Data model of the frequency form, set by subclass constructors; its data entity supplies
     * areatype here and the frequency parameters in subclasses.
     */
    protected IDataModel model;

    /**
     * 1、根据业务范围控制国别字段是否显示
     */
    public void setCountryVisible() {
        // An areatype of "1" hides the country field and "2" shows it; any other value leaves the
        // current visibility as it is.
        DynamicObject dataEntity = model.getDataEntity();
        String areaType = dataEntity.getString("areatype");
        IFormView view = this.abstractFormPlugin.getView();
        if (SWCStringUtils.equals("1", areaType)) {
            view.setVisible(Boolean.FALSE, new String[] {"country"});
        } else if (SWCStringUtils.equals("2", areaType)) {
            view.setVisible(Boolean.TRUE, new String[] {"country"});
        }
    }

    /**
     * Shifts a date by a day count in the direction the rule names. For example, rule "sub" with
     * day 3 moves the date three days earlier. Any rule other than "add" or "sub" returns the date
     * unchanged, whatever the day count.
     */
    public Date addDayByRule(Date date, String rule, int day) {
        if (SWCStringUtils.equals("add", rule))
            return SWCDateTimeUtils.addDay(date, day);
        if (SWCStringUtils.equals("sub", rule)) {
            return SWCDateTimeUtils.addDay(date, -day);
        }
        return date;
    }

    /**
     * Mandatory state and visibility move together, so a field that is not mandatory is also
     * hidden. Each key must name a FieldEdit control, or the cast fails.
     */
    public void setFieldMustInput(boolean tag, AbstractFormPlugin abstractFormPlugin, String... keys) {
        for (String key : keys) {
            FieldEdit fieldEdit = (FieldEdit)abstractFormPlugin.getControl(key);
            fieldEdit.setMustInput(tag);
            fieldEdit.setVisible(key, tag);
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when dateFrequency is not a CalFrequencyEnum
     * constant name, and NullPointerException when it is null.
     */
    @Override
    public boolean checkAllowOrNot(CalFrequencyEnum[] notBatchGenerate, String dateFrequency) {
        return Arrays.asList(notBatchGenerate).contains(CalFrequencyEnum.valueOf(dateFrequency));
    }

    /**
     * The result is SWCStringUtils.isEmpty of the frequency, so true means no frequency value was
     * given.
     */
    @Override
    public boolean frequencyNotNull(String dateFrequency) {
        return SWCStringUtils.isEmpty(dateFrequency);
    }

    /**
     * 创建批量生成期间分录所需的字段集合
     */
    public TableValueSetter createTableValueSetter() {
        // The columns are added in this exact order: frequency key, start, end, rate date, pay
        // date, year, period, tax start, tax end. Every addRow in the subclasses passes its values
        // positionally in the same order.
        TableValueSetter entry = new TableValueSetter();
        entry.addField("periodcalfrequency", new Object[0]);
        entry.addField("startdate", new Object[0]);
        entry.addField("enddate", new Object[0]);
        entry.addField("ratedate", new Object[0]);
        entry.addField("paydate", new Object[0]);
        entry.addField("periodyear", new Object[0]);
        entry.addField("perioddate", new Object[0]);
        entry.addField("taxstartdate", new Object[0]);
        entry.addField("taxenddate", new Object[0]);
        return entry;
    }

    /**
     * 获取当前记录的field对应的日期
     *
     * @param field 日期类型 enddate or startdate or paydate
     * @param startDate 开始日期
     * @param endDateValue 截至日期
     * @param payDate 发薪日
     * @param format 日期格式
     * @return 当前记录的field对应的日期
     * @throws ParseException 解析异常
     */
    public Date getDate(String field, Date startDate, Date endDateValue, Date payDate, String format)
        throws ParseException {
        // Picks one of the three period dates by field name and formats it with the given pattern.
        // Any other field name, including the rate date, yields null.
        switch (field) {
            case "startdate":
                return SWCDateTimeUtils.formatDateToDate(startDate, format);
            case "enddate":
                return SWCDateTimeUtils.formatDateToDate(endDateValue, format);
            case "paydate":
                return SWCDateTimeUtils.formatDateToDate(payDate, format);
            default:
                return null;
        }
    }

    /**
     * 获取月份最后一天
     *
     * @param date 时间
     * @return Date
     */
    public static Date getLastDayOfMonth(Date date) {
        // getActualMaximum respects month length and leap years, so 2024-02-10 becomes 2024-02-29.
        // The time of day is kept, and the default time zone Calendar is used.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, lastDay);
        return cal.getTime();
    }

    /**
     * 获取月份第一天
     *
     * @param date 时间
     * @return Date
     */
    public static Date getFirstDayOfMonth(Date date) {
        // Only the day of month changes; the time of day from the input date is kept.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }
}
