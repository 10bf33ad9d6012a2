/*
 * Calls a remote policy service over HTTP to list policy areas and to fetch one area's average and
 * minimum salary records, turning the JSON into DTOs. Each public call takes the current request's
 * trace id and builds a JSON body. doPost signs that exact body and posts it, and parseResponse
 * demands code 200 with a true status before the data object is mapped. Every failure becomes a
 * localized message appended to the shared context, and the public method returns null instead of
 * throwing, so callers must check for null and read the context errors. The context's
 * administrative division, set beforehand, only labels detail-call messages.
 */
package kd.swc.hsbs.business.policy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbs.business.policy.dto.PolicyAreaDTO;
import kd.swc.hsbs.business.policy.dto.PolicyDetailDTO;
import kd.swc.hsbs.business.policy.dto.SalaryAvgDTO;
import kd.swc.hsbs.business.policy.dto.SalaryMinDTO;

/**
 * 社保通API客户端：处理HTTP调用、签名生成、JSON解析。
 * HTTP客户端使用JDK原生HttpURLConnection。
 */
public class ShebaotongApiClient {

    private static final Log LOG = LogFactory.getLog(ShebaotongApiClient.class);

    /** 测试环境基础URL */
    public static final String BASE_URL_TEST  = "https://gwgray.hrwork.com/shebaotong-openapi/v5";
    /** 生产环境基础URL */
    public static final String BASE_URL_PROD  = "https://gw.hrwork.com/shebaotong-openapi/v5";

    /** 政策地区查询路径 */
    private static final String PATH_POLICY_AREAS   = "/policy/areas";
    /** 政策详情查询路径 */
    private static final String PATH_POLICY_DETAILS = "/policy/details";

    /** HTTP连接超时（毫秒） */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /** HTTP读取超时（毫秒） */
    private static final int READ_TIMEOUT_MS    = 30000;

    private final String baseUrl;
    private final String appId;
    private final String secret;
    /**
     * Shared with the caller; every failed public call appends one message here, so errors from
     * successive calls accumulate.
     */
    private final SheBaoTongApiContext context;

    /**
     * Nothing is validated here; a null appId surfaces only when the first request is signed.
     */
    public ShebaotongApiClient(String baseUrl, String appId, String secret, SheBaoTongApiContext context) {
        this.baseUrl   = baseUrl;
        this.appId     = appId;
        this.secret    = secret;
        this.context   = context;
    }

    // =========================================================================
    // 公开API方法
    // =========================================================================

    /**
     * 调用 POST /policy/areas 获取所有地区基础信息列表。
     * 失败时记录错误到 context 并返回 null，成功时返回地区列表。
     */
    public List<PolicyAreaDTO> getAllAreas() {
        // The trace id comes from the current request context, so calls in one request share it
        // and it appears in both the logs and the user messages.
        String traceId = currentTraceId();
        // An empty JSON object is still signed, because the signature covers whatever body string
        // doPost sends.
        String body    = "{}";
        String url     = baseUrl + PATH_POLICY_AREAS;

        LOG.info("[SBT] getAllAreas url={}, traceId={}", url, traceId);

        try {
            // doPost and parseResponse report failures only as SBTApiException, which the first
            // catch turns into a message with the API's reason; anything else, such as a null
            // array item, lands in the generic catch.
            String respBody = doPost(url, body, traceId);
            JSONObject resp = parseResponse(respBody, traceId);
            // A success response without a data object is treated as a failure rather than as an
            // empty result.
            JSONObject data = resp.getJSONObject("data");
            if (data == null) {
                final String msg = ResManager.loadKDString(
                        "获取政策地区失败，响应数据为空。TraceId：{0}", "ShebaotongApiClient_0",
                        "swc-hsbs-business", new Object[] { traceId });
                LOG.warn("[SBT] getAllAreas data is null, traceId={}", traceId);
                context.addError(msg);
                return null;
            }
            JSONArray areaArray = data.getJSONArray("areaList");
            if (areaArray == null) {
                final String msg = ResManager.loadKDString(
                        "获取政策地区失败，地区列表为空。TraceId：{0}", "ShebaotongApiClient_1",
                        "swc-hsbs-business", new Object[] { traceId });
                LOG.warn("[SBT] getAllAreas areaList is null, traceId={}", traceId);
                context.addError(msg);
                return null;
            }
            // Items are mapped in response order; fields are copied as strings with no check for
            // duplicates, and missing fields become null.
            List<PolicyAreaDTO> result = new ArrayList<>(areaArray.size());
            for (int i = 0; i < areaArray.size(); i++) {
                JSONObject item = areaArray.getJSONObject(i);
                PolicyAreaDTO dto = new PolicyAreaDTO();
                dto.setId(item.getString("id"));
                dto.setName(item.getString("name"));
                dto.setProvince(item.getString("province"));
                dto.setProvinceId(item.getString("provinceId"));
                result.add(dto);
            }
            LOG.info("[SBT] getAllAreas success, count={}, traceId={}", result.size(), traceId);
            return result;
        } catch (SBTApiException e) {
            // e.getTraceId() equals the local traceId here, since both doPost and parseResponse
            // receive it from this method.
            final String msg = ResManager.loadKDString(
                    "获取政策地区失败（{0}）。TraceId：{1}", "ShebaotongApiClient_2",
                    "swc-hsbs-business", new Object[] { e.getMessage(), e.getTraceId() });
            LOG.error("[SBT] getAllAreas SBTApiException, traceId={}, code={}, msg={}",
                    traceId, e.getCode(), e.getMessage(), e);
            context.addError(msg);
            return null;
        } catch (Exception e) {
            final String msg = ResManager.loadKDString(
                    "获取政策地区异常，请联系管理员。TraceId：{0}", "ShebaotongApiClient_3",
                    "swc-hsbs-business", new Object[] { traceId });
            LOG.error("[SBT] getAllAreas unexpected error, traceId={}", traceId, e);
            context.addError(msg);
            return null;
        }
    }

