/*
 * Daily frequency strategy: every generated period covers a single day, so its start and end dates
 * are the same. Because daily periods need no day-of-month parameters, this strategy clears the
 * half-month and month fields, reports no missing parameters, and always enables the batch button.
 * Batch generation walks forward one day per row from the requested start date. It records the
 * first and last periods on the return info and creates all rows in one call on the entry entity.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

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
 * 计发日频率按天策略
 */
public class CalPeriodDayFrequencyImpl extends AbstractCalPeriodFrequency {

    private static final Log logger = LogFactory.getLog(CalPeriodDayFrequencyImpl.class);

    public CalPeriodDayFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    @Override
    public boolean parametersMandatory() {
        // A daily frequency has no day-of-month parameters, so nothing can be missing.
        return false;
    }

    /**
     * 1、频率为天时隐藏其他频率的特有字段并取消必填 2、显示批量生成按钮
     */
    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        // The half-month and month day fields become optional and hidden; their values are then
        // cleared below so stale parameters from another frequency are not kept.
        setFieldMustInput(false, abstractFormPlugin, "monthday", "weekday", "halfmonthfirstday", "halfmonthsecday");
        view.setVisible(Boolean.FALSE, new String[] {"monthfrequencyrule", "weekfrequencyrule", "salfmonthfrequencyrule"});
        view.setVisible(Boolean.TRUE, new String[] {"batchgenerate"});
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("monthday", null);
        model.setValue("weekday", null);
        this.setCountryVisible();
    }

    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        return true;
    }

    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        Date startDate = batchGenerateReturnInfo.getStartDate();
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        // The model must be an AbstractFormDataModel, because the batch entry-row creation and the
        // init bracketing are only called on that type.
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel)this.model;
        abstractFormDataModel.beginInit();
        TableValueSetter entry = createTableValueSetter();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();
        String periodDateUseField = batchGenerateReturnInfo.getPeriodDateUseField();
        String taxDateUseField = batchGenerateReturnInfo.getTaxDateUseField();
        // With a count of zero the loop never runs, so no first or last period is recorded and an
        // empty setter is passed on.
        for (int i = 0; i < createRowCount; i++) {
            // A single-row batch is both first and last period; otherwise index 0 sets the first
            // and the final index sets the last, each with start equal to end.
            if (createRowCount == 1) {
                batchGenerateReturnInfo.setLastPeriod(startDate, startDate);
                batchGenerateReturnInfo.setFirstPeriod(startDate, startDate);
            } else if (i == 0) {
                batchGenerateReturnInfo.setFirstPeriod(startDate, startDate);
            } else if (i == createRowCount - 1) {
                batchGenerateReturnInfo.setLastPeriod(startDate, startDate);
            }
            try {
                // Example: start 2024-03-01 with pay rule "add" and 2 days gives a pay date of
                // 2024-03-03. Because start and end are the same day, the rate date is always
                // offset from that same day.
                Date payDate = addDayByRule(startDate, payDateRule, payDateDay);
                // Tax start and tax end span the whole month of the tax date field. A tax date of
                // 2024-03-03 gives 2024-03-01 to 2024-03-31.
                entry.addRow(new Object[] {batchGenerateReturnInfo.getCalFrequencyPkValue(),
                    startDate, startDate, addDayByRule(startDate, rateDateRule, rateDateDay), payDate,
                    getDate(periodDateUseField, startDate, startDate, payDate, "yyyy"),
                    getDate(periodDateUseField, startDate, startDate, payDate, "yyyy-MM"),
                    getFirstDayOfMonth(getDate(taxDateUseField, startDate, startDate, payDate, "yyyy-MM-dd")),
                    getLastDayOfMonth(getDate(taxDateUseField, startDate, startDate, payDate, "yyyy-MM-dd"))});
            } catch (ParseException e) {
                logger.error("CalPeriodDayFrequencyImpl_batchGenerateCalPeriod_error", e);
                // Parse failures are logged and rethrown as a business exception whose message is
                // the full stack trace, which aborts the whole batch.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
            // The next row starts the day after this one, so consecutive rows cover consecutive
            // days with no gap.
            startDate = SWCDateTimeUtils.addDay(startDate, 1L);
        }
        int[] createNewEntryRow = abstractFormDataModel.batchCreateNewEntryRow("entryentity", entry);
        abstractFormDataModel.endInit();
        return createNewEntryRow;
    }

}
