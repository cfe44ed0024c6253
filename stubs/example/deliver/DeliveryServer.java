// Stand-in for the recommend-page SDK's delivery server (an ad server, not reachable here): a small
// in-process HTTPS server on 127.0.0.1:443 (deliver.sdk.example points here through the hosts file
// stubs/hosts). Its key is the keystore that javax.net.ssl.trustStore names, so the tests trust it.
// Each /v9/ API answers {"status","errorCode","errorMessage","result"} built from the form it gets;
// /files/<name>.png serves a small PNG drawn here, any other /files/ name plain text. The last form
// of each path is kept.
package example.deliver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryServer {
    private static HttpsServer server;
    private static final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v9/", DeliveryServer::api);
        server.createContext("/files/", DeliveryServer::file);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last form received on path (e.g. "/v9/init"), or null. */
    public static Map<String, String> lastForm(String path) {
        return lastForms.get(path);
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        lastForms.put(ex.getRequestURI().getPath(), form);
        return form;
    }

    private static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = readForm(ex);
        JSONObject answer = new JSONObject();
        try {
            JSONObject result = new JSONObject();
            boolean ok = !form.getOrDefault("client", "").isEmpty() && !form.getOrDefault("app", "").isEmpty();
            if (ok && path.equals("/v9/init")) {
                result.put("debug", 0).put("adav", 1).put("oscompver", 0).put("black", 0).put("slttype", 1)
                        .put("bmode", 3).put("btype", 1).put("wvfooter", 1);
            } else if (ok && path.equals("/v9/sceneInfo")) {
                String expire = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 3600_000));
                for (String scene : form.getOrDefault("scene", "").split("\\|")) {
                    result.put(scene, new JSONObject().put("scene", scene).put("rp", "rp-" + scene).put("creative", "1")
                            .put("site", "site-" + scene).put("video", "video-" + scene).put("expire", expire));
                }
            } else if (ok && path.equals("/v9/page")) {
                String page = form.get("page");
                result.put("page", page).put("fiurl", "https://deliver.sdk.example/files/" + page + ".png")
                        .put("fiw", 48).put("fih", 48).put("fipos", 0);
            }
            answer.put("status", ok ? "OK" : "NG").put("errorCode", ok ? 0 : 1)
                    .put("errorMessage", ok ? "" : "client or app is missing").put("result", result);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves GET and POST alike. */
    private static void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(path.hashCode()));
            g.fillRect(0, 0, 8, 8);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, "image/png", png.toByteArray());
        } else {
            send(ex, "text/plain", ("not an image: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
