/*
 * Stand-in for the MammoControl server (the maker's sign-in and results service, which no one can
 * have here). HTTPS on localhost only, port from the arguments. It answers the calls DIANA's
 * NetworkBackend makes (interface/<func> with JSON, upload/<func> multipart, download.php) and
 * serves plain pages for DIANA's web tab. Users, passwords, user types and devices come from a
 * JSON data file (default: classpath /standin/mammocontrol/data.json); results, result files and
 * log files it receives are kept in the store directory, results and their files served back. Sessions are PHPSESSID
 * cookies that end on logout, on the web page logout.php or after the idle timeout.
 *
 * Start: java -cp <stubs classes>:<gson jar> standin.mammocontrol.MammoControlStandIn
 *            --port 11800 --store /tmp/mcstore [--data data.json] [--base /mc]
 *            [--session-timeout 1440] [--keystore other.p12 --storepass pw]
 */
package standin.mammocontrol;

import standin.LoopbackHttpsServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;


public class MammoControlStandIn {

    private static final Logger LOG = Logger.getLogger(MammoControlStandIn.class.getName());

    /** A signed-in user's session. */
    static class Session {
        final String id;
        final StandInData.User user;
        volatile long lastAccess;

        Session(String id, StandInData.User user) {
            this.id = id;
            this.user = user;
            this.lastAccess = System.currentTimeMillis();
        }
    }

    private final StandInData data;
    private final ResultStore store;
    private final String base;
    private final long sessionTimeoutMillis;
    private final HttpsServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final WebPages pages;

    /**
     * @param port            port on 127.0.0.1 (0 = any free port)
     * @param storeDir        where results, result files and log files are kept
     * @param dataFile        users and devices; null = the bundled data file
     * @param base            path prefix of every URL, e.g. "/mc" (DIANA's "/" + database); "" for none
     * @param sessionTimeout  idle seconds after which a session ends
     * @param keystore        PKCS12 key store with the server certificate; null = bundled localhost.p12
     * @param storepass       its password
     */
    public MammoControlStandIn(int port, Path storeDir, Path dataFile, String base, long sessionTimeout,
            Path keystore, char[] storepass) throws Exception {
        this.data = StandInData.load(dataFile);
        this.store = new ResultStore(storeDir);
        this.base = base == null ? "" : base.replaceAll("/+$", "");
        this.sessionTimeoutMillis = sessionTimeout * 1000L;
        this.pages = new WebPages(data, store, this.base);

        server = LoopbackHttpsServer.create(port, keystore != null ? Files.newInputStream(keystore) : null, storepass, this::handle);
    }

