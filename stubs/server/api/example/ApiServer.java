// Stand-in for the servers the app talks to, on https://api.example (127.0.0.1:443): the app
// server (/cmm/app/version, /cmm/contents and the content files, from the data folder it is given)
// and the SDK's servers. The SDK's licence servers (/sdk/init, /sdk/auth) always refuse;
// /sdk/log keeps each touch log it gets.
package api.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

    public static final String BASE = "https://api.example";

    private final HttpsServer server;
    private final Path data;
    private final Properties settings = new Properties();
    /** The touch logs /sdk/log has received. */
    public final List<JSONObject> touchLogs = new CopyOnWriteArrayList<>();

    /** Serves from the given data folder: app.properties and contents/<version>/<files>. */
    public static ApiServer start(Path data) throws Exception {
        return new ApiServer(data);
    }

    /** The data folder that ships in stubs/server/data. */
    public static Path defaultData() {
        return Path.of(System.getProperty("stubs.data", "stubs/server/data"));
    }

    private ApiServer(Path data) throws Exception {
        this.data = data;
        try (Reader in = Files.newBufferedReader(data.resolve("app.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        handle("/cmm/app/version", ex -> reply(ex, appVersion(form(ex))));
        handle("/cmm/contents", this::contents);
        handle("/sdk/init", ex -> reply(ex, new JSONObject().put("rtnCd", "E0401").put("rtnMsg", "unregistered api key")));
        handle("/sdk/auth", ex -> reply(ex, ok(new JSONObject().put("rec", new JSONArray()))));
        handle("/sdk/log", ex -> {
            touchLogs.add(new JSONObject(body(ex)));
            reply(ex, ok(new JSONObject()));
        });
        server.start();
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private void handle(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject appVersion(Map<String, String> form) throws Exception {
        String app = form.get("appid") + "." + form.get("os") + ".";
        if (!settings.containsKey(app + "version")) {
            return new JSONObject().put("resCd", "E404").put("resMsg", "unknown app");
        }
        return ok(new JSONObject()
                .put("version", settings.getProperty(app + "version"))
                .put("appStoreUrl", settings.getProperty(app + "appStoreUrl"))
                .put("forceUpdateYn", settings.getProperty(app + "forceUpdateYn")));
    }

    /** POST: the files of every content version above currver; GET /cmm/contents/<v>/<file>: a file. */
    private void contents(HttpExchange ex) throws Exception {
        Path root = data.resolve("contents");
        if (ex.getRequestMethod().equals("GET")) {
            Path file = root.resolve(ex.getRequestURI().getPath().substring("/cmm/contents/".length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, Files.readAllBytes(file));
            }
            return;
        }
        int current = Integer.parseInt(form(ex).getOrDefault("currver", "0"));
        int last = current;
        JSONArray list = new JSONArray();
        List<Path> versions = Files.isDirectory(root) ? list(root) : List.of();
        for (Path version : versions) {
            int v = Integer.parseInt(version.getFileName().toString());
            if (v <= current) continue;
            last = Math.max(last, v);
            try (Stream<Path> files = Files.walk(version)) {
                for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    String name = version.relativize(f).toString().replace('\\', '/');
                    list.put(new JSONObject().put("name", "/" + name).put("url", BASE + "/cmm/contents/" + v + "/" + name));
                }
            }
        }
        reply(ex, ok(new JSONObject().put("list", list).put("lastver", last)));
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isDirectory).collect(Collectors.toList());
        }
    }

    private static JSONObject ok(JSONObject result) throws Exception {
        return new JSONObject().put("resCd", "0000").put("resMsg", "").put("result", result);
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
