package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had: the main API (served under /api.nl/ on
 * localhost, the path that R.string.api_host carries), the live timing API (live-api.racetiming.example)
 * and the contact form's alarm API (api.24coms.com), told apart by the Host header. HTTPS on
 * 127.0.0.1:443 with the key that key.sh makes; all state in memory, seeded from event.json. Every
 * "/Date(ms)/" in event.json is moved by (now - "Now"), so the event runs around the present.
 */
public class StubServer implements HttpHandler {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern DATE = Pattern.compile("/Date\\((\\d+)\\)/");
    static final TimeZone NL = TimeZone.getTimeZone("Europe/Amsterdam");

    final JsonObject data, config;
    final List<JsonObject> races, regs, accounts;
    final Map<String, JsonObject> devices = new HashMap<>();
    final Map<Integer, double[][]> paths = new HashMap<>();
    final JsonArray alarms = new JsonArray(), exceptions = new JsonArray();
    int ids = 1000;

    /** Starts the server once per JVM (Robolectric sandboxes each load this class anew). */
    public static synchronized void start() {
        if (Boolean.getBoolean("stubserver.running")) return;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/server/server.jks"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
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
        System.out.println("Stub server on https://127.0.0.1:443");
    }

    StubServer(JsonObject seed) {
        data = shift(seed, System.currentTimeMillis() - ms(seed.get("Now"))).getAsJsonObject();
        races = list(data, "Races");
        regs = list(data, "Registrations");
        accounts = list(data, "Accounts");
        config = data.getAsJsonObject("Event");
        List<JsonObject> dated = list(data, "GroepsTrainingen");
        for (JsonObject acc : accounts) dated.addAll(list(acc, "Tijden"));
        for (JsonObject j : dated) j.addProperty("Datum", day(ms(j.get("Date"))));
        for (JsonObject sub : list(config, "SubEvents")) {
            JsonObject c = config.getAsJsonObject("Configuration").deepCopy();
            for (Map.Entry<String, JsonElement> e : sub.getAsJsonObject("Configuration").entrySet()) c.add(e.getKey(), e.getValue());
            sub.add("Configuration", c);
            if (!sub.has("Tiles")) sub.add("Tiles", config.get("Tiles"));
            sub.add("AppEdition", config.get("AppEdition"));
        }
    }

    // ---------------------------------------------------------------- HTTP

