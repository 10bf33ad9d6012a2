// Stand-in for the host platform's database types: the stand-in store is H2 on every route.
package kd.bos.db;

public enum DBType {
    H2("h2");

    private final String value;

    DBType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
