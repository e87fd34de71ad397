/*
 * An HTTPS server that answers the app's requests. Each request is decoded into a Req (host,
 * decoded path segments, lower-cased query keys, and a body read as JSON or as a form). Then,
 * holding this object's lock, handle passes it to live, alarm or main according to the Host
 * header. Each of these returns a JSON object, or null, which handle sends as an empty 404; an
 * exception becomes a 500 carrying its message. Logins, plans, saved times, follows, live tracks
 * and cheers change the seeded JSON objects or the per-device map in place, and new ids come from
 * one shared counter, so every change lasts only as long as the process. Runner positions, results
 * and leaderboards are worked out at each request from each registration's start time and even
 * pace, so they move on with the wall clock.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had: the main API (under /api.nl/ on localhost,
 * the path that R.string.api_host carries), the live timing API (live-api.racetiming.example) and
 * the contact form's alarm API (api.24coms.com), told apart by the Host header. HTTPS on
 * localhost:443 (127.0.0.1, as stubs/server/hosts maps it) with the key that key.sh makes, all state in memory, seeded from event.json. Every
 * "/Date(ms)/" there is moved by (now - "Now"), so the example event runs around the present.
 */
public class StubServer implements HttpHandler {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern DATE = Pattern.compile("/Date\\((\\d+)\\)/");

    final JsonObject data, config;
    final List<JsonObject> races, regs, accounts;
    final Map<String, JsonObject> devices = new HashMap<>();
    int ids = 1000;

