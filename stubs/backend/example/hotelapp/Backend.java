/*
 * Stand-in for the app's backend on the hotelapp.example hosts, which can't be had here: the web
 * app's login (a KEYHASH cookie for a known account) and the document server (keeps the uploaded
 * "userFile"). Built for runs and tests only; it is not packed into the app. Accounts come from
 * whoever starts it. start() serves on 127.0.0.1 and points the app's https://*.hotelapp.example
 * URLs at it, through a URL stream handler installed once per JVM.
 */
package example.hotelapp;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend extends NanoHTTPD {
    private static final String DOMAIN = ".hotelapp.example";
    private static final String PORT = "hotelapp.backend.port";

    private final Set<List<String>> accounts = new HashSet<>();
    private final List<byte[]> documents = new ArrayList<>();

    public Backend() {
        super("127.0.0.1", 0);
    }

    public Backend account(String host, String appId, String user, String password) {
        accounts.add(Arrays.asList(host, appId, user, password));
        return this;
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        System.setProperty(PORT, String.valueOf(getListeningPort()));
        // Every Robolectric sandbox sees the system properties; the handler can be set only once.
        if (System.getProperties().putIfAbsent(PORT + ".handler", "installed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new ToBackend() : null);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String host = session.getHeaders().get("host");
        String path = session.getUri().replaceFirst("^http://[^/]*", "");
        try {
            if (path.equals("/login")) {
                Map<String, String> p = session.getParms();
                String cookies = "SESSION=" + UUID.randomUUID() + "; Path=/; HttpOnly\n";
                if (accounts.contains(Arrays.asList(host, p.get("app"), p.get("usr"), p.get("pwd")))) {
                    cookies += "KEYHASH=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/\n";
                }
                Response response = page(Response.Status.OK, "<html><body>Login</body></html>");
                response.addHeader("Set-Cookie", cookies + "LANG=es; Path=/");
                return response;
            }
            if (path.equals("/ctrn/index.php") && session.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                byte[] document = Files.readAllBytes(Paths.get(files.get("userFile")));
                int number;
                synchronized (documents) {
                    documents.add(document);
                    number = documents.size();
                }
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(document);
                return page(Response.Status.OK, String.format("%d %d %064x", number, document.length, new BigInteger(1, digest)));
            }
            return page(Response.Status.NOT_FOUND, "No encontrado");
        } catch (Exception e) {
            return page(Response.Status.BAD_REQUEST, String.valueOf(e));
        }
    }

    /** A response that writes each line of a header's value as a header of its own, as Set-Cookie needs. */
    private static Response page(Response.Status status, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        return new Response(status, MIME_HTML, new ByteArrayInputStream(body), body.length) {
            @Override
            protected void printHeader(PrintWriter pw, String key, String value) {
                for (String line : value.split("\n")) super.printHeader(pw, key, line);
            }
        };
    }

    /** Sends https requests for the hotelapp.example hosts to the backend, as plain http through it as a proxy. */
    private static class ToBackend extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().endsWith(DOMAIN)) throw new IOException("Sin red para " + url.getHost());
            Proxy backend = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.getInteger(PORT)));
            return new URL("http", url.getHost(), url.getFile()).openConnection(backend);
        }
    }
}
