/*
 * Stand-in for the app's API server, which cannot be had here: a small working server with real
 * state, kept in memory. It answers the app's API calls (users, devices, sso tokens, books,
 * scraps, pocket words, bookmarks, plan items, study records, free trial), the dictionary look-up,
 * the voice files and book images, and the web pages the app shows (today, plan, books, menu,
 * coupon). Mail is not sent: it goes to an outbox (in memory and as files).
 *
 * API answers are {"data": ..., "error": {"code": N, "message": "..."}} with HTTP 200.
 * Run: java server.ObvirenServer [port=8080] [dataDir=stubs/server/data] [outboxDir=target/outbox]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObvirenServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final int OK = 0, FAIL = -1, DEVICE_LIMIT = -13, NEW_REGISTER = 11;
    static final String NEED_LOGIN = "로그인이 필요합니다.";
    private static final Pattern UA_USER = Pattern.compile("\\((\\d+)\\)\\s*$");

    final Catalog catalog;
    final State state = new State();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Map<String, List<String>> outbox = new HashMap<>();
    private volatile File outboxDir = new File("target/outbox");

    private ObvirenServer(int port, File dataDir) throws IOException {
        catalog = new Catalog(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the data files of dataDir. */
    public static ObvirenServer start(int port, File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ObvirenServer server = new ObvirenServer(port, dataDir);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Where each mail is also written, as <email>.txt holding the latest mail to that address. */
    public void setOutboxDir(File dir) {
        outboxDir = dir;
    }

    public File getOutboxDir() {
        return outboxDir;
    }

    /** The last mail sent to email (the password mail has a line "비밀번호: NNNNNN"), or null. */
    public synchronized String lastMailTo(String email) {
        List<String> mails = outbox.get(email.trim().toLowerCase(Locale.ROOT));
        return mails == null || mails.isEmpty() ? null : mails.get(mails.size() - 1);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        ObvirenServer server = start(port, data);
        if (args.length > 2) {
            server.setOutboxDir(new File(args[2]));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.getBaseUrl());
        Thread.currentThread().join();
    }

    /* ---------------------------------------------------------------- requests */

    /** One request: its path, query and form (or JSON) body, and the base URL it came in on. */
    static final class Req {
        HttpExchange ex;
        String path, body, baseUrl;
        final Map<String, String> params = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        long num(String key, long def) {
            try {
                return Long.parseLong(p(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    /** Reply: content type and bytes (status 200 unless set). */
    static final class Res {
        int status = 200;
        String type;
        byte[] bytes;
        String cookie;

        static Res of(String type, String text) {
            Res r = new Res();
            r.type = type;
            r.bytes = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res html(String text) {
            return of("text/html; charset=utf-8", text);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = read(ex);
            res = route(req);
        } catch (Exception e) {
            res = envelope(null, FAIL, "서버 오류: " + e);
        }
        if (res.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", res.cookie);
        }
        if (res.type != null) {
            ex.getResponseHeaders().set("Content-Type", res.type);
        }
        ex.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.bytes);
        }
        ex.close();
    }

    private Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.ex = ex;
        req.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        req.baseUrl = host == null || host.isEmpty() ? getBaseUrl() : "http://" + host;
        try (InputStream in = ex.getRequestBody()) {
            req.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        if (!req.body.trim().startsWith("{")) {
            parseForm(req.body, req.params);
        }
        return req;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    private Res route(Req r) {
        String path = r.path;
        if (path.startsWith("/audio/")) {
            return bytes("audio/wav", catalog.audio(path.substring("/audio/".length())));
        }
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            String id = path.substring("/images/".length(), path.length() - 4);
            return bytes("image/png", id.matches("\\d{1,18}") ? catalog.image(Long.parseLong(id)) : null);
        }
        if (path.equals("/enkodict/ac")) {
            return dictionary(r.p("q"));
        }
        if (path.startsWith("/reading/")) {
            return page(r);
        }
        synchronized (this) {
            switch (path) {
                case "/user/register": return register(r);
                case "/user/loginPassword": return loginPassword(r);
                case "/user/login": return login(r);
                case "/user/clearDeviceLimit": return clearDeviceLimit(r);
                case "/user/thirdPartyLoginRegister": return thirdParty(r);
                case "/user/withraw": return withdraw(r);
                case "/api/logOut": return logOut(r);
                case "/api/loadEndMillis": return ok(0);
                case "/api/loadFreeTrial": return freeTrial(r);
                case "/purchase/save": return envelope(null, FAIL, "구매 정보를 확인할 수 없습니다.");
                case "/api/cancelSubsByPurchaseId": return envelope(null, FAIL, "취소할 구독 정보를 찾을 수 없습니다.");
                case "/store/book2": return book(r);
                case "/api/getBookUserData": return bookUserData(r);
                case "/api/scrap": return scrap(r);
                case "/api/pocketWord": return pocketWord(r);
                case "/api/saveBookmark": return saveBookmark(r);
                case "/app/postPlanItem": return postPlanItem(r);
                case "/app/studyFinish": return Res.html(Pages.studyFinish(this, r, studyFinish(r)));
                default:
                    Res res = Res.of("text/plain; charset=utf-8", "not found: " + path);
                    res.status = 404;
                    return res;
            }
        }
    }

    private static Res bytes(String type, byte[] data) {
        if (data == null) {
            Res res = Res.of("text/plain; charset=utf-8", "not found");
            res.status = 404;
            return res;
        }
        Res res = new Res();
        res.type = type;
        res.bytes = data;
        return res;
    }

    static Res envelope(Object data, int code, String message) {
        JsonObject o = new JsonObject();
        o.add("data", GSON.toJsonTree(data));
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        o.add("error", error);
        return Res.of("application/json; charset=utf-8", GSON.toJson(o));
    }

    static Res ok(Object data) {
        return envelope(data, OK, "OK");
    }

    static Res fail(String message) {
        return envelope(null, FAIL, message);
    }

    /** The user of the Authorization header ("userId:sso"), else of an sso form/query field. */
    State.User apiUser(Req r) {
        State.User u = state.byAuth(r.header("Authorization"));
        return u != null ? u : state.byAuth(r.params.get("sso"));
    }

    /**
     * The user of a page: as apiUser, else an "sso" cookie, else the "(userId)" the app's WebView
     * puts at the end of its User-Agent (the tabs' plain page loads carry nothing else).
     */
    synchronized State.User pageUser(Req r) {
        State.User u = apiUser(r);
        String cookies = r.header("Cookie");
        if (u == null && cookies != null) {
            for (String c : cookies.split(";")) {
                if (c.trim().startsWith("sso=")) {
                    u = state.byAuth(URLDecoder.decode(c.trim().substring(4), StandardCharsets.UTF_8));
                }
            }
        }
        String ua = r.header("User-Agent");
        if (u == null && ua != null) {
            Matcher m = UA_USER.matcher(ua);
            if (m.find()) {
                u = state.users.get(m.group(1));
            }
        }
        return u;
    }

    private Res page(Req r) {
        State.User u = pageUser(r);
        String html;
        synchronized (this) {
            switch (r.path) {
                case "/reading/today": html = Pages.today(this, r, u); break;
                case "/reading/plan": html = Pages.plan(this, r, u); break;
                case "/reading/planBooks": html = Pages.books(this, r, u); break;
                case "/reading/menu": html = Pages.menu(this, r, u); break;
                case "/reading/coupon": html = Pages.coupon(this, r, u); break;
                default:
                    Res res = Res.of("text/plain; charset=utf-8", "not found: " + r.path);
                    res.status = 404;
                    return res;
            }
        }
        Res res = Res.html(html);
        if (r.params.containsKey("sso") && state.byAuth(r.params.get("sso")) != null) {
            res.cookie = "sso=" + r.params.get("sso") + "; Path=/";
        }
        return res;
    }

    /* ---------------------------------------------------------------- mail */

    private void mail(String email, String subject, String text) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        String mail = "To: " + email + "\nSubject: " + subject + "\n\n" + text + "\n";
        outbox.computeIfAbsent(key, k -> new ArrayList<>()).add(mail);
        File dir = outboxDir;
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, key.replaceAll("[^A-Za-z0-9@._+-]", "_") + ".txt").toPath(),
                    mail.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("outbox: " + e);
        }
    }

    private void mailPassword(State.User u, String subject) {
        u.password = State.newPassword();
        mail(u.email, subject, (u.name == null ? "" : u.name + "님, ") + "로그인 비밀번호를 알려드립니다.\n비밀번호: " + u.password);
    }

    /* ---------------------------------------------------------------- users */

    private static Map<String, Object> userData(State.User u, String sso) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", u.id);
        if (sso != null) {
            m.put("sso", sso);
        }
        m.put("email", u.email);
        m.put("name", u.name);
        return m;
    }

    private static Res deviceLimit(State.User u) {
        return envelope(Collections.singletonMap("userId", u.id), DEVICE_LIMIT,
                "등록 가능한 기기 수(" + State.MAX_DEVICES + "대)를 초과했습니다.");
    }

    private Res register(Req r) {
        String email = r.p("email");
        if (!email.contains("@")) {
            return fail("이메일을 확인해주세요.");
        }
        if (state.byEmail(email) != null) {
            return fail("이미 가입된 이메일입니다.");
        }
        State.User u = state.newUser(email, r.p("name"));
        u.messageToken = r.p("messageToken");
        u.os = r.p("os");
        state.admitDevice(u, r.p("deviceId"), false);
        mailPassword(u, "가입을 환영합니다");
        return ok(userData(u, null));
    }

    private Res loginPassword(Req r) {
        State.User u = state.byEmail(r.p("email"));
        if (u == null) {
            return fail("가입되지 않은 이메일입니다.");
        }
        mailPassword(u, "새 비밀번호 안내");
        return ok("OK");
    }

    private Res login(Req r) {
        State.User u = state.byEmail(r.p("email"));
        if (u == null) {
            return fail("가입되지 않은 이메일입니다.");
        }
        if (u.password == null || !u.password.equals(r.p("password"))) {
            return fail("비밀번호가 일치하지 않습니다.");
        }
        if (!state.admitDevice(u, r.p("deviceId"), !"false".equalsIgnoreCase(r.p("checkDevice")))) {
            return deviceLimit(u);
        }
        if (!r.p("gcmId").isEmpty()) {
            u.messageToken = r.p("gcmId");
        }
        return ok(userData(u, state.issueToken(u)));
    }

    private Res clearDeviceLimit(Req r) {
        State.User u = state.users.get(r.p("userId"));
        if (u == null) {
            return fail("사용자를 찾을 수 없습니다.");
        }
        u.devices.clear();
        return ok("OK");
    }

    private Res thirdParty(Req r) {
        String tp = r.p("thirdParty"), pass = r.p("thirdPartyPass"), email = r.p("email");
        if (pass.isEmpty() && email.isEmpty()) {
            return fail("로그인 정보가 없습니다.");
        }
        State.User u = state.byThirdParty(tp, pass);
        if (u == null) {
            u = state.byEmail(email);
        }
        boolean created = u == null;
        if (created) {
            u = state.newUser(email, r.p("name"));
            u.os = r.p("os");
        }
        if (u.thirdPartyPass == null && !pass.isEmpty()) {
            u.thirdParty = tp;
            u.thirdPartyPass = pass;
        }
        if (!state.admitDevice(u, r.p("deviceId"), !"false".equalsIgnoreCase(r.p("checkDevice")))) {
            return deviceLimit(u);
        }
        if (!r.p("messageToken").isEmpty()) {
            u.messageToken = r.p("messageToken");
        }
        Map<String, Object> data = userData(u, state.issueToken(u));
        return created ? envelope(data, NEW_REGISTER, "가입되었습니다.") : ok(data);
    }

    private Res withdraw(Req r) {
        State.User u = apiUser(r);
        if (u == null) {
            return fail(NEED_LOGIN);
        }
        state.deleteUser(u.id);
        return ok("OK");
    }

    private Res logOut(Req r) {
        String auth = r.header("Authorization");
        if (state.byAuth(auth) != null) {
            state.tokens.remove(auth.substring(auth.indexOf(':') + 1).trim());
        }
        return ok("OK");
    }

    /** One hour from the user's first request of the (server-local) day. */
    private Res freeTrial(Req r) {
        State.User u = apiUser(r);
        if (u == null) {
            return fail(NEED_LOGIN);
        }
        long today = LocalDate.now().toEpochDay();
        long[] t = state.trials.get(u.id);
        if (t == null || t[0] != today) {
            t = new long[]{today, System.currentTimeMillis() + 3_600_000L};
            state.trials.put(u.id, t);
        }
        return ok(t[1]);
    }

    /* ---------------------------------------------------------------- books and study data */

    private Res book(Req r) {
        JsonObject book = catalog.book(r.num("bookId", -1), r.baseUrl);
        return book == null ? fail("책 정보를 찾을 수 없습니다.") : ok(book);
    }

    private Res bookUserData(Req r) {
        State.User u = apiUser(r);
        long bookId = r.num("bookId", -1);
        List<State.Scrap> scraps = new ArrayList<>();
        List<State.Pocket> words = new ArrayList<>();
        if (u != null) {
            for (State.Scrap s : state.scraps.getOrDefault(u.id, Collections.emptyList())) {
                if (s.bookId == bookId) {
                    scraps.add(s);
                }
            }
            for (State.Pocket p : state.pockets.getOrDefault(u.id, Collections.emptyList())) {
                if (p.bookId == bookId) {
                    words.add(p);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("scraps", scraps);
        data.put("pocketWords", words);
        data.put("studyInfos", Collections.emptyList());
        data.put("recordFiles", Collections.emptyList());
        return ok(data);
    }

    private Res scrap(Req r) {
        State.User u = apiUser(r);
        if (u == null) {
            return fail(NEED_LOGIN);
        }
        state.scrap(u, r.num("bookId", -1), (int) r.num("sentenceIdx", 0), (int) r.num("scrapType", 0),
                r.num("datetime", System.currentTimeMillis()));
        return ok("OK");
    }

    private Res pocketWord(Req r) {
        State.User u = apiUser(r);
        if (u == null) {
            return fail(NEED_LOGIN);
        }
        if (r.p("word").isEmpty()) {
            return fail("단어가 없습니다.");
        }
        // The app posts the text "null" when the word has no sample sentence; keep no sentence then.
        String sentence = r.p("sentenceJson").isEmpty() || r.p("sentenceJson").equals("null") ? null : r.p("sentenceJson");
        return ok(state.pocketWord(u, r.num("bookId", -1), r.p("word"), r.params.get("meaning"), sentence,
                r.num("datetime", System.currentTimeMillis())));
    }

    private Res saveBookmark(Req r) {
        State.User u = apiUser(r);
        if (u == null) {
            return fail(NEED_LOGIN);
        }
        Map<String, String> mark = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(r.body).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                mark.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } catch (RuntimeException e) {
            return fail("북마크 정보가 올바르지 않습니다.");
        }
        mark.put("savedAt", String.valueOf(System.currentTimeMillis()));
        state.bookmarks.put(u.id, mark);
        return ok("OK");
    }

    private Res postPlanItem(Req r) {
        State.User u = apiUser(r);
        if (u == null) {
            return fail(NEED_LOGIN);
        }
        state.planDone.computeIfAbsent(u.id, k -> new LinkedHashMap<>())
                .put(planKey(r.p("bookGroupId"), r.p("planId"), r.p("planItemIdx")), System.currentTimeMillis());
        // A bookmark into the item just finished has nothing left to continue.
        JsonObject marked = bookmarkPlan(u);
        if (marked != null && r.p("planId").equals(str(marked, "planId")) && r.p("planItemIdx").equals(str(marked, "idx"))) {
            state.bookmarks.remove(u.id);
        }
        return ok("OK");
    }

    static String planKey(String group, String planId, String idx) {
        return group + "/" + planId + "/" + idx;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The plan JSON of the user's bookmark, or null when there is none or it cannot be read. */
    JsonObject bookmarkPlan(State.User u) {
        Map<String, String> mark = u == null ? null : state.bookmarks.get(u.id);
        if (mark == null || mark.get("planJson") == null) {
            return null;
        }
        try {
            return JsonParser.parseString(mark.get("planJson")).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Stores the study record of a finished session; returns it, or null when no user is known. */
    private State.StudyRecord studyFinish(Req r) {
        State.User u = apiUser(r);
        if (u == null) {
            return null;
        }
        State.StudyRecord s = new State.StudyRecord();
        s.stepSetId = r.p("stepSetId");
        s.durationMillis = Math.max(0, r.num("durationMillis", 0));
        s.readingWordCount = (int) r.num("readingWordCount", 0);
        s.speakingWordCount = (int) r.num("speakingWordCount", 0);
        s.shadowingWordCount = (int) r.num("shadowingWordCount", 0);
        s.studyType = (int) r.num("studyType", 0);
        s.wordCount = (int) r.num("wordCount", s.readingWordCount + s.speakingWordCount + s.shadowingWordCount);
        s.time = System.currentTimeMillis();
        state.studies.computeIfAbsent(u.id, k -> new ArrayList<>()).add(s);
        return s;
    }

    /* ---------------------------------------------------------------- dictionary */

    private Res dictionary(String q) {
        String word = q.toLowerCase(Locale.ROOT);
        String meaning = catalog.dictionary.get(word);
        JsonObject o = new JsonObject();
        o.add("query", GSON.toJsonTree(Collections.singletonList(q)));
        List<Object> entries = new ArrayList<>();
        if (meaning != null) {
            entries.add(List.of(List.of(word), List.of(meaning)));
        }
        o.add("items", GSON.toJsonTree(List.of(entries)));
        return Res.of("application/json; charset=utf-8", GSON.toJson(o));
    }
}
