// Stand-in for the salary platform's condition field types.
package kd.swc.hsbp.common.enums;

public enum ConditionFieldTypeEnum {
    TYPE_NUM("num"), TYPE_AMOUNT("amount");

    private final String code;

    ConditionFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
