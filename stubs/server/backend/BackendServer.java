// Stand-in for the app's REST backend, which can't be had here: the JDK's HTTP server on
// 127.0.0.1, serving every call of shared/API.md and orders/add.json under /eat/, with its state in
// memory, seeded from seed.json beside it. It prints each SMS code it would text.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {

    /** Thrown to answer a call with an HTTP error status. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A meal of a restaurant on one day: orders are taken until due and delivered at delivery. */
    static class Round {
        final int number;
        final Date due, delivery;

        Round(int number, Date due, Date delivery) {
            this.number = number;
            this.due = due;
            this.delivery = delivery;
        }
    }

    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The seed data, changed in place as calls come in. */
    public final JSONObject data;
    private final HttpServer server;
    private final String baseUri;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, String> enableCodes = new HashMap<>();
    private final Map<String, String> passwordCodes = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private int nextCustomerId, nextOrderId = 1;

    private BackendServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/eat/";
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray customers = data.getJSONArray("customers");
        nextCustomerId = customers.length() + 1;
        JSONArray seedOrders = data.getJSONArray("orders");
        for (int i = 0; i < seedOrders.length(); i++) seedOrder(seedOrders.getJSONObject(i));
        server.createContext("/eat/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 at this port, or at a free one for 0. */
    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port);
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.getBaseUri());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        String path = exchange.getRequestURI().getPath().substring("/eat/".length());
        try {
            if (path.startsWith("images/")) {
                body = placeholderPng(path.hashCode());
                type = "image/png";
            } else {
                byte[] request = exchange.getRequestBody().readAllBytes();
                JSONObject in = request.length == 0 ? new JSONObject() : new JSONObject(new String(request, StandardCharsets.UTF_8));
                body = route(exchange.getRequestMethod(), path, in, exchange.getRequestHeaders().getFirst("token"))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = message(refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = message(String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject route(String method, String path, JSONObject in, String token) throws Exception {
        String[] p = path.replaceAll("\\.json$", "").split("/");
        String call = method + " " + p[0] + "/" + (p.length > 1 ? p[1] : "");
        JSONObject customer = in.optJSONObject("Customer");
        switch (call) {
            case "GET locations/index":
                return locations();
            case "POST customers/refreshToken":
                return signIn(findCustomer("email", customer.getString("email")), customer.getString("password"), false);
            case "POST customers/login":
                return signIn(findCustomer("telephone", customer.getString("telephone")), customer.getString("password"), true);
            case "GET time_slots/listNextRound":
                return nextRounds(Integer.parseInt(p[2]));
            case "GET products/listByRestuarant":
                return products(restaurant(Integer.parseInt(p[2])));
            case "POST customers/verifyTelephone":
                return verifyTelephone(customer.getString("telephone"));
            case "GET customers/enable":
                return enable(Integer.parseInt(p[2]), p[3]);
            case "GET customers/resendEnableCode":
                sendEnableCode(customer(Integer.parseInt(p[2])));
                return message("sent");
            case "PUT customers/addInformation":
                return addInformation(customer);
            case "PUT customers/edit":
                return edit(Integer.parseInt(p[2]), token, customer);
            case "PUT customers/sendVerificationCode":
                return sendVerificationCode(customer.getString("telephone"));
            case "PUT customers/createNewPassword":
                return createNewPassword(customer);
            case "GET orders/listByCustomer":
                return listByCustomer(Integer.parseInt(p[2]), token);
            case "GET orders/getCurrentRoundOrders":
                return currentRoundOrders(Integer.parseInt(p[2]), Integer.parseInt(p[3]), token);
            case "PUT orders/changeOrderState":
                return changeOrderState(Integer.parseInt(p[2]), Integer.parseInt(p[3]), token, in.getJSONObject("Order"));
            case "PUT orders/deleteOrder":
                return deleteOrder(Integer.parseInt(p[2]), Integer.parseInt(p[3]), token);
            case "POST orders/add":
                return addOrder(token, in);
            default:
                throw new Refusal(404, "no such call: " + method + " " + path);
        }
    }

    // ---------------------------------------------------------------- locations and rounds

    private JSONObject locations() throws JSONException {
        JSONArray schools = new JSONArray();
        JSONArray seedSchools = data.getJSONArray("schools");
        for (int i = 0; i < seedSchools.length(); i++) {
            JSONObject school = seedSchools.getJSONObject(i);
            JSONArray places = new JSONArray();
            for (int j = 0; j < school.getJSONArray("places").length(); j++) {
                JSONObject place = new JSONObject(school.getJSONArray("places").getJSONObject(j).toString());
                place.put("image_url", baseUri + "images/place" + place.getInt("id") + ".png");
                places.put(new JSONObject().put("Location", place));
            }
            schools.put(new JSONObject().put("Location", new JSONObject().put("id", school.getInt("id"))
                    .put("name", school.getString("name"))).put("children", places));
        }
        JSONObject root = new JSONObject().put("Location", data.getJSONObject("root")).put("children", schools);
        return new JSONObject().put("locations", new JSONArray().put(root));
    }

    private JSONObject place(int id) throws JSONException, Refusal {
        JSONArray schools = data.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            JSONArray places = schools.getJSONObject(i).getJSONArray("places");
            for (int j = 0; j < places.length(); j++) {
                if (places.getJSONObject(j).getInt("id") == id) return places.getJSONObject(j);
            }
        }
        throw new Refusal(404, "no such place");
    }

    /** The restaurant's rounds of the day dayOffset days from today, lunch first. */
    private List<Round> rounds(JSONObject restaurant, int dayOffset) throws JSONException {
        List<Round> rounds = new ArrayList<>();
        String[] meals = {"lunch", "dinner"};
        for (int m = 0; m < meals.length; m++) {
            JSONObject meal = restaurant.optJSONObject(meals[m]);
            if (meal == null) continue;
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, dayOffset);
            String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
            int number = Integer.parseInt(date.replace("-", "")) * 10 + m + 1;
            rounds.add(new Round(number, parse(date + " " + meal.getString("due")), parse(date + " " + meal.getString("delivery"))));
        }
        return rounds;
    }

    /** The first round, today or tomorrow, whose due time (or else delivery time) is still ahead. */
    private Round upcoming(JSONObject restaurant, boolean byDelivery) throws JSONException {
        Date now = new Date();
        for (int day = 0; day <= 1; day++) {
            for (Round round : rounds(restaurant, day)) {
                if ((byDelivery ? round.delivery : round.due).after(now)) return round;
            }
        }
        return null;
    }

    private JSONObject nextRounds(int placeId) throws JSONException, Refusal {
        place(placeId);
        JSONArray restaurants = data.getJSONArray("restaurants");
        JSONObject timeSlots = new JSONObject();
        boolean served = false;
        for (int i = 0; i < restaurants.length(); i++) {
            JSONObject restaurant = restaurants.getJSONObject(i);
            if (!contains(restaurant.getJSONArray("places"), placeId)) continue;
            served = true;
            Round next = upcoming(restaurant, false);
            if (next == null) continue;
            String date = TIME.format(next.due).substring(0, 11);
            JSONObject slot = new JSONObject();
            for (String meal : new String[]{"lunch", "dinner"}) {
                JSONObject times = restaurant.optJSONObject(meal);
                slot.put(meal + "_due", times == null ? JSONObject.NULL : date + times.getString("due"));
                slot.put(meal + "_delivery", times == null ? JSONObject.NULL : date + times.getString("delivery"));
            }
            timeSlots.put(String.valueOf(restaurant.getInt("id")), new JSONObject()
                    .put("Restaurant", restaurantJson(restaurant)).put("TimeSlot", slot)
                    .put("next_round", next.number)
                    .put("next_round_time", TIME.format(next.due))
                    .put("next_round_delivery_time", TIME.format(next.delivery)));
        }
        if (!served) throw new Refusal(404, "this place is not open yet");
        return new JSONObject().put("timeSlots", timeSlots);
    }

    private JSONObject restaurantJson(JSONObject restaurant) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "name", "address", "type", "telephone", "description"}) {
            json.put(key, restaurant.get(key));
        }
        json.put("image_url", baseUri + "images/restaurant" + restaurant.getInt("id") + ".png");
        json.put("image_url_small", baseUri + "images/restaurant" + restaurant.getInt("id") + "_small.png");
        return json;
    }

    private JSONObject restaurant(int id) throws JSONException, Refusal {
        return find(data.getJSONArray("restaurants"), "id", id, "no such restaurant");
    }

    private JSONObject products(JSONObject restaurant) throws JSONException {
        JSONArray products = new JSONArray();
        JSONArray seed = restaurant.getJSONArray("products");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject product = new JSONObject(seed.getJSONObject(i).toString());
            product.put("thumbnail_url", baseUri + "images/product" + product.getInt("id") + ".png");
            product.put("restaurant_id", restaurant.getInt("id"));
            products.put(new JSONObject().put("Product", product));
        }
        return new JSONObject().put("products", products);
    }

    // ---------------------------------------------------------------- customers

    private JSONObject customer(int id) throws JSONException, Refusal {
        return find(data.getJSONArray("customers"), "id", id, "no such customer");
    }

    private JSONObject findCustomer(String key, String value) throws JSONException {
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            if (value.equals(customers.getJSONObject(i).optString(key))) return customers.getJSONObject(i);
        }
        return null;
    }

    private int signedIn(String token) throws Refusal {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) throw new Refusal(401, "unknown token");
        return id;
    }

    private JSONObject signIn(JSONObject customer, String password, boolean whole) throws JSONException, Refusal {
        if (customer == null || !customer.getBoolean("enabled") || !password.equals(customer.optString("password"))) {
            throw new Refusal(401, "wrong account or password");
        }
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        tokens.put(token, customer.getInt("id"));
        JSONObject json = new JSONObject().put("auth_token", token).put("customer_id", customer.getInt("id"));
        if (whole) {
            for (String key : new String[]{"name", "email", "telephone", "enabled", "restaurant_id"}) {
                json.put(key, customer.get(key));
            }
        }
        return new JSONObject().put("token", new JSONObject().put("Token", json));
    }

    private static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private void sendEnableCode(JSONObject customer) throws JSONException {
        String code = newCode();
        enableCodes.put(customer.getInt("id"), code);
        System.out.println("SMS to " + customer.getString("telephone") + ": activation code " + code);
    }

    private JSONObject verifyTelephone(String telephone) throws JSONException, Refusal {
        JSONObject customer = findCustomer("telephone", telephone);
        if (customer != null && customer.getBoolean("enabled")) throw new Refusal(403, "this number is taken");
        if (customer == null) {
            customer = new JSONObject().put("id", nextCustomerId++).put("telephone", telephone)
                    .put("enabled", false).put("restaurant_id", JSONObject.NULL);
            data.getJSONArray("customers").put(customer);
        }
        sendEnableCode(customer);
        return new JSONObject().put("id", customer.getInt("id"));
    }

    private JSONObject enable(int id, String code) throws JSONException, Refusal {
        JSONObject customer = customer(id);
        if (!code.equals(enableCodes.get(id))) throw new Refusal(403, "wrong code");
        enableCodes.remove(id);
        customer.put("enabled", true);
        return message("enabled");
    }

    private JSONObject addInformation(JSONObject in) throws JSONException, Refusal {
        JSONObject customer = findCustomer("telephone", in.getString("telephone"));
        if (customer == null || !customer.getBoolean("enabled")) throw new Refusal(403, "not an enabled customer");
        for (String key : new String[]{"password", "email", "name"}) customer.put(key, in.getString(key));
        return message("saved");
    }

    private JSONObject edit(int id, String token, JSONObject in) throws JSONException, Refusal {
        if (signedIn(token) != id) throw new Refusal(403, "not your account");
        customer(id).put("name", in.getString("name"));
        return message("saved");
    }

    private JSONObject sendVerificationCode(String telephone) throws JSONException, Refusal {
        if (findCustomer("telephone", telephone) == null) throw new Refusal(404, "unknown number");
        String code = newCode();
        passwordCodes.put(telephone, code);
        System.out.println("SMS to " + telephone + ": verification code " + code);
        return message("sent");
    }

    private JSONObject createNewPassword(JSONObject in) throws JSONException, Refusal {
        String telephone = in.getString("telephone");
        if (!in.getString("verification_code").equals(passwordCodes.get(telephone))) {
            throw new Refusal(403, "wrong verification code");
        }
        passwordCodes.remove(telephone);
        findCustomer("telephone", telephone).put("password", in.getString("password"));
        return message("changed");
    }

    // ---------------------------------------------------------------- orders

    private void seedOrder(JSONObject seed) throws JSONException, Refusal {
        JSONObject restaurant = find(data.getJSONArray("restaurants"), "id", seed.getInt("restaurant_id"), null);
        List<Round> yesterday = rounds(restaurant, -1);
        Round round = seed.getString("round").equals("yesterday") ? yesterday.get(0)
                : seed.getString("round").equals("past") ? yesterday.get(yesterday.size() - 1)
                : upcoming(restaurant, true);
        JSONArray lines = seed.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject product = find(restaurant.getJSONArray("products"), "id", line.getInt("product_id"), null);
            line.put("sub_total", String.format("%.2f", Double.parseDouble(product.getString("price")) * line.getInt("quantity")));
        }
        storeOrder(seed.getInt("customer_id"), restaurant.getInt("id"), seed.getInt("location_id"), round,
                new Date(Math.min(System.currentTimeMillis(), round.due.getTime() - 3600000)), lines).put("state", seed.getString("state"));
    }

    private JSONObject storeOrder(int customerId, int restaurantId, int locationId, Round round, Date created, JSONArray lines) throws JSONException {
        double total = 0;
        for (int i = 0; i < lines.length(); i++) total += Double.parseDouble(lines.getJSONObject(i).getString("sub_total"));
        int id = nextOrderId++;
        JSONObject order = new JSONObject().put("id", id)
                .put("order_serial", new SimpleDateFormat("yyyyMMdd").format(created) + String.format("%04d", id))
                .put("total", String.format("%.2f", total)).put("state", "0")
                .put("created", TIME.format(created)).put("due_time", TIME.format(round.due))
                .put("delivery_time", TIME.format(round.delivery)).put("restaurant_id", restaurantId)
                .put("customer_id", customerId).put("location_id", locationId).put("lines", lines);
        orders.add(order);
        return order;
    }

    private JSONObject addOrder(String token, JSONObject in) throws JSONException, Refusal {
        JSONObject order = in.getJSONObject("Order");
        int customerId = signedIn(token);
        if (customerId != order.getInt("customer_id")) throw new Refusal(403, "not your account");
        JSONObject restaurant = restaurant(order.getInt("restaurant_id"));
        place(order.getInt("location_id"));
        Round next = upcoming(restaurant, false);
        if (next == null || !TIME.format(next.due).equals(order.getString("next_round_time"))) {
            throw new Refusal(403, "this round is closed");
        }
        JSONArray lines = new JSONArray();
        JSONArray details = in.getJSONArray("OrderDetail");
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            JSONObject product = find(restaurant.getJSONArray("products"), "id", detail.getInt("product_id"), "no such product");
            int quantity = detail.getInt("quantity");
            lines.put(new JSONObject().put("product_id", product.getInt("id")).put("quantity", quantity)
                    .put("sub_total", String.format("%.2f", Double.parseDouble(product.getString("price")) * quantity)));
        }
        if (lines.length() == 0) throw new Refusal(400, "no items");
        return orderJson(storeOrder(customerId, restaurant.getInt("id"), order.getInt("location_id"), next, new Date(), lines));
    }

    private JSONObject orderJson(JSONObject order) throws JSONException, Refusal {
        JSONObject place = place(order.getInt("location_id"));
        JSONObject customer = customer(order.getInt("customer_id"));
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "order_serial", "total", "state", "created", "delivery_time", "restaurant_id", "customer_id"}) {
            json.put(key, order.get(key));
        }
        return new JSONObject().put("Order", json)
                .put("Location", new JSONObject().put("name", place.getString("name"))
                        .put("latitude", place.get("latitude")).put("longitude", place.get("longitude")))
                .put("OrderDetail", order.getJSONArray("lines"))
                .put("Customer", new JSONObject().put("name", customer.optString("name")).put("telephone", customer.getString("telephone")));
    }

    private JSONObject listByCustomer(int customerId, String token) throws JSONException, Refusal {
        if (signedIn(token) != customerId) throw new Refusal(403, "not your account");
        JSONArray list = new JSONArray();
        for (JSONObject order : orders) {
            if (order.getInt("customer_id") == customerId) list.put(orderJson(order));
        }
        if (list.length() == 0) throw new Refusal(404, "no orders");
        return new JSONObject().put("orders", list);
    }

    private void checkDeliverer(int accountId, String token, int restaurantId) throws JSONException, Refusal {
        if (signedIn(token) != accountId || customer(accountId).optInt("restaurant_id", -1) != restaurantId) {
            throw new Refusal(403, "not this restaurant's delivery account");
        }
    }

    private JSONObject currentRoundOrders(int accountId, int restaurantId, String token) throws JSONException, Refusal {
        checkDeliverer(accountId, token, restaurantId);
        Round current = upcoming(restaurant(restaurantId), true);
        JSONArray list = new JSONArray();
        for (JSONObject order : orders) {
            if (order.getInt("restaurant_id") == restaurantId && current != null
                    && order.getString("delivery_time").equals(TIME.format(current.delivery))) {
                list.put(orderJson(order));
            }
        }
        return new JSONObject().put("orders", list);
    }

    private JSONObject order(int id) throws JSONException, Refusal {
        for (JSONObject order : orders) {
            if (order.getInt("id") == id) return order;
        }
        throw new Refusal(404, "no such order");
    }

    private JSONObject changeOrderState(int orderId, int accountId, String token, JSONObject in) throws JSONException, Refusal {
        JSONObject order = order(orderId);
        checkDeliverer(accountId, token, order.getInt("restaurant_id"));
        order.put("state", in.getString("state"));
        return message("state changed");
    }

    private JSONObject deleteOrder(int orderId, int customerId, String token) throws JSONException, Refusal {
        JSONObject order = order(orderId);
        if (signedIn(token) != customerId || order.getInt("customer_id") != customerId) {
            throw new Refusal(403, "not your order");
        }
        if (!order.getString("state").equals("0") || !parse(order.getString("due_time")).after(new Date())) {
            throw new Refusal(403, "this order can no longer be cancelled");
        }
        order.put("state", "2");
        return message("cancelled");
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject find(JSONArray array, String key, int value, String missing) throws JSONException, Refusal {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optInt(key, -1) == value) return array.getJSONObject(i);
        }
        throw new Refusal(404, missing);
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) return true;
        }
        return false;
    }

    private static JSONObject message(String message) {
        try {
            return new JSONObject().put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Date parse(String time) {
        try {
            return TIME.parse(time);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** One small solid square, its colour taken from the image's name. */
    private static byte[] placeholderPng(int seed) throws IOException {
        int size = 64;
        byte[] rows = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (size * 3 + 1) + 1 + x * 3;
                rows[at] = (byte) (96 + (seed & 0x7f));
                rows[at + 1] = (byte) (96 + ((seed >> 8) & 0x7f));
                rows[at + 2] = (byte) (96 + ((seed >> 16) & 0x7f));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.write(new byte[]{(byte) (content.length >>> 24), (byte) (content.length >>> 16), (byte) (content.length >>> 8), (byte) content.length});
        out.write(name);
        out.write(content);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
