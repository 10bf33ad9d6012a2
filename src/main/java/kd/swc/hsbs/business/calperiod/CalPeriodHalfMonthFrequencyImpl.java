/*
 * Half-month frequency strategy: each month is split at two user-chosen days. A day of 31 means
 * the last day of the month. setVisible and checkButtonEnable require both days and a gap of 13 to
 * 16 days between them. Batch generation first orders the two days so the start date falls on the
 * first one. It then computes the first period end with getEndDate and alternates between the two
 * anchors row by row. Each row ends the day before the next anchor.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 计发日频率半月策略
 */
public class CalPeriodHalfMonthFrequencyImpl extends AbstractCalPeriodFrequency {
    private static final Log logger = LogFactory.getLog(CalPeriodHalfMonthFrequencyImpl.class);

    /**
     * Days of month treated as "end of month" when the start date is matched against a second
     * half-month day of 31.
     */
    private static Set<Integer> lastDay = ImmutableSetUtil.of(29, 30, 31);

    public CalPeriodHalfMonthFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    /**
     * 必填参数是否有值
     *
     * @return true-没有值 false-有值
     */
    @Override
    public boolean parametersMandatory() {
        DynamicObject dataEntity = model.getDataEntity();
        int secSelectDay = dataEntity.getInt("halfmonthsecday");
        int firstSelectDay = dataEntity.getInt("halfmonthfirstday");
        // A zero value counts as not filled, so true means at least one half-month day is missing.
        return firstSelectDay == 0 || secSelectDay == 0;
    }

    /**
     * 1、把两个半月日设为必填并显示半月规则 2、隐藏其他频率的特有字段并清空其值
     */
    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        setFieldMustInput(true, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday");
        setFieldMustInput(false, abstractFormPlugin, "monthday", "weekday");
        view.setVisible(Boolean.TRUE, new String[] {"salfmonthfrequencyrule", "batchgenerate"});
        view.setVisible(Boolean.FALSE, new String[] {"monthfrequencyrule", "weekfrequencyrule"});
        model.setValue("monthday", null);
        model.setValue("weekday", null);
        this.setCountryVisible();

    }

