// Stand-in for the app's backend server (FinalData.BASE_URL), which cannot be had: a small HTTP server on
// 127.0.0.1 with in-memory state, seeded from stubs/server/data.json. This file: start/stop, routing,
// request parameters (query, url-encoded form, multipart), JSON answers and the files it serves.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One endpoint: answers a Map (sent as JSON) or a String (sent as HTML). */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new HashMap<>();
    final Store store;
    final File imgDir;

    private StubServer(int port, File data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        imgDir = new File(data.getAbsoluteFile().getParentFile(), "img");
        store = Store.load(data, appVersionName(data));
        store.base = baseUrl();
        AccountApi.register(this);
        ContentApi.register(this);
        TopicVoteApi.register(this);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), data from -Dstubserver.data or stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data.json")));
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The code last sent by SMS/SendSMSCode to this phone, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    /** Makes common/GetSystemInfo announce a newer version. */
    public void setLatestVersion(String version, String downloadUrl, String text) {
        synchronized (store) {
            store.version = version;
            store.downloadUrl = downloadUrl;
            store.updateText = text;
        }
    }

    /** Makes Ciyunjie/GetAppStartImages answer these image URLs. */
    public void setStartImages(String... urls) {
        synchronized (store) {
            store.StartImages = new ArrayList<>(Arrays.asList(urls));
        }
    }

    /** Makes the next n fileUpload.ashx calls fail, as an upload the server could not take. */
    public void failUploads(int n) {
        synchronized (store) {
            store.failUploads = n;
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server running at " + s.baseUrl());
    }

    void route(String path, Handler h) {
        routes.put(path.toLowerCase(Locale.ROOT), h);
    }

    // versionName from the app's manifest (../../src/main/AndroidManifest.xml from the data file), else "1.0"
    private static String appVersionName(File data) {
        File manifest = new File(data.getAbsoluteFile().getParentFile(), "../../src/main/AndroidManifest.xml");
        try {
            Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"")
                    .matcher(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            if (m.find()) {
                return m.group(1);
            }
        } catch (IOException ignored) {
        }
        return "1.0";
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            String key = path.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
            if (key.startsWith("news/")) {
                serveFile(ex, path.substring(5).replaceFirst("^(?i)raw/", ""));
                return;
            }
            Handler h = routes.get(key);
            if (h == null) {
                send(ex, 404, "application/json; charset=utf-8", Store.json(Store.m("code", "404", "msg", "没有这个接口: /" + path)));
                return;
            }
            Req r = Req.parse(ex);
            Object out;
            synchronized (store) {
                out = h.handle(r);
            }
            if (out instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", (String) out);
            } else {
                send(ex, 200, "application/json; charset=utf-8", Store.json(out));
            }
        } catch (IOException e) {
            // the client went away, or stop() closed the exchange
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8", Store.json(Store.m("code", "500", "msg", "服务器错误: " + e)));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (store) {
            bytes = store.uploads.get(name);
        }
        File f = new File(imgDir, name);
        if (bytes == null && name.matches("[A-Za-z0-9._-]+") && f.isFile()) {
            bytes = Files.readAllBytes(f.toPath());
        }
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name, bytes));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static String contentType(String name, byte[] b) {
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        if (b.length > 12 && b[0] == 'R' && b[8] == 'W' && b[9] == 'A') return "audio/wav";
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mp3": return "audio/mpeg";
            case "amr": return "audio/amr";
            case "aac": return "audio/aac";
            case "m4a": return "audio/mp4";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** A request's parameters by name without case and without a dotted prefix (item., reply., req., tc., ...). */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<String>> headers = new HashMap<>();
        final List<Upload> files = new ArrayList<>();

        static final class Upload {
            String field, fileName;
            byte[] bytes;
        }

        String s(String name) {
            String v = params.get(name.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        /** An id-like parameter, trimmed. */
        String id(String name) {
            return s(name).trim();
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(s(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        void put(String name, String value) {
            params.put(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), value);
        }

        static Req parse(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.headers.putAll(ex.getRequestHeaders());
            r.form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) {
                    r.multipart(body, m.group(1));
                }
            } else if (body.length > 0) {
                r.form(new String(body, StandardCharsets.UTF_8));
            }
            return r;
        }

        private void form(String s) throws UnsupportedEncodingException {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2 >= headEnd + 4 ? next - 2 : headEnd + 4; // drop the CRLF before the delimiter
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
                Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (file.find()) {
                        Upload u = new Upload();
                        u.field = name.group(1);
                        u.fileName = file.group(1);
                        u.bytes = content;
                        files.add(u);
                    } else {
                        put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
