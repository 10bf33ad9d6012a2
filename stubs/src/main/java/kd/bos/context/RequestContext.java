// Stand-in for the host platform's request context: the current user and a trace id. The
// context is per thread; a new thread starts from the context of the start (standin.Host).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long userId;
    private String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : global;
    }

    /** Makes a context current: for the whole run, or for a worker thread. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static void setGlobal(RequestContext context) {
        global = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
