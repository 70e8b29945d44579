/*
 * Stand-in for the operator backend (the server behind app.util.ApiUrls) and for the tracker
 * service (AuthRequester's /auth, MapsActivity's /tracker/attribute/<imei>, a position feed and its
 * websocket). State lives in memory, seeded from stubs/backend/data.json (or the file named by the
 * system property backend.data); every answer is computed from that state and the request, and
 * writes change it. Pushes it would send through FCM are recorded and printed.
 * Tests: Backend b = Backend.start(0); ... b.stop(). People: main [port] (default 8080).
 */
package backend;

import com.google.gson.*;
import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    static final String TOKEN_PUSH_TITLE = "Verification Token";
    /** GET paths ending in a parameter. */
    static final String[] GETS = {"api/startup/", "api/offline/startup/", "api/ticket/detail/", "api/ticket/pdf/",
            "api/busno/setup/", "api/busno/new/", "api/trip/staff/", "api/util/", "api/notifications/", "api/templates/",
            "api/tracker/buses/", "api/roleprofiles/", "api/contacts/", "tracker/attribute/", "images/"};
    final JsonObject d;
    final Map<String, List<byte[]>> images = new HashMap<>();
    final Random random = new Random();
    HttpServer http;
    ExecutorService pool;
    WebSocketServer ws;
    boolean verbose;

    Backend(JsonObject data) {
        d = data;
        for (String k : new String[]{"trips", "issued"}) if (!d.has(k)) d.add(k, new JsonObject());
    }

    public static Backend start(int port) {
        try {
            String file = System.getProperty("backend.data", "stubs/backend/data.json");
            Backend b = new Backend(JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject());
            b.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
            b.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            b.http.createContext("/", b::exchange);
            b.http.setExecutor(b.pool);
            b.http.start();
            CountDownLatch up = new CountDownLatch(1);
            b.ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1)) {
                public void onOpen(WebSocket c, ClientHandshake h) { }
                public void onClose(WebSocket c, int code, String reason, boolean remote) { }
                public void onMessage(WebSocket c, String m) { }
                public void onError(WebSocket c, Exception e) { if (c == null) up.countDown(); }
                public void onStart() { up.countDown(); }
            };
            b.ws.setReuseAddr(true);
            b.ws.start();
            up.await(10, TimeUnit.SECONDS);
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        b.verbose = true;
        System.out.println("Backend stand-in at " + b.url() + " (tracker websocket " + b.wsUrl() + "); Ctrl-C stops it");
        Thread.currentThread().join();
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public int wsPort() { return ws.getPort(); }

    public String wsUrl() { return "ws://127.0.0.1:" + wsPort() + "/tracker/socket"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try { ws.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---- for tests: the live state (data.json plus trips, tickets, cancellations, messages, pushes) ----

    public synchronized JsonObject state() { return d; }

    public synchronized String lastToken(String deviceId) { return s(obj(obj(d, "issued"), deviceId), "token"); }

    /** {to (user id), fcmToken (the device tokens it went to, comma-separated), title, body, sent_date, data (the FCM "message" text)} */
    public synchronized List<JsonObject> pushes() { return l(a("pushes")); }

    /** The trip as the trips list shows it; null when it doesn't run that day. */
    public synchronized JsonObject trip(String templateId, String date) { JsonObject t = trip(templateId + "_" + date); return t == null ? null : view(t); }

    public synchronized List<JsonObject> tickets() { return l(a("tickets")); }

    /** A position report, as POST /tracker/position takes it. */
    public synchronized JsonObject report(String imei, double lat, double lng, int course, int speed) {
        Object x = position(o("imeiNumber", imei, "lat", lat, "lng", lng, "course", course, "speed", speed));
        return x instanceof JsonObject ? (JsonObject) x : (JsonObject) ((Object[]) x)[1];
    }

    // ---- HTTP: an answer is a JsonObject (200), {code, JsonObject} or {code, type, bytes} ----

    void exchange(HttpExchange ex) throws IOException {
        Object r;
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", ""), type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) { r = route(ex.getRequestMethod(), path, body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"))); }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Object[]{500, r(0, "Server error: " + e)};
        }
        Object[] x = r instanceof Object[] ? (Object[]) r : new Object[]{200, r};
        if (x.length > 2) type = (String) x[1];
        byte[] out = x.length > 2 ? (byte[]) x[2] : x[1].toString().getBytes(UTF_8);
        if (verbose) System.out.println("[backend] " + ex.getRequestMethod() + " /" + path + " -> " + x[0]);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders((int) x[0], out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    Object route(String method, String path, byte[] raw, String type) throws Exception {
        if (type.startsWith("multipart/") && path.equals("api/templates/image")) return upload(type, raw);
        String text = new String(raw, UTF_8).trim(), key = path, arg = "";
        JsonObject q = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        if (method.equals("GET"))
            for (String pre : GETS) if (path.startsWith(pre)) { key = pre; arg = path.substring(pre.length()); break; }
        switch (key) {
            case "api/version": return d.has("maintenance") ? r(0, s(d, "maintenance")) : r(1, "", "version", s(d, "version"));
            case "api/register": return register(q);
            case "api/token/validate": return validateToken(q);
            case "api/operators": return r(1, "", "user", s(admin(), "contact_name"), "operators", operatorsOf(admin()));
            case "api/startup/": return startup(arg.split("/")[0]);
            case "api/trips": return trips(q);
            case "api/trip/lock": return lock(q);
            case "api/trip/seats": case "api/offline/startup/": {
                JsonObject t = trip(arg.isEmpty() ? s(q, "id") : arg);
                boolean offline = key.contains("offline");
                if (t == null) return r(offline ? 0 : "fail", "No such trip");
                return r(offline ? 1 : "success", "", "noOfColumn", s(tpl(t), "columns").length(), "seatLayout", layout(t));
            }
            case "api/book": return book(q);
            case "api/offline/book": return offlineBook(q);
            case "api/report/booked": {
                JsonObject t = trip(s(q, "id"));
                if (t == null) return r("fail", "No such trip");
                return r("success", "", "report", each("tickets", null, k -> s(k, "tripId").equals(s(t, "id")) && !seats(k).isEmpty() ? reportRow(k) : null));
            }
            case "api/ticket/detail/": {
                JsonObject k = find("tickets", arg);
                if (k == null) return r("fail", "No such ticket");
                JsonObject x = r("success", "", "detailStatus", n(k, "detailStatus"));
                for (String f : new String[]{"agent", "pickupPoint", "ticketNo", "passengerName", "phoneNo", "remark"}) x.addProperty(f, s(k, f));
                return x;
            }
            case "api/ticket/update": return updateTicket(q);
            case "api/ticket/seats": return moveSeats(q);
            case "api/ticket/message": return sendMTicket(q);
            case "api/ticket/pdf/": { JsonObject k = find("tickets", arg); return k == null ? new Object[]{404, r(0, "No such ticket")} : new Object[]{200, "application/pdf", pdf(k)}; }
            case "api/busno/setup/": case "api/busno/new/": {
                JsonArray list = each("busNos", arg, bn -> o("id", n(bn, "id"), "busno", plate(bn)));
                JsonObject x = r("success", "", "lotList", a("lots"), "zoneList", a("zones"), "vTypeList", a("vTypes"));
                if (key.contains("setup")) { x.addProperty("code", list.size() > 0 ? 1 : 2); x.add("busNoList", list); }
                return x;
            }
            case "api/busno/action": return busNoAction(q);
            case "api/trip/busno": return assignBusNo(q);
            case "api/datatype/list": return dataTypes(q);
            case "api/datatype/new": return newDataType(q);
            case "api/trip/update": return updateTrip(q);
            case "api/trip/staff/": {
                JsonObject t = trip(arg);
                return t == null ? r(0, "No such trip") : r(1, "", "detail", each("staff", null, v -> strs(t, "staff").contains(s(v, "id")) ? staffRow(v) : null));
            }
            case "api/staff/duty": return staffDuty(q);
            case "api/util/": return util(arg.replaceAll("/.*", ""), arg.replaceAll("^[^/]*/?", ""));
            case "api/opendate/add": return addOpenDateTicket(q);
            case "api/report/summary": return summary(q);
            case "api/report/cancel": return cancelReport(q);
            case "api/report/sms": {
                LocalDate from = day(s(q, "fromDate")), to = day(s(q, "toDate"));
                if (from == null || to == null) return r(0, "Pick both dates");
                return r(1, "", "detail", each("messages", s(q, "opId"), m -> within(s(m, "sentDate"), from, to) ? m : null));
            }
            case "api/remarks": return r(1, "", "detail", each("reviews", s(q, "opId"), v -> o("id", n(v, "id"), "review", s(v, "review"), "status", b(v, "status"))));
            case "api/remark/seen": {
                JsonObject v = find("reviews", s(q, "id"));
                if (v == null) return r(0, "No such review");
                v.addProperty("status", true);
                return r(1, "Marked as seen");
            }
            case "api/notifications/": {   // the admin logs in without a user id, so "" is the admin
                JsonObject u = arg.isEmpty() ? admin() : find("users", arg);
                if (u == null) return r(0, "No such user");
                JsonArray out = each("pushes", null, p -> s(p, "to").equals(s(u, "id")) && !s(p, "title").equals(TOKEN_PUSH_TITLE)
                        ? o("title", s(p, "title"), "sent_date", s(p, "sent_date"), "body", s(p, "body"), "success_status", b(p, "success_status")) : null);
                Collections.reverse(out.asList());
                return r(1, "", "detail", out);
            }
            case "api/templates/": return r(1, "", "templates", each("templates", arg, this::templateView));
            case "api/templates/extend": return extend(q);
            case "api/tracker/buses/": return r(1, "", "busList", each("busNos", arg, bn -> o("id", n(bn, "id"), "busNo", plate(bn), "trackingDeviceImei", s(bn, "imei"))));
            case "api/roleprofiles/": return r(1, "", "detail", each("roleProfiles", arg, p -> o("id", n(p, "id"), "name", s(p, "name"), "role", s(p, "role"))), "roles", a("roles"));
            case "api/roleprofile/action": return roleProfileAction(q);
            case "api/contacts/": return r(1, "", "detail", each("users", arg, u -> b(u, "admin") ? null : contact(u)));
            case "api/contacts/add": return saveContacts(q);
            case "auth": return new Object[]{401, o("message", "Licence sign-in refused")};   // a licence check: never granted
            case "tracker/attribute/": return obj(d, "positions").has(arg) ? o("result", attributes(arg)) : new Object[]{404, o("message", "Unknown tracking device " + arg)};
            case "tracker/position": return position(q);
            case "images/": {
                String[] p = arg.replace(".jpg", "").split("/");
                List<byte[]> list = images.getOrDefault(p[0], List.of());
                int i = p.length > 1 && p[1].matches("\\d+") ? Integer.parseInt(p[1]) - 1 : -1;
                return i < 0 || i >= list.size() ? new Object[]{404, r(0, "No such image")} : new Object[]{200, "image/jpeg", list.get(i)};
            }
            default: return new Object[]{404, r(0, "No such endpoint: " + method + " /" + path)};
        }
    }

    // ---- registration, login, operators ----

    JsonObject register(JsonObject q) {
        String dev = s(q, "mobileSrlNo"), number = s(q, "mobileNumber").trim(), fcm = s(q, "tokenId");
        JsonObject u = null;
        for (JsonObject x : l("users")) if (!number.isEmpty() && (number.equals(s(x, "mobile1")) || number.equals(s(x, "mobile2")))) u = x;
        if (dev.isEmpty() || u == null) return r("fail", dev.isEmpty() ? "This device has no id" : "The number " + number + " is not registered with any operator");
        if (b(u, "admin")) {
            bind(dev, u, fcm);
            return r("success", "Welcome, " + s(u, "contact_name"), "redirect_index", "1", "token_index", 0, "userType", "admin", "userId", n(u, "id"));
        }
        String token = String.format("%06d", random.nextInt(1_000_000));
        obj(d, "issued").add(dev, o("token", token, "userId", n(u, "id"), "fcm", fcm));
        send(u, fcm, TOKEN_PUSH_TITLE, new JsonPrimitive(token));
        return r("success", "A verification token was sent to this device", "redirect_index", "0", "token_index", 1);
    }

    JsonObject validateToken(JsonObject q) {
        String dev = s(q, "mobileSrlNo"), token = s(q, "token").trim();
        JsonObject issued = obj(obj(d, "issued"), dev), u = find("users", s(issued, "userId"));
        if (token.isEmpty()) return r("fail", "Enter the token");
        if (u == null) return r("fail", "No token was issued for this device; register first");
        if (!token.equals(s(issued, "token"))) return r("fail", "The token is not correct");
        bind(dev, u, s(issued, "fcm"));
        return r("success", "Welcome, " + s(u, "contact_name"), "userType", "staff", "userId", n(u, "id"));
    }

    void bind(String dev, JsonObject u, String fcm) {
        a("devices").asList().removeIf(x -> s(x.getAsJsonObject(), "id").equals(dev));
        a("devices").add(o("id", dev, "userId", n(u, "id"), "fcm", fcm));
    }

    JsonObject admin() {
        for (JsonObject u : l("users")) if (b(u, "admin")) return u;
        return null;
    }

    JsonObject devUser(String dev) { return find("users", s(find("devices", dev), "userId")); }

    JsonObject startup(String dev) {
        JsonObject x = find("devices", dev), u = devUser(dev);
        if (u == null) return r(0, "This device is not registered", "errorSubCode", x == null ? 1 : 2);
        return r(1, "", "user", s(u, "contact_name"), "operators", operatorsOf(u));
    }

    JsonArray operatorsOf(JsonObject u) {
        return each("operators", null, op -> b(u, "admin") || s(op, "id").equals(s(u, "op"))
                ? o("id", n(op, "id"), "name", s(op, "name"), "smsAuthorization", b(op, "smsAuthorization"), "admin", b(u, "admin"), "role", roles(u)) : null);
    }

    List<Integer> roles(JsonObject u) {
        List<Integer> out = new ArrayList<>();
        for (String id : b(u, "admin") ? strs(each("roles", null, x -> x.get("id")), null) : strs(find("roleProfiles", s(u, "roleProfileId")), "role"))
            if (id.matches("\\d+")) out.add(Integer.parseInt(id));
        return out;
    }

    // ---- trips ----

    JsonObject trips(JsonObject q) {
        JsonObject u = devUser(s(q, "mobileSrlNo"));
        LocalDate day = day(s(q, "date"));
        List<String> ops = strs(q, "idList");
        if (u == null) return r("fail", "This device is not registered", "code", 3);
        if (day == null || ops.isEmpty()) return r("fail", day == null ? "Not a date: " + s(q, "date") : "Pick an operator", "code", 1);
        JsonArray out = new JsonArray();
        for (JsonObject tp : l("templates")) {   // staff see their operator's trips on their routes
            boolean sees = b(u, "admin") || s(u, "op").equals(s(tp, "op")) && strs(u, "routeId").contains(s(tp, "route"));
            JsonObject t = sees && ops.contains(s(tp, "op")) ? trip(tp, day) : null;
            if (t != null) out.add(view(t));
        }
        return r("success", "", "trips", out, "agent", s(u, "contact_name"));
    }

    JsonObject trip(JsonObject tp, Object day) { return trip(s(tp, "id") + "_" + day); }

    /** The trip <templateId>_<yyyy-MM-dd>, made from its template when first asked for. */
    JsonObject trip(String id) {
        JsonObject all = obj(d, "trips"), t = obj(all, id);
        int k = id.lastIndexOf('_');
        if (t.size() > 0 || k < 0) return t.size() > 0 ? t : null;
        JsonObject tp = find("templates", id.substring(0, k));
        LocalDate day = day(id.substring(k + 1));
        if (tp == null || day == null || !runs(tp, day.toString()) || !id.endsWith(day.toString())) return null;
        t = o("id", id, "templateId", s(tp, "id"), "date", day.toString(), "isLocked", false, "busName", n(tp, "busName"),
                "busType", n(tp, "busType"), "busNoId", tp.has("busNoId") ? n(tp, "busNoId") : -1, "staff", tp.get("staff").deepCopy(), "seats", new JsonObject());
        all.add(id, t);
        JsonObject on = obj(tp, "online");   // seats customers bought online (shown as sold)
        if (on.size() > 0) {
            JsonObject sale = on.deepCopy();
            sale.addProperty("customer", true);
            sale.addProperty("amount", dbl(l(tp.getAsJsonArray("dropPoints")).get(0), "ticketPrice") * strs(on, "seats").size());
            addTicket(t, sale);
        }
        return t;
    }

    static List<String> seats(JsonObject ticket) { return strs(ticket, "seats"); }

    boolean runs(JsonObject tp, String day) { return b(tp, "daily") || strs(tp, "dates").contains(day); }

    JsonObject tpl(JsonObject t) { return find("templates", s(t, "templateId")); }

    /** TripsDTO: points and prices from the template, bus and staff from the trip ("operator" is the bus name: the app shows it as such). */
    JsonObject view(JsonObject t) {
        JsonObject tp = tpl(t), bn = find("busNos", s(t, "busNoId"));
        boolean multi = b(tp, "multiPrice");
        JsonArray pickups = new JsonArray(), drops = new JsonArray(), prices = new JsonArray();
        Set<String> fares = new LinkedHashSet<>();
        for (JsonObject p : l(tp.getAsJsonArray("pickupPoints")))
            pickups.add(o("id", pickups.size() + 1, "pointAddress", s(p, "point"), "time", s(p, "time"), "routeFlg", b(p, "routeFlg"), "price", dbl(p, "ticketPrice"),
                    "priceList", each(p.getAsJsonArray("ticketPriceList"), x -> price(s(x, "id"), s(x, "passengerType"), dbl(x, "ticketPrice")))));
        for (JsonObject p : l(tp.getAsJsonArray("dropPoints"))) {
            JsonArray list = each(p.getAsJsonArray("ticketPriceList"), x -> price(s(byKey(a("passengerTypes"), "detail", s(x, "passengerType")), "id"), s(x, "passengerType"), dbl(x, "price")));
            if (b(p, "endPoint") || prices.size() == 0) prices = multi ? list : new JsonArray();
            if (!multi && prices.size() == 0) prices.add(price("1", s(l("passengerTypes").get(0), "detail"), dbl(p, "ticketPrice")));
            fares.add(money(dbl(p, "ticketPrice")));
            drops.add(o("id", drops.size() + 1, "pointAddress", s(p, "point"), "price", dbl(p, "ticketPrice"), "endPoint", b(p, "endPoint"), "priceList", list));
        }
        int seats = 0;
        for (char c : s(tp, "columns").toCharArray()) if (c != '_') seats += n(tp, "rows");
        return o("id", s(t, "id"), "templateId", s(tp, "id"), "route", s(find("routes", s(tp, "route")), "name"), "busNo", bn == null ? "n/a" : plate(bn),
                "operator", s(find("busNames", s(t, "busName")), "name"), "busName", s(find("busNames", s(t, "busName")), "name"),
                "busType", s(find("vehicleTypes", s(t, "busType")), "name"), "departureTime", s(tp, "departureTime"), "date", s(t, "date"),
                "ticketPrice", String.join(",", fares), "faceImage", face(s(tp, "id")), "multiDetail", String.valueOf(multi), "bookedSeat", obj(t, "seats").size(),
                "totalSeat", seats, "isLocked", b(t, "isLocked"), "inputTypeCode", n(tp, "inputTypeCode"), "noOfColumn", s(tp, "columns").length(),
                "seatLayout", layout(t), "passengerDetail", each("passengerDetails", null, x -> strs(tp, "passengerDetailIdList").contains(s(x, "id")) ? x : null),
                "pickupPoint", pickups, "dropPoint", drops, "midPoint", new JsonArray(), "ticketPriceList", prices);
    }

    static JsonObject price(String id, String type, double rs) { return o("id", num(id), "passengerType", type, "priceInRs", money(rs), "priceInDollar", ""); }

    /** Rows x column pattern ("AB_CD", '_' a gap shown as "na"); seat = letter + row. */
    JsonArray layout(JsonObject t) {
        JsonObject tp = tpl(t);
        JsonArray out = new JsonArray();
        for (int row = 1; row <= n(tp, "rows"); row++)
            for (char c : s(tp, "columns").toCharArray()) {
                JsonObject k = c == '_' ? null : find("tickets", s(obj(t, "seats"), "" + c + row));
                out.add(o("displayName", c == '_' ? "na" : "" + c + row, "bookingStatus", k != null ? "Yes" : "No",
                        "bookedByCustomer", b(k, "customer") ? "Yes" : "No", "offlineBook", false));
            }
        return out;
    }

    /** Why the seats can't be taken (by that ticket), or null. */
    String seatProblem(JsonObject t, List<String> seats, String ticket) {
        List<String> taken = new ArrayList<>();
        for (String seat : seats) {
            if (seat.equals("na") || byKey(layout(t), "displayName", seat) == null) return "There is no seat " + seat + " on this bus";
            String owner = s(obj(t, "seats"), seat);
            if (!owner.isEmpty() && !owner.equals(ticket)) taken.add(seat);
        }
        return taken.isEmpty() ? null : "Seat " + csv(taken) + " is already booked";
    }

    /** Locking sends the chalani report (and a bus-number reminder when there is none). */
    JsonObject lock(JsonObject q) {
        JsonObject t = trip(s(q, "id"));
        if (t == null) return r("fail", "No such trip");
        boolean locked = !b(t, "isLocked");
        t.addProperty("isLocked", locked);
        if (locked) {
            JsonObject v = view(t), tp = tpl(t);
            Map<String, JsonObject> byIssuer = new LinkedHashMap<>();
            for (JsonObject k : l("tickets"))
                if (s(k, "tripId").equals(s(t, "id")) && !seats(k).isEmpty()) {
                    JsonObject g = byIssuer.computeIfAbsent(s(k, "issuedBy"), x -> o("issuedBy", x, "totalAmount", 0, "ticketCount", 0, "ticket", ""));
                    g.addProperty("totalAmount", money(dbl(g, "totalAmount") + dbl(k, "amount")));
                    g.addProperty("ticketCount", n(g, "ticketCount") + seats(k).size());
                    g.addProperty("ticket", (s(g, "ticket") + "," + csv(seats(k))).replaceFirst("^,", ""));
                }
            JsonObject base = o("id", s(t, "id"), "operatorId", n(tp, "op"), "busName", s(v, "busName"), "journey", s(v, "route"), "journeydate", s(t, "date"));
            if (n(t, "busNoId") < 0) alert(tp, "Add Bus No Remainder", base.deepCopy());
            base.addProperty("busNumber", s(v, "busNo"));
            base.add("chalaniDetail", json(byIssuer.values()));
            alert(tp, "Chalani Report", base);
        }
        return r("success", locked ? "The trip is locked" : "The trip is unlocked", "isLocked", locked);
    }

    // ---- bookings and tickets ----

    /** OPBookRequestDTO; price and discount per seat, or per-seat price ids; bookStatus 0 cancels. */
    JsonObject book(JsonObject q) {
        JsonObject t = trip(s(q, "id")), u = devUser(s(q, "mobileSrlNo")), basic = obj(q, "passengerBasicDetail");
        List<String> seats = strs(q, "seat");
        if (t == null || u == null || seats.isEmpty()) return r("fail", t == null ? "No such trip" : u == null ? "This device is not registered" : "Pick at least one seat");
        if (q.has("bookStatus") && n(q, "bookStatus") == 0) return cancel(t, u, seats, s(basic, "remark"));
        String problem = b(t, "isLocked") ? "This trip is locked; unlock it to book seats" : seatProblem(t, seats, null);
        if (problem != null) return r("fail", problem);
        JsonObject v = view(t), pick = find(v.getAsJsonArray("pickupPoint"), s(q, "pickupPointId")), drop = find(v.getAsJsonArray("dropPoint"), s(q, "dropPointId"));
        JsonArray prices = b(pick, "routeFlg") ? pick.getAsJsonArray("priceList") : drop != null ? drop.getAsJsonArray("priceList") : v.getAsJsonArray("ticketPriceList");
        JsonArray per = new JsonArray();
        int code = n(q, "inputTypeCode");   // the per-seat list is read under the key the trip's input type picks
        String key = code == 2 ? "passengerTypeDetail" : code == 3 ? "passengerPriceDetail" : "passengerFullDetail";
        if (q.has(key)) per = q.getAsJsonArray(key);
        double sum = 0;
        List<String> types = new ArrayList<>(), names = new ArrayList<>();
        for (JsonObject p : l(per)) {
            JsonObject pr = find(prices, s(p, "id"));
            if (pr != null) { sum += dbl(pr, "priceInRs"); types.add(s(pr, "passengerType")); }
            if (!s(p, "name").isEmpty()) names.add(s(p, "name"));
        }
        double amount = (types.size() == seats.size() ? sum : dbl(q, "priceDefined") * seats.size()) - dbl(q, "discount") * seats.size();
        JsonObject k = addTicket(t, o("seats", seats, "passengerName", s(basic, "passengerName").isEmpty() ? String.join(", ", names) : s(basic, "passengerName"),
                "phoneNo", s(basic, "phoneNo"), "pickupPoint", s(pick, "pointAddress"), "dropPoint", s(drop, "pointAddress"), "agent", s(basic, "agent"),
                "ticketNo", s(basic, "ticketNo"), "remark", s(basic, "remark"), "passengerType", String.join(", ", types), "amount", amount,
                "discount", dbl(q, "discount"), "issuedBy", s(u, "contact_name"), "userId", n(u, "id"), "detailStatus", q.has("detailStatus") ? n(q, "detailStatus") : 2, "detail", per));
        return r("success", "Ticket " + s(k, "id") + " booked: seat " + csv(seats), "ticketId", s(k, "id"), "trip", view(t));
    }

    /** Needs the role "Cancel Any Seat", or "Cancel Own Seat" for one's own tickets. */
    JsonObject cancel(JsonObject t, JsonObject u, List<String> seats, String reason) {
        List<String> roles = strs(o("r", roles(u)), "r"), any = List.of(), own = List.of();
        for (JsonObject x : l("roles")) if (s(x, "name").startsWith("Cancel ")) { if (s(x, "name").contains("Any")) any = List.of(s(x, "id")); else own = List.of(s(x, "id")); }
        Map<String, List<String>> byTicket = new LinkedHashMap<>();
        for (String seat : seats) {
            JsonObject k = find("tickets", s(obj(t, "seats"), seat));
            if (k == null) return r("fail", "Seat " + seat + " is not booked");
            if (!roles.containsAll(any) && !(roles.containsAll(own) && s(k, "userId").equals(s(u, "id")))) return r("fail", "You may not cancel seat " + seat);
            byTicket.computeIfAbsent(s(k, "id"), x -> new ArrayList<>()).add(seat);
        }
        byTicket.forEach((id, gone) -> {
            JsonObject k = find("tickets", id);
            List<String> left = seats(k);
            double part = dbl(k, "amount") * gone.size() / left.size();
            left.removeAll(gone);
            k.add("seats", json(left));
            k.addProperty("amount", dbl(k, "amount") - part);
            for (String seat : gone) obj(t, "seats").remove(seat);
            a("cancellations").add(o("op", s(k, "op"), "ticketId", id, "ticketNo", s(k, "ticketNo"), "seat", csv(gone), "passenger", s(reportRow(k), "passenger"),
                    "bookedBy", s(k, "issuedBy"), "canceledBy", s(u, "contact_name"), "canceledReason", reason, "issuedDate", s(k, "issuedDate"),
                    "cancelDate", now(), "tripDate", s(k, "tripDate"), "totalAmt", (int) Math.round(part)));
        });
        return r("success", "Cancelled seat " + csv(seats), "trip", view(t));
    }

    /** Records a ticket with the next serial number and alerts the operator. */
    JsonObject addTicket(JsonObject t, JsonObject k) {
        int serial = d.has("nextTicket") ? n(d, "nextTicket") : 100001;
        JsonObject tp = tpl(t);
        d.addProperty("nextTicket", serial + 1);
        for (Object[] f : new Object[][]{{"id", "" + serial}, {"tripId", s(t, "id")}, {"op", s(tp, "op")}, {"tripDate", s(t, "date")}, {"issuedDate", now()}}) k.add((String) f[0], json(f[1]));
        for (String seat : seats(k)) obj(t, "seats").addProperty(seat, "" + serial);
        a("tickets").add(k);
        JsonObject v = view(t);
        if (!b(k, "customer"))
            alert(tp, "Ticket Issuance Alert", o("bus", s(v, "busName") + " (" + s(v, "busNo") + ")", "journey", s(v, "route"), "journeydate", s(t, "date"),
                    "name", s(k, "passengerName"), "phone", s(k, "phoneNo"), "seats", csv(seats(k)), "pickuppoint", s(k, "pickupPoint")));
        return k;
    }

    /** OfflineTransactionDTO: all or nothing. */
    JsonObject offlineBook(JsonObject q) {
        JsonObject t = trip(s(q, "id")), u = devUser(s(q, "mobileSrlNo"));
        List<JsonObject> sales = l(q.getAsJsonArray("passengerDetail"));
        List<String> all = new ArrayList<>();
        for (JsonObject p : sales) all.addAll(strs(p, "seat"));
        String problem = t == null ? "No such trip" : u == null ? "This device is not registered" : all.isEmpty() ? "There are no bookings to upload" : seatProblem(t, all, null);
        if (problem != null) return r("fail", problem + "; nothing was uploaded");
        for (JsonObject p : sales)
            addTicket(t, o("seats", strs(p, "seat"), "passengerName", s(p, "name"), "phoneNo", s(p, "contactNumber"), "dropPoint", s(p, "dropPoint"),
                    "amount", (dbl(p, "price") - dbl(p, "discount")) * strs(p, "seat").size(), "discount", dbl(p, "discount"),
                    "issuedBy", s(u, "contact_name"), "userId", n(u, "id"), "offline", true, "detailStatus", 2));
        return r("success", sales.size() + " offline bookings uploaded (" + all.size() + " seats)");
    }

    JsonObject reportRow(JsonObject k) {
        return o("seat", csv(seats(k)), "bookedBy", s(k, "agent").isEmpty() ? s(k, "issuedBy") : s(k, "agent"),
                "passenger", s(k, "passengerName") + (s(k, "phoneNo").isEmpty() ? "" : " - " + s(k, "phoneNo")), "pickupPoint", s(k, "pickupPoint"),
                "passengerType", s(k, "passengerType"), "ticketId", s(k, "id"), "remark", s(k, "remark"), "issuedDate", s(k, "issuedDate"),
                "totalAmt", money(dbl(k, "amount")), "esewaFlg", b(k, "customer"));
    }

    JsonObject updateTicket(JsonObject q) {
        JsonObject k = find("tickets", s(q, "ticketSrlNo"));
        if (k == null || !s(q, "phoneNo").matches("[+0-9-]{7,16}|")) return r("fail", k == null ? "No such ticket" : "Not a phone number: " + s(q, "phoneNo"));
        for (String f : new String[]{"remark", "agent", "ticketNo", "pickupPoint", "phoneNo", "passengerName", "detailStatus"}) if (q.has(f)) k.add(f, q.get(f));
        return r("success", "Ticket " + s(k, "id") + " updated");
    }

    /** The ticket gets these seats; the amount follows the seat count. */
    JsonObject moveSeats(JsonObject q) {
        JsonObject k = find("tickets", s(q, "ticketSrlNo")), t = trip(s(k, "tripId"));
        List<String> seats = strs(q, "seat"), old = seats(k);
        String problem = k == null ? "No such ticket" : seats.isEmpty() ? "Pick at least one seat" : seatProblem(t, seats, s(k, "id"));
        if (problem != null) return r("fail", problem);
        for (String seat : old) obj(t, "seats").remove(seat);
        for (String seat : seats) obj(t, "seats").addProperty(seat, s(k, "id"));
        if (!old.isEmpty()) k.addProperty("amount", dbl(k, "amount") * seats.size() / old.size());
        k.add("seats", json(seats));
        return r("success", "Ticket " + s(k, "id") + " now has seat " + csv(seats));
    }

    /** The m-ticket SMS (channel 1), kept for the SMS report. */
    JsonObject sendMTicket(JsonObject q) {
        JsonObject k = find("tickets", s(q, "ticketSrlNo")), op = find("operators", s(k, "op"));
        String problem = n(q, "actionIndex") != 1 ? "Unknown message channel " + s(q, "actionIndex") : k == null || seats(k).isEmpty() ? "No such ticket"
                : s(k, "phoneNo").isEmpty() ? "This ticket has no phone number" : !b(op, "smsAuthorization") ? s(op, "name") + " may not send SMS" : null;
        if (problem != null) return r(0, problem);
        JsonObject v = view(trip(s(k, "tripId")));
        String text = s(op, "name") + " ticket " + s(k, "id") + ": " + s(v, "route") + " " + s(k, "tripDate") + " " + s(v, "departureTime")
                + ", seat " + csv(seats(k)) + ", bus " + s(v, "busNo") + ", Rs " + money(dbl(k, "amount"));
        a("messages").add(o("op", s(k, "op"), "ticketId", s(k, "id"), "messageType", "Customer mTicket", "receipent", s(k, "phoneNo"), "sentDate", now(), "sentMessage", text));
        System.out.println("[backend] SMS to " + s(k, "phoneNo") + ": " + text);
        return r(1, "The m-Ticket was sent to " + s(k, "phoneNo"));
    }

    byte[] pdf(JsonObject k) throws Exception {
        JsonObject v = view(trip(s(k, "tripId")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A5);
        PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph(s(find("operators", s(k, "op")), "name"), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16)));
        doc.add(new Paragraph("Ticket " + s(k, "id") + (seats(k).isEmpty() ? " (cancelled)" : "") + "\n\n"));
        PdfPTable table = new PdfPTable(2);
        for (String cell : new String[]{"Route", s(v, "route"), "Trip date", s(k, "tripDate"), "Departure", s(v, "departureTime"),
                "Bus", s(v, "busName") + " (" + s(v, "busType") + ")", "Bus number", s(v, "busNo"), "Seats", csv(seats(k)),
                "Passenger", s(k, "passengerName"), "Phone", s(k, "phoneNo"), "Pickup", s(k, "pickupPoint"), "Drop", s(k, "dropPoint"),
                "Passenger type", s(k, "passengerType"), "Amount", "Rs " + money(dbl(k, "amount")), "Issued by", s(k, "issuedBy"), "Issued on", s(k, "issuedDate")})
            table.addCell(cell);
        doc.add(table);
        doc.close();
        return out.toByteArray();
    }

    // ---- bus numbers, bus names, vehicle types, staff ----

    String plate(JsonObject bn) {
        return s(find("zones", s(bn, "zoneId")), "code") + " " + s(find("lots", s(bn, "lotId")), "code") + " " + s(find("vTypes", s(bn, "vTypeId")), "code") + " " + s(bn, "number");
    }

    /** actionIndex 1 add, 2 edit, 3 delete; plates ("Ba 2 Kha 1234") are unique. */
    JsonObject busNoAction(JsonObject q) {
        int action = n(q, "actionIndex");
        JsonObject bn = action == 1 ? o("id", nextId("busNos"), "op", n(q, "operatorId"), "imei", "") : find("busNos", s(q, "busMasterId"));
        if (action < 1 || action > 3 || bn == null) return r("fail", bn == null ? "No such bus number" : "Unknown action " + action);
        if (action == 3) {
            a("busNos").remove(bn);
            List<JsonObject> holders = l("templates");
            for (Map.Entry<String, JsonElement> e : obj(d, "trips").entrySet()) holders.add(e.getValue().getAsJsonObject());
            for (JsonObject x : holders) if (s(x, "busNoId").equals(s(bn, "id"))) x.addProperty("busNoId", -1);
            return r("success", "Bus number " + plate(bn) + " removed");
        }
        JsonObject plate = o("lotId", n(q, "lotId"), "zoneId", n(q, "zoneId"), "vTypeId", n(q, "vTypeId"), "number", s(q, "busNo").trim());
        if (s(plate, "number").isEmpty()) return r("fail", "Enter the bus number");
        if (find("lots", s(q, "lotId")) == null || find("zones", s(q, "zoneId")) == null || find("vTypes", s(q, "vTypeId")) == null) return r("fail", "Pick the lot, the zone and the vehicle type");
        for (JsonObject x : l("busNos")) if (x != bn && plate(x).equalsIgnoreCase(plate(plate))) return r("fail", "Bus number " + plate(plate) + " already exists");
        for (String f : plate.keySet()) bn.add(f, plate.get(f));
        if (action == 1) a("busNos").add(bn);
        return r("success", "Bus number " + plate(bn) + (action == 1 ? " added" : " updated"), "id", n(bn, "id"));
    }

    /** "fail" when another trip that day has the bus number. */
    JsonObject assignBusNo(JsonObject q) {
        JsonObject t = trip(s(q, "tripId")), bn = find("busNos", s(q, "busNoId"));
        if (t == null || bn == null) return r("error", t == null ? "No such trip" : "No such bus number");
        for (JsonObject tp : l("templates")) {
            JsonObject other = trip(tp, s(t, "date"));
            if (other != null && other != t && s(other, "busNoId").equals(s(bn, "id")))
                return r("fail", "Bus number " + plate(bn) + " already runs " + s(view(other), "route") + " at " + s(tp, "departureTime") + " that day");
        }
        t.addProperty("busNoId", n(bn, "id"));
        return r("success", "Bus number " + plate(bn) + " set for this trip");
    }

    /** A trip, or a template (ExtendTripActivity sends template ids). */
    JsonObject target(String id) { JsonObject t = trip(id); return t != null ? t : find("templates", id); }

    String opOf(JsonObject target) { return target.has("op") ? s(target, "op") : s(tpl(target), "op"); }

    /** typeId 1 bus names, 2 vehicle types, 3 staff types, 4 staff. */
    JsonObject dataTypes(JsonObject q) {
        JsonObject x = target(s(q, "tripId"));
        int type = n(q, "typeId");
        if (x == null || type < 1 || type > 4) return r(0, x == null ? "No such trip" : "Unknown type " + type);
        if (type == 3) return r(1, "", "detail", a("staffTypes"));
        return r(1, "", "detail", each(new String[]{"busNames", "vehicleTypes", "", "staff"}[type - 1], opOf(x),
                v -> type == 4 ? staffRow(v) : o("id", n(v, "id"), "detail", s(v, "name"), "amenities", v.get("amenities"))));
    }

    JsonObject staffRow(JsonObject v) { return o("id", n(v, "id"), "name", s(v, "name"), "phoneNo", s(v, "phoneNo"), "staffTypeId", n(v, "staffTypeId")); }

    /** Adds a bus name, vehicle type or staff member and gives it to the trip. */
    JsonObject newDataType(JsonObject q) {
        JsonElement e = q.get("detail");
        JsonObject x = target(s(q, "tripId")), detail = e != null && e.isJsonObject() ? e.getAsJsonObject() : o("name", s(q, "detail"));
        int type = n(q, "typeId");
        String name = s(detail, "name").trim(), coll = type == 1 ? "busNames" : type == 2 ? "vehicleTypes" : type == 4 ? "staff" : null;
        String problem = x == null ? "No such trip" : coll == null ? "Unknown type " + type : name.isEmpty() ? "Enter a name"
                : type == 4 && find("staffTypes", s(detail, "staffTypeId")) == null ? "Pick a staff type" : null;
        if (problem != null) return r(0, problem);
        JsonObject v = o("id", nextId(coll), "op", num(opOf(x)), "name", name);
        for (JsonObject y : l(coll)) if (type != 4 && s(y, "op").equals(s(v, "op")) && s(y, "name").equalsIgnoreCase(name)) return r(0, name + " already exists");
        if (type == 2) v.add("amenities", detail.has("amenities") ? detail.get("amenities") : new JsonArray());
        if (type == 4) { v.addProperty("phoneNo", s(detail, "phoneNo")); v.addProperty("staffTypeId", n(detail, "staffTypeId")); x.getAsJsonArray("staff").add(n(v, "id")); }
        else x.addProperty(type == 1 ? "busName" : "busType", n(v, "id"));
        a(coll).add(v);
        return r(1, name + " added", "id", n(v, "id"), "detail", name);
    }

    /** changesDetail: typeId 1/2 + detailIdSingle, or 4 + detailId [..] (adds staff). */
    JsonObject updateTrip(JsonObject q) {
        JsonObject x = target(s(q, "tripId"));
        if (x == null) return r(0, "No such trip");
        List<String> done = new ArrayList<>();
        for (JsonObject c : l(q.getAsJsonArray("changesDetail"))) {
            int type = n(c, "typeId");
            List<String> ids = type == 4 ? strs(c, "detailId") : List.of(s(c, "detailIdSingle"));
            String coll = type == 1 ? "busNames" : type == 2 ? "vehicleTypes" : type == 4 ? "staff" : null;
            for (String id : ids) if (coll == null || find(coll, id) == null) return r(0, coll == null ? "Unknown type " + type : "No such entry " + id);
            for (String id : ids) {
                if (type != 4) x.addProperty(type == 1 ? "busName" : "busType", num(id));
                else if (!strs(x, "staff").contains(id)) x.getAsJsonArray("staff").add(num(id));
                done.add(s(find(coll, id), "name"));
            }
        }
        return r(1, "Updated: " + String.join(", ", done));
    }

    /** Trips with staff that day. */
    JsonObject staffDuty(JsonObject q) {
        LocalDate day = day(s(q, "date"));
        if (day == null) return r(0, "Not a date: " + s(q, "date"));
        return r(1, "", "detail", each("templates", s(q, "operatorId"), tp -> {
            JsonObject t = trip(tp, day), v = t == null ? null : view(t);
            return t == null || strs(t, "staff").isEmpty() ? null : o("busName", s(v, "busName"), "route", s(v, "route"), "depTime", s(v, "departureTime"),
                    "busType", s(v, "busType"), "busNo", s(v, "busNo"), "staffDetail", each("staff", null, st -> strs(t, "staff").contains(s(st, "id"))
                            ? o("name", s(st, "name"), "phoneNo", s(st, "phoneNo"), "designation", s(find("staffTypes", s(st, "staffTypeId")), "detail")) : null));
        }));
    }

    // ---- lists, open-date tickets, reports ----

    /** ViewPermission: 1 open-date tickets, 2 agents, 3 routes, 4 passenger types, 5 detail fields. */
    JsonObject util(String kind, String op) {
        switch (kind) {
            case "1": return r(1, "", "detail", each("openTickets", op, x -> x));
            case "2": case "3": return r(1, "", "detail", each(kind.equals("2") ? "agents" : "routes", op, x -> o("id", n(x, "id"), "detail", s(x, "name"))));
            case "4": case "5": return r(1, "", "detail", a(kind.equals("4") ? "passengerTypes" : "passengerDetails"));
            default: return r(0, "Unknown list " + kind);
        }
    }

    JsonObject addOpenDateTicket(JsonObject q) {
        JsonObject route = find("routes", s(q, "routeId")), agent = find("agents", s(q, "agentId"));
        String op = s(q, "operatorId"), name = s(q, "passengerName").trim();
        String problem = !s(route, "op").equals(op) ? "Pick a route" : n(q, "agentId") > 0 && !s(agent, "op").equals(op) ? "Pick an agent"
                : name.isEmpty() ? "Enter the passenger's name" : n(q, "noOfSeat") < 1 ? "Enter the number of seats" : day(s(q, "tripDate")) == null ? "Pick the date" : null;
        if (problem != null) return r("fail", problem);
        JsonObject x = o("id", nextId("openTickets"), "op", n(q, "operatorId"), "routeId", n(route, "id"), "route", s(route, "name"), "agentId", n(q, "agentId"),
                "agent", s(agent, "name"), "seatNo", s(q, "seatNo"), "noOfSeat", n(q, "noOfSeat"), "passengerName", name, "contactNumber", s(q, "contactNumber"),
                "tripDate", s(q, "tripDate"), "issuedDate", now());
        a("openTickets").add(x);
        return r("success", "Open-date ticket " + s(x, "id") + ": " + name + ", " + s(x, "noOfSeat") + " seat(s), " + s(x, "route"));
    }

    /** One row per trip and issuer. */
    JsonObject summary(JsonObject q) {
        LocalDate from = day(s(q, "fromDate")), to = day(s(q, "toDate"));
        if (from == null || to == null) return r(0, "Pick both dates");
        Map<String, JsonObject> rows = new TreeMap<>();
        for (JsonObject k : l("tickets")) {
            if (!s(k, "op").equals(s(q, "opId")) || seats(k).isEmpty() || !within(s(k, "tripDate"), from, to)) continue;
            JsonObject v = view(trip(s(k, "tripId"))), row = rows.computeIfAbsent(s(k, "tripId") + "|" + s(k, "issuedBy"), x -> o("busNo", s(v, "busNo"),
                    "issued_by", s(k, "issuedBy"), "route", s(v, "route"), "trip_date", s(k, "tripDate"), "total_amt", 0, "total_tkt", 0));
            row.addProperty("total_amt", n(row, "total_amt") + (int) Math.round(dbl(k, "amount")));
            row.addProperty("total_tkt", n(row, "total_tkt") + seats(k).size());
        }
        return r(1, "", "detail", json(rows.values()));
    }

    /** detailStatus 1 all, 2 by cancel date, 3 by issue date. */
    JsonObject cancelReport(JsonObject q) {
        int kind = n(q, "detailStatus");
        LocalDate from = day(s(q, "fromDate")), to = day(s(q, "toDate"));
        if (kind > 1 && (from == null || to == null)) return r("fail", "Pick both dates");
        return r("success", "", "report", each("cancellations", s(q, "operatorId"), c -> kind <= 1 || within(s(c, kind == 2 ? "cancelDate" : "issuedDate"), from, to) ? c : null));
    }

    // ---- templates, pictures, extending trips ----

    /** TripTemplateDTO; a daily template lists the next 7 days. */
    JsonObject templateView(JsonObject tp) {
        JsonArray dates = new JsonArray();
        String today = LocalDate.now().toString();
        List<String> days = new ArrayList<>();
        for (int i = 0; i < 7 && b(tp, "daily"); i++) days.add(LocalDate.now().plusDays(i).toString());
        for (String x : new TreeSet<>(strs(tp, "dates"))) if (x.compareTo(today) >= 0) days.add(x);
        int free = 0;
        for (String x : days) {
            boolean open = !b(obj(obj(d, "trips"), s(tp, "id") + "_" + x), "isLocked");
            free += open ? 1 : 0;
            dates.add(o("date", x, "available", open));
        }
        JsonObject x = o("templateId", s(tp, "id"), "availableTripsCount", free, "tripAvailableDates", dates, "faceImage", face(s(tp, "id")));
        String[][] refs = {{"route", "routes"}, {"busName", "busNames"}, {"busType", "vehicleTypes"}};
        for (String[] ref : refs) { JsonObject y = find(ref[1], s(tp, ref[0])); x.add(ref[0], o("id", n(y, "id"), "name", s(y, "name"))); }
        for (String f : new String[]{"departureTime", "departureStation", "destinationStation", "subDescription", "shift", "multiPrice", "inputTypeCode",
                "passengerDetailIdList", "pickupPoints", "dropPoints"}) x.add(f, tp.get(f));
        return x;
    }

    String face(String templateId) {
        int count = images.getOrDefault(templateId, List.of()).size();
        return count == 0 ? "" : url() + "images/" + templateId + "/" + count + ".jpg";
    }

    /** The "file" part, image.<templateId>.jpg, is kept with the template. */
    Object upload(String type, byte[] raw) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        for (String part : bm.find() ? new String(raw, ISO_8859_1).split(Pattern.quote("--" + bm.group(1))) : new String[0]) {
            int head = part.indexOf("\r\n\r\n");
            Matcher fm = Pattern.compile("name=\"file\";\\s*filename=\"image\\.(.*)\\.jpg\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!fm.find()) continue;
            JsonObject tp = find("templates", fm.group(1));
            byte[] bytes = part.substring(head + 4).replaceFirst("\r\n\\z", "").getBytes(ISO_8859_1);
            if (tp == null || bytes.length == 0) return r(0, tp == null ? "No trip template " + fm.group(1) : "The picture is empty");
            images.computeIfAbsent(s(tp, "id"), y -> new ArrayList<>()).add(bytes);
            return r(1, "Picture saved for " + s(find("routes", s(tp, "route")), "name") + " at " + s(tp, "departureTime"), "url", face(s(tp, "id")));
        }
        return r(0, "No \"file\" part named image.<template>.jpg in the upload");
    }

    /** TripTemplateDTO + operatorId: new details, and trips fromDate..toDate. */
    JsonObject extend(JsonObject q) {
        JsonObject tp = find("templates", s(q, "templateId"));
        LocalDate from = day(s(q, "fromDate")), to = day(s(q, "toDate"));
        String problem = tp == null || !s(tp, "op").equals(s(q, "operatorId")) ? "No such trip template for this operator" : from == null || to == null ? "Pick both dates"
                : from.isAfter(to) ? "The from date " + from + " is after the to date " + to : from.isBefore(LocalDate.now()) ? "Trips can't be added for past dates" : null;
        if (problem != null) return r(0, problem);
        for (String f : new String[]{"departureTime", "departureStation", "destinationStation", "subDescription", "shift", "multiPrice", "passengerDetailIdList", "pickupPoints", "dropPoints"})
            if (q.has(f) && !q.get(f).isJsonNull()) tp.add(f, q.get(f));
        for (String f : new String[]{"busName", "busType"}) if (find(f.equals("busName") ? "busNames" : "vehicleTypes", s(obj(q, f), "id")) != null) tp.addProperty(f, n(obj(q, f), "id"));
        if (!tp.has("dates")) tp.add("dates", new JsonArray());
        int added = 0;
        for (LocalDate x = from; !x.isAfter(to); x = x.plusDays(1)) if (!runs(tp, x.toString())) { tp.getAsJsonArray("dates").add(x.toString()); added++; }
        return r(1, added + " trips added from " + from + " to " + to);
    }

    // ---- users and role profiles ----

    /** actionIndex 1 add, 2 update, 3 delete; roleId "3,7" or "". */
    JsonObject roleProfileAction(JsonObject q) {
        int action = n(q, "actionIndex");
        JsonObject p = action == 1 ? o("id", nextId("roleProfiles"), "op", n(q, "operatorId")) : find("roleProfiles", s(q, "id"));
        List<String> ids = strs(o("r", s(q, "roleId").replace(" ", "")), "r");
        String problem = action < 1 || action > 3 || p == null ? "No such role profile" : action == 3 ? null : s(q, "roleName").trim().isEmpty() ? "Enter the profile's name" : null;
        for (String id : action == 3 ? List.<String>of() : ids) if (find("roles", id) == null) problem = "No such role " + id;
        if (problem != null) return r(0, problem);
        if (action == 3) { a("roleProfiles").remove(p); return r(1, "Role profile " + s(p, "name") + " deleted"); }
        p.addProperty("name", s(q, "roleName").trim());
        p.addProperty("role", csv(new ArrayList<>(new LinkedHashSet<>(ids))));
        if (action == 1) a("roleProfiles").add(p);
        return r(1, "Role profile " + s(p, "name") + " saved", "id", n(p, "id"));
    }

    JsonObject contact(JsonObject u) {
        return o("id", n(u, "id"), "contact_name", s(u, "contact_name"), "mobile1", s(u, "mobile1"), "mobile2", s(u, "mobile2"), "roleProfileId", n(u, "roleProfileId"), "routeId", u.get("routeId"));
    }

    /** Adds (no id) or edits users. */
    JsonObject saveContacts(JsonObject q) {
        List<String> names = new ArrayList<>();
        for (JsonObject c : l(q.getAsJsonArray("contactDetail"))) {
            JsonObject u = c.has("id") ? find("users", s(c, "id")) : o("id", nextId("users"), "op", n(q, "opId"));
            JsonArray routes = new JsonArray();
            for (String id : strs(c, "routeId")) if (u != null && s(find("routes", id), "op").equals(s(u, "op"))) routes.add(num(id));
            String problem = u == null || b(u, "admin") ? "No such user " + s(c, "id") : s(c, "contact_name").trim().isEmpty() || s(c, "mobile1").trim().isEmpty()
                    ? "Enter the name and the phone number" : routes.isEmpty() ? "Pick at least one route"
                    : n(c, "roleProfileId") > 0 && find("roleProfiles", s(c, "roleProfileId")) == null ? "No such role profile" : null;
            if (problem != null) return r(0, problem);
            for (String f : new String[]{"contact_name", "mobile1", "mobile2"}) u.addProperty(f, s(c, f).trim());
            u.addProperty("roleProfileId", n(c, "roleProfileId"));
            u.add("routeId", routes);
            if (!c.has("id")) a("users").add(u);
            names.add(s(u, "contact_name"));
        }
        return r(1, "Saved " + String.join(", ", names));
    }

    // ---- pushes ----

    /** To the admin and the operator's users on the route, on every device bound to them. */
    void alert(JsonObject tp, String title, JsonObject body) {
        for (JsonObject u : l("users"))
            if (b(u, "admin") || s(u, "op").equals(s(tp, "op")) && (!tp.has("route") || strs(u, "routeId").contains(s(tp, "route")))) {
                List<String> fcms = new ArrayList<>();
                for (JsonObject dev : l("devices")) if (s(dev, "userId").equals(s(u, "id")) && !s(dev, "fcm").isEmpty()) fcms.add(s(dev, "fcm"));
                send(u, String.join(",", fcms), title, body);
            }
    }

    /** The FCM data key "message" = {title, type, message, send_date, image}. */
    void send(JsonObject u, String fcm, String title, JsonElement body) {
        String now = now(), data = o("title", title, "type", title, "message", body, "send_date", now, "image", "").toString();
        a("pushes").add(o("to", n(u, "id"), "fcmToken", fcm, "title", title, "body", body.isJsonPrimitive() ? body.getAsString() : body.toString(),
                "sent_date", now, "success_status", !fcm.isEmpty(), "data", data));
        System.out.println("[backend] push to " + s(u, "contact_name") + " (" + (fcm.isEmpty() ? "no FCM token" : fcm) + "): " + data);
    }

    // ---- tracker ----

    JsonObject attributes(String imei) {
        JsonObject p = obj(obj(d, "positions"), imei), bus = byKey(a("busNos"), "imei", imei);
        return o("imeiNumber", imei, "lat", dbl(p, "lat"), "lng", dbl(p, "lng"), "course", n(p, "course"), "speed", n(p, "speed"), "address", s(p, "address"),
                "positioned", true, "latDirection", dbl(p, "lat") < 0 ? "S" : "N", "lngDirection", dbl(p, "lng") < 0 ? "W" : "E", "modelNumber", s(p, "model"),
                "trackerName", bus == null ? imei : plate(bus), "trackerId", s(bus, "id"), "systemTime", now(), "trackerTime", p.has("time") ? s(p, "time") : now());
    }

    /** {imeiNumber, lat, lng, course, speed, address?}, sent on to the websocket clients. */
    Object position(JsonObject q) {
        String imei = s(q, "imeiNumber");
        if (imei.isEmpty() || !obj(d, "positions").has(imei) && byKey(a("busNos"), "imei", imei) == null) return new Object[]{404, o("message", "Unknown tracking device " + imei)};
        if (!q.has("lat") || !q.has("lng")) return new Object[]{400, o("message", "A position needs lat and lng")};
        JsonObject p = obj(obj(d, "positions"), imei);
        for (String f : new String[]{"lat", "lng", "course", "speed", "address"}) if (q.has(f)) p.add(f, q.get(f));
        p.addProperty("time", now());
        obj(d, "positions").add(imei, p);
        ws.broadcast(attributes(imei).toString());
        return r(1, "Position of " + imei + " sent to " + ws.getConnections().size() + " websocket client(s)");
    }

    // ---- JSON helpers ----

    /** An object of keys and values (null values left out). */
    static JsonObject o(Object... kv) {
        JsonObject x = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) x.add((String) kv[i], json(kv[i + 1]));
        return x;
    }

    static JsonElement json(Object v) {
        return v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v instanceof Collection ? new Gson().toJsonTree(v) : new JsonPrimitive(v.toString());
    }

    /** status (1/0 or "success"/"fail", as the caller reads it), message, more keys and values. */
    static JsonObject r(Object status, String message, Object... kv) {
        JsonObject x = o(kv);
        x.add("status", json(status));
        x.addProperty("message", message);
        return x;
    }

    static String s(JsonObject x, String k) {
        JsonElement e = x == null ? null : x.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int n(JsonObject x, String k) { return num(s(x, k)); }

    static int num(String text) { try { return (int) Double.parseDouble(text.trim()); } catch (NumberFormatException e) { return -1; } }

    static double dbl(JsonObject x, String k) { try { return Double.parseDouble(s(x, k).trim()); } catch (NumberFormatException e) { return 0; } }

    static boolean b(JsonObject x, String k) { return s(x, k).equalsIgnoreCase("true"); }

    static String money(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    static String csv(List<String> list) { return String.join(",", list); }

    /** An array (k null: x itself) or a "3,7" string, as strings. */
    static List<String> strs(Object x, String k) {
        List<String> out = new ArrayList<>();
        JsonElement e = k == null ? (JsonElement) x : x == null ? null : ((JsonObject) x).get(k);
        if (e != null && e.isJsonArray())
            for (JsonElement v : e.getAsJsonArray()) out.add(v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? money(v.getAsDouble()) : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        else if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) for (String v : e.getAsString().split(",")) out.add(v.trim());
        return out;
    }

    static JsonObject obj(JsonObject x, String k) { JsonElement e = x == null ? null : x.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }

    static List<JsonObject> l(JsonArray arr) {
        List<JsonObject> out = new ArrayList<>();
        if (arr != null) for (JsonElement e : arr) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject byKey(JsonArray arr, String k, String value) {
        for (JsonObject x : l(arr)) if (!value.isEmpty() && s(x, k).equals(value)) return x;
        return null;
    }

    static JsonArray each(JsonArray arr, Function<JsonObject, JsonElement> f) {
        JsonArray out = new JsonArray();
        for (JsonObject x : l(arr)) { JsonElement e = f.apply(x); if (e != null) out.add(e); }
        return out;
    }

    /** f of the objects whose "op" is op (null: any); null results are left out. */
    JsonArray each(String coll, String op, Function<JsonObject, JsonElement> f) { return each(a(coll), x -> op == null || s(x, "op").equals(op) ? f.apply(x) : null); }

    JsonArray a(String k) { if (!d.has(k)) d.add(k, new JsonArray()); return d.getAsJsonArray(k); }

    List<JsonObject> l(String k) { return l(a(k)); }

    JsonObject find(String coll, String id) { return find(a(coll), id); }

    static JsonObject find(JsonArray arr, String id) { return byKey(arr, "id", id == null ? "" : id.replaceAll("\\.0$", "")); }

    int nextId(String coll) { int max = 0; for (JsonObject x : l(coll)) max = Math.max(max, n(x, "id")); return max + 1; }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    /** "yyyy-MM-dd", "yyyy-M-d" or a time stamp's date, or null. */
    static LocalDate day(String text) {
        Matcher m = Pattern.compile("^\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(text);
        try { return m.find() ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null; } catch (DateTimeException e) { return null; }
    }

    static boolean within(String stamp, LocalDate from, LocalDate to) { LocalDate x = day(stamp); return x != null && !x.isBefore(from) && !x.isAfter(to); }
}
