/*
 * Stand-in for the web API the app logs in to and uploads to, written for this project from the
 * app's calls (lib/communication/Token and Api, services/CommunicationService). Not the real
 * service. It listens on 127.0.0.1:PORT (the app's setting api_url), reads its accounts from
 * accounts.json beside this file, grants tokens (the app's direct grant), checks every other
 * call's token and rights, keeps what it receives in a temporary folder, and answers from what it
 * received: each statement file's dates and record count, the sites of the counters whose files
 * came in, the last GSM transmission of a serial.
 */
package com.sydatec.eco_link2.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final int PORT = 48080;
    /** The dates the app writes: records (as formatted on a phone, then on this JVM) and file names. */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyyMMddHHmmss"};
    private static final Pattern GPS = Pattern.compile("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)");

    private final HttpServer server;
    private final JsonObject data;
    /** Where uploads are kept: files/, photos/, maintenance/. */
    private final File storage;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> sites = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> gsm = new ConcurrentHashMap<>();

    public ApiServer() {
        try {
            data = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/server/accounts.json").toPath()), "UTF-8")).getAsJsonObject();
            storage = Files.createTempDirectory("api-stand-in").toFile();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The app version the server offers; an older app is told a new version exists. */
    public void setLatestVersion(String version) {
        data.getAsJsonObject("app").addProperty("latestVersion", version);
    }

    /** The oldest app version the server accepts; an older app is told a new version is necessary. */
    public void setMinimumVersion(String version) {
        data.getAsJsonObject("app").addProperty("minimumVersion", version);
    }

    /** A file received: kind is files, photos or maintenance. */
    public File stored(String kind, String name) {
        return new File(new File(storage, kind), name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            if (path.equals("/auth")) {
                auth(exchange, new String(body, "UTF-8"));
                return;
            }
            JsonObject account = account(exchange);
            if (account == null) {
                reply(exchange, 401, error("invalid_token"));
                return;
            }
            if (path.equals("/api/user")) {
                JsonObject user = account.deepCopy();
                user.remove("password");
                user.addProperty("newVersion", newVersion(query.get("version")));
                reply(exchange, 200, user);
            } else if (!hasRight(account, 5)) {
                reply(exchange, 403, error("api_not_authorized"));
            } else if (path.equals("/api/files") && "POST".equals(exchange.getRequestMethod())) {
                if (!hasRight(account, 3))
                    reply(exchange, 403, error("upload_not_authorized"));
                else
                    reply(exchange, 200, statementFile(query.get("filename"), body));
            } else if (path.equals("/api/photos") && "POST".equals(exchange.getRequestMethod())) {
                if (!hasRight(account, 7)) {
                    reply(exchange, 403, error("photo_refused"));
                    return;
                }
                save("photos", query.get("filename"), body);
                JsonObject ok = new JsonObject();
                ok.addProperty("filename", query.get("filename"));
                ok.addProperty("counter_serial", query.get("counter_serial"));
                reply(exchange, 200, ok);
            } else if (path.equals("/api/maintenance") && "POST".equals(exchange.getRequestMethod())) {
                JsonObject form = new JsonParser().parse(new String(body, "UTF-8")).getAsJsonObject();
                if (!hasRight(account, 8)) {
                    reply(exchange, 403, error("maintenance_refused"));
                    return;
                }
                form.addProperty("accountId", account.get("id").getAsInt());
                String name = form.get("serial").getAsString() + "_" + UUID.randomUUID() + ".json";
                save("maintenance", name, form.toString().getBytes("UTF-8"));
                reply(exchange, 200, form);
            } else if (path.equals("/api/gsm")) {
                JsonObject last = query.get("serial") == null ? null : gsm.get(query.get("serial"));
                if (last == null) {
                    JsonObject notFound = new JsonObject();
                    notFound.addProperty("statusCode", 404);
                    reply(exchange, 404, notFound);
                } else {
                    reply(exchange, 200, last);
                }
            } else if (path.equals("/api/sites")) {
                reply(exchange, 200, sites(account, query));
            } else {
                reply(exchange, 404, error("not_found"));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(e.toString()));
        }
    }

    // region Tokens
    /** Direct grant: {"login","password","direct":true} gets {"token"} for the account. */
    private void auth(HttpExchange exchange, String body) throws IOException {
        JsonObject request = new JsonParser().parse(body).getAsJsonObject();
        JsonObject account = find(request.get("login").getAsString(), request.get("password").getAsString());
        if (account == null) {
            reply(exchange, 401, error("invalid_grant"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply(exchange, 200, reply);
    }

    /** The account of the request's token ("Authorization: <type> <token>"), or null. */
    private JsonObject account(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || authorization.indexOf(' ') < 0)
            return null;
        return tokens.get(authorization.substring(authorization.indexOf(' ') + 1).trim());
    }

    /** The account with this user name and password (any password when null), or null. */
    private JsonObject find(String username, String password) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("username").getAsString().equals(username) && (password == null || account.get("password").getAsString().equals(password)))
                return account;
        }
        return null;
    }

    private static boolean hasRight(JsonObject account, int right) {
        for (JsonElement r : account.getAsJsonArray("listRights"))
            if (r.getAsInt() == right)
                return true;
        return false;
    }

    /** "2": the app is older than the minimum version, "1": older than the latest, "0": up to date. */
    private String newVersion(String version) {
        JsonObject app = data.getAsJsonObject("app");
        if (version == null || compare(version, app.get("minimumVersion").getAsString()) < 0)
            return "2";
        return compare(version, app.get("latestVersion").getAsString()) < 0 ? "1" : "0";
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "")) : 0) - (i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "")) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }
    // endregion

    // region Statement files
    /**
     * Stores a statement file and answers its result: numError 0 with its dates and record count,
     * 1 when its [visio] credentials are not an account's, 2 when it holds no serial.
     */
    private JsonObject statementFile(String filename, byte[] content) throws IOException {
        Map<String, String> visio = new HashMap<>();
        Map<String, String> station = new HashMap<>();
        TreeSet<Long> dates = new TreeSet<>();
        String section = "";
        Integer csq = null;
        String operator = null;
        for (String line : new String(content, "UTF-8").split("\r?\n")) {
            String l = line.trim();
            if (l.startsWith("[")) {
                section = l;
                continue;
            }
            Matcher m = Pattern.compile("\\+CSQ: *(\\d+)").matcher(l);
            if (m.find())
                csq = Integer.parseInt(m.group(1));
            m = Pattern.compile("COPS: *\\d+,\\d+,\"([^\"]*)\"").matcher(l);
            if (m.find())
                operator = m.group(1);
            int eq = l.indexOf('=');
            if (section.equals("[visio]") && eq > 0)
                visio.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
            else if (section.equals("[Info station]") && eq > 0)
                station.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
            else if (section.startsWith("[DATA]") && !l.isEmpty()) {
                Date date = parseDate(l.split("[;\t]")[0].trim());
                if (date != null)
                    dates.add(date.getTime());
            }
        }

        JsonObject result = new JsonObject();
        result.addProperty("filename", filename);
        JsonObject account = find(visio.get("user"), null);
        if (account == null || !account.get("id").getAsString().equals(visio.get("accountId"))
                || !md5(account.get("password").getAsString()).equals(visio.get("Hash"))) {
            result.addProperty("numError", 1);
            return result;
        }
        String serial = station.get("serial");
        if (serial == null || serial.isEmpty()) {
            result.addProperty("numError", 2);
            return result;
        }
        save("files", filename, content);

        result.addProperty("numError", 0);
        result.addProperty("nbData", dates.size());
        result.addProperty("nbDataSave", dates.size());
        result.addProperty("dateDebut", dates.isEmpty() ? "" : format(dates.first()));
        result.addProperty("dateFin", dates.isEmpty() ? "" : format(dates.last()));

        JsonObject site = sites.containsKey(serial) ? sites.get(serial) : new JsonObject();
        site.addProperty("publicId", serial);
        if (station.containsKey("nom") || !site.has("name"))
            site.addProperty("name", station.containsKey("nom") ? station.get("nom") : serial);
        site.addProperty("accountId", account.get("id").getAsInt());
        Matcher gps = GPS.matcher(station.containsKey("Counter_GPS") ? station.get("Counter_GPS") : "");
        if (gps.find()) {
            site.addProperty("latitude", Double.parseDouble(gps.group(1)));
            site.addProperty("longitude", Double.parseDouble(gps.group(2)));
        }
        sites.put(serial, site);

        // A GSM file (modem dialogue) gives the counter's last transmission: its date, signal, operator
        if (filename.startsWith("DEBUGGSM_") || csq != null) {
            Matcher stamp = Pattern.compile("(\\d{14})").matcher(filename);
            Date date = stamp.find() ? parseDate(stamp.group(1)) : new Date();
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject last = new JsonObject();
            last.addProperty("CSQ", csq == null ? 99 : csq);
            last.addProperty("statusCode", 200);
            last.addProperty("date", utc.format(date == null ? new Date() : date));
            last.addProperty("operator", operator);
            gsm.put(serial, last);
            site.addProperty("simStatus", "ACTIVE");
        }
        return result;
    }

    /** The account's sites with a position, or, asked with a point, every site within 100 km of it. */
    private JsonObject sites(JsonObject account, Map<String, String> query) {
        JsonArray list = new JsonArray();
        for (JsonObject site : sites.values()) {
            if (!site.has("latitude"))
                continue;
            boolean near = query.containsKey("latitude") && distanceKm(site, Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude"))) <= 100;
            if (near || (!query.containsKey("latitude") && site.get("accountId").getAsInt() == account.get("id").getAsInt()))
                list.add(site);
        }
        JsonObject reply = new JsonObject();
        reply.add("sites", list);
        return reply;
    }

    private static double distanceKm(JsonObject site, double latitude, double longitude) {
        double la1 = Math.toRadians(site.get("latitude").getAsDouble()), la2 = Math.toRadians(latitude);
        double dLo = Math.toRadians(longitude - site.get("longitude").getAsDouble());
        return 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLo)));
    }

    /** A date in one of the usual formats, taking the whole text, or null. */
    private static Date parseDate(String text) {
        for (String pattern : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }

    private static String format(long time) {
        return new SimpleDateFormat(DATE_FORMATS[0]).format(new Date(time));
    }
    // endregion

    private void save(String kind, String name, byte[] content) throws IOException {
        File file = stored(kind, new File(name).getName());
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (text != null)
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return values;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
