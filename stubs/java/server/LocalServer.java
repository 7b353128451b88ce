// Stands in for the publisher's server: app data, covers, PDFs, coupons, app-id registration, print-subscription check.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a data folder on 127.0.0.1. Optional files in the folder (absent in the shipped data; a test
 * adds them to its own copy), read on each request:
 * <ul>
 * <li>coupons.json: {"CODE": ["sku1", "sku2"], ...} - the entitlements a coupon code grants</li>
 * <li>appids.json: ["APPID1", "APPID2"] - the app ids that may register devices</li>
 * <li>accounts.json: {"user": "password", ...} - print-subscription logins for GET printabo</li>
 * </ul>
 * Device registrations are kept in memory (appId to devices).
 */
public class LocalServer {

    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern STRING_PAIR = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern STRING_LIST = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\\[([^\\]]*)\\]");

    private final File dataDir;
    private final Map<String, Set<String>> registrations = new HashMap<String, Set<String>>();
    private HttpServer server;
    private ExecutorService executor;

    public LocalServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("/appdata.json")) {
            sendFile(exchange, new File(dataDir, "appdata.json"));
        } else if (method.equals("GET") && (path.startsWith("/covers/") || path.startsWith("/pdf/"))
                && !path.contains("..")) {
            sendFile(exchange, new File(dataDir, path.substring(1)));
        } else if (method.equals("GET") && path.equals("/printabo")) {
            sendEmpty(exchange, checkLogin(exchange.getRequestHeaders().getFirst("Authorization")));
        } else if (method.equals("POST") && path.equals("/coupon")) {
            sendJson(exchange, redeem(readForm(exchange).get("code")));
        } else if (method.equals("POST") && path.startsWith("/appid/")) {
            Map<String, String> form = readForm(exchange);
            sendJson(exchange, registration(path.substring("/appid/".length()), form.get("appId"), form.get("device")));
        } else {
            sendEmpty(exchange, 404);
        }
    }

    private String redeem(String code) throws IOException {
        Matcher m = STRING_LIST.matcher(readData("coupons.json"));
        while (code != null && m.find()) {
            if (m.group(1).equals(code)) {
                StringBuilder sb = new StringBuilder("{\"success\":true,\"entitlements\":[");
                Matcher sku = STRING.matcher(m.group(2));
                for (int i = 0; sku.find(); i++) {
                    sb.append(i > 0 ? "," : "").append("{\"sku\":").append(quote(sku.group(1))).append('}');
                }
                return sb.append("]}").toString();
            }
        }
        return "{\"success\":false}";
    }

    private String registration(String action, String appId, String device) throws IOException {
        List<String> known = new ArrayList<String>();
        Matcher m = STRING.matcher(readData("appids.json"));
        while (m.find()) {
            known.add(m.group(1));
        }
        boolean success = false;
        synchronized (registrations) {
            Set<String> devices = registrations.get(appId);
            if (action.equals("register") && appId != null && known.contains(appId)) {
                if (devices == null) {
                    devices = new HashSet<String>();
                    registrations.put(appId, devices);
                }
                devices.add(String.valueOf(device));
                return "{\"success\":true,\"appId\":" + quote(appId) + "}";
            } else if (action.equals("unregister")) {
                success = devices != null && devices.remove(String.valueOf(device));
            } else if (action.equals("unregister-all")) {
                success = appId != null && known.contains(appId);
                registrations.remove(appId);
            }
        }
        return "{\"success\":" + success + "}";
    }

    private int checkLogin(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return 401;
        }
        String login;
        try {
            login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return 401;
        }
        int colon = login.indexOf(':');
        String user = colon < 0 ? login : login.substring(0, colon);
        String password = colon < 0 ? "" : login.substring(colon + 1);
        Matcher m = STRING_PAIR.matcher(readData("accounts.json"));
        while (m.find()) {
            if (m.group(1).equals(user)) {
                return m.group(2).equals(password) ? 200 : 403;
            }
        }
        return 401;
    }

    private String readData(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : ((query != null ? query + "&" : "") + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            sendEmpty(exchange, 404);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json);
    }

    private static void sendEmpty(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(new File("stubs/data/server"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving stubs/data/server at " + server.getBaseUrl());
    }
}
