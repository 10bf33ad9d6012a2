/*
 * Tests the day, half-month and month frequency strategies of a pay period type form. It checks
 * which day fields each strategy shows as mandatory and which it clears, and the checks run before
 * the batch-generate button acts. It also checks batchGenerateCalPeriod, which fills the
 * entryentity rows from a BatchGenerateReturnInfo and records the first and last period on it. All
 * strategies share one plugin bound to a form view and its model. JUnit builds a new test instance
 * per test, so each test starts with an empty model.
 */
package kd.swc.hsbs.business.calperiod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;
import standin.form.FormView;

class CalPeriodFrequencyTest {
    private final FormView view = new FormView("hsbs_calperiodtype");
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();
    private final IDataModel model;

    CalPeriodFrequencyTest() {
        // The model is taken only after the plugin is bound to the view.
        plugin.setView(view);
        model = plugin.getModel();
    }

    /**
     * isVisible gives a Boolean, so Boolean.TRUE.equals treats null or false as hidden; a field
     * counts as shown only when it is also mandatory.
     */
    private boolean shown(String key) {
        return Boolean.TRUE.equals(view.isVisible(key)) && ((FieldEdit) plugin.getControl(key)).isMustInput();
    }

    @Test
    void layoutShowsTheFrequencysDaysAndClearsTheOthers() {
        model.setValue("areatype", "2");
        // The half-month first day and the weekday are set first, so that the month layout can be
        // seen to clear them.
        model.setValue("halfmonthfirstday", 1);
        model.setValue("weekday", "1");
        new CalPeriodMonthFrequencyImpl(plugin, model).setVisible(model);
        assertTrue(shown("monthday"));
        assertFalse(shown("halfmonthfirstday") || shown("halfmonthsecday") || shown("weekday"));
        // Cleared numeric days read back as 0, and the cleared weekday reads back as an empty
        // string.
        assertEquals(0, model.getDataEntity().getInt("halfmonthfirstday"));
        assertEquals("", model.getDataEntity().getString("weekday"));
        // With area type "2" the country field is visible; with "1", and with an empty area type
        // below, it is hidden.
        assertEquals(List.of(true, false, true), List.of(view.isVisible("monthfrequencyrule"),
                view.isVisible("salfmonthfrequencyrule"), view.isVisible("country")));

        model.setValue("monthday", 31);
        model.setValue("areatype", "1");
        // Switching to the half-month layout clears the monthday of 31 set above back to 0.
        new CalPeriodHalfMonthFrequencyImpl(plugin, model).setVisible(model);
        assertTrue(shown("halfmonthfirstday") && shown("halfmonthsecday"));
        assertFalse(shown("monthday"));
        assertEquals(0, model.getDataEntity().getInt("monthday"));
        assertEquals(List.of(true, false), List.of(view.isVisible("salfmonthfrequencyrule"), view.isVisible("country")));

        model.setValue("areatype", "");
        // The day frequency needs no day field, so none is shown, while the batch-generate button
        // is visible.
        new CalPeriodDayFrequencyImpl(plugin, model).setVisible(model);
        assertFalse(shown("halfmonthfirstday") || shown("halfmonthsecday") || shown("monthday") || shown("weekday"));
        assertEquals(List.of(false, true, false), List.of(view.isVisible("salfmonthfrequencyrule"),
                view.isVisible("batchgenerate"), view.isVisible("country")));
    }

    @Test
    void buttonChecksNeedTheDaysAndAHalfMonthGap() {
        CalPeriodHalfMonthFrequencyImpl half = new CalPeriodHalfMonthFrequencyImpl(plugin, model);
        Map<String, Object> map = new HashMap<>();
        BeforeDoOperationEventArgs args = args(OperateOption.create());
        model.setValue("halfmonthfirstday", 1);
        model.setValue("halfmonthsecday", 16);
        // Days 1 and 16 pass and are put into the map under their field keys.
        assertTrue(half.checkButtonEnable(args, map));
        assertEquals(Map.of("halfmonthfirstday", 1, "halfmonthsecday", 16), map);

        model.setValue("halfmonthsecday", 20);
        // Days 1 and 20 fail: the operation is cancelled and the map gets code -2.
        assertFalse(half.checkButtonEnable(args, map));
        assertTrue(args.isCancel());
        assertEquals(-2, map.get("code"));
        OperateOption withOperation = OperateOption.create();
        withOperation.setVariableValue("operation", "batchgenerate");
        // With the operation variable set to batchgenerate, the same days 1 and 20 pass.
        assertTrue(half.checkButtonEnable(args(withOperation), new HashMap<>()));

        model.setValue("halfmonthfirstday", 0);
        model.setValue("halfmonthsecday", 16);
        BeforeDoOperationEventArgs missing = args(OperateOption.create());
        // A first day of 0 counts as missing: the check fails but does not cancel the operation.
        assertFalse(half.checkButtonEnable(missing, new HashMap<>()));
        assertFalse(missing.isCancel());
        assertTrue(half.parametersMandatory());

        CalPeriodMonthFrequencyImpl month = new CalPeriodMonthFrequencyImpl(plugin, model);
        assertTrue(month.parametersMandatory());
        // Monthday was never set in this test, so the month check fails; the day frequency has
        // nothing to check and passes.
        assertFalse(month.checkButtonEnable(args, map));
        assertTrue(new CalPeriodDayFrequencyImpl(plugin, model).checkButtonEnable(args, map));
    }

