package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in of the app's backend, on this machine only (loopback, port 18080, which the app's
 * config_url string and the configs it serves point at). It serves the data files under
 * stubs/data by path, and the API routes that the area classes of this package register, which
 * keep the state that the app's requests change.
 */
public final class StubServer {

    public static final int PORT = 18080;
    public static final String BASE = "http://localhost:" + PORT;

    private static StubServer sInstance;

    private final HttpServer mHttp;
    private final Path mData;
    private final Map<String, Route> mRoutes = new LinkedHashMap<>();
    private final List<String> mLog = new ArrayList<>();

    /** An API route: answers the requests whose path starts with its prefix. */
    public interface Route {
        Reply handle(Request request) throws IOException;
    }

    /** What the app sent. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final String body;
        public final Map<String, List<String>> headers;

        Request(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = parseForm(ex.getRequestURI().getRawQuery());
            this.body = new String(body, StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(this.body) : new LinkedHashMap<>();
            headers = ex.getRequestHeaders();
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The value of a query or form parameter. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    /** What the server answers. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private StubServer(Path data) throws IOException {
        mData = data;
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mHttp.setExecutor(Executors.newFixedThreadPool(8));
        mHttp.createContext("/", this::serve);
    }

    /** Starts the server once per process and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new StubServer(findData());
            Areas.register(sInstance);
            sInstance.mHttp.start();
        }
        return sInstance;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in backend on " + BASE);
    }

    private static Path findData() {
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null && !Files.isDirectory(dir.resolve("stubs/data")))
            dir = dir.getParent();
        if (dir == null)
            throw new IllegalStateException("stubs/data not found above the working directory");
        return dir.resolve("stubs/data");
    }

    public void route(String prefix, Route route) {
        mRoutes.put(prefix, route);
    }

    public Path data() {
        return mData;
    }

    /** The data file at a path below stubs/data, as text. */
    public String read(String relative) throws IOException {
        return new String(Files.readAllBytes(mData.resolve(relative)), StandardCharsets.UTF_8);
    }

    /** Method and path of each request so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mLog);
    }

    private void serve(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            Request request = new Request(ex, readAll(in));
            synchronized (this) {
                mLog.add(request.method + " " + ex.getRequestURI());
            }
            Reply reply = null;
            String best = null;
            for (String prefix : mRoutes.keySet())
                if (request.path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
                    best = prefix;
            if (best != null)
                reply = mRoutes.get(best).handle(request);
            if (reply == null)
                reply = file(request.path);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = "HEAD".equals(request.method);
            ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Reply file(String path) throws IOException {
        Path file = mData.resolve(path.substring(1)).normalize();
        if (!file.startsWith(mData) || !Files.isRegularFile(file))
            return Reply.text(404, "not found: " + path);
        return new Reply(200, typeOf(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "xml": return "application/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            default: return "text/plain; charset=utf-8";
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
