// Stand-in for the salary platform's calculation frequencies (plain: the frequencies the period form knows).
package kd.swc.hsbp.common.enums;

public enum CalFrequencyEnum {
    DAY, WEEK, HALFMONTH, MONTH
}
