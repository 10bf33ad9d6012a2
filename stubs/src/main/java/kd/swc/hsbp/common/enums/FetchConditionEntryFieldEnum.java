// Stand-in for the salary platform's labels of the fetch-condition entry fields.
package kd.swc.hsbp.common.enums;

public enum FetchConditionEntryFieldEnum {
    CONDITION("condition", "条件字段"), VALUETYPE("valuetype", "值类型"), COMPAREVALUE("comparevalue", "比较值");

    private final String key;
    private final String desc;

    FetchConditionEntryFieldEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static String getDesc(String key) {
        for (FetchConditionEntryFieldEnum value : values()) {
            if (value.key.equals(key)) {
                return value.desc;
            }
        }
        return key;
    }
}
