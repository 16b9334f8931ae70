/*
 * Runs one shared HTTPS server, built once under a lock and dropped again by stop, whose single
 * handler answers every request method the same way, with the matching file's bytes and no content
 * type.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for vendor.example and portal.example: an HTTPS file server on 127.0.0.1:443 serving
 * target/stubs/www/HOST/PATH (made by stubs/make.sh), 404 for what is missing. The JVM that
 * runs the app reaches it through -Djdk.net.hosts.file=stubs/hosts and the trust store
 * target/stubs/trust.p12. Run alone with: java stubs/src/stubs/StandInServer.java
 */
public final class StandInServer {
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts the server once; later calls while it runs do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Path dir = Paths.get(System.getProperty("stubs.dir", "target/stubs"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keys.load(input, "stand-in".toCharArray());
        }
        // Robolectric puts Conscrypt first among the providers, and a server engine made with it
        // there resets every handshake: the first engine is made without it
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().startsWith("Conscrypt")) Security.removeProvider(provider.getName());
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, "stand-in".toCharArray());
            tls.init(keyManagers.getKeyManagers(), null, null);
            tls.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (Security.getProvider(providers[i].getName()) == null) Security.insertProviderAt(providers[i], i + 1);
            }
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path www = dir.resolve("www").toAbsolutePath().normalize();
        https.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            Path file = www.resolve(host + exchange.getRequestURI().getPath()).normalize();
            try (exchange) {
                if (!file.startsWith(www) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
        });
        https.start();
        server = https;
    }

    /** Stops the server, as when the hosts cannot be reached. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
