// Stand-in for the salary platform's condition logic keywords, as written in condition
// expressions such as "(1 AND 2) OR 3".
package kd.swc.hsbp.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ConditionLogicTypeEnum {
    AND("AND"), OR("OR");

    private final String desc;

    ConditionLogicTypeEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public static List<String> getKeyWordList() {
        List<String> words = new ArrayList<>();
        for (ConditionLogicTypeEnum value : values()) {
            words.add(value.desc);
        }
        return words;
    }
}
