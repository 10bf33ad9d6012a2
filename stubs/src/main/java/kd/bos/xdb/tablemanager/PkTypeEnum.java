// Stand-in for the host platform's primary-key types: the SQL type of each.
package kd.bos.xdb.tablemanager;

public enum PkTypeEnum {
    LONG("bigint"), STRING("varchar(36)");

    private final String value;

    PkTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
