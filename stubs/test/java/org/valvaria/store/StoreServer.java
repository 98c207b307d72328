/*
 * Store server stand-in: the game's store server can't be reached here. It serves, over HTTP on
 * 127.0.0.1, the four paths that PurchaseHelper calls, and points the "purchase.url" property at
 * itself: the catalogue it was given, a device auth that answers a serial derived from the
 * device's uuid and the game server it was given, and purchase verification and commit that keep
 * track of the orders they have seen.
 */
package org.valvaria.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreServer {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INVALID_SKU = 2;
    public static final int STATUS_ALREADY_VERIFIED = 3;
    public static final int COMMIT_SUCCESS = 0;
    public static final int COMMIT_INPUT_DATA_ERROR = 1;

    private static StoreServer running;

    /** Paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Order ids verified. */
    public final Set<String> verified = Collections.synchronizedSet(new HashSet<String>());
    /** Order ids committed. */
    public final List<String> committed = Collections.synchronizedList(new ArrayList<String>());
    /** While true, every request answers 500. */
    public volatile boolean down = false;

    private final JSONArray items = new JSONArray();
    private final Set<String> productIds = new HashSet<String>();
    private final String gameIp;
    private final int gamePort;

    private StoreServer(String gameIp, int gamePort, JSONObject... catalogue) {
        this.gameIp = gameIp;
        this.gamePort = gamePort;
        try {
            for (JSONObject item : catalogue) {
                items.put(new JSONObject().put("item", item));
                productIds.add(item.getString("id"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Serves the catalogue and the game server's address from now on, with no orders seen. The
     * first call opens the port and sets "purchase.url"; PurchaseHelper reads it once.
     */
    public static synchronized StoreServer start(String gameIp, int gamePort, JSONObject... catalogue) throws IOException {
        if (running == null) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/api/", StoreServer::handle);
            http.start();
            System.setProperty("purchase.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/api/");
        }
        running = new StoreServer(gameIp, gamePort, catalogue);
        return running;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        StoreServer store;
        synchronized (StoreServer.class) {
            store = running;
        }
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        store.requests.add(path);
        int code = 200;
        String body;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = store.down ? null : store.answer(path, request.isEmpty() ? new JSONObject() : new JSONObject(request));
            if (answer == null) {
                code = store.down ? 500 : 404;
                body = "{}";
            } else {
                body = answer.toString();
            }
        } catch (JSONException e) {
            code = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        if (path.startsWith("app/get_products/")) {
            return new JSONObject().put("items", items);
        }
        if (path.equals("app/auth_device")) {
            String uuid = request.getJSONArray("devices").getJSONObject(0).getString("uuid");
            long serial = Long.parseLong(uuid.substring(0, 8), 16);
            return new JSONObject().put("result", new JSONObject()
                    .put("user", new JSONObject().put("serial", serial))
                    .put("server", new JSONObject().put("ip", gameIp).put("port", gamePort)));
        }
        if (path.startsWith("android/getPurchaseStatus/")) {
            JSONObject data = request.getJSONObject("inapp_purchase_data");
            int status;
            if (!productIds.contains(data.getString("productId"))) {
                status = STATUS_INVALID_SKU;
            } else if (!verified.add(data.getString("orderId"))) {
                status = STATUS_ALREADY_VERIFIED;
            } else {
                status = STATUS_SUCCESS;
            }
            return new JSONObject().put("status", status);
        }
        if (path.startsWith("android/commitTransaction/")) {
            String orderId = request.getString("orderId");
            boolean ok = verified.contains(orderId);
            if (ok) {
                committed.add(orderId);
            }
            return new JSONObject().put("status", ok ? COMMIT_SUCCESS : COMMIT_INPUT_DATA_ERROR);
        }
        return null;
    }
}