    /**
     * 1、操作带有operation变量时直接返回true 2、两个半月日都有值且间隔在13~16之间时才返回true，间隔不符时取消操作
     */
    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        DynamicObject dataEntity = model.getDataEntity();
        int secSelectDay = dataEntity.getInt("halfmonthsecday");
        int firstSelectDay = dataEntity.getInt("halfmonthfirstday");
        // Both days are recorded in the map before any check, so callers see them even when the
        // operation is cancelled.
        map.put("halfmonthfirstday", firstSelectDay);
        map.put("halfmonthsecday", secSelectDay);
        FormOperate operate = (FormOperate)args.getSource();
        // When the operation option carries an "operation" variable, validation is skipped
        // entirely.
        if (operate.getOption().tryGetVariableValue("operation", new RefObject<>())) {
            return true;
        }
        // A missing day returns false without cancelling, unlike the interval check below.
        if (firstSelectDay == 0 || secSelectDay == 0) {
            return false;
        }
        // Example: days 1 and 16 give an interval of 15 and pass; days 1 and 20 give 19, which
        // cancels the operation and sets code -2.
        int interval = Math.abs(secSelectDay - firstSelectDay);
        if (interval < 13 || interval > 16) {
            args.setCancel(true);
            map.put("code", -2);
            return false;
        }
        return true;
    }

    /**
     * 当开始日期与第二个半月日相同（或者开始日期为29、30、31日且第二个半月日为31）时，互换两个半月日，然后逐条生成半月期间
     *
     * @param batchGenerateReturnInfo 批量生成的参数
     * @return 新建分录行的行号
     */
    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        int firstSelectDay = batchGenerateReturnInfo.getHalfMonthFirstDay();
        int secSelectDay = batchGenerateReturnInfo.getHalfMonthSecDay();
        Date startDate = batchGenerateReturnInfo.getStartDate();
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        // The days are swapped so that firstSelectDay is the anchor the start date sits on; a
        // second day past the month's length sits on its last day. Example: days 15 and 31 with
        // start 2024-01-31 or 2023-02-28: the second day is 31, so the days become 31 and 15.
        if (Math.min(secSelectDay, Integer.parseInt(SWCDateTimeUtils.format(getLastDayOfMonth(startDate), "dd")))
            == Integer.parseInt(SWCDateTimeUtils.format(startDate, "dd"))
            || (lastDay.contains(Integer.parseInt(SWCDateTimeUtils.format(startDate, "dd")))
                && secSelectDay == 31)) {
            int temp = firstSelectDay;
            firstSelectDay = secSelectDay;
            secSelectDay = temp;
        }
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel)this.model;
        abstractFormDataModel.beginInit();
        TableValueSetter entry = createTableValueSetter();
        String rateDateUseField = batchGenerateReturnInfo.getRateDateUseField();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();
        String payDateUseField = batchGenerateReturnInfo.getPayDateUseField();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();
        String periodDateUseField = batchGenerateReturnInfo.getPeriodDateUseField();
        String taxDateUseField = batchGenerateReturnInfo.getTaxDateUseField();
        // endDate is exclusive: each row ends one day before it, and it becomes or sets the next
        // row's start.
        Date endDate = getEndDate(startDate, firstSelectDay, secSelectDay);
        // The parity of i decides which anchor comes next, so the code relies on row 0 starting on
        // firstSelectDay.
        for (int i = 0; i < createRowCount; i++) {
            Date endDateValue = SWCDateTimeUtils.addDay(endDate, -1L);
            if (createRowCount == 1) {
                batchGenerateReturnInfo.setLastPeriod(startDate, endDateValue);
                batchGenerateReturnInfo.setFirstPeriod(startDate, endDateValue);
            } else if (i == 0) {
                batchGenerateReturnInfo.setFirstPeriod(startDate, endDateValue);
            } else if (i == createRowCount - 1) {
                batchGenerateReturnInfo.setLastPeriod(startDate, endDateValue);
            }
            try {
                // 计算发薪日期
                Date payDate;
                Date rateDate;
                // Rate and pay dates are offset from the period start only when their use field is
                // "startdate"; any other value uses the inclusive end date.
                if ("startdate".equals(rateDateUseField)) {
                    rateDate = addDayByRule(startDate, rateDateRule, rateDateDay);
                } else {
                    rateDate = addDayByRule(endDateValue, rateDateRule, rateDateDay);
                }
                if ("startdate".equals(payDateUseField)) {
                    payDate = addDayByRule(startDate, payDateRule, payDateDay);
                } else {
                    payDate = addDayByRule(endDateValue, payDateRule, payDateDay);
                }
                entry.addRow(new Object[] {batchGenerateReturnInfo.getCalFrequencyPkValue(),
                    startDate, endDateValue, rateDate, payDate,
                    getDate(periodDateUseField, startDate, endDateValue, payDate, "yyyy"),
                    getDate(periodDateUseField, startDate, endDateValue, payDate, "yyyy-MM"),
                    getFirstDayOfMonth(
                        getDate(taxDateUseField, startDate, endDateValue, payDate, "yyyy-MM-dd")),
                    getLastDayOfMonth(
                        getDate(taxDateUseField, startDate, endDateValue, payDate, "yyyy-MM-dd"))});
            } catch (ParseException e) {
                logger.error("CalPeriodHalfMonthFrequencyImpl_batchGenerateCalPeriod_error", e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
            Date temp = endDate;
            // With first day 31 and start 2024-01-31, rows run 01-31..02-14, then 02-15..02-28,
            // then 02-29..03-14. Even rows jump to the month's last day, and odd rows go one month
            // past the current start.
            if (firstSelectDay == 31) {
                if (i % 2 == 0) {
                    endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(temp);
                    startDate = temp;
                } else {
                    endDate = addMonth(startDate, 1);
                    startDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(temp);
                }
            } else if (secSelectDay == 31) {
                if (i % 2 == 0) {
                    endDate = addMonth(startDate, 1);
                } else {
                    endDate = CalPeriodMonthFrequencyImpl
                        .getLastDayOfMonth(addMonth(startDate, 1));
                }
                startDate = temp;
            } else {
                endDate = CalPeriodMonthFrequencyImpl.addMonth(startDate, 1,
                    i % 2 == 0 ? firstSelectDay : secSelectDay);
                startDate = temp;
            }
        }
        int[] createNewEntryRow =
            abstractFormDataModel.batchCreateNewEntryRow("entryentity", entry);
        abstractFormDataModel.endInit();
        return createNewEntryRow;
    }

    /**
     * plusMonths clamps to the month length, so 2024-01-31 plus one month is 2024-02-29. The
     * system default zone is used both ways, keeping the local time of day.
     */
    public static Date addMonth(Date startDate, int month) {
        LocalDateTime localDateTime = startDate.toInstant().atZone(ZoneId.systemDefault())
            .toLocalDateTime().plusMonths(month);
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 获取结束日期：第一个参数小于第二个参数时，取开始日期当月的第二个参数日（第二个参数为31时取当月最后一天）；否则取开始日期下一个月的第二个参数日
     *
     * @param startDate 开始日期
     * @return 结束日期
     */
    private Date getEndDate(Date startDate, int firstSelectDay, int secSelectDay) {
        // A day number past the month's length is taken as the month's last day; for example, day
        // 30 set on a February date gives the end of February.
        Date endDate;
        Calendar cal = Calendar.getInstance();
        // 当第一个参数小于第二个参数时
        if (firstSelectDay < secSelectDay) {
            // 当第二个参数等于31时
            if (secSelectDay == 31) {
                // 取当月最后一天
                endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(startDate);
            } else {
                cal.setTime(startDate);
                cal.set(Calendar.DAY_OF_MONTH,
                    Math.min(secSelectDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                endDate = cal.getTime();
            }
        } else {
            // 取开始日期下一个月的第二个参数日
            cal.setTime(startDate);
            // Used when the first anchor comes after the second, as after a swap: the period then
            // crosses into the next month. Example: first 31 and second 15 from 2024-01-31 gives
            // 2024-02-15.
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, secSelectDay);
            endDate = cal.getTime();
        }
        return endDate;
    }

}
