// Stand-in for the host platform's transaction entry: both kinds open a nested handle of the
// stand-in store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
