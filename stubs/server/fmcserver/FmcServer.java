/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * FmcServer: a small HTTP server (JDK com.sun.net.httpserver) on localhost, port 18089
 * (system property fmc.port), serving what the app's URL strings point at:
 *   POST /fmc/api       form fields (UTF-8), ACT names the action; answers one JSON object or array
 *   GET  /fmc/personal  ?USER_ID=viewer&SER_USER_ID=shown : a user's personal page (fhp012)
 *   GET  /fmc/pic/...   one placeholder PNG, a plain square, for every user picture (stubs/server/user_pic.png)
 *   GET  /fmc/download, /fmc/myhr?account=<Base64 user id>, /fmc/about : plain pages
 * Data: see Store (seed file from system property fmc.seed, default stubs/server/seed.json).
 * Files are found relative to the working directory, the project root.
 *
 * start() starts it once inside a running JVM (e.g. the Robolectric tests) and returns;
 * main() starts it by itself and keeps running.
 */
package fmcserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fmcserver.Util.Fail;
import fmcserver.Util.Req;

public final class FmcServer {

    public static final int DEFAULT_PORT = 18089;

    /** Actions whose flag field is FLAG; every other action answers FLG. */
    private static final Set<String> FLAG_ACTIONS = new HashSet<>(Arrays.asList(
            "CF_CHECK_LOGIN", "CF_SET_PWD", "CF_NEWS_LIST", "CF_MES_LIST", "CF_GET_DEPT_LEAVE_DATA"));

    /** The placeholder served for every user picture. */
    private static final String USER_PIC_PNG = "stubs/server/user_pic.png";

    private static HttpServer server;
    private static Store store;
    private static byte[] png;
    private static int port;
    private static boolean started;

    private FmcServer() {}

    /** Starts the server once; if the port is already taken (another instance), says so and returns. */
    public static synchronized void start() {
        if (started) return;
        port = Integer.getInteger("fmc.port", DEFAULT_PORT);
        String seed = System.getProperty("fmc.seed", "stubs/server/seed.json");
        try {
            store = Store.load(seed);
            png = Files.readAllBytes(Paths.get(USER_PIC_PNG));
        } catch (IOException e) {
            throw new IllegalStateException("FMC stand-in: cannot load seed data or picture: " + e.getMessage(), e);
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/fmc/api", FmcServer::api);
            s.createContext("/fmc/personal", FmcServer::personal);
            s.createContext("/fmc/pic/", FmcServer::picture);
            s.createContext("/fmc/download", FmcServer::download);
            s.createContext("/fmc/myhr", FmcServer::myhr);
            s.createContext("/fmc/about", FmcServer::about);
            s.createContext("/", x -> send(x, 404, "text/plain; charset=UTF-8", bytes("not found")));
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "fmc-stand-in");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            // started from a daemon thread, so that the server's own dispatcher thread is a daemon too
            // and never keeps a test JVM alive; main() keeps the process running itself
            Thread starter = new Thread(s::start, "fmc-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = s;
            log("listening on http://localhost:" + port + "/fmc/ (seed " + seed + ")");
        } catch (BindException e) {
            log("already running on port " + port + " (" + e.getMessage() + ")");
        } catch (IOException e) {
            throw new IllegalStateException("FMC stand-in: cannot listen on port " + port, e);
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) return; // another instance has the port
        Thread.currentThread().join(); // keep running until killed
    }

    private static void log(String msg) {
        System.out.println("[FMC stand-in] " + msg);
    }

    // ------------------------------------------------------------------ the API