    /** Starts the server once per JVM (each Robolectric sandbox loads this class anew). */
    public static synchronized void start() {
        if (Boolean.getBoolean("stubserver.running")) return;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/server/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("localhost"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            try (InputStream in = new FileInputStream(System.getProperty("stubserver.data", "stubs/server/event.json"))) {
                s.createContext("/", new StubServer(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
            }
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            System.setProperty("stubserver.running", "true");
        } catch (Exception e) {
            throw new IllegalStateException("Stub server could not start: " + e, e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stub server on https://localhost:443");
    }

    StubServer(JsonObject seed) {
        data = shift(seed, System.currentTimeMillis() - ms(seed.get("Now"))).getAsJsonObject();
        races = list(data, "Races");
        regs = list(data, "Registrations");
        accounts = list(data, "Accounts");
        config = data.getAsJsonObject("Event");
        // A sub-event lists only what differs from the event; the app wants each in full.
        for (JsonObject sub : list(config, "SubEvents")) {
            JsonObject c = config.getAsJsonObject("Configuration").deepCopy();
            for (Map.Entry<String, JsonElement> e : sub.getAsJsonObject("Configuration").entrySet()) c.add(e.getKey(), e.getValue());
            sub.add("Configuration", c);
            if (!sub.has("Tiles")) sub.add("Tiles", config.get("Tiles"));
            sub.add("AppEdition", config.get("AppEdition"));
        }
        List<JsonObject> dated = list(data, "GroepsTrainingen");
        for (JsonObject acc : accounts) dated.addAll(list(acc, "Tijden"));
        for (JsonObject j : dated) j.addProperty("Datum", day(ms(j.get("Date"))));
    }

    // ---------------------------------------------------------------- HTTP

    static class Req {
        String host, path;
        String[] seg;
        Map<String, List<String>> query = new HashMap<>();
        JsonElement body;

        String q(String k) {
            List<String> v = query.get(k.toLowerCase());
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        JsonObject b() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object res;
        try {
            Req r = new Req();
            String h = x.getRequestHeaders().getFirst("Host");
            r.host = h == null ? "localhost" : h.replaceFirst(":\\d+$", "").toLowerCase();
            String p = x.getRequestURI().getRawPath().replaceFirst("^/(api\\.nl/)?", "");
            r.seg = p.split("/");
            for (int i = 0; i < r.seg.length; i++) r.seg[i] = URLDecoder.decode(r.seg[i], "UTF-8");
            r.path = p.toLowerCase();
            parseForm(x.getRequestURI().getRawQuery(), r.query, null);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = x.getRequestBody().read(chunk)) > 0; ) buf.write(chunk, 0, n);
            // The body is read as its Content-Type says, as a real server binds it; like a lenient server, a form
            // under a JSON label (the app labels every request JSON) is still read as a form.
            String body = buf.toString("UTF-8").trim(), type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("x-www-form-urlencoded") || !body.isEmpty() && "{[\"".indexOf(body.charAt(0)) < 0) parseForm(body, null, (JsonObject) (r.body = new JsonObject()));
            else if (!body.isEmpty()) r.body = new JsonParser().parse(body);
            synchronized (this) {
                res = r.host.startsWith("live-api.") ? live(r) : r.host.equals("api.24coms.com") ? alarm(r) : main(r);
            }
            if (res == null) {
                code = 404;
                res = o("Message", "No such endpoint: " + x.getRequestMethod() + " " + x.getRequestURI());
            }
        } catch (Exception e) {
            code = 500;
            res = o("Message", e.toString());
        }
        // A 404 has no body, as a web server's own.
        if (code == 404) System.out.println("Stub server: " + s((JsonObject) res, "Message"));
        byte[] out = code == 404 ? new byte[0] : G.toJson(res).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static void parseForm(String s, Map<String, List<String>> into, JsonObject obj) throws IOException {
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            if (into != null) into.computeIfAbsent(k.toLowerCase(), z -> new ArrayList<>()).add(v);
            else obj.addProperty(k, v);
        }
    }

    Object alarm(Req r) {
        if (!r.path.equals("v1.0/anonymous")) return null;
        System.out.println("Stub server: alarm " + r.body);
        return o("IsOk", true, "Alarm", r.body);
    }

    // ---------------------------------------------------------------- main API

    Object main(Req r) {
        String[] s = r.path.split("/");
        if (s.length == 3 && s[0].equals("event")) {
            if (s[1].equals("configuration")) return config;
            // Only the example event and its sub-events have content; another event id is unknown.
            boolean known = s[2].equals(s(config.getAsJsonObject("Configuration"), "Id"));
            for (JsonObject sub : list(config, "SubEvents")) known |= s[2].equals(s(sub.getAsJsonObject("Configuration"), "Id"));
            for (String k : new String[]{"Races", "NewsUpdates", "Notifications", "FacebookUpdates", "TwitterUpdates", "Photos", "Videos"})
                if (known && k.equalsIgnoreCase(s[1])) return o(k.equals("Races") ? k : "Items", data.get(k));
            return null;
        }
        JsonObject acc = account(r), plan = acc == null ? null : acc.getAsJsonObject("Plan");
        switch (r.path) {
            case "android/login": return login(r);
            case "android/aanmelden": return signUp(r);
            case "android/connectfacebook": return connectFacebook(r);
            case "android/accountstatus": return status(acc);
            case "android/updateuserprofile": return updateProfile(acc, r);
            case "android/isvalidfacebookconnection": return o("IsOk", acc != null && acc.has("FacebookToken"), "AccessToken", s(acc, "FacebookToken"));
            case "android/isvalidtwitterconnection": return o("IsOk", acc != null && acc.has("TwitterConnected"));
            case "android/tijdopslaan": return saveTime(acc, r.b());
            case "android/statistiekenvoorgebruiker":
                return o("Tijden", pick(acc == null ? new ArrayList<>() : list(acc, "Tijden"), "Id", "Datum", "Titel", "Afstand", "Tijd"),
                        "Inschrijvingen", new JsonArray(), "GroepsTrainingen", new JsonArray());
            case "android/gettijdenvrienden": {
                JsonArray out = new JsonArray();
                for (JsonObject f : accounts)
                    if (f != acc) for (JsonObject t : list(f, "Tijden")) {
                        JsonObject row = pick(t, "Id", "Datum", "Titel", "Afstand", "Tijd");
                        row.addProperty("User", s(f, "Naam"));
                        out.add(row);
                    }
                return o("Tijden", out);
            }
            case "android/getgeplandetijden": {
                JsonArray out = new JsonArray();
                if (plan != null) for (JsonObject w : list(plan, "Workouts"))
                    if (out.size() < 5 && !w.get("IsCompleted").getAsBoolean() && ms(w.get("Date")) > System.currentTimeMillis() - 86400000L)
                        out.add(pick(w, "Id", "Titel", "Datum", "Date"));
                return o("Inschrijvingen", out, "GroepsTrainingen", data.get("GroepsTrainingen"));
            }
            case "android/getinschrijvingdetails": return inschrijving(acc, r);
            case "android/getmijnintervaltrainingen": return o("Trainingen", pick(list(data, "Intervaltrainingen"), "Id", "Titel", "Omschrijving", "IsOpenbaar"));
            case "android/getmijnroutes": {
                JsonArray out = new JsonArray();
                if (acc != null) for (JsonElement id : a(acc, "Routes")) {
                    JsonObject race = find(races, "Id", id.getAsString());
                    out.add(o("Id", n(race, "Id"), "Titel", s(race, "Name"), "Omschrijving", km(n(race, "DistanceInM"))));
                }
                return o("Routes", out);
            }
            case "android/kaartgegevens": {
                int days = (int) num(r.q("aantalDagenVooruit"));
                JsonArray out = new JsonArray();
                for (JsonObject race : races)
                    if (days <= 0 || ms(race.get("StartTimeUtc")) < System.currentTimeMillis() + days * 86400000L)
                        out.add(o("Id", n(race, "Id"), "Naam", s(race, "Name"), "Datum", day(ms(race.get("StartTimeUtc"))), "HeeftWaypoints", false));
                return o("Wedstrijden", out);
            }
            case "android/weersinformatie": {
                JsonObject c = config.getAsJsonObject("Configuration");
                return nearest(list(data, "Weather"), r.q("latitude") == null ? n(c, "Latitude") : num(r.q("latitude")),
                        r.q("longitude") == null ? n(c, "Longitude") : num(r.q("longitude"))).get(0);
            }
            case "android/hardloopspeltegelsnabij": return tiles(acc, num(r.q("latitude")), num(r.q("longitude")), 0);
            case "android/gethardloopspeltegelstand": return tiles(acc, 0, 0, (int) num(r.q("hexagonId")));
            case "android/logexception": System.out.println("Stub server: app exception " + r.body); return o("IsOk", true);
            case "json/livestart": case "json/live": case "json/livepause": case "json/livestop": return liveTrack(user(r), r);
            case "android/getmijnlivetrack": return user(r).has("Live") ? user(r).get("Live") : o("LiveTrackId", 0);
            case "json/cheer": return cheer(r);
            case "android/trainingplans": {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject p : list(data, "TrainingPlans"))
                    if (n(p, "Type") == num(r.q("type")) && (r.q("distance") == null || r.q("distance").equals(s(p, "AfstandInM")))) out.add(p);
                out.sort(Comparator.comparingDouble(p -> n(p, "Niveau")));
                return o("Schemas", out);
            }
            case "android/getmijnschema": return plan == null ? o("SchemaUserId", 0) : pick(plan, "Schema", "SchemaUserId");
            case "android/deletemijnschema": {
                boolean ok = plan != null && s(plan, "SchemaUserId").equals(r.q("SchemaUserId"));
                if (ok) acc.remove("Plan");
                return o("IsOk", ok);
            }
            case "android/getmijntrainingen":
                return o("Inschrijvingen", plan == null ? new JsonArray() : pick(list(plan, "Workouts"), "Id", "Datum", "Date", "Titel", "WeekInPlan", "IsCompleted"),
                        "Tijden", new JsonArray(), "GroepsTrainingen", new JsonArray());
            case "api/trainingplans/generate": return buildPlan(null, r.b());
            case "api/trainingplans/save": return buildPlan(acc == null ? new JsonObject() : acc, r.b());
        }
        return null;
    }

    JsonObject account(Req r) {
        String g = r.q("userguid") != null ? r.q("userguid") : s(r.b(), "userGuid");
        for (JsonObject acc : accounts) if (s(acc, "UserGuid").equalsIgnoreCase(String.valueOf(g))) return acc;
        return null;
    }

    /** The account, or else the device: follow lists and live-track sessions also work logged out. */
    JsonObject user(Req r) {
        JsonObject acc = account(r);
        return acc != null ? acc : devices.computeIfAbsent(String.valueOf(r.q("uniqueDeviceId")), k -> new JsonObject());
    }

    JsonObject newAccount(JsonObject acc) {
        acc.addProperty("UserGuid", UUID.randomUUID().toString());
        acc.add("Status", new JsonObject());
        accounts.add(acc);
        data.getAsJsonArray("Accounts").add(acc);
        return acc;
    }

    JsonObject loginModel(JsonObject acc, boolean isNew) {
        return o("IsOk", true, "UserGuid", s(acc, "UserGuid"), "UserName", s(acc, "UserName"), "Naam", s(acc, "Naam"), "IsNewUser", isNew, "AccountStatus", status(acc));
    }

    /** Status codes as LoginViewModel.getValidationMessageForErrorType reads them: 8 unknown user name, 9 wrong password. */
    Object login(Req r) {
        String user = s(r.b(), "username");
        for (JsonObject acc : accounts)
            if (user != null && (user.equalsIgnoreCase(s(acc, "UserName")) || user.equalsIgnoreCase(s(acc, "Email"))))
                return String.valueOf(s(r.b(), "password")).equals(s(acc, "Password")) ? loginModel(acc, false) : o("IsOk", false, "Status", 9);
        return o("IsOk", false, "Status", 8);
    }

    Object signUp(Req r) {
        String email = String.valueOf(s(r.b(), "email")).trim();
        for (JsonObject acc : accounts)
            if (email.equalsIgnoreCase(s(acc, "Email"))) return o("IsOk", false, "Status", 6, "ErrorMessage", "An account with this e-mail address already exists.");
        return loginModel(newAccount(o("UserName", email, "Email", email, "Password", s(r.b(), "password"), "Naam", r.q("name"), "Nieuwsbrief", r.q("nieuwsbrief"))), true);
    }

    /** Logs in the account that holds the token (or the account logged in), else makes one. */
    Object connectFacebook(Req r) {
        String token = s(r.b(), "accessToken");
        JsonObject acc = account(r);
        for (JsonObject a : accounts) if (acc == null && token != null && token.equals(s(a, "FacebookToken"))) acc = a;
        boolean isNew = acc == null;
        if (isNew) acc = newAccount(o("UserName", "fb-" + token, "Naam", "Facebook user"));
        acc.addProperty("FacebookToken", token);
        return loginModel(acc, isNew);
    }

    JsonObject status(JsonObject acc) {
        if (acc == null) return o("HasPlus", false);
        JsonObject st = acc.getAsJsonObject("Status").deepCopy(), reg = find(regs, "Bibtag", s(acc, "Bib"));
        if (acc.has("Bib"))
            st.add("EventRegistration", o("RaceId", reg == null ? 0 : n(reg, "RaceId"), "StartNumber", s(acc, "Bib"), "IsValidated", reg != null, "GpsTrackingIsApproved", reg != null));
        return st;
    }

    /** Fields as WelcomeFragment and AccountManager send them: 1 lcid, 2 units, 3 gender, 5 bib, 6 Facebook token, 10 pace or speed. */
    Object updateProfile(JsonObject acc, Req r) {
        if (acc == null || r.body == null || !r.body.isJsonArray()) return o("IsOk", false);
        for (JsonElement e : r.body.getAsJsonArray()) {
            String f = s(e.getAsJsonObject(), "Field"), v = s(e.getAsJsonObject(), "Value");
            if (!acc.has("Profile")) acc.add("Profile", new JsonObject());
            acc.getAsJsonObject("Profile").addProperty(f, v);
            if (f.equals("3")) acc.getAsJsonObject("Status").addProperty("IsMan", "1".equals(v));
            if (f.equals("5")) acc.addProperty("Bib", v);
            if (f.equals("6")) acc.addProperty("FacebookToken", v);
        }
        return o("IsOk", true);
    }

    /** livestart opens a session, live updates it, livepause and livestop end with its state. */
    Object liveTrack(JsonObject user, Req r) {
        String step = r.path.substring(5), state = step.equals("livepause") ? "paused" : step.equals("livestop") ? "stopped" : "running";
        if (!user.has("Live") || step.equals("livestart")) user.add("Live", o("LiveTrackId", ++ids, "ParcoursId", r.q("parcoursId")));
        JsonObject live = user.getAsJsonObject("Live");
        if (step.equals("live")) for (String k : new String[]{"time", "dist", "speed", "lat", "lon", "alt", "acc"}) live.addProperty(k, num(r.q(k)));
        live.addProperty("status", state);
        JsonObject res = o("LiveTrackId", live.get("LiveTrackId"), "status", state, "HasCheer", false);
        JsonElement cheer = live.remove("Cheer");
        if (cheer != null) for (Map.Entry<String, JsonElement> e : cheer.getAsJsonObject().entrySet()) res.add(e.getKey(), e.getValue());
        return res;
    }

    /** A supporter's cheer (message, bron, soundId) for a live track id: the runner's next live answer carries it, once. */
    Object cheer(Req r) {
        List<JsonObject> users = new ArrayList<>(accounts);
        users.addAll(devices.values());
        for (JsonObject u : users)
            if (u.has("Live") && s(u.getAsJsonObject("Live"), "LiveTrackId").equals(r.q("id"))) {
                u.getAsJsonObject("Live").add("Cheer", o("HasCheer", true, "CheerMessage", r.q("message"), "CheerBron", num(r.q("bron")), "PlayCheerSoundId", num(r.q("soundId"))));
                return o("IsOk", true);
            }
        return o("IsOk", false);
    }

    /** Keeps a saved workout (ActivitySaveModel) in the account's times; a plan workout it was for (without a trainingId, the plan's workout of that day) counts as done. */
    Object saveTime(JsonObject acc, JsonObject b) {
        if (acc == null) return o("IsOk", false);
        String st = String.valueOf(s(b, "starttijd")), title = "Training", datum = st.length() < 10 ? "" : st.substring(8, 10) + "-" + st.substring(5, 7) + "-" + st.substring(0, 4);
        JsonObject w = workout(acc, s(b, "trainingId")), race = find(races, "Id", s(b, "parcoursId"));
        if (w == null && (s(b, "trainingId") == null || s(b, "trainingId").isEmpty()) && acc.has("Plan")) w = find(list(acc.getAsJsonObject("Plan"), "Workouts"), "Datum", datum);
        if (w != null) w.addProperty("IsCompleted", true);
        if (w != null || race != null) title = w != null ? s(w, "Titel") : s(race, "Name");
        int m = (int) n(b, "afstandInMeters"), sec = (int) n(b, "tijdInSecondes");
        JsonArray all = new JsonArray();
        all.add(o("Id", ++ids, "Datum", datum, "Titel", title,
                "Afstand", String.format(Locale.forLanguageTag("nl"), "%.2f km", m / 1000.0), "Tijd", String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60),
                "AfstandInMeters", m, "TijdInSecondes", sec, "Opgeslagen", b));
        all.addAll(a(acc, "Tijden"));
        acc.add("Tijden", all);
        return o("IsOk", true);
    }

