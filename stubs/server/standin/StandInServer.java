/*
 * Stand-in server: one small HTTP server on this machine that answers in place of the services the app and its
 * SDKs call and that can't be had here. One Service a remote service; each computes its answers from its data
 * (stubs/data) and the request. Tests and the start command start it in-process; it stops with the JVM. It also
 * speaks HTTPS, one port up, for the services the code reaches only by https://; its certificate (stubs/data/tls)
 * is the one this JVM's HTTPS connections trust.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {

    /** The port the app's settings point at (http://localhost:18940/...). */
    public static final int PORT = Integer.getInteger("standin.port", 18940);

    /** The port of its HTTPS side (https://localhost:18941/...). */
    public static final int HTTPS_PORT = PORT + 1;

    /** A remote service: answers the requests under its path. */
    public interface Service {
        String path();

        void handle(Request request) throws IOException;
    }

    private static StandInServer instance;

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final List<Service> services = new ArrayList<Service>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        httpsServer.setExecutor(executor);
        add(new FilesService());
        add(new TumivutService());
        add(new PayMeterService());
        add(new DispatchService());
        add(new WehcoService());
        TownNewsService townNews = new TownNewsService();
        add(townNews);
        add(townNews, "/tncms/webservice/v1/");
        add(new QuadeviaService());
        add(new EvteNoService());
        add(new LcniService());
        add(new AccuWeatherService());
        add(new WsiService());
        add(new WdtService());
        add(new SwarmService());
        add(new AdvertService());
        add(new CapiService());
        add(new BeaconService());
        server.start();
        httpsServer.start();
    }

    /**
     * The server's TLS side with the stand-in's certificate (stubs/data/tls/standin.p12, for localhost); this JVM's
     * HTTPS connections are made to trust that certificate.
     */
    private static SSLContext tls() throws IOException {
        try {
            char[] password = "standin".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(data("tls/standin.p12").toPath())) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            // the JDK's TLS sets up its named groups once, with the EC provider listed first at that time: done now,
            // before the host lists its own first (Robolectric's Conscrypt, whose EC parameters refuse binary curves)
            context.createSSLEngine();
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("the stand-in's certificate can't be used", e);
        }
    }

    /** Starts the server once; later calls hand back the running one. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not listen on port " + PORT, e);
            }
        }
        return instance;
    }

    /** The base URL of a service path, e.g. url("/tumivut/") */
    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    /** The running service of the given type. */
    public <T extends Service> T service(Class<T> type) {
        for (Service service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    /** A data file under stubs/data. */
    public static File data(String name) {
        return new File(System.getProperty("standin.data", "stubs/data"), name);
    }

    private void add(Service service) {
        add(service, service.path());
    }

    /** Answers with the service under the path too (a request's path is then below this one). */
    private void add(final Service service, final String path) {
        if (!services.contains(service)) {
            services.add(service);
        }
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    service.handle(new Request(exchange, path));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    new Request(exchange, path).send(500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        };
        server.createContext(path, handler);
        httpsServer.createContext(path, handler);
    }

    /** One request and its answer. */
    public static final class Request {
        public final HttpExchange exchange;
        /** The path below the service's own path. */
        public final String path;
        public final Map<String, String> query;
        private byte[] body;

        Request(HttpExchange exchange, String servicePath) {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath().substring(servicePath.length());
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public synchronized byte[] body() throws IOException {
            if (body == null) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        public String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        public void send(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        }
    }

    /** Parses a query string or a form body. */
    public static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** Splits a multipart/form-data body into its parts, by the name in each part's Content-Disposition. */
    public static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            byte[] crlfcrlf = {'\r', '\n', '\r', '\n'};
            int headersEnd = indexOf(body, crlfcrlf, start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int contentEnd = next - 2; // the CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                parts.put(headers.substring(n + 6, headers.indexOf('"', n + 6)), content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