    private static BeforeDoOperationEventArgs args(OperateOption option) {
        return new BeforeDoOperationEventArgs(new FormOperate(option));
    }

    /**
     * Builds generation input for count rows of frequency 1001, starting on the given date. The
     * period date is taken from the end date and the tax dates from the start date, unless a test
     * overrides them.
     */
    private BatchGenerateReturnInfo info(String start, int count) throws Exception {
        BatchGenerateReturnInfo info = new BatchGenerateReturnInfo();
        info.setStartDate(new SimpleDateFormat("yyyy-MM-dd").parse(start));
        info.setCreateRowCount(count);
        info.setCalFrequencyPkValue(1001L);
        info.setPeriodDateUseField("enddate");
        info.setTaxDateUseField("startdate");
        return info;
    }

    /** Each entry row as "start..end rate pay perioddate taxstart..taxend", plus the year of the first. */
    private List<String> rows() {
        SimpleDateFormat day = new SimpleDateFormat("MM-dd");
        return model.getDataEntity().getDynamicObjectCollection("entryentity").stream().map((DynamicObject row) -> {
            // Every generated row must carry the frequency from the input.
            assertEquals(1001L, row.getLong("periodcalfrequency"));
            return day.format(row.getDate("startdate")) + ".." + day.format(row.getDate("enddate")) + " "
                    + day.format(row.getDate("ratedate")) + " " + day.format(row.getDate("paydate")) + " "
                    + new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("perioddate")) + " "
                    + day.format(row.getDate("taxstartdate")) + ".." + day.format(row.getDate("taxenddate"))
                    + " " + new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("periodyear"));
        }).collect(Collectors.toList());
    }

    private static String period(java.util.Date start, java.util.Date end) {
        SimpleDateFormat day = new SimpleDateFormat("MM-dd");
        return day.format(start) + ".." + day.format(end);
    }

    @Test
    void dayPeriodsCoverOneDayEach() throws Exception {
        BatchGenerateReturnInfo info = info("2024-03-30", 3);
        info.setRateDateRule("sub");
        info.setRateDateDay(1);
        info.setPayDateRule("add");
        info.setPayDateDay(2);
        info.setPeriodDateUseField("paydate");
        // The returned array holds the indexes of the three new rows.
        assertArrayEquals(new int[] {0, 1, 2}, new CalPeriodDayFrequencyImpl(plugin, model).batchGenerateCalPeriod(info));
        // Trace for 03-30: the rate date is one day before (03-29) and the pay date two days after
        // (04-01). The period date is the first of the pay date's month, so all three rows get
        // 2024-04-01, since pay dates 04-01 to 04-03 fall in April. The tax range is the whole
        // month of the start date, so only the 04-01 row has an April tax range.
        assertEquals(List.of("03-30..03-30 03-29 04-01 2024-04-01 03-01..03-31 2024-01-01",
                "03-31..03-31 03-30 04-02 2024-04-01 03-01..03-31 2024-01-01",
                "04-01..04-01 03-31 04-03 2024-04-01 04-01..04-30 2024-01-01"), rows());
        assertEquals("03-30..03-30", period(info.getFirstPeriodStartDate(), info.getFirstPeriodEndDate()));
        assertEquals("04-01..04-01", period(info.getLastPeriodStartDate(), info.getLastPeriodEndDate()));
    }

    @Test
    void halfMonthSwapsTheAnchorsWhenTheStartIsOnTheSecondDay() throws Exception {
        BatchGenerateReturnInfo info = info("2024-01-16", 3);
        info.setHalfMonthFirstDay(1);
        info.setHalfMonthSecDay(16);
        info.setRateDateRule("add");
        info.setRateDateDay(5);
        info.setPayDateUseField("startdate");
        info.setPayDateRule("add");
        info.setPayDateDay(3);
        info.setTaxDateUseField("paydate");
        // The start 01-16 equals the second day 16, so the first period runs from the 16th to
        // month end and the next one from the first day. 2024 is a leap year, so February ends on
        // the 29th.
        new CalPeriodHalfMonthFrequencyImpl(plugin, model).batchGenerateCalPeriod(info);
        // Trace for the first row: the rate date is the end 01-31 plus 5 (02-05), and the pay date
        // is the start 01-16 plus 3 (01-19). The period date is the first of the end date's month,
        // and the tax range is the month of the pay date.
        assertEquals(List.of("01-16..01-31 02-05 01-19 2024-01-01 01-01..01-31 2024-01-01",
                "02-01..02-15 02-20 02-04 2024-02-01 02-01..02-29 2024-01-01",
                "02-16..02-29 03-05 02-19 2024-02-01 02-01..02-29 2024-01-01"), rows());
        assertEquals("01-16..01-31", period(info.getFirstPeriodStartDate(), info.getFirstPeriodEndDate()));
        assertEquals("02-16..02-29", period(info.getLastPeriodStartDate(), info.getLastPeriodEndDate()));
    }

    @Test
    void dayThirtyOneIsTheMonthEnd() throws Exception {
        BatchGenerateReturnInfo month = info("2024-01-31", 3);
        month.setMonthDay(31);
        new CalPeriodMonthFrequencyImpl(plugin, model).batchGenerateCalPeriod(month);
        // Day 31 stands for the last day of each month: periods start on 01-31, 02-29 and 03-31,
        // and each ends the day before the next start.
        assertEquals(List.of("01-31..02-28", "02-29..03-30", "03-31..04-29"), startsAndEnds());
        assertEquals("03-31..04-29", period(month.getLastPeriodStartDate(), month.getLastPeriodEndDate()));

        // With anchors 15 and 31, the second anchor falls on 02-29 in February and on 03-31 in
        // March, so the periods end on 02-28 and 03-30.
        assertEquals(List.of("01-31..02-14", "02-15..02-28", "02-29..03-14", "03-15..03-30"), halfMonth("2024-01-31", 4, 15, 31));
        // 2023-02-28 is February's last day, so the start lands on the second anchor and the first
        // period runs to 03-14.
        assertEquals(List.of("02-28..03-14", "03-15..03-30", "03-31..04-14"), halfMonth("2023-02-28", 3, 15, 31));
    }

    @Test
    void monthlyPeriodsKeepTheChosenDayAfterAShortMonth() throws Exception {
        BatchGenerateReturnInfo month = info("2024-01-30", 4);
        month.setMonthDay(30);
        new CalPeriodMonthFrequencyImpl(plugin, model).batchGenerateCalPeriod(month);
        // February has no 30th, so its period starts on 02-29, yet March goes back to the 30th
        // rather than staying on the 29th.
        assertEquals(List.of("01-30..02-28", "02-29..03-29", "03-30..04-29", "04-30..05-29"), startsAndEnds());
    }

    @Test
    void halfMonthDaysStayInTheirMonthAndKeepTheirDay() throws Exception {
        // In 2023 the second anchor 30 becomes 02-28 and then returns to 03-30; each period ends
        // the day before the next start.
        assertEquals(List.of("02-14..02-27", "02-28..03-13", "03-14..03-29", "03-30..04-13"), halfMonth("2023-02-14", 4, 14, 30));
        // Only the start days are compared: anchors 15 and 30 give 01-15, 01-30, 02-15, 02-29 in
        // leap-year February, 03-15 and 03-30.
        assertEquals(List.of("01-15", "01-30", "02-15", "02-29", "03-15", "03-30"),
                halfMonth("2024-01-15", 6, 15, 30).stream().map(row -> row.substring(0, 5)).collect(Collectors.toList()));
    }

    /** Generates half-month rows into an emptied entry and gives their periods. */
    private List<String> halfMonth(String start, int rows, int firstDay, int secDay) throws Exception {
        // The entry is emptied so that rows from an earlier generation in the same test are not
        // read back with these.
        model.getDataEntity().getDynamicObjectCollection("entryentity").clear();
        BatchGenerateReturnInfo half = info(start, rows);
        half.setHalfMonthFirstDay(firstDay);
        half.setHalfMonthSecDay(secDay);
        new CalPeriodHalfMonthFrequencyImpl(plugin, model).batchGenerateCalPeriod(half);
        return startsAndEnds();
    }

    private List<String> startsAndEnds() {
        // The first twelve characters are the "MM-dd..MM-dd" start and end of each row.
        return rows().stream().map(row -> row.substring(0, 12)).collect(Collectors.toList());
    }
}