    static class Req {
        String method, host, path;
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
            r.method = x.getRequestMethod();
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
            // Form posts arrive labelled JSON too, so the body's first character decides.
            String body = buf.toString("UTF-8").trim();
            if (body.startsWith("{") || body.startsWith("[") || body.startsWith("\"")) r.body = new JsonParser().parse(body);
            else if (!body.isEmpty()) parseForm(body, null, (JsonObject) (r.body = new JsonObject()));
            synchronized (this) {
                res = r.host.startsWith("live-api.") ? live(r) : r.host.equals("api.24coms.com") ? alarm(r) : main(r);
            }
            if (res == null) {
                code = 404;
                res = o("Message", "No such endpoint: " + r.method + " " + x.getRequestURI());
            }
        } catch (Exception e) {
            code = 500;
            res = o("Message", e.toString());
        }
        byte[] out = G.toJson(res).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static void parseForm(String s, Map<String, List<String>> into, JsonObject obj) throws IOException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            if (into != null) into.computeIfAbsent(k.toLowerCase(), z -> new ArrayList<>()).add(v);
            else obj.addProperty(k, v);
        }
    }

    Object alarm(Req r) {
        if (!r.path.equals("v1.0/anonymous")) return null;
        alarms.add(r.body == null ? new JsonObject() : r.body);
        return o("IsOk", true, "Id", alarms.size());
    }

    // ---------------------------------------------------------------- main API

    Object main(Req r) {
        String[] s = r.path.split("/");
        if (s.length == 3 && s[0].equals("event")) {
            switch (s[1]) {
                case "configuration": return config;
                case "races": return o("Races", races);
                case "newsupdates": return o("Items", data.get("NewsUpdates"));
                case "notifications": return o("Items", data.get("Notifications"));
                case "facebookupdates": return o("Items", data.get("FacebookUpdates"));
                case "twitterupdates": return o("Items", data.get("TwitterUpdates"));
                case "photos": return o("Items", data.get("Photos"));
                case "videos": return o("Items", data.get("Videos"));
            }
            return null;
        }
        JsonObject acc = account(r);
        switch (r.path) {
            case "android/login": return login(r);
            case "android/aanmelden": return signUp(r);
            case "android/connectfacebook": return connectFacebook(r);
            case "android/accountstatus": return status(acc);
            case "android/updateuserprofile": return updateProfile(acc, r);
            case "android/isvalidfacebookconnection": return o("IsOk", acc != null && acc.has("FacebookToken"), "AccessToken", s(acc, "FacebookToken"));
            case "android/isvalidtwitterconnection": return o("IsOk", acc != null && acc.has("TwitterConnected"));
            case "android/tijdopslaan": return saveTime(acc, r);
            case "android/statistiekenvoorgebruiker": return o("Tijden", pick(acc == null ? new ArrayList<>() : list(acc, "Tijden"), "Id", "Datum", "Titel", "Afstand", "Tijd"), "Inschrijvingen", new JsonArray(), "GroepsTrainingen", new JsonArray());
            case "android/gettijdenvrienden": return friendsTimes(acc);
            case "android/getgeplandetijden": return planned(acc);
            case "android/getinschrijvingdetails": return inschrijving(acc, r);
            case "android/getmijnintervaltrainingen": return o("Trainingen", pick(list(data, "Intervaltrainingen"), "Id", "Titel", "Omschrijving", "IsOpenbaar"));
            case "android/getmijnroutes": return myRoutes(acc);
            case "android/kaartgegevens": return kaart(r);
            case "android/weersinformatie": return weather(r);
            case "android/hardloopspeltegelsnabij": return tiles(acc, num(r.q("latitude")), num(r.q("longitude")), 0);
            case "android/gethardloopspeltegelstand": return tiles(acc, 0, 0, (int) num(r.q("hexagonId")));
            case "android/logexception": exceptions.add(r.b()); return o("IsOk", true);
            case "json/livestart": case "json/live": case "json/livepause": case "json/livestop": return liveTrack(user(r), r);
            case "android/trainingplans": return plans(r);
            case "android/getmijnschema": {
                JsonObject plan = acc == null ? null : acc.getAsJsonObject("Plan");
                return plan == null ? o("SchemaUserId", 0) : o("Schema", plan.get("Schema"), "SchemaUserId", plan.get("SchemaUserId"));
            }
            case "android/deletemijnschema": {
                JsonObject plan = acc == null ? null : acc.getAsJsonObject("Plan");
                boolean ok = plan != null && String.valueOf(plan.get("SchemaUserId")).equals(r.q("SchemaUserId"));
                if (ok) acc.remove("Plan");
                return o("IsOk", ok);
            }
            case "android/getmijntrainingen": {
                JsonObject plan = acc == null ? null : acc.getAsJsonObject("Plan");
                return o("Inschrijvingen", plan == null ? new JsonArray() : pick(list(plan, "Workouts"), "Id", "Datum", "Date", "Titel", "WeekInPlan", "IsCompleted"),
                        "Tijden", new JsonArray(), "GroepsTrainingen", new JsonArray());
            }
            case "api/trainingplans/generate": return buildPlan(null, r.b());
            case "api/trainingplans/save": return buildPlan(acc == null ? new JsonObject() : acc, r.b());
        }
        return null;
    }

    JsonObject account(Req r) {
        String g = r.q("userguid");
        if (g == null && r.body != null && r.body.isJsonObject()) g = s(r.b(), "userGuid");
        for (JsonObject acc : accounts) if (s(acc, "UserGuid").equalsIgnoreCase(String.valueOf(g))) return acc;
        return null;
    }

    /** The account, or else the device: follow lists and live-track sessions also work logged out. */
    JsonObject user(Req r) {
        JsonObject acc = account(r);
        return acc != null ? acc : devices.computeIfAbsent(String.valueOf(r.q("uniqueDeviceId")), k -> new JsonObject());
    }

    JsonObject loginModel(JsonObject acc, boolean isNew) {
        return o("IsOk", true, "UserGuid", s(acc, "UserGuid"), "UserName", s(acc, "UserName"), "Naam", s(acc, "Naam"),
                "IsNewUser", isNew, "AccountStatus", status(acc));
    }

    Object login(Req r) {
        String user = s(r.b(), "username"), pw = s(r.b(), "password");
        for (JsonObject acc : accounts)
            if (user != null && (user.equalsIgnoreCase(s(acc, "UserName")) || user.equalsIgnoreCase(s(acc, "Email"))))
                // 9: invalid credentials (LoginViewModel.getValidationMessageForErrorType)
                return String.valueOf(pw).equals(s(acc, "Password")) ? loginModel(acc, false) : o("IsOk", false, "Status", 9);
        return o("IsOk", false, "Status", 8); // 8: unknown user name
    }

    Object signUp(Req r) {
        String email = s(r.b(), "email"), pw = s(r.b(), "password"), name = r.q("name");
        if (name == null || name.trim().isEmpty()) return o("IsOk", false, "Status", 5, "ErrorMessage", "Please enter your name.");
        if (email == null || !email.trim().matches(".+@.+\\.[a-z]+")) return o("IsOk", false, "Status", 6, "ErrorMessage", "Please enter a valid e-mail address.");
        if (pw == null || pw.length() < 4) return o("IsOk", false, "Status", 10, "ErrorMessage", "The password needs at least 4 characters.");
        for (JsonObject acc : accounts)
            if (email.trim().equalsIgnoreCase(s(acc, "Email")))
                return o("IsOk", false, "Status", 6, "ErrorMessage", "An account with this e-mail address already exists.");
        JsonObject acc = o("UserGuid", UUID.randomUUID().toString(), "UserName", email.trim(), "Email", email.trim(), "Password", pw,
                "Naam", name.trim(), "Nieuwsbrief", "true".equals(r.q("nieuwsbrief")), "Status", new JsonObject());
        accounts.add(acc);
        data.getAsJsonArray("Accounts").add(acc);
        return loginModel(acc, true);
    }

    Object connectFacebook(Req r) {
        String token = s(r.b(), "accessToken");
        if (token == null || token.isEmpty()) return o("IsOk", false);
        JsonObject acc = account(r);
        for (JsonObject a : accounts) if (acc == null && token.equals(s(a, "FacebookToken"))) acc = a;
        boolean isNew = acc == null;
        if (isNew) {
            String guid = UUID.randomUUID().toString();
            acc = o("UserGuid", guid, "UserName", "fb-" + guid.substring(0, 8), "Naam", "Facebook user", "Status", new JsonObject());
            accounts.add(acc);
            data.getAsJsonArray("Accounts").add(acc);
        }
        acc.addProperty("FacebookToken", token);
        return loginModel(acc, isNew);
    }

    JsonObject status(JsonObject acc) {
        if (acc == null) return o("HasPlus", false);
        JsonObject st = acc.getAsJsonObject("Status").deepCopy();
        String bib = s(acc, "Bib");
        if (bib != null && !bib.isEmpty()) {
            JsonObject reg = find(regs, "Bibtag", bib);
            st.add("EventRegistration", o("RaceId", reg == null ? 0 : n(reg, "RaceId"), "StartNumber", bib, "IsValidated", reg != null, "GpsTrackingIsApproved", reg != null));
        }
        return st;
    }

    /** Fields as WelcomeFragment and AccountManager send them: 1 lcid, 2 units, 3 gender, 5 bib, 6 Facebook token, 10 pace. */
    Object updateProfile(JsonObject acc, Req r) {
        if (acc == null || r.body == null || !r.body.isJsonArray()) return o("IsOk", false);
        for (JsonElement e : r.body.getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            String f = s(u, "Field"), v = s(u, "Value");
            if (!acc.has("Profile")) acc.add("Profile", new JsonObject());
            acc.getAsJsonObject("Profile").addProperty(f, v);
            if (f.equals("3")) acc.getAsJsonObject("Status").addProperty("IsMan", "1".equals(v));
            if (f.equals("5")) acc.addProperty("Bib", v);
            if (f.equals("6")) acc.addProperty("FacebookToken", v);
        }
        return o("IsOk", true);
    }

    Object liveTrack(JsonObject user, Req r) {
        JsonObject live = user.getAsJsonObject("Live");
        String step = r.path.substring(5);
        if (live == null || step.equals("livestart")) {
            live = o("LiveTrackId", ++ids, "ParcoursId", r.q("parcoursId"), "Started", System.currentTimeMillis());
            user.add("Live", live);
            a(user, "LiveTracks").add(live);
        }
        if (step.equals("live")) for (String k : new String[]{"time", "dist", "speed", "lat", "lon", "alt", "acc"}) live.addProperty(k, num(r.q(k)));
        String state = step.equals("livepause") ? "paused" : step.equals("livestop") ? "stopped" : "running";
        live.addProperty("status", state);
        if (state.equals("stopped")) user.remove("Live");
        return o("LiveTrackId", live.get("LiveTrackId"), "status", state, "HasCheer", false);
    }

    Object saveTime(JsonObject acc, Req r) {
        JsonObject b = r.b();
        if (acc == null) return o("IsOk", false);
        String st = String.valueOf(s(b, "starttijd")), title = "Training";
        JsonObject w = workout(acc, (int) num(s(b, "trainingId")));
        JsonObject race = find(races, "Id", s(b, "parcoursId"));
        if (w != null) {
            w.addProperty("IsCompleted", true);
            title = s(w, "Titel");
        } else if (race != null) title = s(race, "Name");
        int m = (int) n(b, "afstandInMeters"), sec = (int) n(b, "tijdInSecondes");
        JsonObject t = o("Id", ++ids, "Datum", st.length() >= 10 ? st.substring(8, 10) + "-" + st.substring(5, 7) + "-" + st.substring(0, 4) : "",
                "Titel", title, "Afstand", String.format(Locale.forLanguageTag("nl"), "%.2f km", m / 1000.0), "Tijd", hms(sec),
                "AfstandInMeters", m, "TijdInSecondes", sec, "Opgeslagen", b);
        JsonArray all = new JsonArray();
        all.add(t);
        all.addAll(a(acc, "Tijden"));
        acc.add("Tijden", all);
        return o("IsOk", true);
    }

    Object friendsTimes(JsonObject acc) {
        JsonArray out = new JsonArray();
        for (JsonObject f : accounts)
            if (f != acc) for (JsonObject t : list(f, "Tijden")) {
                JsonObject row = pick(t, "Id", "Datum", "Titel", "Afstand", "Tijd");
                row.addProperty("User", s(f, "Naam"));
                out.add(row);
            }
        return o("Tijden", out);
    }

    Object planned(JsonObject acc) {
        JsonArray out = new JsonArray();
        JsonObject plan = acc == null ? null : acc.getAsJsonObject("Plan");
        long today = System.currentTimeMillis() - 86400000L;
        if (plan != null) for (JsonObject w : list(plan, "Workouts"))
            if (out.size() < 5 && !w.get("IsCompleted").getAsBoolean() && ms(w.get("Date")) > today) out.add(pick(w, "Id", "Titel", "Datum", "Date"));
        return o("Inschrijvingen", out, "GroepsTrainingen", data.get("GroepsTrainingen"));
    }

    JsonObject workout(JsonObject acc, int id) {
        JsonObject plan = acc == null ? null : acc.getAsJsonObject("Plan");
        return plan == null ? null : find(list(plan, "Workouts"), "Id", String.valueOf(id));
    }

    Object inschrijving(JsonObject acc, Req r) {
        String id = r.q("id") != null ? r.q("id") : r.q("trainingId");
        if (id != null) {
            JsonObject w = workout(acc, (int) num(id));
            if (w == null) w = find(list(data, "Intervaltrainingen"), "Id", id);
            if (w == null) return null;
            return o("Titel", s(w, "Titel"), "Omschrijving", w.has("Summary") ? s(w, "Summary") : s(w, "Omschrijving"), "Date", w.get("Date"),
                    "Datum", w.get("Datum"), "TrainingId", n(w, "Id"), "Oefeningen", oefeningen(a(w, "Oefeningen")), "Waypoints", new JsonArray());
        }
        if (r.q("parcoursId") != null) {
            JsonObject race = find(races, "Id", r.q("parcoursId"));
            if (race == null) return null;
            return o("Titel", s(race, "Name"), "Omschrijving", km(n(race, "DistanceInM")), "Date", race.get("StartTimeUtc"), "ParcoursId", n(race, "Id"),
                    "AfstandInMeters", n(race, "DistanceInM"), "RoutePathEncoded", s(race, "PathEncoded"), "Waypoints", waypoints(race));
        }
        JsonObject t = acc == null ? null : find(list(acc, "Tijden"), "Id", r.q("tijdId"));
        for (JsonObject f : accounts) if (t == null) t = find(list(f, "Tijden"), "Id", r.q("tijdId"));
        if (t == null) return null;
        return o("Titel", s(t, "Titel"), "Omschrijving", s(t, "Afstand") + " in " + s(t, "Tijd"), "Datum", s(t, "Datum"), "TijdId", n(t, "Id"),
                "AfstandInMeters", n(t, "AfstandInMeters"), "StreeftijdInSecondes", n(t, "TijdInSecondes"));
    }

    static final String[] OEFENING = {"", "Warming-up", "Wandelen", "Dribbelen", "Hardlopen", "Cooling-down"};

    /** Exercises are kept as [Type, DuurInSecondes, Intensiteit]. */
    static JsonArray oefeningen(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonArray x = e.getAsJsonArray();
            int type = x.get(0).getAsInt();
            out.add(o("Type", type, "Titel", OEFENING[type], "DuurInSecondes", x.get(1).getAsInt(), "Intensiteit", x.get(2).getAsInt()));
        }
        return out;
    }

    Object myRoutes(JsonObject acc) {
        JsonArray out = new JsonArray();
        if (acc != null) for (JsonElement id : a(acc, "Routes")) {
            JsonObject race = find(races, "Id", id.getAsString());
            if (race != null) out.add(o("Id", n(race, "Id"), "Titel", s(race, "Name"), "Omschrijving", km(n(race, "DistanceInM"))));
        }
        return o("Routes", out);
    }

    Object kaart(Req r) {
        int days = (int) num(r.q("aantalDagenVooruit"));
        JsonArray out = new JsonArray();
        for (JsonObject race : races)
            if (days <= 0 || ms(race.get("StartTimeUtc")) < System.currentTimeMillis() + days * 86400000L)
                out.add(o("Id", n(race, "Id"), "Naam", s(race, "Name"), "Datum", day(ms(race.get("StartTimeUtc"))), "HeeftWaypoints", waypoints(race).size() > 0));
        return o("Wedstrijden", out);
    }

    Object weather(Req r) {
        JsonObject c = config.getAsJsonObject("Configuration");
        double lat = r.q("latitude") == null ? n(c, "Latitude") : num(r.q("latitude")), lng = r.q("longitude") == null ? n(c, "Longitude") : num(r.q("longitude"));
        return nearest(list(data, "Weather"), lat, lng).get(0);
    }

    /** Running-game tiles: the nearest to (lat, lng), or the one with the given id, and its standings. */
    Object tiles(JsonObject acc, double lat, double lng, int id) {
        List<JsonObject> all = nearest(list(data, "HardloopspelTegels"), lat, lng);
        JsonObject tile = id == 0 ? all.get(0) : find(all, "Id", String.valueOf(id));
        if (tile == null) tile = o("Id", id, "Naam", "Tegel " + id); // a tile nobody has run yet
        List<JsonArray> rows = new ArrayList<>();
        for (JsonElement e : a(tile, "Klassement")) rows.add(e.getAsJsonArray());
        rows.sort(Comparator.comparingDouble(x -> -x.get(1).getAsDouble()));
        JsonArray klassement = new JsonArray();
        for (int i = 0; i < rows.size(); i++)
            klassement.add(o("Positie", i + 1, "Naam", rows.get(i).get(0), "Kilometers", rows.get(i).get(1),
                    "IsIk", acc != null && rows.get(i).get(0).getAsString().equals(s(acc, "Naam")), "PositieBadge", i < 3 ? i + 1 : null));
        return o("Tegel", pick(tile, "Id", "Naam"), "Tegels", pick(all, "Id", "Naam"), "Klassement", klassement);
    }

    // ---------------------------------------------------------------- training plans

    Object plans(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : list(data, "TrainingPlans"))
            if (String.valueOf(n(p, "Type")).equals(String.valueOf(num(r.q("type")))) && (r.q("distance") == null || r.q("distance").equals(s(p, "AfstandInM"))))
                out.add(p);
        out.sort(Comparator.comparingDouble(p -> n(p, "Niveau")));
        return o("Schemas", out);
    }

    /**
     * Builds a schedule from the options: a plan offered (TrainingPlanId) keeps its weeks, a plan of
     * the wizard runs from StartDate to GoalRaceDate. With an account given the plan is saved as its
     * plan; without, it is only returned.
     */
    Object buildPlan(JsonObject saveTo, JsonObject opt) {
        JsonObject offered = find(list(data, "TrainingPlans"), "Id", s(opt, "TrainingPlanId"));
        long start = opt.has("StartDate") ? parseTime(s(opt, "StartDate")) : System.currentTimeMillis();
        int weeks = 12;
        if (offered != null) weeks = (int) n(offered, "AmountOfWeeks");
        else if (opt.has("GoalRaceDate")) weeks = (int) Math.ceil((parseTime(s(opt, "GoalRaceDate")) - start) / (7 * 86400000.0));
        if (weeks < 4) return o("IsOk", false, "Message", "Pick a race date at least 4 weeks after the start date.");
        weeks = Math.min(weeks, 30);
        if (saveTo != null && !saveTo.has("UserGuid")) return o("IsOk", false, "Message", "Log in to save a training plan.");
        int perWeek = opt.has("WorkoutsPerWeek") ? (int) n(opt, "WorkoutsPerWeek")
                : offered != null ? (int) (n(offered, "AmountOfWorkouts") / weeks) : 3;
        perWeek = Math.max(2, Math.min(5, perWeek));
        boolean hiit = n(opt, "PreferredWorkoutType") == 1;
        int goal = offered != null ? (int) n(offered, "AfstandInM") : (int) n(opt, "GoalRaceDistanceInM");
        JsonArray workouts = new JsonArray(), schedule = new JsonArray();
        for (int w = 0; w < weeks; w++)
            for (int i = 0; i < perWeek; i++) {
                int phase = 1 + 3 * w / weeks, minutes = 20 + (goal >= 21097 ? 70 : 40) * Math.min(w, weeks - 2) / weeks;
                JsonArray ex = new JsonArray();
                ex.add(G.toJsonTree(new int[]{1, 600, 2}));
                String title;
                if (i == perWeek - 1) {
                    title = "Long run " + (minutes + 15) + " min";
                    ex.add(G.toJsonTree(new int[]{4, (minutes + 15) * 60, 3}));
                } else if (hiit && i == 0 || phase > 1 && i == 1) {
                    int reps = 4 + phase * 2;
                    title = "Intervals " + reps + " x 2 min";
                    for (int k = 0; k < reps; k++) {
                        ex.add(G.toJsonTree(new int[]{4, 120, 4}));
                        ex.add(G.toJsonTree(new int[]{2, 60, 1}));
                    }
                } else {
                    title = "Easy run " + minutes + " min";
                    ex.add(G.toJsonTree(new int[]{4, minutes * 60, 2}));
                }
                ex.add(G.toJsonTree(new int[]{5, 300, 1}));
                long date = start + (w * 7 + i * 7 / perWeek) * 86400000L;
                schedule.add(o("Date", date(date), "Summary", title, "Phase", phase));
                workouts.add(o("Id", ++ids, "Titel", title, "Summary", title, "Date", date(date), "Datum", day(date), "WeekInPlan", w + 1,
                        "IsCompleted", false, "Phase", phase, "Oefeningen", ex));
            }
        String message = weeks + " weeks, " + perWeek + " workouts a week";
        JsonObject model = o("IsOk", true, "Message", message, "Options", opt,
                "Schedule", o("Workouts", schedule, "MinWorkoutsPerWeek", 2, "MaxWorkoutsPerWeek", 5, "Message", message));
        if (saveTo != null) {
            JsonObject schema = offered != null ? offered.deepCopy()
                    : o("Id", 0, "Naam", "My plan" + (goal > 0 ? " " + km(goal) : ""), "Niveau", 0, "AfstandInM", goal > 0 ? goal : null);
            schema.addProperty("Omschrijving", message);
            schema.addProperty("AmountOfWeeks", weeks);
            schema.addProperty("AmountOfWorkouts", workouts.size());
            saveTo.add("Plan", o("SchemaUserId", ++ids, "Schema", schema, "Workouts", workouts));
        }
        return model;
    }

    // ---------------------------------------------------------------- live timing API

    Object live(Req r) {
        String[] s = r.path.split("/");
        if (s.length < 4 || !s[0].equals("api") || !s[1].equals("v1")) return null;
        long now = System.currentTimeMillis();
        switch (s[2].equals("leaderboard") ? "leaderboard/" + s[3] : s[2] + "/" + (s.length > 4 ? s[4] : "")) {
            case "position/": {
                long t = r.q("t") == null || r.q("t").isEmpty() ? now : parseTime(r.q("t"));
                JsonArray out = new JsonArray();
                List<String> ccs = r.query.get("cc");
                if (ccs != null) for (String cc : ccs) {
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
            case "participants/follow":
            case "participants/unfollow": {
                String ext = r.seg[5];
                JsonArray follows = a(user(r), "Follows");
                JsonPrimitive id = new JsonPrimitive(ext);
                boolean known = find(regs, "ExternalId", ext) != null, had = follows.remove(id);
                if (s[4].equals("follow") && known) follows.add(id);
                return o("IsOk", s[4].equals("follow") ? known : had);
            }
            case "results/overall": case "results/search": {
                JsonArray out = new JsonArray();
                for (JsonObject race : races) {
                    List<JsonObject> res = new ArrayList<>();
                    for (JsonObject pr : results(race, now)) if (s[4].equals("overall") || matches(regOf(pr), r.q("q"))) res.add(pr);
                    if (!res.isEmpty()) out.add(o("RaceId", n(race, "Id"), "Name", s(race, "Name"), "TotalResults", res.size(), "Results", res));
                }
                return o("RaceResults", out, "ResultsUrl", config.getAsJsonObject("Configuration").get("ResultsUrl"));
            }
            case "results/find": {
                List<JsonObject> out = new ArrayList<>();
                List<String> ids = r.query.get(s.length > 5 && s[5].equals("chipcodes") ? "chipcodes" : "id");
                for (JsonObject race : races)
                    for (JsonObject pr : results(race, now))
                        if (ids != null && (ids.contains(s(regOf(pr), "ExternalId")) || ids.contains(s(regOf(pr), "Chipcode")))) out.add(pr);
                return o("Results", out);
            }
            case "leaderboard/list": {
                JsonArray defs = new JsonArray();
                for (JsonObject race : races)
                    defs.add(o("Id", n(race, "Id"), "Name", s(race, "Name"), "IsLive", ms(race.get("StartTimeUtc")) < now && results(race, now).size() < count(race)));
                return o("Definitions", defs);
            }
            case "leaderboard/merged": {
                JsonObject race = find(races, "Id", r.seg.length > 6 ? r.seg[6] : null);
                return race == null ? null : o("leaderboard", o("Races", new JsonObject[]{leaderboard(race, now)}));
            }
        }
        return null;
    }

    JsonObject race(JsonObject reg) {
        return find(races, "Id", s(reg, "RaceId"));
    }

    static JsonObject regOf(JsonObject pr) {
        return pr.getAsJsonObject("Registration");
    }

    int count(JsonObject race) {
        int c = 0;
        for (JsonObject reg : regs) if (n(reg, "RaceId") == n(race, "Id")) c++;
        return c;
    }

    /** q is "id:<ExternalId>", a bib, a chip code, or part of a name. */
    static boolean matches(JsonObject reg, String q) {
        if (q == null) return true;
        q = q.trim();
        if (q.toLowerCase().startsWith("id:")) return q.substring(3).equals(s(reg, "ExternalId"));
        return q.equalsIgnoreCase(s(reg, "Bibtag")) || q.equalsIgnoreCase(s(reg, "Chipcode")) || s(reg, "DisplayName").toLowerCase().contains(q.toLowerCase());
    }

    double finishS(JsonObject reg) {
        return n(race(reg), "DistanceInM") / 1000 * n(reg, "PaceInSPerKm");
    }

    /** A registration as the app reads it: no pace, a finish time once finished at t. */
    JsonObject registration(JsonObject reg, long t) {
        JsonObject out = reg.deepCopy();
        out.remove("PaceInSPerKm");
        if ((t - ms(reg.get("StartTime"))) / 1000.0 >= finishS(reg)) out.addProperty("UnofficialFinishTimeInS", Math.round(finishS(reg)));
        return out;
    }

    /** Split points: every 5 km and the finish. */
    static List<Integer> splits(int distance) {
        List<Integer> out = new ArrayList<>();
        for (int d = 5000; d < distance; d += 5000) out.add(d);
        out.add(distance);
        return out;
    }

    /** Where a runner is at time t, from the start time and an even pace; splits passed by then. */
    JsonObject position(JsonObject reg, long t) {
        JsonObject race = race(reg);
        long st = ms(reg.get("StartTime"));
        double pace = n(reg, "PaceInSPerKm"), fin = finishS(reg), el = (t - st) / 1000.0, run = Math.max(0, Math.min(el, fin));
        int distance = (int) n(race, "DistanceInM"), state = el < 0 ? 1 : el >= fin ? 3 : 2;
        double d = run * 1000 / pace, spd = Math.round(36000 / pace) / 10.0;
        double[] ll = pointAt(race, d);
        JsonArray sp = new JsonArray();
        for (int sd : splits(distance)) {
            double et = sd / 1000.0 * pace;
            boolean passed = run >= et;
            sp.add(o("name", sd == distance ? "Finish" : sd / 1000 + " km", "d", sd, "et", (int) et, "ept", date(st + (long) (et * 1000)),
                    "t", passed ? (int) et : 0, "pt", passed ? date(st + (long) (et * 1000)) : null, "spd", spd, "p", passed));
        }
        return o("rid", n(race, "Id"), "cc", s(reg, "Chipcode"), "splits", sp,
                "pos", o("st", date(st), "t", (int) run, "d", (int) d, "fs", (int) fin, "ft", date(st + (long) (fin * 1000)), "spd", state == 2 ? spd : 0,
                        "lat", ll[0], "lng", ll[1], "am", state == 2 ? 50 : 0, "as", state == 2 ? 30 : 0, "state", state));
    }

    /** Finished registrations of a race, fastest first, with overall and gender positions. */
    List<JsonObject> results(JsonObject race, long now) {
        List<JsonObject> fin = new ArrayList<>();
        for (JsonObject reg : regs)
            if (n(reg, "RaceId") == n(race, "Id") && (now - ms(reg.get("StartTime"))) / 1000.0 >= finishS(reg)) fin.add(reg);
        fin.sort(Comparator.comparingDouble(this::finishS));
        List<JsonObject> out = new ArrayList<>();
        int men = 0, women = 0;
        for (JsonObject reg : fin) {
            double pace = n(reg, "PaceInSPerKm"), spd = Math.round(36000 / pace) / 10.0;
            boolean male = reg.has("IsMale") && reg.get("IsMale").getAsBoolean();
            JsonArray sp = new JsonArray();
            for (int sd : splits((int) n(race, "DistanceInM"))) sp.add(o("TimeInS", Math.round(sd / 1000.0 * pace), "SpeedInKmH", spd, "DistanceInM", sd));
            out.add(o("Registration", registration(reg, now), "ChipTimeInS", Math.round(finishS(reg)), "OverallPosition", out.size() + 1,
                    "GenderPosition", male ? ++men : ++women, "SpeedInKmH", spd, "Splits", sp, "RaceId", n(race, "Id")));
        }
        return out;
    }

    /** One race's leaderboard: at each split point, furthest first, the runners that passed it, ranked. */
    JsonObject leaderboard(JsonObject race, long now) {
        int distance = (int) n(race, "DistanceInM");
        List<Integer> points = splits(distance);
        JsonArray lines = new JsonArray();
        for (int i = points.size() - 1; i >= 0; i--) {
            int sd = points.get(i);
            List<JsonObject> passed = new ArrayList<>();
            for (JsonObject reg : regs)
                if (n(reg, "RaceId") == n(race, "Id") && (now - ms(reg.get("StartTime"))) / 1000.0 >= sd / 1000.0 * n(reg, "PaceInSPerKm")) passed.add(reg);
            passed.sort(Comparator.comparingDouble(reg -> n(reg, "PaceInSPerKm")));
            JsonArray pos = new JsonArray();
            for (JsonObject reg : passed) {
                double time = Math.round(sd / 1000.0 * n(reg, "PaceInSPerKm"));
                pos.add(o("TimeInS", time, "DiffInS", time - Math.round(sd / 1000.0 * n(passed.get(0), "PaceInSPerKm")), "Rank", pos.size() + 1,
                        "NotYetPassed", false, "Registration", registration(reg, now)));
            }
            lines.add(o("DistanceFromStartInMeters", sd, "Positions", pos));
        }
        return o("TotalDistanceInM", distance, "Timelines", lines);
    }

    // ---------------------------------------------------------------- courses

    /** Decodes a Google encoded polyline to {lat, lng, metres from the first point}. */
    static double[][] decode(String e) {
        List<double[]> pts = new ArrayList<>();
        int i = 0, lat = 0, lng = 0;
        while (i < e.length()) {
            int[] v = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, res = 0;
                do {
                    b = e.charAt(i++) - 63;
                    res |= (b & 31) << shift;
                    shift += 5;
                } while (b >= 32);
                v[k] = (res & 1) != 0 ? ~(res >> 1) : res >> 1;
            }
            lat += v[0];
            lng += v[1];
            double[] p = {lat / 1e5, lng / 1e5, 0};
            if (!pts.isEmpty()) p[2] = pts.get(pts.size() - 1)[2] + metres(pts.get(pts.size() - 1), p);
            pts.add(p);
        }
        return pts.toArray(new double[0][]);
    }

    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    double[][] path(JsonObject race) {
        return paths.computeIfAbsent((int) n(race, "Id"), k -> decode(s(race, "PathEncoded")));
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

    /** The race's tour points as Inschrijving waypoints, at the distance of the nearest course point. */
    JsonArray waypoints(JsonObject race) {
        double[][] p = path(race);
        JsonArray out = new JsonArray();
        for (JsonObject poi : list(race, "PointsOfInterest")) {
            if (!poi.get("IncludeInTour").getAsBoolean()) continue;
            double[] at = {n(poi, "Latitude"), n(poi, "Longitude")};
            double[] best = p[0];
            for (double[] q : p) if (metres(q, at) < metres(best, at) - 1) best = q;
            out.add(o("Latitude", at[0], "Longitude", at[1], "Titel", s(poi, "Name"), "RadiusInMeters", 50,
                    "AfstandVanafStartInMeters", (int) (best[2] * n(race, "DistanceInM") / p[p.length - 1][2])));
        }
        return out;
    }

    static List<JsonObject> nearest(List<JsonObject> all, double lat, double lng) {
        all.sort(Comparator.comparingDouble(x -> metres(new double[]{n(x, "Latitude"), n(x, "Longitude")}, new double[]{lat, lng})));
        return all;
    }

    // ---------------------------------------------------------------- JSON and dates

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
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsDouble() == (long) e.getAsDouble()
                ? String.valueOf((long) e.getAsDouble()) : e.getAsString();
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
        if (!j.has(k) || !j.get(k).isJsonArray()) j.add(k, new JsonArray());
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

    /** "/Date(ms)/", bare milliseconds, or an ISO time (with or without offset; none means UTC). */
    static long parseTime(String v) {
        Matcher m = Pattern.compile("/?(?:Date\\()?(\\d+)\\)?/?").matcher(v.trim());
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

    static String day(long ms) {
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        df.setTimeZone(NL);
        return df.format(ms);
    }

    static String km(double m) {
        return String.format(Locale.forLanguageTag("nl"), "%.1f km", m / 1000);
    }

    static String hms(int s) {
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
