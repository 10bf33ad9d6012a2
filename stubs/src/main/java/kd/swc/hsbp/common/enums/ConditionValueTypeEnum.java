// Stand-in for the salary platform's condition value types: a fetch item.
package kd.swc.hsbp.common.enums;

public enum ConditionValueTypeEnum {
    TYPE_FTITEM("3");

    private final String code;

    ConditionValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
