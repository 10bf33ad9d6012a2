// Stand-in for the host platform's ORM: id generation from the stand-in store's sequence.
package kd.bos.orm;

import kd.bos.db.DB;
import standin.data.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.nextId();
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genGlobalLongIds(count);
    }
}
