// Stand-in for the resort's device-management server, which can't be had here: it enrolls boxes,
// serves each its config from a JSON file and serves the placeholder images in stubs/images, over
// TLS on localhost with the self-signed certificate in stubs/localhost.p12.
package life.vanara.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class TvServer {
    final HttpsServer server;
    final File config;
    // The pairing code of each token issued. Kept in memory only, so a restart forgets every box.
    final Map<String, String> codes = new ConcurrentHashMap<>();

    public TvServer(int port, File config) throws Exception {
        this.config = config;
        char[] password = "aurelia".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This JVM trusts the certificate, as a box trusts the resort's.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            try { handle(x); } catch (Exception e) { send(x, 500, e.toString().getBytes(StandardCharsets.UTF_8)); }
        });
        server.start();
    }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        if (path.equals("/api/enroll")) {
            String token = UUID.randomUUID().toString(), code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
            codes.put(token, code);
            send(x, 200, new JSONObject().put("token", token).put("code", code).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/device")) {
            String code = codes.get(new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("token"));
            if (code == null) { send(x, 401, new byte[0]); return; }
            // Read afresh each time: editing the file is how the resort assigns villas and content.
            JSONObject c = new JSONObject(Files.readString(config.toPath()));
            Object villas = c.remove("villas");
            JSONObject villa = villas instanceof JSONObject ? ((JSONObject) villas).optJSONObject(code) : null;
            if (villa != null) for (Iterator<String> i = villa.keys(); i.hasNext(); ) { String k = i.next(); c.put(k, villa.get(k)); }
            JSONObject weather = c.optJSONObject("weather");
            if (weather != null && !weather.has("updated")) weather.put("updated", config.lastModified() / 1000);
            send(x, 200, c.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            File image = new File("stubs/images", path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/images/") && image.isFile()) send(x, 200, Files.readAllBytes(image.toPath()));
            else send(x, 404, new byte[0]);
        }
    }
    static void send(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }
}
