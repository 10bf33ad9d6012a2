// Stand-in for the salary platform's result fetch strategies.
package kd.swc.hsbp.common.enums;

public enum ResultFetchStrategyEnum {
    TYPE_SUM, TYPE_LAST, TYPE_FIRST
}