    public void start() {
        server.start();
        LOG.log(Level.INFO, "MammoControl stand-in on https://localhost:{0}{1}", new Object[]{String.valueOf(getPort()), base});
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Ends every session of a login on the server side; returns how many ended. */
    public int endSessions(String login) {
        int n = 0;
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.user.getLogin().equals(login)) {
                sessions.remove(s.id);
                n++;
            }
        }
        return n;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                usage();
            }
            opt.put(args[i].substring(2), args[i + 1]);
        }
        if (args.length % 2 != 0 || !opt.containsKey("port") || !opt.containsKey("store")) {
            usage();
        }
        MammoControlStandIn s = new MammoControlStandIn(
                Integer.parseInt(opt.get("port")),
                Paths.get(opt.get("store")),
                opt.containsKey("data") ? Paths.get(opt.get("data")) : null,
                opt.getOrDefault("base", "/mc"),
                Long.parseLong(opt.getOrDefault("session-timeout", "1440")),
                opt.containsKey("keystore") ? Paths.get(opt.get("keystore")) : null,
                opt.getOrDefault("storepass", "standin").toCharArray());
        s.start();
        System.out.println("MammoControl stand-in listening on https://localhost:" + s.getPort() + s.base);
    }

    private static void usage() {
        System.err.println("usage: MammoControlStandIn --port N --store DIR [--data FILE] [--base /mc]"
                + " [--session-timeout SECONDS] [--keystore FILE.p12 --storepass PW]");
        System.exit(2);
    }

    /* ---------------------------------------------------------------- routing */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(base + "/") && !path.equals(base)) {
                reply(ex, 404, "text/plain", "not found", null);
                return;
            }
            String rest = path.substring(base.length());
            Session session = session(ex);
            if (rest.startsWith("/interface/") && "POST".equals(ex.getRequestMethod())) {
                handleInterface(ex, rest.substring("/interface/".length()), session);
            } else if (rest.startsWith("/upload/") && "POST".equals(ex.getRequestMethod())) {
                handleUpload(ex, rest.substring("/upload/".length()), session);
            } else if (rest.equals("/download.php")) {
                handleDownload(ex, query(ex), session);
            } else if (rest.equals("/logout.php")) {
                if (session != null) {
                    sessions.remove(session.id);
                }
                reply(ex, 200, "text/html; charset=UTF-8", pages.loggedOut(session), null);
            } else {
                WebPages.Page p = pages.render(rest, session != null ? session.user : null, query(ex));
                reply(ex, p.status, "text/html; charset=UTF-8", p.html, null);
            }
        } catch (RuntimeException | IOException e) {
            LOG.log(Level.WARNING, "request failed", e);
            try {
                reply(ex, 500, "text/plain", "", null);
            } catch (IOException ignored) {
                // connection already gone
            }
        } finally {
            ex.close();
        }
    }

    /** The live session named by the first PHPSESSID cookie, or null; refreshes its idle time. */
    private Session session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String c : header.split(";")) {
                String t = c.trim();
                if (t.startsWith("PHPSESSID=")) {
                    Session s = sessions.get(t.substring("PHPSESSID=".length()));
                    if (s != null && System.currentTimeMillis() - s.lastAccess > sessionTimeoutMillis) {
                        sessions.remove(s.id);
                        s = null;
                    }
                    if (s != null) {
                        s.lastAccess = System.currentTimeMillis();
                    }
                    return s;
                }
            }
        }
        return null;
    }

    private String newSessionId() {
        final String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 26; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /* ---------------------------------------------------------------- interface */

    private void handleInterface(HttpExchange ex, String func, Session session) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement json = null;
        if (!body.isBlank()) {
            try {
                json = JsonParser.parseString(body);
            } catch (RuntimeException e) {
                reply(ex, 400, "text/plain", "", null);
                return;
            }
        }
        JsonArray a = json != null && json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();

        switch (func) {
            case "login": {
                StandInData.User u = data.authenticate(arg(a, 0), arg(a, 1));
                store.audit("login " + arg(a, 0) + (u != null ? " ok" : " refused"));
                if (u == null) {
                    json(ex, false, null);
                    return;
                }
                if (session != null) {
                    sessions.remove(session.id);
                }
                Session s = new Session(newSessionId(), u);
                sessions.put(s.id, s);
                json(ex, true, "PHPSESSID=" + s.id + "; path=" + (base.isEmpty() ? "/" : base) + "; secure; HttpOnly");
                return;
            }
            case "loggedin":
                json(ex, session != null, null);
                return;
            case "logout":
                if (session != null) {
                    sessions.remove(session.id);
                }
                json(ex, session != null, null);
                return;
            default:
                break;
        }

        if (session == null) {
            // every other call needs a session; the client then asks "loggedin"
            reply(ex, 401, "application/json", "", null);
            return;
        }
        StandInData.User user = session.user;

        switch (func) {
            case "audit":
                store.audit(user.getLogin() + " " + a);
                json(ex, arg(a, 0) != null && !arg(a, 0).isEmpty(), null);
                break;
            case "getusername":
                json(ex, user.getName(), null);
                break;
            case "getusertype":
                json(ex, user.getType(), null);
                break;
            case "getmids":
                json(ex, data.getMids(user), null);
                break;
            case "getintervals":
                json(ex, data.getIntervals(user, arg(a, 0)), null);
                break;
            case "getformatsbyinterval":
                json(ex, data.getFormats(user, arg(a, 0), arg(a, 1)), null);
                break;
            case "getavailableanalyzermodules":
                json(ex, data.getModules(user, arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3)), null);
                break;
            case "getdevicefor2": {
                StandInData.Identification id = json != null && json.isJsonObject()
                        ? data.identify(user, json.getAsJsonObject()) : new StandInData.Identification("FAILURE", null);
                Map<String, String> m = new LinkedHashMap<>();
                m.put("status", id.status);
                m.put("device", id.device);
                json(ex, m, null);
                break;
            }
            case "getanalyzermodulepresets2":
                json(ex, data.getPresets(user, arg(a, 0)), null);
                break;
            case "sendresult2":
                json(ex, sendResult(user, json), null);
                break;
            case "getOldestInsertDate":
                json(ex, oldestInsertDate(user, arg(a, 0)), null);
                break;
            case "getresults2":
                json(ex, results(user, arg(a, 0), arg(a, 1), arg(a, 2)), null);
                break;
            case "getresultfiles2":
                json(ex, resultFiles(user, arg(a, 0)), null);
                break;
            case "setresultviewedstate2":
            case "setresultmarkedstate": {
                ResultStore.Entry e = visibleEntry(user, arg(a, 0));
                boolean flag = "1".equals(arg(a, 1));
                boolean ok = e != null && (func.equals("setresultviewedstate2")
                        ? store.setViewed(e.id, flag) : store.setMarked(e.id, flag));
                json(ex, ok, null);
                break;
            }
            case "getdeidentifierrequest":
                json(ex, user.isType("utse") ? data.getDeidentifierRequest(arg(a, 0)) : null, null);
                break;
            case "getctpconfig":
                json(ex, user.isType("utse") || user.isType("uid") ? data.getCtp() : null, null);
                break;
            default:
                reply(ex, 404, "text/plain", "", null);
        }
    }

    /** Stores a result the user may send for its device; null when the device is not the user's or data is missing. */
    private Map<String, Object> sendResult(StandInData.User user, JsonElement json) throws IOException {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject o = json.getAsJsonObject();
        String mid = str(o, "mid");
        String uid = str(o, "ImageUID");
        String analyzer = str(o, "analyzer");
        LocalDateTime az;
        try {
            az = LocalDateTime.parse(str(o, "analysezeitpunkt"), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } catch (RuntimeException e) {
            return null;
        }
        if (!data.mayUse(user, mid) || uid == null || analyzer == null || str(o, "bilddatum") == null) {
            return null;
        }
        List<ResultStore.FileEntry> announced = new ArrayList<>();
        JsonElement files = o.get("dateien");
        if (files != null && files.isJsonArray()) {
            for (JsonElement f : files.getAsJsonArray()) {
                ResultStore.FileEntry fe = gson.fromJson(f, ResultStore.FileEntry.class);
                if (fe.resultid == null || fe.dateityp == null || fe.idx == null) {
                    return null;
                }
                announced.add(fe);
            }
        }
        List<ResultStore.FileEntry> wanted = new ArrayList<>();
        ResultStore.Entry e = store.putResult(user.getLogin(), mid, uid, analyzer, str(o, "format"), az,
                str(o, "bilddatum"), str(o, "bildzeit"), announced, wanted);
        List<Map<String, String>> list = new ArrayList<>();
        for (ResultStore.FileEntry f : wanted) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("resultid", f.resultid);
            m.put("dateityp", f.dateityp);
            m.put("idx", f.idx);
            list.add(m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("deid", e.id);
        r.put("dateien", list);
        return r;
    }

    private List<ResultStore.Entry> visibleEntries(StandInData.User user) {
        List<ResultStore.Entry> list = new ArrayList<>();
        for (ResultStore.Entry e : store.all()) {
            if (data.mayUse(user, e.mid)) {
                list.add(e);
            }
        }
        return list;
    }

    private ResultStore.Entry visibleEntry(StandInData.User user, String deid) {
        try {
            ResultStore.Entry e = store.get(Integer.parseInt(deid));
            return e != null && data.mayUse(user, e.mid) ? e : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The oldest insert time of the user's results changed at or after change (all when change
     * is null); the server time when there is none, so a client has nothing to fetch.
     */
    private String oldestInsertDate(StandInData.User user, String change) {
        String oldest = null;
        for (ResultStore.Entry e : visibleEntries(user)) {
            if ((change == null || e.aenderungszeitpunkt.compareTo(change) >= 0)
                    && (oldest == null || e.zeitpunkt.compareTo(oldest) < 0)) {
                oldest = e.zeitpunkt;
            }
        }
        return oldest != null ? oldest : ResultStore.now();
    }

    /** The user's results inserted in [start, end) and changed at or after change. */
    private List<Map<String, String>> results(StandInData.User user, String start, String end, String change) {
        if (start == null || end == null || change == null) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (ResultStore.Entry e : visibleEntries(user)) {
            if (e.zeitpunkt.compareTo(start) >= 0 && e.zeitpunkt.compareTo(end) < 0
                    && e.aenderungszeitpunkt.compareTo(change) >= 0) {
                list.add(e.toMap());
            }
        }
        return list;
    }

    /** The received files of a result of the user. */
    private List<Map<String, String>> resultFiles(StandInData.User user, String deid) {
        ResultStore.Entry e = visibleEntry(user, deid);
        if (e == null) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (ResultStore.FileEntry f : e.dateien) {
            if (f.received) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("resultid", f.resultid);
                m.put("dateityp", f.dateityp);
                m.put("idx", f.idx);
                m.put("hash", f.hash);
                list.add(m);
            }
        }
        return list;
    }

    /* ---------------------------------------------------------------- upload / download */

    private void handleUpload(HttpExchange ex, String func, Session session) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (session == null) {
            reply(ex, 401, "application/json", "", null);
            return;
        }
        Multipart mp;
        try {
            mp = new Multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "text/plain", "", null);
            return;
        }
        StandInData.User user = session.user;
        switch (func) {
            case "uploadresultfile2": {
                ResultStore.Entry e = visibleEntry(user, mp.text("deid"));
                Multipart.Part bin = mp.get("bin");
                boolean ok = e != null && bin != null
                        && store.putFile(e.id, mp.text("resultid"), mp.text("dateityp"), mp.text("idx"), bin.data);
                json(ex, ok, null);
                break;
            }
            case "uploadlogfile": {
                Multipart.Part bin = mp.get("bin");
                String name = mp.text("filename");
                boolean ok = bin != null && name != null && !name.isEmpty();
                if (ok) {
                    store.putLog(user.getLogin(), mp.text("appname"), name, bin.data);
                }
                json(ex, ok, null);
                break;
            }
            default:
                reply(ex, 404, "text/plain", "", null);
        }
    }

    private void handleDownload(HttpExchange ex, Map<String, String> q, Session session) throws IOException {
        if (session == null) {
            reply(ex, 401, "text/plain", "", null);
            return;
        }
        ResultStore.Entry e = visibleEntry(session.user, q.get("deid"));
        byte[] bytes = e != null ? store.getFile(e.id, q.get("resultid"), q.get("dateityp"), q.get("idx")) : null;
        if (bytes == null) {
            reply(ex, 404, "text/plain", "", null);
            return;
        }
        String name = ResultStore.safe(e.imageUid + "-" + q.get("resultid") + "-" + q.get("idx") + "-" + q.get("dateityp"));
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
        reply(ex, 200, "application/octet-stream", bytes, null);
    }

    /* ---------------------------------------------------------------- helpers */

    private static String arg(JsonArray a, int i) {
        return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i >= 0 ? kv.substring(0, i) : kv, StandardCharsets.UTF_8);
                String v = i >= 0 ? URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8) : "";
                q.putIfAbsent(k, v);
            }
        }
        return q;
    }

    private void json(HttpExchange ex, Object value, String setCookie) throws IOException {
        reply(ex, 200, "application/json; charset=UTF-8", gson.toJson(value), setCookie);
    }

    private static void reply(HttpExchange ex, int status, String type, String body, String setCookie) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8), setCookie);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body, String setCookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
