/*
 * Stand-in for the courier's dispatch server, which can't be had here. It is written from what
 * the app sends and reads (BBTools.loginLoadTrips, poll, parseTrips, fetchPage, the uploads and
 * the version checks): it checks logins, lists each driver's trips, serves their details,
 * applies the trip updates, positions and claims that polls post, hands queued text messages
 * to their driver once, stores what ImageUploader receives and serves the files under /droid.
 * Accounts, drivers and trips come from dispatch-data.txt beside this file; state stays in
 * memory. The app reaches it through the JVM's http.proxyHost/http.proxyPort settings.
 *
 * Run: java stubs/dispatch/DispatchServer.java [port] [data file] [uploads dir]
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public class DispatchServer {
    /** The trip fields parseTrips reads, in the order the details page gives them. */
    static final String[] FIELDS = {"serviceLevel", "packageType", "readyTime", "pieces", "weight",
        "puCompany", "puSuite", "puStreet", "puCity", "puProvince", "puCountry", "puPostal", "puName", "puPhone", "puNotes",
        "doCompany", "doSuite", "doStreet", "doCity", "doProvince", "doCountry", "doPostal", "doName", "doPhone", "doNotes",
        "status", "accountId", "requiresWaitTimes", "dueByTime", "pallets", "accountName", "received", "read",
        "lastModified", "clientRef", "sortOrder", "arrivedAtPickupTime", "pickedUpTime", "arrivedAtDeliveryTime"};

    public final Map<String, Map<String, String>> accounts = new HashMap<>();
    public final Map<String, Map<String, String>> drivers = new HashMap<>();
    public final Map<String, Map<String, String>> trips = new LinkedHashMap<>();
    public final Map<String, List<String>> messages = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** "driver lat lng time" for each position received. */
    public final List<String> positions = Collections.synchronizedList(new ArrayList<>());
    /** host and path of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** the query of each request, in order. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    public final File uploads;
    long modified = System.currentTimeMillis();
    HttpServer http;

    public DispatchServer(File data, File uploads) throws IOException {
        this.uploads = uploads;
        Map<String, String> section = null;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            if (eq < 0) { section = null; continue; }
            String key = line.substring(0, eq), value = line.substring(eq + 1);
            if (section == null) {
                section = new HashMap<>();
                if (key.equals("account")) accounts.put(value, section);
                else if (key.equals("driver")) drivers.put(value, section);
                else trips.put(value, section);
            }
            section.put(key, value);
        }
        File droid = new File(data.getParentFile(), "droid");
        for (File f : droid.listFiles()) files.put(f.getName(), Files.readAllBytes(f.toPath()));
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void queueMessage(String driver, String from, String text) {
        messages.computeIfAbsent(driver, d -> new ArrayList<>()).add(from + ":" + text);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        requests.add(ex.getRequestHeaders().getFirst("Host") + path);
        queries.add(uri.getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> query = form(uri.getRawQuery());
        query.put("p", ex.getRequestHeaders().getFirst("p")); // the password comes as a header only
        byte[] answer;
        int code = 200;
        if (path.endsWith("/bb_trip_list.jsp")) {
            answer = list(ex, query, form(new String(body, StandardCharsets.ISO_8859_1))).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/bb_trip_details.jsp")) {
            answer = details(query).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/ImageUploader")) {
            answer = upload(ex, body).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/droid/") && files.containsKey(path.substring(7))) {
            answer = files.get(path.substring(7));
        } else {
            code = 404;
            answer = "not found".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The driver's record when the account, user and password match, else null. */
    Map<String, String> login(Map<String, String> query) {
        Map<String, String> driver = drivers.get(query.get("u"));
        if (driver == null || !driver.get("account").equals(query.get("a"))) return null;
        return driver.get("password").equals(query.get("p")) ? driver : null;
    }

    void touch(Map<String, String> trip) {
        trip.put("lastModified", "" + (++modified));
    }

    String list(HttpExchange ex, Map<String, String> query, Map<String, String> body) {
        String user = query.get("u");
        Map<String, String> driver = login(query);
        if (driver == null) {
            return "tripId=-1\nerr=" + (drivers.containsKey(user) ? "Wrong password for " + user : "Unknown user " + user) + "\n";
        }
        if (query.containsKey("lat")) {
            driver.put("lat", query.get("lat"));
            driver.put("long", query.get("long"));
        }
        for (int i = 0; body.containsKey("loc_" + i + "_time"); i++) {
            positions.add(user + " " + body.get("loc_" + i + "_lat") + " " + body.get("loc_" + i + "_lng") + " " + body.get("loc_" + i + "_time"));
        }
        for (int i = 0; body.containsKey("t_" + i + "_id"); i++) {
            update(user, body, "t_" + i + "_");
        }
        StringBuilder out = new StringBuilder();
        String action = ex.getRequestHeaders().getFirst("claimAction");
        if (action != null) claim(out, user, action, ex.getRequestHeaders().getFirst("claimTrips"), ex.getRequestHeaders().getFirst("claimSigName"),
                ex.getRequestHeaders().getFirst("claimSigFileName"), ex.getRequestHeaders().getFirst("claimSigWidth"), ex.getRequestHeaders().getFirst("claimSigHeight"));
        StringBuilder ids = new StringBuilder();
        for (Map<String, String> trip : trips.values()) {
            if (!user.equals(trip.get("driver"))) continue;
            ids.append(ids.length() == 0 ? "" : ",").append(trip.get("tripId")).append("|").append(trip.get("lastModified"));
        }
        Map<String, String> account = accounts.get(driver.get("account"));
        out.append("tripId=").append(ids.length() == 0 ? "0" : ids).append("\n");
        out.append("profile=").append(account.get("profile")).append("\n");
        out.append("carrierDefs=").append(account.get("carrierDefs")).append("\n");
        if (account.containsKey("carrierServer")) out.append("carrierServer=").append(account.get("carrierServer")).append("\n");
        if (ex.getRequestHeaders().containsKey("loadUsers")) {
            List<String> users = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> d : drivers.entrySet()) {
                if (d.getValue().get("account").equals(driver.get("account"))) users.add(d.getKey());
            }
            out.append("USERS=").append(String.join("||", users)).append("\n");
        }
        if (ex.getRequestHeaders().containsKey("loadCharges")) out.append("CHARGES=").append(account.getOrDefault("charges", "")).append("\n");
        List<String> queued = messages.remove(user);
        if (queued != null) out.append("tm=").append(String.join("||", queued)).append("\n");
        return out.toString();
    }

    /** Applies one posted trip update: -1 read receipt, 4 pickup, 6 delivery, -3 part of the pieces. */
    void update(String user, Map<String, String> body, String prefix) {
        Map<String, String> trip = trips.get(body.get(prefix + "id"));
        if (trip == null || !user.equals(trip.get("driver"))) return;
        int status = Integer.parseInt(body.get(prefix + "status"));
        String time = body.get(prefix + "time"), arrive = body.getOrDefault(prefix + "arriveTime", "0");
        if (status == -1) {
            trip.put("read", "true");
        } else {
            if (status == 4 || status == 6) {
                trip.put("status", "" + status);
                trip.put("pieces", body.get(prefix + "pcs"));
                trip.put(status == 4 ? "pickedUpTime" : "deliveredTime", time);
                if (!arrive.equals("0")) trip.put(status == 4 ? "arrivedAtPickupTime" : "arrivedAtDeliveryTime", arrive);
            } else {
                trip.put("partPieces", body.get(prefix + "pcs"));
            }
            trip.put("weight", body.get(prefix + "wgt"));
            trip.put("podName", body.get(prefix + "pn").trim());
            trip.put("barcodes", body.get(prefix + "bc").trim());
            if (body.containsKey(prefix + "sig")) {
                trip.put("signature", body.get(prefix + "sig"));
                trip.put("sigWidth", body.get(prefix + "sw"));
                trip.put("sigHeight", body.get(prefix + "sh"));
            }
        }
        touch(trip);
    }

    /** claimAction 0 gives the driver the trips, 4 also picks them up. */
    void claim(StringBuilder out, String user, String action, String claimTrips, String name, String sig, String width, String height) {
        StringBuilder good = new StringBuilder();
        for (String id : claimTrips.split(",")) {
            Map<String, String> trip = trips.get(id);
            if (id.isEmpty() || trip == null || !(trip.get("driver").isEmpty() || user.equals(trip.get("driver")))) continue;
            trip.put("driver", user);
            if (action.equals("4")) {
                trip.put("status", "4");
                trip.put("pickedUpTime", "" + System.currentTimeMillis());
                trip.put("podName", name);
                trip.put("signature", sig);
                trip.put("sigWidth", width);
                trip.put("sigHeight", height);
            }
            touch(trip);
            good.append(id).append(",");
        }
        out.append("claimMessage=").append(good.length() == 0 ? "No trips claimed: " + claimTrips
                : (action.equals("4") ? "Picked up " : "Claimed ") + good).append("\n");
        out.append("claimGoodTrips=").append(good).append("\n");
    }

    String details(Map<String, String> query) {
        Map<String, String> driver = login(query);
        if (driver == null) return "tripId=-1\nerr=Login failed\n";
        StringBuilder out = new StringBuilder();
        for (String id : query.getOrDefault("trip", "").split(",")) {
            Map<String, String> trip = trips.get(id);
            if (trip == null) continue;
            out.append("tripId=").append(id).append("\n");
            for (String field : FIELDS) out.append(field).append("=").append(trip.getOrDefault(field, "")).append("\n");
        }
        return out.toString();
    }

    /** Stores the body under its id and ext headers, gunzipped or drawn from signature moves as asked. */
    String upload(HttpExchange ex, byte[] body) throws IOException {
        String id = ex.getRequestHeaders().getFirst("id"), ext = ex.getRequestHeaders().getFirst("ext");
        File file = new File(uploads, id + "." + ext);
        file.getParentFile().mkdirs();
        if ("true".equals(ex.getRequestHeaders().getFirst("gzip"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        if ("true".equals(ex.getRequestHeaders().getFirst("drawSigFromPoints"))) {
            BufferedImage image = new BufferedImage(Integer.parseInt(ex.getRequestHeaders().getFirst("w")),
                    Integer.parseInt(ex.getRequestHeaders().getFirst("h")), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(3));
            int lastX = 0, lastY = 0;
            for (String move : new String(body, StandardCharsets.UTF_8).split(",")) {
                String[] p = move.split(":");
                if (p.length != 3) continue;
                int x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
                if (!p[0].equals("0")) g.drawLine(lastX, lastY, x, y);
                lastX = x;
                lastY = y;
            }
            g.dispose();
            ImageIO.write(image, ext.equals("png") ? "png" : "jpg", file);
        } else {
            Files.write(file.toPath(), body);
        }
        return "OK\n";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/dispatch/dispatch-data.txt");
        File uploads = new File(args.length > 2 ? args[2] : "target/uploads");
        System.out.println("Dispatch stand-in on 127.0.0.1:" + new DispatchServer(data, uploads).start(port) + ", uploads in " + uploads);
    }
}