    /**
     * 调用 POST /policy/details 获取指定地区的社平工资及最低工资详情。
     * 失败时记录错误到 context 并返回 null（不抛出异常）。
     */
    public PolicyDetailDTO getAreaDetail(String areaId) {
        // Read once up front so every message below, including those in the catch blocks, names
        // the division; it is an empty string when no division was set.
        String adminDivName = context.getAdminDivDy() == null ? "" : context.getAdminDivDy().getString("name");

        // In the body built below, JSON.toJSONString quotes and escapes the value, so areaId A1
        // gives {"id":"A1"}, and a null areaId becomes the quoted string "null" rather than JSON
        // null.
        String traceId = currentTraceId();
        // areaId 经JSON转义后拼入请求体
        String body    = "{\"id\":" + JSON.toJSONString(String.valueOf(areaId)) + "}";
        String url     = baseUrl + PATH_POLICY_DETAILS;

        LOG.info("[SBT] getAreaDetail areaId={}, url={}, traceId={}", areaId, url, traceId);

        try {
            String respBody = doPost(url, body, traceId);
            JSONObject resp = parseResponse(respBody, traceId);
            JSONObject data = resp.getJSONObject("data");
            if (data == null) {
                final String msg = ResManager.loadKDString(
                        "行政区划“{0}”，获取地区政策详情失败，响应数据为空（地区：{1}）。TraceId：{2}", "ShebaotongApiClient_4",
                        "swc-hsbs-business", new Object[] { adminDivName, areaId, traceId });
                LOG.warn("[SBT] getAreaDetail data is null, areaId={}, traceId={}", areaId, traceId);
                context.addError(msg);
                return null;
            }
            // Missing list fields never fail the call: the parsers return an empty list, so a
            // detail with no salary data still counts as success.
            PolicyDetailDTO detail = new PolicyDetailDTO();
            // 解析社平工资列表
            JSONArray avgArray = data.getJSONArray("salaryAvgList");
            detail.setSalaryAvgList(parseSalaryAvgList(avgArray));
            // The checksum strings are stored as received and are not compared with the lists
            // here.
            detail.setSalaryAvgListMd5(data.getString("salaryAvgListMd5"));
            // 解析最低工资列表
            JSONArray minArray = data.getJSONArray("salaryMinList");
            detail.setSalaryMinList(parseSalaryMinList(minArray));
            detail.setSalaryMinListMd5(data.getString("salaryMinListMd5"));
            LOG.info("[SBT] getAreaDetail success, areaId={}, avgCount={}, minCount={}, traceId={}",
                    areaId,
                    detail.getSalaryAvgList() != null ? detail.getSalaryAvgList().size() : 0,
                    detail.getSalaryMinList() != null ? detail.getSalaryMinList().size() : 0,
                    traceId);
            return detail;
        } catch (SBTApiException e) {
            final String msg = ResManager.loadKDString(
                    "行政区划“{0}”，获取地区政策详情失败（地区：{1}，{2}）。TraceId：{3}", "ShebaotongApiClient_5",
                    "swc-hsbs-business", new Object[] { adminDivName, areaId, e.getMessage(),
                            e.getTraceId() });
            LOG.error("[SBT] getAreaDetail SBTApiException, areaId={}, traceId={}, code={}, msg={}",
                    areaId, traceId, e.getCode(), e.getMessage(), e);
            context.addError(msg);
            return null;
        } catch (Exception e) {
            final String msg = ResManager.loadKDString(
                    "行政区划“{0}”，获取地区政策详情异常，请联系管理员（地区：{1}）。TraceId：{2}", "ShebaotongApiClient_6",
                    "swc-hsbs-business", new Object[] { adminDivName, areaId, traceId });
            LOG.error("[SBT] getAreaDetail unexpected error, areaId={}, traceId={}", areaId, traceId, e);
            context.addError(msg);
            return null;
        }
    }

