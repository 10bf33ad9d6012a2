// Stand-in for the host platform's KSQL translator: the stand-in store is H2 only, which runs the archive KSQL (bigint, int, varchar(n), datetime, default) as written.
package kd.bos.ksql;

public class TransUtil {
    public static String translate(String ksql, String dbType) {
        return ksql;
    }
}
