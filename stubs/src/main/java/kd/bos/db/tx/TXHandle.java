// Stand-in for the host platform's transaction handle: close commits unless markRollback was
// called.
package kd.bos.db.tx;

import standin.data.Store;

public class TXHandle implements AutoCloseable {
    private final Store.Handle handle = Store.get().begin();

    public void commit() {
    }

    public void markRollback() {
        Store.get().markRollback(handle);
    }

    @Override
    public void close() {
        Store.get().end(handle);
    }
}
