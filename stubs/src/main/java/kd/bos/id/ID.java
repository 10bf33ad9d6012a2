// Stand-in for the host platform's id service: text ids from the stand-in store's sequence.
package kd.bos.id;

import standin.data.Store;

public class ID {
    public static String genStringId() {
        return Long.toString(Store.nextId(), 36).toUpperCase();
    }
}
