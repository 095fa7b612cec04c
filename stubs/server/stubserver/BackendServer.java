/*
 * Part of the stand-in for the app's backend server: a small working replacement on the JDK's HTTP
 * server. State lives in memory, seeded from backend-data.json; mail goes to an outbox.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the manifest (fest), COA transfers, owner records, device resets, feedback, demographics,
 * reports, the version check, the contest and the media files. A bad or missing app token gives
 * HTTP 403 on every /api/ path that takes one (GET and POST). Requests are handled one at a time.
 */
public class BackendServer implements HttpHandler {
    public static final String DEFAULT_DATA = "stubs/server/backend-data.json";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    /** A mail the real server would have sent; {@code code} is the code it carries. */
    public static class Mail {
        public final String to, subject, body, code;

        Mail(String to, String subject, String body, String code) {
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.code = code;
        }

        @Override
        public String toString() {
            return "MAIL to " + to + ": " + subject + " " + code;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random random = new SecureRandom();
    private final JsonObject data;
    private final File filesDir;
    private final HttpServer http;
    private String androidVersion;
    private final List<JsonObject> owners = new ArrayList<>();
    private final List<JsonObject> coas = new ArrayList<>();
    private final Map<Integer, JsonObject> rewards = new HashMap<>();
    private final Set<String> usedPromos = new HashSet<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();

    public BackendServer(int port, File dataFile) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        androidVersion = str(data, "android_version");
        for (JsonElement e : data.getAsJsonArray("owners")) {
            owners.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("coas")) {
            coas.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("rewards")) {
            JsonObject r = e.getAsJsonObject();
            if (r.has("expires_at_days")) { // expiry relative to the server start
                long at = System.currentTimeMillis() + r.remove("expires_at_days").getAsLong() * 86400000L;
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                r.addProperty("expires_at", f.format(new Date(at)));
            }
            rewards.put(r.get("id").getAsInt(), r);
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static BackendServer start(int port) {
        return start(port, DEFAULT_DATA);
    }

    public static BackendServer start(int port, String dataPath) {
        try {
            return new BackendServer(port, new File(dataPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Backend stand-in listening on http://localhost:" + server.getPort());
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    // ---- accessors for tests ----

    public synchronized List<Mail> getOutbox() {
        return new ArrayList<>(outbox);
    }

    /** The code of the last mail sent to {@code email}, or null. */
    public synchronized String lastCode(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equalsIgnoreCase(email)) {
                return outbox.get(i).code;
            }
        }
        return null;
    }

    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Map<String, String>> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized void setAndroidVersion(String version) {
        androidVersion = version;
    }

    /** The token of the owner registered with {@code email}, or null. */
    public synchronized String ownerToken(String email) {
        JsonObject o = ownerByEmail(email);
        return o == null ? null : str(o, "token");
    }

    /** token, name, email and device_identification of an owner, or null. */
    public synchronized Map<String, String> owner(String token) {
        JsonObject o = findOwner(token);
        if (o == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String k : new String[]{"token", "name", "email", "device_identification"}) {
            map.put(k, str(o, k));
        }
        return map;
    }

    /** The owner token of a COA, or null. */
    public synchronized String coaOwner(int id) {
        JsonObject c = coa(String.valueOf(id));
        return c == null ? null : str(c, "owner");
    }

    // ---- HTTP ----

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else if (path.equals("/terms") || path.equals("/privacy") || path.equals("/store")) {
                String title = path.equals("/terms") ? "Terms of use" : path.equals("/privacy") ? "Privacy policy" : "App store";
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                        + title + "</h1><p>This page belongs to the app's test server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/version")) {
                json(ex, 200, version());
            } else if (path.equals("/api/contest") && method.equals("POST")) {
                json(ex, 200, contest(p));
            } else if (!path.startsWith("/api/")) {
                json(ex, 404, error("not found"));
            } else if (!str(data, "app_token").equals(p.get("token"))) {
                json(ex, 403, error("invalid token"));
            } else if (method.equals("GET")) {
                get(ex, path, p);
            } else if (method.equals("POST")) {
                post(ex, path, p);
            } else {
                json(ex, 405, error("method not allowed"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String kinds = "/api/demographics/";
        if (path.equals("/api/coas/manifest") || path.equals("/api/coas/pending")) {
            JsonObject fest = fest(findOwner(p.get("coa_owner")), path.endsWith("pending"));
            json(ex, fest == null ? 403 : 200, fest == null ? error("unknown owner") : fest);
        } else if (path.startsWith(kinds) && data.getAsJsonObject("demographics").has(path.substring(kinds.length()))) {
            json(ex, 200, data.getAsJsonObject("demographics").get(path.substring(kinds.length())));
        } else {
            json(ex, 404, error("not found"));
        }
    }

    private void post(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject owner = findOwner(p.get("coa_owner"));
        JsonObject reply;
        switch (path) {
            case "/api/coa_owners/create": reply = createOwner(p); break;
            case "/api/reports": reports.add(p); reply = ok(); break;
            case "/api/coas/initiate_transfer": reply = initiateTransfer(owner, coa(p.get("id")), p.get("auth_email")); break;
            case "/api/coas/complete_transfer": reply = completeTransfer(owner, coa(p.get("id")), p.get("auth_code")); break;
            case "/api/coas/reset_transfer": reply = resetTransfer(owner, coa(p.get("id"))); break;
            case "/api/coa_owners/update": reply = updateOwner(owner, p.get("email"), p.get("name")); break;
            case "/api/coa_owners/initiate_device_reset": reply = initiateDeviceReset(owner); break;
            case "/api/coa_owners/complete_device_reset":
                reply = completeDeviceReset(owner, p.get("reset_code"), p.get("device_identification"));
                break;
            case "/api/coa_owners/send_feedback": reply = sendFeedback(owner, p.get("message")); break;
            default: json(ex, 404, error("not found")); return;
        }
        // initiate_transfer's caller reads only the HTTP status, so its refusals are a 400.
        json(ex, path.endsWith("initiate_transfer") && !"OK".equals(str(reply, "status")) ? 400 : 200, reply);
    }

    // ---- endpoints ----

    private JsonObject fest(JsonObject owner, boolean pending) {
        if (owner == null) {
            return null;
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : coas) {
            if (pending ? str(owner, "email").equalsIgnoreCase(str(c, "transfer_to")) : str(owner, "token").equals(str(c, "owner"))) {
                list.add(coaJson(c));
            }
        }
        JsonObject fest = new JsonObject();
        fest.add("name", data.get("fest_name"));
        fest.addProperty("xml", "/files/fest.xml");
        fest.addProperty("dat", "/files/fest.dat");
        fest.add("packs", new JsonArray());
        fest.add("coas", list);
        fest.add("device_identification", owner.get("device_identification"));
        return fest;
    }

    private JsonObject coaJson(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "number", "photo"}) {
            o.add(k, c.get(k));
        }
        o.addProperty("pending", c.has("transfer_to"));
        JsonObject target = c.getAsJsonObject("target").deepCopy();
        target.remove("size");
        o.add("target", target);
        if (c.has("reward")) {
            int rewardId = c.get("reward").getAsInt();
            JsonObject reward = rewards.get(rewardId).deepCopy();
            JsonArray experiences = new JsonArray();
            for (JsonObject other : coas) {
                if (other.has("reward") && other.get("reward").getAsInt() == rewardId) {
                    JsonObject e = new JsonObject(), t = new JsonObject();
                    e.add("id", other.get("id"));
                    e.add("name", other.get("name"));
                    e.add("preview", other.get("photo"));
                    t.add("image_target", other.getAsJsonObject("target").get("image_target"));
                    t.add("preview", other.getAsJsonObject("target").get("thumbnail"));
                    e.add("target", t);
                    experiences.add(e);
                }
            }
            // A reward that several COAs carry is a scavenger hunt over them.
            if (experiences.size() > 1) {
                reward.add("experiences", experiences);
            }
            o.add("reward", reward);
        }
        return o;
    }

    private JsonObject initiateTransfer(JsonObject owner, JsonObject coa, String email) {
        if (owner == null || coa == null || !str(owner, "token").equals(str(coa, "owner"))) {
            return error("this COA does not belong to the owner");
        }
        if (!validEmail(email)) {
            return error("invalid e-mail address");
        }
        if (email.trim().equalsIgnoreCase(str(owner, "email"))) {
            return error("the COA already belongs to this e-mail address");
        }
        String code = code();
        coa.addProperty("transfer_to", email.trim());
        coa.addProperty("transfer_code", code);
        mail(email.trim(), "COA transfer code", str(owner, "name") + " is transferring " + str(coa, "name")
                + " (" + str(coa, "number") + ") to you. Enter this code in the app to accept it: " + code, code);
        return ok();
    }

    private JsonObject completeTransfer(JsonObject owner, JsonObject coa, String code) {
        if (owner == null || coa == null || !str(owner, "email").equalsIgnoreCase(str(coa, "transfer_to"))) {
            return error("no open transfer of this COA to you");
        }
        if (code == null || !code.trim().equals(str(coa, "transfer_code"))) {
            return error("wrong authorization code");
        }
        coa.addProperty("owner", str(owner, "token"));
        coa.remove("transfer_to");
        coa.remove("transfer_code");
        return ok();
    }

    private JsonObject resetTransfer(JsonObject owner, JsonObject coa) {
        if (owner == null || coa == null || !str(owner, "token").equals(str(coa, "owner")) || !coa.has("transfer_to")) {
            return error("no open transfer of this COA");
        }
        coa.remove("transfer_to");
        coa.remove("transfer_code");
        return ok();
    }

    private JsonObject createOwner(Map<String, String> p) {
        String email = p.get("email");
        if (!validEmail(email)) {
            return error("invalid e-mail address");
        }
        if (ownerByEmail(email) != null) {
            return error("this e-mail address is already registered");
        }
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder("owner-");
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        JsonObject owner = new JsonObject();
        owner.addProperty("token", token.toString());
        owner.addProperty("name", p.get("name"));
        owner.addProperty("email", email.trim());
        owner.addProperty("device_identification", p.get("device_identification"));
        owners.add(owner);
        JsonObject reply = ok();
        reply.addProperty("id", token.toString());
        reply.addProperty("email", email.trim());
        return reply;
    }

    private JsonObject updateOwner(JsonObject owner, String email, String name) {
        if (owner == null) {
            return error("unknown owner");
        }
        if (!validEmail(email)) {
            return error("invalid e-mail address");
        }
        JsonObject other = ownerByEmail(email);
        if (other != null && other != owner) {
            return error("this e-mail address is already registered");
        }
        owner.addProperty("email", email.trim());
        if (name != null) {
            owner.addProperty("name", name);
        }
        return ok();
    }

    private JsonObject initiateDeviceReset(JsonObject owner) {
        if (owner == null) {
            return error("unknown owner");
        }
        String code = code();
        owner.addProperty("reset_code", code);
        mail(str(owner, "email"), "Device registration code", "Enter this code on your new device: " + code, code);
        return ok();
    }

    private JsonObject completeDeviceReset(JsonObject owner, String code, String device) {
        if (owner == null || !owner.has("reset_code")) {
            return error("no device reset was requested");
        }
        if (code == null || !code.trim().equals(str(owner, "reset_code"))) {
            return error("wrong reset code");
        }
        if (device == null || device.isEmpty()) {
            return error("missing device identification");
        }
        owner.addProperty("device_identification", device);
        owner.remove("reset_code");
        return ok();
    }

    private JsonObject sendFeedback(JsonObject owner, String message) {
        if (owner == null) {
            return error("unknown owner");
        }
        if (message == null || message.trim().isEmpty()) {
            return error("empty message");
        }
        Map<String, String> item = new LinkedHashMap<>();
        item.put("coa_owner", str(owner, "token"));
        item.put("email", str(owner, "email"));
        item.put("message", message);
        feedback.add(item);
        System.out.println("FEEDBACK from " + str(owner, "email") + ": " + message);
        return ok();
    }

    private JsonObject version() {
        String url = "http://localhost:" + getPort() + "/store";
        JsonObject ios = new JsonObject(), android = new JsonObject(), apps = new JsonObject(), reply = new JsonObject();
        ios.add("version", data.get("ios_version"));
        ios.addProperty("url", url);
        android.addProperty("version", androidVersion);
        android.addProperty("url", url);
        apps.add("ios", ios);
        apps.add("android", android);
        reply.add("apps", apps);
        return reply;
    }

    private JsonObject contest(Map<String, String> p) {
        String email = p.get("email_address"), code = p.get("promo_code");
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ERROR");
        if (!validEmail(email)) {
            reply.addProperty("message", "Please enter a valid e-mail address.");
            return reply;
        }
        for (JsonElement e : data.getAsJsonArray("promo_codes")) {
            JsonObject promo = e.getAsJsonObject();
            if (code != null && str(promo, "code").equalsIgnoreCase(code.trim())) {
                if (!usedPromos.add(str(promo, "code") + "|" + email.trim().toLowerCase(Locale.US))) {
                    reply.addProperty("message", "This code was already used with this e-mail address.");
                    return reply;
                }
                reply.addProperty("status", "OK");
                reply.add("title", promo.get("title"));
                reply.add("message", promo.get("message"));
                return reply;
            }
        }
        reply.addProperty("message", "Unknown promo code.");
        return reply;
    }

    private void file(HttpExchange ex, String name) throws IOException {
        File f = new File(filesDir, name);
        if (name.equals("fest.xml")) {
            send(ex, 200, "text/xml; charset=utf-8", festXml());
        } else if (name.equals("fest.dat")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                ZipEntry entry = new ZipEntry("fest.xml");
                entry.setTime(1500000000000L); // fixed, so the same xml gives the same bytes
                zip.putNextEntry(entry);
                zip.write(festXml());
            }
            send(ex, 200, "application/octet-stream", bytes.toByteArray());
        } else if (!FILE_NAME.matcher(name).matches() || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                    : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    /** The Vuforia data set XML: one ImageTarget per distinct target name of all COAs. */
    private byte[] festXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QCARConfig>\n  <Tracking>\n");
        Set<String> names = new LinkedHashSet<>();
        for (JsonObject c : coas) {
            JsonObject t = c.getAsJsonObject("target");
            if (names.add(str(t, "image_target_name"))) {
                xml.append("    <ImageTarget name=\"").append(str(t, "image_target_name"))
                        .append("\" size=\"").append(str(t, "size")).append("\"/>\n");
            }
        }
        return xml.append("  </Tracking>\n</QCARConfig>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    private JsonObject findOwner(String token) {
        for (JsonObject o : owners) {
            if (str(o, "token").equals(token)) {
                return o;
            }
        }
        return null;
    }

    private JsonObject ownerByEmail(String email) {
        for (JsonObject o : owners) {
            if (email != null && email.trim().equalsIgnoreCase(str(o, "email"))) {
                return o;
            }
        }
        return null;
    }

    private JsonObject coa(String id) {
        for (JsonObject c : coas) {
            if (c.get("id").getAsString().equals(id)) {
                return c;
            }
        }
        return null;
    }

    private String code() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    private void mail(String to, String subject, String body, String code) {
        Mail mail = new Mail(to, subject, body, code);
        outbox.add(mail);
        System.out.println(mail);
    }

    private static boolean validEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        return o;
    }

    private static JsonObject error(String description) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ERROR");
        o.addProperty("description", description);
        return o;
    }

    /** Query string and, for a POST, the form-urlencoded body, in one map. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        if (ex.getRequestMethod().equals("POST")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            decode(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String query, Map<String, String> p) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        System.out.println("[server] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
