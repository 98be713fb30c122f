package com.quadanex.cleanrobot.nativecaller;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the three HTTP services the app calls: the app upgrade check
 * (UrlInfo.HTTP_URL_APP_UPGRADE, POST JSON), the robot firmware check
 * (UrlInfo.HTTP_URL_DEVICE_UPDATE, GET) and the log report (UrlInfo.HTTP_URL_LOG_REPORT, POST
 * form). The JDK's HTTP server serves them on 127.0.0.1 at an ephemeral port, on the paths of
 * those settings, which start() points here. The answers come from NativeCaller's state: the
 * published app releases and firmware; received log records are kept there.
 */
class HttpStandIn {

    private static final String BASE = "http://127.0.0.1:";

    /** Starts the services and points UrlInfo's settings at them. */
    static void start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String base = BASE + server.getAddress().getPort();
            UrlInfo.HTTP_URL_APP_UPGRADE = serve(server, base, UrlInfo.HTTP_URL_APP_UPGRADE, HttpStandIn::appUpgrade);
            UrlInfo.HTTP_URL_DEVICE_UPDATE = serve(server, base, UrlInfo.HTTP_URL_DEVICE_UPDATE, HttpStandIn::deviceUpdate);
            UrlInfo.HTTP_URL_LOG_REPORT = serve(server, base, UrlInfo.HTTP_URL_LOG_REPORT, HttpStandIn::logReport);
            server.start();
            LogUtils.i(StandIn.TAG, "HTTP services on " + base);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Service {
        /** Answers the request: the HTTP status and the JSON body. */
        Object[] answer(String method, String query, String body) throws JSONException;
    }

    /** Serves the path of url here and returns the new url (with its "?" if it had one). */
    private static String serve(HttpServer server, String base, String url, Service service) {
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Object[] answer;
                try {
                    answer = service.answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                            read(exchange.getRequestBody()));
                } catch (JSONException | RuntimeException e) {
                    answer = new Object[]{400, "{\"code\":400,\"msg\":\"bad request\"}"};
                }
                byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        return base + path + (url.contains("?") ? "?" : "");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** name=value pairs of a query or a form body. */
    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    /**
     * POST {"packageVersions":[{"packageType","version"}],"projectType","robotType","username"}:
     * {"code":0,"result":{"packageList":[...]}} with the newest release above the given version
     * code (empty when there is none).
     */
    private static Object[] appUpgrade(String method, String query, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        JSONObject installed = request.getJSONArray("packageVersions").getJSONObject(0);
        JSONArray packages = new JSONArray();
        NativeCaller.Release release = NativeCaller.appReleaseAbove(installed.getInt("version"));
        if ("POST".equals(method) && release != null && UrlInfo.PackageType.equals(installed.getString("packageType"))) {
            packages.put(new JSONObject().put("versionName", release.version).put("versionCode", release.versionCode)
                    .put("downloadUrl", release.url).put("force", release.force));
        }
        return new Object[]{200, new JSONObject().put("code", 0).put("msg", "success")
                .put("result", new JSONObject().put("packageList", packages))};
    }

    /**
     * GET ?product=&version=&sn=&pkg_name=: the published firmware if it is newer than version,
     * else the same record with an empty package_version.
     */
    private static Object[] deviceUpdate(String method, String query, String body) throws JSONException {
        Map<String, String> request = fields(query);
        String version = request.get("version");
        if (!"GET".equals(method) || version == null || !request.containsKey("sn")) {
            return new Object[]{400, new JSONObject().put("msg", "version and sn wanted")};
        }
        NativeCaller.Release firmware = NativeCaller.firmwareAbove(version);
        return new Object[]{200, new JSONObject()
                .put("package_name", request.containsKey("pkg_name") ? request.get("pkg_name") : "")
                .put("package_version", firmware == null ? "" : firmware.version)
                .put("package_size", firmware == null ? 0 : firmware.size)
                .put("package_md5", "")
                .put("package_time", firmware == null ? 0 : firmware.time)
                .put("package_url", "")
                .put("force_update", firmware != null && firmware.force)};
    }

    /** POST form uid, mfrs_id, devsn, timesec, errstr, app_version, sys_version, model: kept. */
    private static Object[] logReport(String method, String query, String body) throws JSONException {
        Map<String, String> record = fields(body);
        if (!"POST".equals(method) || !record.containsKey("uid") || !record.containsKey("errstr")) {
            return new Object[]{400, new JSONObject().put("code", 400).put("msg", "uid and errstr wanted")};
        }
        NativeCaller.keepLogReport(record);
        return new Object[]{200, new JSONObject().put("code", 0).put("msg", "success")};
    }
}