    JsonObject workout(JsonObject acc, String id) {
        return acc == null || !acc.has("Plan") ? null : find(list(acc.getAsJsonObject("Plan"), "Workouts"), "Id", id);
    }

    /** A plan workout or interval training (id, trainingId), a course (parcoursId) or a saved time to race against (tijdId). */
    Object inschrijving(JsonObject acc, Req r) {
        JsonObject g = find(list(data, "GroepsTrainingen"), "Id", r.q("loopgroepTrainingId"));
        if (g != null) return o("Titel", s(g, "Titel"), "Date", g.get("Date"), "Datum", s(g, "Datum"));
        String id = r.q("id") != null ? r.q("id") : r.q("trainingId");
        if (id != null) {
            JsonObject w = workout(acc, id);
            if (w == null) w = find(list(data, "Intervaltrainingen"), "Id", id);
            return w == null ? null : o("Titel", s(w, "Titel"), "Omschrijving", w.has("Summary") ? s(w, "Summary") : s(w, "Omschrijving"), "Date", w.get("Date"),
                    "Datum", w.get("Datum"), "TrainingId", n(w, "Id"), "Oefeningen", oefeningen(a(w, "Oefeningen")), "Waypoints", new JsonArray());
        }
        JsonObject race = find(races, "Id", r.q("parcoursId")), t = null;
        if (race != null)
            return o("Titel", s(race, "Name"), "Omschrijving", km(n(race, "DistanceInM")), "Date", race.get("StartTimeUtc"), "ParcoursId", n(race, "Id"),
                    "AfstandInMeters", n(race, "DistanceInM"), "RoutePathEncoded", s(race, "PathEncoded"));
        for (JsonObject f : accounts) if (t == null) t = find(list(f, "Tijden"), "Id", r.q("tijdId"));
        return t == null ? null : o("Titel", s(t, "Titel"), "Omschrijving", s(t, "Afstand") + " in " + s(t, "Tijd"), "Datum", s(t, "Datum"), "TijdId", n(t, "Id"),
                "AfstandInMeters", n(t, "AfstandInMeters"), "StreeftijdInSecondes", n(t, "TijdInSecondes"));
    }

