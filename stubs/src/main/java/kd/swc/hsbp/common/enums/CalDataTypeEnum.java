// Stand-in for the salary platform's calculation data types.
package kd.swc.hsbp.common.enums;

public enum CalDataTypeEnum {
    BIGDECIMAL("BigDecimal"), DATE("Date"), STRING("String");

    private final String code;

    CalDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