    // =========================================================================
    // HTTP调用
    // =========================================================================

    /**
     * 执行HTTP POST请求，返回响应体字符串，失败时抛出 SBTApiException。
     */
    String doPost(String url, String body, String traceId) {
        // Computed from the same body string that is written below, so the signed text and the
        // sent text always match.
        String signature = generateSignature(appId, body, secret);

        try {
            LOG.debug("[SBT] doPost url={}, body={}, traceId={}", url, body, traceId);
            HttpURLConnection conn = null;
            try {
                URL urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setRequestMethod("POST");
                // Required before getOutputStream; without it, writing the body would throw.
                conn.setDoOutput(true);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json;charset=UTF-8");
                conn.setRequestProperty("appId", appId);
                conn.setRequestProperty("sign_type", "MD5");
                conn.setRequestProperty("signature", signature);

                // The length header uses the UTF-8 byte count, not the character count, so
                // non-ASCII text in the body is sized correctly.
                byte[] bodyBytes = body.getBytes("UTF-8");
                conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bodyBytes);
                    os.flush();
                }

                // Status 400 and above is read from the error stream, so its body is returned for
                // parseResponse to judge instead of getInputStream throwing an IOException;
                // getErrorStream can return null.
                int responseCode = conn.getResponseCode();
                InputStream responseStream = responseCode >= 400 ? conn.getErrorStream()
                        : conn.getInputStream();
                // Stays empty when there is no stream, which parseResponse then rejects as an
                // empty body.
                String respBody = "";
                if (responseStream != null) {
                    try (InputStream stream = responseStream;
                         InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
                         BufferedReader reader = new BufferedReader(isr)) {
                        StringBuilder sb = new StringBuilder(4096);
                        String line;
                        // Lines are rejoined with single newline characters, so carriage returns
                        // and any trailing newline are dropped; JSON parsing is unaffected.
                        while ((line = reader.readLine()) != null) {
                            if (sb.length() > 0) {
                                sb.append('\n');
                            }
                            sb.append(line);
                        }
                        respBody = sb.toString();
                    }
                }
                LOG.debug("[SBT] doPost responseCode={}, responseLength={}, traceId={}",
                        responseCode, respBody.length(), traceId);
                return respBody;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            // Every failure above, including bad URLs, timeouts and I/O errors, is rethrown as
            // SBTApiException with code -1 and the original cause.
            LOG.error("[SBT] doPost failed, url={}, traceId={}, error={}", url, traceId, e.getMessage(), e);
            throw new SBTApiException("HTTP请求失败: " + e.getMessage(), traceId, e);
        }
    }

    // =========================================================================
    // 响应解析
    // =========================================================================

    /**
     * 解析API响应，校验 code 和 status 字段。
     * 请求成功返回 JSONObject，失败抛出 SBTApiException。
     */
    private JSONObject parseResponse(String respBody, String traceId) {
        // A null or empty body, for example from an error status with no error stream, is rejected
        // with code -1.
        if (respBody == null || respBody.isEmpty()) {
            throw new SBTApiException(-1, "响应体为空", traceId);
        }
        JSONObject resp;
        try {
            resp = JSON.parseObject(respBody);
        } catch (Exception e) {
            LOG.error("[SBT] parseResponse JSON parse failed, traceId={}, respBody={}", traceId, respBody, e);
            throw new SBTApiException("响应体JSON解析失败: " + e.getMessage(), traceId, e);
        }
        // fastjson returns 0 and false for missing fields, so a response lacking code or status is
        // rejected too; success requires exactly code 200 and status true.
        int code = resp.getIntValue("code");
        boolean status = resp.getBooleanValue("status");
        if (code != 200 || !status) {
            String message = resp.getString("message");
            LOG.warn("[SBT] api error, code={}, status={}, message={}, traceId={}", code, status, message, traceId);
            // The API's own code and message go into the exception, and that message is what
            // callers show the user.
            throw new SBTApiException(code, message, traceId);
        }
        return resp;
    }

    // =========================================================================
    // 签名算法
    // =========================================================================

    /**
     * 生成社保通签名 signature。
     * 算法：signature = MD5-hex(appId.toLowerCase() + "&" + dataJson + "&" + secret + "&" + minuteOfPeriod)
     * minuteOfPeriod = System.currentTimeMillis() / 100000L（100秒有效窗口）
     */
    private String generateSignature(String appId, String body, String secret) {
        // Integer division makes the value change once every 100 seconds: 1,700,000,050,000 ms and
        // 1,700,000,099,999 ms both give 17,000,000, while 1,700,000,100,000 ms gives 17,000,001.
        long timestamp = System.currentTimeMillis() / 100000L;
        // Only appId is lower-cased; body and secret are used exactly as given, and a null appId
        // throws here, outside doPost's try block.
        String raw = appId.toLowerCase() + "&" + body + "&" + secret + "&" + timestamp;
        return md5Hex(raw);
    }

    private static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest is always 16 bytes, so the result is 32 lowercase hex characters.
            byte[] bytes = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte into 0..255 before formatting, so byte
                // -1 prints as ff and byte 10 prints as 0a.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5算法在所有JVM的标准库中均存在，此处不会触发
            throw new IllegalStateException("MD5 algorithm not found", e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }

    private static String currentTraceId() {
        // Nothing is generated locally; the current request's trace id is reused, so consecutive
        // calls in one request share the same id.
        return RequestContext.get().getTraceId();
    }

    // =========================================================================
    // 数据解析
    // =========================================================================

    private List<SalaryAvgDTO> parseSalaryAvgList(JSONArray array) {
        // A missing list maps to an immutable empty list, so callers must copy it before adding
        // entries.
        if (array == null) {
            return Collections.emptyList();
        }
        List<SalaryAvgDTO> result = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            SalaryAvgDTO dto = new SalaryAvgDTO();
            dto.setYear(item.getString("year"));
            // Reading through BigDecimal accepts numbers or numeric strings before converting to
            // double; a missing amount stays null rather than becoming 0.
            BigDecimal avgSalary = item.getBigDecimal("avgSalary");
            dto.setAvgSalary(avgSalary != null ? avgSalary.doubleValue() : null);
            dto.setExecMonth(item.getString("execMonth"));
            dto.setVersion(item.getString("version"));
            dto.setVersionTime(item.getString("versionTime"));
            result.add(dto);
        }
        return result;
    }

    private List<SalaryMinDTO> parseSalaryMinList(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<SalaryMinDTO> result = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            SalaryMinDTO dto = new SalaryMinDTO();
            dto.setYear(item.getString("year"));
            // Monthly and hourly minimums are read independently, so one may be null while the
            // other is set.
            BigDecimal minMonth = item.getBigDecimal("minMonthSalary");
            dto.setMinMonthSalary(minMonth != null ? minMonth.doubleValue() : null);
            BigDecimal minHour = item.getBigDecimal("minHourSalary");
            dto.setMinHourSalary(minHour != null ? minHour.doubleValue() : null);
            dto.setExecMonth(item.getString("execMonth"));
            dto.setVersion(item.getString("version"));
            dto.setVersionTime(item.getString("versionTime"));
            result.add(dto);
        }
        return result;
    }
}
