/*
 * Monthly frequency strategy: every period spans one month, starting on the chosen day. A chosen
 * day of 31 is treated as month-end. The form logic requires the month day and records it for the
 * batch operation. Batch generation walks forward from the start date and computes an exclusive
 * next start for each row. It fills start, end, rate, pay and derived dates, then creates all rows
 * in one batch on the entry entity.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 计发日频率月策略
 */
public class CalPeriodMonthFrequencyImpl extends AbstractCalPeriodFrequency {

    private static final Log logger = LogFactory.getLog(CalPeriodMonthFrequencyImpl.class);

    public CalPeriodMonthFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    /**
     * 判断必填参数是否有值<br>
     *
     * @return true-没有值 false-有值
     */
    @Override
    public boolean parametersMandatory() {
        DynamicObject dataEntity = model.getDataEntity();
        int selectDay = dataEntity.getInt("monthday");
        // Zero counts as not filled, so true means the month day is missing.
        return selectDay == 0;
    }

    /**
     * 1、把每月日期设为必填 2、显示月规则，隐藏其他频率的特有字段并清空其值
     */
    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        setFieldMustInput(true, abstractFormPlugin, "monthday");
        setFieldMustInput(false, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday", "weekday");
        view.setVisible(Boolean.TRUE, new String[] {"monthfrequencyrule", "batchgenerate"});
        view.setVisible(Boolean.FALSE, new String[] {"salfmonthfrequencyrule", "weekfrequencyrule"});
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("weekday", null);
        this.setCountryVisible();
    }

    /**
     * 每月日期有值时才返回true，并记录该日期
     */
    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        DynamicObject dataEntity = model.getDataEntity();
        int selectDay = dataEntity.getInt("monthday");
        // A missing month day returns false without cancelling the operation; otherwise the day is
        // recorded in the map for later use.
        if (selectDay == 0) {
            return false;
        } else {
            map.put("monthday", selectDay);
            return true;
        }
    }

    /**
     * 按月逐条生成期间，下一条的开始日期为上一条的结束日期次日；参数日为31时，结束日期按下一个月的月末计算
     *
     * @param batchGenerateReturnInfo 批量生成的参数
     * @return 新建分录行的行号
     */
    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        int startDay = batchGenerateReturnInfo.getMonthDay();
        Date startDate = batchGenerateReturnInfo.getStartDate();
        // flag stays true for days 1 to 30. A day of 31 switches every period end to month-end
        // arithmetic.
        boolean flag = true;
        if (startDay == 31) {
            flag = false;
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
        // Example: day 1 from 2024-01-01 gives 01-01..01-31, then 02-01..02-29. Each endDate is
        // the chosen day (or the month's last day when shorter) of the month after the current
        // start, and serves as the next start.
        for (int i = 0; i < createRowCount; i++) {
            Date endDate;
            if (flag) {
                endDate = addMonth(startDate, 1, startDay);
            } else {
                // With day 31 from 2024-01-31, one month later clamps to 02-29, the month end
                // stays 02-29, and the row is 01-31..02-28. The next row then runs 02-29..03-30,
                // so starts stay on month ends.
                endDate = getLastDayOfMonth(addMonth(startDate, 1));
            }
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
                // The pay date is offset from the start date only for "startdate"; any other use
                // field offsets it from the inclusive end date. The rate date follows the same
                // choice inline below.
                if ("startdate".equals(payDateUseField)) {
                    payDate = addDayByRule(startDate, payDateRule, payDateDay);
                } else {
                    payDate = addDayByRule(endDateValue, payDateRule, payDateDay);
                }
                entry.addRow(new Object[] {
                    batchGenerateReturnInfo.getCalFrequencyPkValue(), startDate, endDateValue,
                    "startdate".equals(rateDateUseField)
                        ? addDayByRule(startDate, rateDateRule, rateDateDay)
                        : addDayByRule(endDateValue, rateDateRule, rateDateDay),
                    payDate, getDate(periodDateUseField, startDate, endDateValue, payDate, "yyyy"),
                    getDate(periodDateUseField, startDate, endDateValue, payDate, "yyyy-MM"),
                    getFirstDayOfMonth(getDate(taxDateUseField, startDate, endDateValue, payDate, "yyyy-MM-dd")),
                    getLastDayOfMonth(getDate(taxDateUseField, startDate, endDateValue, payDate, "yyyy-MM-dd"))});
                // The next period starts at this row's exclusive end, which is one day after its
                // inclusive end date; this only happens after the row has been added.
                startDate = endDate;
            } catch (ParseException e) {
                logger.error("CalPeriodMonthFrequencyImpl_batchGenerateCalPeriod_error", e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
        int[] createNewEntryRow =
            abstractFormDataModel.batchCreateNewEntryRow("entryentity", entry);
        abstractFormDataModel.endInit();
        return createNewEntryRow;
    }

    /**
     * Identical in behaviour to the half-month helper: plusMonths clamps to the shorter month, and
     * the system default zone is used both when converting in and when converting back out.
     */
    public static Date addMonth(Date startDate, int month) {
        LocalDateTime localDateTime = startDate.toInstant().atZone(ZoneId.systemDefault())
            .toLocalDateTime().plusMonths(month);
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * addMonth, then the given day of that month, or its last day when the month is shorter.
     */
    public static Date addMonth(Date startDate, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(addMonth(startDate, month));
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return cal.getTime();
    }

}