    static final String[] OEFENING = {"", "Warming-up", "Wandelen", "Dribbelen", "Hardlopen", "Cooling-down"};

    /** Exercises are kept as [Type, DuurInSecondes, Intensiteit]. */
    static JsonArray oefeningen(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonArray x = e.getAsJsonArray();
            out.add(o("Type", x.get(0), "Titel", OEFENING[x.get(0).getAsInt()], "DuurInSecondes", x.get(1), "Intensiteit", x.get(2)));
        }
        return out;
    }

    /** Running-game tiles: the nearest to (lat, lng), or the one with the given id, and its standings. */
    Object tiles(JsonObject acc, double lat, double lng, int id) {
        List<JsonObject> all = nearest(list(data, "HardloopspelTegels"), lat, lng);
        JsonObject tile = id == 0 ? all.get(0) : find(all, "Id", String.valueOf(id));
        if (tile == null) tile = o("Id", id, "Naam", "Tegel " + id); // one that nobody ran yet
        List<JsonElement> rows = new ArrayList<>();
        a(tile, "Klassement").forEach(rows::add);
        rows.sort(Comparator.comparingDouble(x -> -x.getAsJsonArray().get(1).getAsDouble()));
        JsonArray klassement = new JsonArray();
        for (JsonElement row : rows) {
            int i = klassement.size() + 1;
            String naam = row.getAsJsonArray().get(0).getAsString();
            klassement.add(o("Positie", i, "Naam", naam, "Kilometers", row.getAsJsonArray().get(1), "IsIk", naam.equals(s(acc, "Naam")), "PositieBadge", i <= 3 ? i : null));
        }
        return o("Tegel", pick(tile, "Id", "Naam"), "Tegels", pick(all, "Id", "Naam"), "Klassement", klassement);
    }

    /**
     * Builds a schedule from the options: a plan offered (TrainingPlanId) keeps its weeks, the
     * wizard's runs from StartDate to GoalRaceDate. Given an account, it becomes the account's plan.
     */
    Object buildPlan(JsonObject saveTo, JsonObject opt) {
        JsonObject offered = find(list(data, "TrainingPlans"), "Id", s(opt, "TrainingPlanId"));
        long start = opt.has("StartDate") ? ms(opt.get("StartDate")) : System.currentTimeMillis();
        int weeks = offered != null ? (int) n(offered, "AmountOfWeeks") : opt.has("GoalRaceDate") ? (int) Math.ceil((ms(opt.get("GoalRaceDate")) - start) / 6048e5) : 12;
        if (weeks < 4) return o("IsOk", false, "Message", "Pick a race date at least 4 weeks after the start date.");
        if (saveTo != null && !saveTo.has("UserGuid")) return o("IsOk", false, "Message", "Log in to save a training plan.");
        weeks = Math.min(weeks, 30);
        int perWeek = opt.has("WorkoutsPerWeek") ? (int) n(opt, "WorkoutsPerWeek") : offered != null ? (int) n(offered, "AmountOfWorkouts") / weeks : 3;
        perWeek = Math.max(2, Math.min(5, perWeek));
        int goal = (int) (offered != null ? n(offered, "AfstandInM") : n(opt, "GoalRaceDistanceInM"));
        JsonArray workouts = new JsonArray(), schedule = new JsonArray();
        for (int w = 0; w < weeks; w++)
            for (int i = 0; i < perWeek; i++) {
                int phase = 1 + 3 * w / weeks, min = 20 + (goal >= 21097 ? 70 : 40) * Math.min(w, weeks - 2) / weeks, reps = 4 + 2 * phase;
                boolean intervals = i < perWeek - 1 && (n(opt, "PreferredWorkoutType") == 1 && i == 0 || phase > 1 && i == 1);
                String title = i == perWeek - 1 ? "Long run " + (min += 15) + " min" : intervals ? "Intervals " + reps + " x 2 min" : "Easy run " + min + " min";
                JsonArray ex = new JsonArray();
                ex.add(G.toJsonTree(new int[]{1, 600, 2}));
                for (int k = 0; k < (intervals ? reps : 0); k++) {
                    ex.add(G.toJsonTree(new int[]{4, 120, 4}));
                    ex.add(G.toJsonTree(new int[]{2, 60, 1}));
                }
                if (!intervals) ex.add(G.toJsonTree(new int[]{4, min * 60, i == perWeek - 1 ? 3 : 2}));
                ex.add(G.toJsonTree(new int[]{5, 300, 1}));
                long date = start + (w * 7 + i * 7 / perWeek) * 86400000L;
                schedule.add(o("Date", date(date), "Summary", title, "Phase", phase));
                if (saveTo != null) workouts.add(o("Id", ++ids, "Titel", title, "Summary", title, "Date", date(date), "Datum", day(date), "WeekInPlan", w + 1,
                        "IsCompleted", false, "Phase", phase, "Oefeningen", ex));
            }
        String message = weeks + " weeks, " + perWeek + " workouts a week";
        if (saveTo != null) {
            JsonObject schema = offered != null ? offered.deepCopy() : o("Id", 0, "Naam", "My plan" + (goal > 0 ? " " + km(goal) : ""), "Niveau", 0, "AfstandInM", goal > 0 ? goal : null);
            schema.addProperty("Omschrijving", message);
            schema.addProperty("AmountOfWeeks", weeks);
            schema.addProperty("AmountOfWorkouts", workouts.size());
            saveTo.add("Plan", o("SchemaUserId", ++ids, "Schema", schema, "Workouts", workouts));
        }
        return o("IsOk", true, "Message", message, "Options", opt, "Schedule", o("Workouts", schedule, "MinWorkoutsPerWeek", 2, "MaxWorkoutsPerWeek", 5, "Message", message));
    }

    // ---------------------------------------------------------------- live timing API

    Object live(Req r) {
        String[] s = r.path.split("/");
        if (s.length < 4 || !r.path.startsWith("api/v1/")) return null;
        long now = System.currentTimeMillis();
        switch (s[2] + "/" + (s[2].equals("leaderboard") ? s[3] : s.length > 4 ? s[4] : "")) {
            case "position/": {
                long t = r.q("t") == null || r.q("t").isEmpty() ? now : parseTime(r.q("t"));
                JsonArray out = new JsonArray();
                for (String cc : r.query.getOrDefault("cc", new ArrayList<>())) {
                    JsonObject reg = find(regs, "Chipcode", cc);
                    if (reg != null) out.add(position(reg, t));
                }
                return o("positions", out);
            }
            case "participants/": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject reg : regs) if (found.size() < 50 && matches(reg, r.q("q"))) found.add(registration(reg, now));
                return o("Registrations", found, "RegistrationsAvailable", !regs.isEmpty());
            }
            case "participants/follow": case "participants/unfollow": {
                JsonArray follows = a(user(r), "Follows" + s[3]); // a follow list per user and event
                JsonPrimitive id = new JsonPrimitive(r.seg[5]);
                boolean known = find(regs, "ExternalId", r.seg[5]) != null, had = follows.remove(id);
                if (s[4].equals("follow") && known) follows.add(id);
                return o("IsOk", s[4].equals("follow") ? known : had);
            }
            case "results/overall": case "results/search": {
                JsonArray out = new JsonArray();
                for (JsonObject race : races) {
                    List<JsonObject> res = new ArrayList<>();
                    for (JsonObject pr : results(race, now)) if (s[4].equals("overall") || matches(pr.getAsJsonObject("Registration"), r.q("q"))) res.add(pr);
                    if (!res.isEmpty()) out.add(o("RaceId", n(race, "Id"), "Name", s(race, "Name"), "TotalResults", res.size(), "Results", res,
                            "ResultsUrl", s(config.getAsJsonObject("Configuration"), "ResultsUrl") + "/" + s(race, "Id")));
                }
                // A search that finds no one is answered "not found".
                if (out.size() == 0 && s[4].equals("search")) return null;
                return o("RaceResults", out, "ResultsUrl", config.getAsJsonObject("Configuration").get("ResultsUrl"));
            }
            case "results/find": {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject race : races)
                    for (JsonObject pr : results(race, now))
                        if (r.query.getOrDefault("id", new ArrayList<>()).contains(s(pr.getAsJsonObject("Registration"), "ExternalId"))) out.add(pr);
                return o("Results", out);
            }
            case "leaderboard/list": {
                JsonArray defs = new JsonArray();
                for (JsonObject race : races)
                    defs.add(o("Id", n(race, "Id"), "Name", s(race, "Name"), "IsLive", ms(race.get("StartTimeUtc")) < now && results(race, now).size() < entrants(race).size()));
                return o("Definitions", defs);
            }
            case "leaderboard/merged": {
                JsonObject race = find(races, "Id", r.seg.length > 6 ? r.seg[6] : null);
                return race == null ? null : o("leaderboard", o("Races", new JsonObject[]{leaderboard(race, now)}));
            }
        }
        return null;
    }

    /** q is "id:<ExternalId>", a bib, a chip code, or part of a name. */
    static boolean matches(JsonObject reg, String q) {
        if (q == null) return true;
        q = q.trim();
        if (q.toLowerCase().startsWith("id:")) return q.substring(3).equals(s(reg, "ExternalId"));
        return q.equalsIgnoreCase(s(reg, "Bibtag")) || q.equalsIgnoreCase(s(reg, "Chipcode")) || s(reg, "DisplayName").toLowerCase().contains(q.toLowerCase());
    }

    List<JsonObject> entrants(JsonObject race) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject reg : regs) if (n(reg, "RaceId") == n(race, "Id")) out.add(reg);
        return out;
    }

    JsonObject race(JsonObject reg) {
        return find(races, "Id", s(reg, "RaceId"));
    }

    /** Seconds from a runner's start to reaching metre d at an even pace. */
    static double secondsTo(JsonObject reg, double d) {
        return d / 1000 * n(reg, "PaceInSPerKm");
    }

    double finishS(JsonObject reg) {
        return secondsTo(reg, n(race(reg), "DistanceInM"));
    }

    static double since(JsonObject reg, long t) {
        return (t - ms(reg.get("StartTime"))) / 1000.0;
    }

    static double kmh(JsonObject reg) {
        return Math.round(36000 / n(reg, "PaceInSPerKm")) / 10.0;
    }

    /** A registration as the app reads it: no pace, and a finish time once finished at t. */
    JsonObject registration(JsonObject reg, long t) {
        JsonObject out = reg.deepCopy();
        out.remove("PaceInSPerKm");
        if (since(reg, t) >= finishS(reg)) out.addProperty("UnofficialFinishTimeInS", Math.round(finishS(reg)));
        return out;
    }

    /** Split points: every 5 km and the finish. */
    static List<Integer> splits(JsonObject race) {
        List<Integer> out = new ArrayList<>();
        for (int d = 5000; d < n(race, "DistanceInM"); d += 5000) out.add(d);
        out.add((int) n(race, "DistanceInM"));
        return out;
    }

    /** Where a runner is at time t (state 1 not started, 2 running, 3 finished), and the splits passed by then. */
    JsonObject position(JsonObject reg, long t) {
        JsonObject race = race(reg);
        long st = ms(reg.get("StartTime"));
        double fin = finishS(reg), run = Math.max(0, Math.min(since(reg, t), fin)), d = run * 1000 / n(reg, "PaceInSPerKm");
        int state = since(reg, t) < 0 ? 1 : run >= fin ? 3 : 2;
        double[] ll = pointAt(race, d);
        JsonArray sp = new JsonArray();
        for (int sd : splits(race)) {
            double et = secondsTo(reg, sd);
            boolean passed = run >= et;
            sp.add(o("name", sd == n(race, "DistanceInM") ? "Finish" : sd / 1000 + " km", "d", sd, "et", (int) et, "ept", date(st + (long) (et * 1000)),
                    "t", passed ? (int) et : 0, "pt", passed ? date(st + (long) (et * 1000)) : null, "spd", kmh(reg), "p", passed));
        }
        return o("rid", n(race, "Id"), "cc", s(reg, "Chipcode"), "splits", sp,
                "pos", o("st", date(st), "t", (int) run, "d", (int) d, "fs", (int) fin, "ft", date(st + (long) (fin * 1000)), "spd", state == 2 ? kmh(reg) : 0,
                        "lat", ll[0], "lng", ll[1], "am", state == 2 ? 50 : 0, "as", state == 2 ? 30 : 0, "state", state));
    }

    /** The race's finishers by now, fastest first, with overall, gender and category (gender and age) positions. */
    List<JsonObject> results(JsonObject race, long now) {
        List<JsonObject> fin = new ArrayList<>(), out = new ArrayList<>();
        for (JsonObject reg : entrants(race)) if (since(reg, now) >= finishS(reg)) fin.add(reg);
        fin.sort(Comparator.comparingDouble(this::finishS));
        int[] gender = new int[2];
        Map<String, Integer> category = new HashMap<>();
        for (JsonObject reg : fin) {
            JsonArray sp = new JsonArray();
            for (int sd : splits(race)) sp.add(o("TimeInS", Math.round(secondsTo(reg, sd)), "SpeedInKmH", kmh(reg), "DistanceInM", sd));
            out.add(o("Registration", registration(reg, now), "ChipTimeInS", Math.round(finishS(reg)), "OverallPosition", out.size() + 1,
                    "GenderPosition", ++gender["true".equals(s(reg, "IsMale")) ? 0 : 1], "CategoryPosition", category.merge(s(reg, "IsMale") + " " + s(reg, "Age"), 1, Integer::sum), "SpeedInKmH", kmh(reg), "Splits", sp, "RaceId", n(race, "Id")));
        }
        return out;
    }

    /** At each split point, furthest first, the runners that passed it by now, ranked by their time there. */
    JsonObject leaderboard(JsonObject race, long now) {
        List<Integer> points = splits(race);
        JsonArray lines = new JsonArray();
        for (int i = points.size() - 1; i >= 0; i--) {
            int sd = points.get(i);
            List<JsonObject> passed = new ArrayList<>();
            for (JsonObject reg : entrants(race)) if (since(reg, now) >= secondsTo(reg, sd)) passed.add(reg);
            passed.sort(Comparator.comparingDouble(reg -> secondsTo(reg, sd)));
            JsonArray pos = new JsonArray();
            for (JsonObject reg : passed)
                pos.add(o("TimeInS", Math.round(secondsTo(reg, sd)), "DiffInS", Math.round(secondsTo(reg, sd)) - Math.round(secondsTo(passed.get(0), sd)),
                        "Rank", pos.size() + 1, "NotYetPassed", false, "Registration", registration(reg, now)));
            lines.add(o("DistanceFromStartInMeters", sd, "Positions", pos));
        }
        return o("TotalDistanceInM", n(race, "DistanceInM"), "Timelines", lines);
    }

    // ---------------------------------------------------------------- courses

    /** Decodes a Google encoded polyline to {lat, lng, metres from the first point}. */
    double[][] path(JsonObject race) {
        String e = s(race, "PathEncoded");
        List<double[]> pts = new ArrayList<>();
        int[] v = new int[2];
        for (int i = 0; i < e.length(); ) {
            for (int c = 0; c < 2; c++) {
                int b, shift = 0, res = 0;
                do {
                    b = e.charAt(i++) - 63;
                    res |= (b & 31) << shift;
                    shift += 5;
                } while (b >= 32);
                v[c] += (res & 1) != 0 ? ~(res >> 1) : res >> 1;
            }
            double[] p = {v[0] / 1e5, v[1] / 1e5, 0};
            if (!pts.isEmpty()) p[2] = pts.get(pts.size() - 1)[2] + metres(pts.get(pts.size() - 1), p);
            pts.add(p);
        }
        return pts.toArray(new double[0][]);
    }

    static double metres(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The point at race distance d, the course path scaled to the race's distance. */
    double[] pointAt(JsonObject race, double d) {
        double[][] p = path(race);
        d *= p[p.length - 1][2] / n(race, "DistanceInM");
        for (int i = 1; i < p.length; i++)
            if (p[i][2] >= d) {
                double f = (d - p[i - 1][2]) / Math.max(1e-9, p[i][2] - p[i - 1][2]);
                return new double[]{p[i - 1][0] + f * (p[i][0] - p[i - 1][0]), p[i - 1][1] + f * (p[i][1] - p[i - 1][1])};
            }
        return p[p.length - 1];
    }

    static List<JsonObject> nearest(List<JsonObject> all, double lat, double lng) {
        all.sort(Comparator.comparingDouble(x -> metres(new double[]{n(x, "Latitude"), n(x, "Longitude")}, new double[]{lat, lng})));
        return all;
    }

    // ---------------------------------------------------------------- JSON and dates

    /** A JSON object from keys and values; null values are left out, whole doubles become integers. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Double && (Double) v == Math.rint((Double) v)) v = ((Double) v).longValue();
            if (v != null) j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : G.toJsonTree(v));
        }
        return j;
    }

    static String s(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.getAsJsonPrimitive().isNumber() && e.getAsDouble() == Math.rint(e.getAsDouble()) ? String.valueOf(e.getAsLong()) : e.getAsString();
    }

    static double n(JsonObject j, String k) {
        return num(s(j, k));
    }

    static double num(String v) {
        try {
            return v == null ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return "true".equalsIgnoreCase(v) ? 1 : 0;
        }
    }

    static JsonArray a(JsonObject j, String k) {
        if (!j.has(k)) j.add(k, new JsonArray());
        return j.getAsJsonArray(k);
    }

    static List<JsonObject> list(JsonObject j, String k) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a(j, k)) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject find(List<JsonObject> all, String k, String v) {
        for (JsonObject j : all) if (v != null && v.equalsIgnoreCase(s(j, k))) return j;
        return null;
    }

    static JsonObject pick(JsonObject j, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (j.has(k)) out.add(k, j.get(k));
        return out;
    }

    static JsonArray pick(List<JsonObject> all, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject j : all) out.add(pick(j, keys));
        return out;
    }

    static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    static long ms(JsonElement e) {
        return e == null || e.isJsonNull() ? 0 : parseTime(e.getAsString());
    }

    /** "/Date(ms)/", bare milliseconds, or an ISO time as ISODateSerializer writes it (no offset: UTC). */
    static long parseTime(String v) {
        Matcher m = Pattern.compile("(?:/Date\\()?(\\d+)(?:\\)/)?").matcher(v.trim());
        if (m.matches()) return Long.parseLong(m.group(1));
        for (String f : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss"})
            try {
                SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                return df.parse(v.trim().replace(' ', 'T')).getTime();
            } catch (java.text.ParseException ignored) {
            }
        throw new IllegalArgumentException("Not a time: " + v);
    }

    static JsonElement shift(JsonElement e, long by) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(shift(m.getValue(), by));
        else if (e.isJsonArray()) for (int i = 0; i < e.getAsJsonArray().size(); i++) e.getAsJsonArray().set(i, shift(e.getAsJsonArray().get(i), by));
        else if (e.isJsonPrimitive() && DATE.matcher(e.getAsString()).matches()) return new JsonPrimitive(date(ms(e) + by));
        return e;
    }

    /** A day as the app shows it, in the event's time zone. */
    static String day(long ms) {
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        return df.format(ms);
    }

    static String km(double m) {
        return String.format(Locale.forLanguageTag("nl"), "%.1f km", m / 1000);
    }
}
