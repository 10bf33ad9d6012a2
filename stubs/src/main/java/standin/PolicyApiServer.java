// Stand-in for the remote policy API (social-insurance policy open platform): POST /policy/areas
// and /policy/details on 127.0.0.1, served from a JSON data file and checked by appId and signature.
//   java standin.PolicyApiServer <port> <appId> <secret> <data.json>
// The data file is {"areaList": [{id, name, province, provinceId}], "details": {"<area id>":
// {"salaryAvgList": [...], "salaryMinList": [...]}}}. Every request must carry the appId header
// and signature = md5hex(lower(appId) & body & secret & millis / 100000), the client's own rule,
// recomputed for the current 100-second window.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PolicyApiServer {
    private final HttpServer server;
    private final String appId;
    private final String secret;
    private final JSONObject data;

    private PolicyApiServer(int port, String appId, String secret, String dataJson) throws IOException {
        this.appId = appId;
        this.secret = secret;
        this.data = JSON.parseObject(dataJson, Feature.OrderedField);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/policy/areas", exchange -> handle(exchange, false));
        server.createContext("/policy/details", exchange -> handle(exchange, true));
    }

    /** Starts a server; port 0 takes a free port (see {@link #port()}). */
    public static PolicyApiServer start(int port, String appId, String secret, String dataJson) throws IOException {
        PolicyApiServer api = new PolicyApiServer(port, appId, secret, dataJson);
        api.server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: PolicyApiServer <port> <appId> <secret> <data.json>");
            System.exit(2);
        }
        PolicyApiServer api = start(Integer.parseInt(args[0]), args[1], args[2], Files.readString(Paths.get(args[3])));
        System.out.println("Policy API stand-in on http://127.0.0.1:" + api.port());
    }

    private void handle(HttpExchange exchange, boolean details) throws IOException {
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String caller = exchange.getRequestHeaders().getFirst("appId");
            String signature = exchange.getRequestHeaders().getFirst("signature");
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = failure(405, "method not allowed");
            } else if (!appId.equals(caller)) {
                answer = failure(401, "invalid appId");
            } else if (!signed(body, signature)) {
                answer = failure(401, "invalid signature");
            } else if (!details) {
                answer = success(new JSONObject(true).fluentPut("areaList", data.getJSONArray("areaList")));
            } else {
                String areaId = JSON.parseObject(body).getString("id");
                JSONObject detail = data.getJSONObject("details") == null ? null : data.getJSONObject("details").getJSONObject(areaId);
                answer = detail == null ? failure(404, "area not found: " + areaId) : success(detail);
            }
        } catch (RuntimeException e) {
            answer = failure(400, "bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer.getIntValue("code"), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean signed(String body, String signature) {
        long window = System.currentTimeMillis() / 100000L;
        return signature != null && signature.equals(sign(body, window));
    }

    private String sign(String body, long window) {
        String raw = appId.toLowerCase() + "&" + body + "&" + secret + "&" + window;
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(raw.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject success(JSONObject payload) {
        return new JSONObject(true).fluentPut("code", 200).fluentPut("status", true).fluentPut("message", "success")
                .fluentPut("data", payload);
    }

    private static JSONObject failure(int code, String message) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("status", false).fluentPut("message", message);
    }
}
