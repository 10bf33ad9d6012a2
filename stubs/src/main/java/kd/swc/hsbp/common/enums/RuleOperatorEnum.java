// Stand-in for the salary platform's rule operators: the empty checks.
package kd.swc.hsbp.common.enums;

public enum RuleOperatorEnum {
    IS_NULL("is null"), IS_NOT_NULL("is not null");

    private final String name;

    RuleOperatorEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
