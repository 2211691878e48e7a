// Stand-in for the hosted back end the app talks to (not available here): one port on 127.0.0.1 that serves the REST
// API (/api/v2/<path>), the Pusher auth endpoint (/pusher/auth/mobile), uploaded media (/media/<file>) and the Pusher
// WebSocket (/app/<key>) of SERVER.md. Each connection on the port is handed, by its first request, to the JDK
// HttpServer or, for a WebSocket upgrade, to StubPusher; both listen on internal loopback ports.
// In-process: StubServer s = StubServer.start(0); s.url(); s.stop(). Alone: main([port]), which prints
// the address and the seed accounts.
package com.bravazo.stubs;

import com.bravazo.mod.network.JWTHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** The seed file: system property stubs.seed, else stubs/seed.json under the working directory (the project). */
    static final String SEED = System.getProperty("stubs.seed", "stubs/seed.json");

    private final StubData data = new StubData();
    private final StubPusher pusher = new StubPusher();
    private final StubApi api = new StubApi(data, pusher);
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket front;
    private HttpServer http;

    private StubServer() {
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the seed state. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        try (Reader r = Files.newBufferedReader(new File(SEED).toPath(), StandardCharsets.UTF_8)) {
            s.data.seed(r);
        }
        try {
            s.pusher.startAndWait();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool);
        s.http.start();
        s.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        s.pool.execute(s::accept);
        return s;
    }

    public int port() {
        return front.getLocalPort();
    }

    /** http://127.0.0.1:port; REST under /api/v2, Pusher at ws://127.0.0.1:port/app/key. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) close(s);
        http.stop(0);
        try {
            pusher.stop(500);
        } catch (InterruptedException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server listening at " + s.url());
        System.out.println("  REST   " + s.url() + "/api/v2/<path>");
        System.out.println("  Pusher ws://127.0.0.1:" + s.port() + "/app/" + JWTHelper.pusherKey + " (unencrypted), auth "
                + s.url() + "/pusher/auth/mobile");
        System.out.println("  media  " + s.url() + "/media/<file>");
        System.out.println("Seed accounts (email / password):");
        for (StubData.Account a : s.data.accounts.values())
            System.out.println("  " + a.email + " / " + a.password + "   id " + a.id + ", @" + a.alias + (a.bot ? " (bot)" : ""));
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- the shared port: each connection goes to the HTTP server or, for a WebSocket upgrade, to StubPusher ------

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> splice(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void splice(Socket client) {
        sockets.add(client);
        Socket back = null;
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int end;
            while ((end = indexOf(head.toByteArray(), "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0)) < 0) {
                int n = in.read(buf);
                if (n < 0 || head.size() > 65536) return;
                head.write(buf, 0, n);
            }
            String headers = new String(head.toByteArray(), 0, end, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            boolean upgrade = Pattern.compile("\r\nupgrade:[ \t]*websocket").matcher(headers).find();
            back = new Socket(InetAddress.getLoopbackAddress(), upgrade ? pusher.getPort() : http.getAddress().getPort());
            sockets.add(back);
            back.setTcpNoDelay(true);
            client.setTcpNoDelay(true);
            back.getOutputStream().write(head.toByteArray());
            back.getOutputStream().flush();
            Socket from = back;
            pool.execute(() -> pump(from, client));
            pump(client, back);
        } catch (IOException e) {
            // the peer went away
        } finally {
            close(client);
            if (back != null) close(back);
        }
    }

    /** Copies until either side ends, then closes both. */
    private void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        } finally {
            close(from);
            close(to);
        }
    }

    private void close(Socket s) {
        sockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------------------------

    private void handle(HttpExchange x) throws IOException {
        StubApi.Answer answer;
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            if (path.startsWith("/media/") && data.media.containsKey(path.substring(7))) {
                byte[] file = data.media.get(path.substring(7));
                x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
                x.sendResponseHeaders(200, file.length);
                x.getResponseBody().write(file);
                return;
            }
            Map<String, String> query = form(x.getRequestURI().getRawQuery());
            String host = x.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            String ip = x.getRemoteAddress().getAddress().getHostAddress();
            if (path.equals("/pusher/auth/mobile")) {
                answer = api.auth(query, form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/api/v2/")) {
                String type = x.getRequestHeaders().getFirst("Content-Type");
                answer = api.serve(path.substring(8), query, json(type, body), files(type, body), base, ip);
            } else {
                answer = StubApi.Answer.error(404, "Unknown path " + path);
            }
            byte[] out = answer.body.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.getResponseHeaders().set("Cache-Control", "no-store");
            x.sendResponseHeaders(answer.http, out.length);
            x.getResponseBody().write(out);
        } finally {
            x.close();
        }
        // published after the answer is written (SERVER.md §2b)
        for (StubApi.Event e : answer.events) pusher.publish(e.channel, e.name, e.data);
    }

    /** key=value pairs of a query or form body, URL-decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The string fields of a JSON body: deviceId and mobileData of a signed POST. */
    static Map<String, String> json(String contentType, byte[] body) {
        Map<String, String> map = new HashMap<>();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) return map;
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet())
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
        } catch (RuntimeException e) {
            // not a JSON object: no fields
        }
        return map;
    }

    /** The contents of the multipart parts named "files" (SERVER.md §1.3). */
    static List<byte[]> files(String contentType, byte[] body) {
        List<byte[]> files = new ArrayList<>();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return files;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return files;
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] text = new byte[body.length + 2];
        text[0] = '\r';
        text[1] = '\n';
        System.arraycopy(body, 0, text, 2, body.length);
        int at = indexOf(text, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < text.length && text[start] == '-' && text[start + 1] == '-') break;
            int headEnd = indexOf(text, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(text, delimiter, headEnd + 4);
            if (next < 0) break;
            String head = new String(text, start, headEnd - start, StandardCharsets.ISO_8859_1);
            if (Pattern.compile("name=\"files\"", Pattern.CASE_INSENSITIVE).matcher(head).find())
                files.add(Arrays.copyOfRange(text, headEnd + 4, next));
            at = next;
        }
        return files;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
