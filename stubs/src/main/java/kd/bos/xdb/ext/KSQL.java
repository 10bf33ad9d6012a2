// Stand-in for the host platform's KSQL helper: dialect() marks a statement as dialect SQL, which runs untranslated.
package kd.bos.xdb.ext;

public class KSQL {
    public static final String DIALECT = "/*dialect*/";

    public static String dialect(String sql) {
        return DIALECT + sql;
    }
}
