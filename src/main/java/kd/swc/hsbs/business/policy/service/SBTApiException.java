/*
 * Unchecked error raised when a remote policy call fails, carrying the API's business code and the
 * trace id of the request so callers can report both.
 */
package kd.swc.hsbs.business.policy.service;

/**
 * 社保通API调用异常，携带API错误码与traceId信息。
 */
public class SBTApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** API返回的业务错误码 */
    private final int code;
    /** 请求链路追踪ID */
    private final String traceId;

    public SBTApiException(int code, String message, String traceId) {
        super(message);
        this.code = code;
        this.traceId = traceId;
    }

    /**
     * Wraps a transport or parsing failure; the code is fixed at -1 because no API code exists in
     * that case.
     */
    public SBTApiException(String message, String traceId, Throwable cause) {
        super(message, cause);
        this.code = -1;
        this.traceId = traceId;
    }

    public int getCode() {
        return code;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        return "SBTApiException{code=" + code + ", traceId='" + traceId + "', message='" + getMessage() + "'}";
    }
}