    private static void api(HttpExchange x) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(x.getRequestMethod())) {
                sendJson(x, 405, Util.result("FLG", false, "請以 POST 呼叫"));
                return;
            }
            Map<String, String> p = params(x);
            String act = p.getOrDefault("ACT", "").trim();
            Req r = new Req(p, base(x));
            Object answer;
            int status = 200;
            synchronized (store) {
                try {
                    answer = route(act, store, r);
                    if (answer == null) {
                        JSONObject o = Util.result("FLG", false, "不支援的動作：" + act);
                        o.put("FLAG", "0");
                        answer = o;
                        status = 400;
                    }
                } catch (Fail f) {
                    answer = Util.result(FLAG_ACTIONS.contains(act) ? "FLAG" : "FLG", false, f.getMessage());
                }
            }
            sendJson(x, status, answer);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            sendJson(x, 500, Util.result("FLG", false, "伺服器錯誤：" + e));
        }
    }

    private static Object route(String act, Store s, Req r) throws JSONException {
        Object o = AccountActions.handle(act, s, r);
        if (o == null) o = SportActions.handle(act, s, r);
        if (o == null) o = HealthActions.handle(act, s, r);
        if (o == null) o = SocialActions.handle(act, s, r);
        if (o == null) o = ActivityActions.handle(act, s, r);
        if (o == null) o = LeaveActions.handle(act, s, r);
        return o;
    }

    /** Form fields of the body (x-www-form-urlencoded, UTF-8); query fields too. */
    private static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(x.getRequestURI().getRawQuery(), p);
        byte[] body = x.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        parseForm(text, p);
        return p;
    }

    private static void parseForm(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** "http://host:port" as the client addressed us (the app's pictures are fetched from there). */
    private static String base(HttpExchange x) {
        String host = x.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "localhost:" + port;
        return "http://" + host;
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(x.getRequestURI().getRawQuery(), p);
        return p;
    }

    // ------------------------------------------------------------------ pages

    private static void personal(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        String viewer = q.getOrDefault("USER_ID", "").trim().toUpperCase();
        String shownId = q.getOrDefault("SER_USER_ID", "").trim();
        if (shownId.isEmpty()) shownId = viewer;
        StringBuilder b = new StringBuilder();
        int status = 200;
        synchronized (store) {
            Store.User u = store.user(shownId);
            if (u == null) {
                status = 404;
                b.append("<h2>查無此使用者</h2><p>").append(Util.html(shownId)).append("</p>");
            } else {
                String base = base(x);
                b.append("<div class='head'><img class='pic' src='").append(Store.picUrl(base, u))
                        .append("' width='64' height='64' alt=''>")
                        .append("<div><div class='nick'>").append(Util.html(u.nick)).append("</div>")
                        .append("<div class='name'>").append(Util.html(u.name)).append("（")
                        .append(Util.html(u.id)).append("）</div></div></div>");
                b.append("<h3>動態</h3>");
                int shown = 0;
                for (Store.News n : store.newsNewestFirst()) {
                    if (!n.author.equals(u.id) || !store.newsVisible(n, viewer)) continue;
                    shown++;
                    b.append("<div class='news'><div class='dt'>").append(n.creaDt.format(Store.DT)).append("</div>");
                    if (!n.content.isEmpty()) b.append("<div>").append(Util.html(n.content)).append("</div>");
                    if (!n.content2.isEmpty()) {
                        String kn = store.kindName(n.sportKind);
                        b.append("<div class='c2'>").append(kn.isEmpty() ? "" : "[" + Util.html(kn) + "] ")
                                .append(Util.html(n.content2)).append("</div>");
                    }
                    b.append("<div class='cnt'>讚 ").append(store.likeCount(n.seq)).append("　留言 ")
                            .append(store.commentCount(n.seq, viewer)).append("</div></div>");
                }
                if (shown == 0) b.append("<p class='none'>目前沒有可檢視的動態</p>");
            }
        }
        sendHtml(x, status, "個人頁面", b.toString());
    }

    private static void download(HttpExchange x) throws IOException {
        String v;
        synchronized (store) {
            v = store.currentVersion;
        }
        sendHtml(x, 200, "下載更新", "<h2>FMC Health 更新</h2><p>目前版本：" + Util.html(v)
                + "</p><p>請向資訊單位索取最新版本的安裝檔。</p>");
    }

    private static void myhr(HttpExchange x) throws IOException {
        String account = query(x).getOrDefault("account", "").trim();
        String id;
        try {
            id = new String(Base64.getDecoder().decode(account), StandardCharsets.UTF_8).trim().toUpperCase();
        } catch (IllegalArgumentException e) {
            id = "";
        }
        StringBuilder b = new StringBuilder("<h2>請假單</h2>");
        synchronized (store) {
            Store.Employee e = store.employees.get(id);
            if (e == null) {
                b.append("<p>查無員工資料：").append(Util.html(id)).append("</p>");
            } else {
                Store.Unit un = store.units.get(e.unitId);
                b.append("<p>員工：").append(Util.html(e.name)).append("（").append(Util.html(e.id)).append("）");
                if (un != null) b.append("　單位：").append(Util.html(un.name));
                b.append("</p><p>特休剩餘 ").append(Util.plain(e.earned - e.taken())).append(" 天，已休 ")
                        .append(Util.plain(e.taken())).append(" 天</p>");
            }
        }
        sendHtml(x, 200, "請假單", b.toString());
    }

    private static void about(HttpExchange x) throws IOException {
        sendHtml(x, 200, "關於我們", "<h2>FMC Health</h2><p>FMC 員工健康管理 App：運動紀錄、健康數據與目標、"
                + "動態與好友、揪團活動、特休查詢。</p><p>如有問題請洽人資處健康管理小組。</p>");
    }

    private static void picture(HttpExchange x) throws IOException {
        send(x, 200, "image/png", png);
    }

    // ------------------------------------------------------------------ sending

    private static void sendJson(HttpExchange x, int status, Object answer) throws IOException {
        send(x, status, "application/json; charset=UTF-8", bytes(ascii(answer.toString())));
    }

    /**
     * Non-ASCII characters as \\uXXXX escapes (they only occur inside JSON strings): the app reads the
     * answer with the platform's default charset, which need not be UTF-8 on a JVM.
     */
    static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length() + 16);
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static void sendHtml(HttpExchange x, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'><title>" + Util.html(title)
                + "</title><style>body{font-family:sans-serif;margin:12px}.head{display:flex;gap:12px;align-items:center}"
                + ".nick{font-size:1.3em;font-weight:bold}.news{border-bottom:1px solid #ccc;padding:6px 0}"
                + ".dt,.cnt{color:#777;font-size:.85em}</style></head><body>" + body + "</body></html>";
        send(x, status, "text/html; charset=UTF-8", bytes(page));
    }

    private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
