// Stand-in for the salary platform's thread pool: runs a task on a worker thread under the
// caller's request context. awaitAll lets the start (standin.Host) and tests wait for the work.
package kd.bos.ext.hrswc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;

public class SWCThreadExecutorService {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "swc-worker");
        thread.setDaemon(true);
        return thread;
    });
    private static final Phaser RUNNING = new Phaser(1);

    public static void execute(Runnable task, SWCUnifiedTaskTypeEnum type, RequestContext requestContext,
                               OperationContext operationContext) {
        RUNNING.register();
        POOL.execute(() -> {
            RequestContext.set(requestContext);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
                RUNNING.arriveAndDeregister();
            }
        });
    }

    /** Waits until every task started so far has ended. */
    public static void awaitAll() {
        RUNNING.arriveAndAwaitAdvance();
    }
}
