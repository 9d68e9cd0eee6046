// Stand-in for the game's ad server (ApiCall's https://api.meldelix.com/): auth, optimize/v3/assignments, adEngine, creatives and tracking URLs, served on 127.0.0.1.
package com.meldelix.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local HTTP server on 127.0.0.1 (a port of its own) answering what ApiCall sends: POST base + plugin/method
 * with a JSON body; errors go in the Error-Category / Error-Message headers. Answers are computed from the
 * request and the data files beside this class: inventory.json (ad slots and their line items; "{base}" and
 * "{slot}" in them stand for this server's URL and the slot asked), assignments.json (EOS) and creatives/.
 * <pre>
 *   AdServer server = new AdServer();
 *   ApiCall.setDefaultURL(server.start());
 *   ... server.reports(), server.requests("adEngine/selectAds"), server.hits() ...
 *   server.stop();
 * </pre>
 */
public class AdServer {

    private static final String SECRET = "wonkamatch-ad-server";

    private final List<Object[]> mRequests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> mReports = new CopyOnWriteArrayList<>();
    private final List<String> mHits = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> mFailures = new ConcurrentHashMap<>();
    private final Set<String> mClaimed = ConcurrentHashMap.newKeySet();
    private JSONObject mInventory;
    private JSONObject mAssignments;
    private HttpServer mServer;
    private String mBase;

    /** Starts the server and returns its base URL (ending in "/") for ApiCall.setDefaultURL. */
    public synchronized String start() throws IOException {
        try {
            mInventory = new JSONObject(new String(resource("inventory.json"), StandardCharsets.UTF_8));
            mAssignments = new JSONObject(new String(resource("assignments.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        return mBase;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The JSON bodies POSTed to path (e.g. "adEngine/selectAds"), oldest first. */
    public List<JSONObject> requests(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        for (Object[] request : mRequests) {
            if (request[0].equals(path)) {
                bodies.add((JSONObject) request[1]);
            }
        }
        return bodies;
    }

    /** Every event received by adEngine/report, oldest first. */
    public List<JSONObject> reports() {
        return new ArrayList<>(mReports);
    }

    /** Every GET (creative payloads, tracking and click URLs) as path?query, oldest first. */
    public List<String> hits() {
        return new ArrayList<>(mHits);
    }

    /** From now on path (e.g. "auth/registerDevice") answers HTTP 500 with these error headers. */
    public void fail(String path, String category, String message) {
        fail(path, 500, category, message);
    }

    public void fail(String path, int status, String category, String message) {
        mFailures.put(path, new String[] {String.valueOf(status), category, message});
    }

    /** From now on the SDK's configuration (the ZAP_MAD_CONFIGURATION line item) serves key = value. */
    public synchronized void configure(String key, Object value) throws JSONException {
        String id = mInventory.getJSONObject("slots").getJSONObject("ZAP_MAD_CONFIGURATION").getJSONArray("lineItems").getString(0);
        mInventory.getJSONObject("lineItems").getJSONObject(id).getJSONArray("creatives").getJSONObject(0)
                .getJSONArray("contents").getJSONObject(0).getJSONObject("payload").put(key, value);
    }

    public void clearFailures() {
        mFailures.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            boolean get = "GET".equals(exchange.getRequestMethod());
            JSONObject request = get ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (get) {
                mHits.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
            } else {
                mRequests.add(new Object[] {path, request});
            }
            String[] failure = mFailures.get(path);
            if (failure != null) {
                throw new ApiError(Integer.parseInt(failure[0]), failure[1], failure[2]);
            }
            if (get) {
                serve(exchange, path);
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        answer(path, request, exchange.getRequestHeaders().getFirst("Authorization")).toString()
                                .getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            exchange.getResponseHeaders().add("Error-Category", e.mCategory);
            exchange.getResponseHeaders().add("Error-Message", String.valueOf(e.getMessage()));
            send(exchange, e.mStatus, null, null);
        } catch (JSONException | RuntimeException e) {
            exchange.getResponseHeaders().add("Error-Category", "core.invalidRequest");
            exchange.getResponseHeaders().add("Error-Message", String.valueOf(e.getMessage()));
            send(exchange, 400, null, null);
        }
    }

    private JSONObject answer(String path, JSONObject request, String authorization) throws JSONException, ApiError {
        if (path.equals("auth/registerDevice")) {
            return new JSONObject().put("userId", userIdFor(required(request, "deviceId")));
        }
        if (path.equals("auth/issueToken")) {
            String userId = required(request, "userId");
            if (!userId.equals(userIdFor(required(request, "password")))) {
                throw new ApiError(403, "auth.invalidCredentials", "unknown user or password");
            }
            return new JSONObject().put("zid", userId).put("token", userId + "." + sign(userId))
                    .put("expires", System.currentTimeMillis() / 1000 + 3600);
        }
        String zid = authorization == null ? "" : authorization.substring(0, Math.max(0, authorization.indexOf('.')));
        if (authorization == null || !authorization.equals(zid + "." + sign(zid))) {
            throw new ApiError(401, "core.authException", "missing or invalid Authorization");
        }
        String method = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("optimize/v3/assignments")) {
            return assignments(request);
        } else if (path.startsWith("adEngine") && method.equals("selectAds")) {
            return selectAds(request);
        } else if (path.startsWith("adEngine") && method.equals("report")) {
            JSONArray events = request.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                mReports.add(events.getJSONObject(i));
            }
            return new JSONObject();
        } else if (path.startsWith("adEngine") && (method.equals("completeActivity") || method.equals("rewardedAdComplete"))) {
            return reward(request, method.equals("completeActivity"));
        }
        throw new ApiError(404, "core.unknownMethod", path);
    }

    private JSONObject assignments(JSONObject request) throws JSONException {
        Set<String> asked = new HashSet<>();
        JSONArray wanted = request.optJSONArray("assignments");
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            asked.add(wanted.getJSONObject(i).getString("experiment"));
        }
        JSONArray data = new JSONArray();
        JSONArray all = mAssignments.getJSONArray("assignments");
        for (int i = 0; i < all.length(); i++) {
            if (asked.isEmpty() || asked.contains(all.getJSONObject(i).getString("experiment"))) {
                data.put(all.getJSONObject(i));
            }
        }
        return new JSONObject().put("status", "ok").put("data", data);
    }

    private JSONObject selectAds(JSONObject request) throws JSONException {
        JSONObject context = request.optJSONObject("context");
        String requestId = context != null ? context.optString("requestId") : "";
        int max = context != null ? context.optInt("client.maxWaterfallLineItems") : 0;
        JSONArray names = request.getJSONArray("adSlotNames");
        JSONArray slots = new JSONArray();
        JSONArray errors = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            JSONObject slot = mInventory.getJSONObject("slots").optJSONObject(name);
            if (slot == null) {
                errors.put(new JSONObject().put("adSlotName", name).put("description", "no line items for " + name));
                continue;
            }
            slot = new JSONObject(slot.toString()).put("name", name);
            JSONArray ids = (JSONArray) slot.remove("lineItems");
            JSONArray lineItems = new JSONArray();
            for (int j = 0; j < ids.length() && (max <= 0 || j < max); j++) {
                String id = ids.getString(j);
                String text = mInventory.getJSONObject("lineItems").getJSONObject(id).toString();
                JSONObject lineItem = new JSONObject(text.replace("{base}", mBase).replace("{slot}", name));
                lineItem.put("id", Integer.parseInt(id)).put("impressionId", UUID.randomUUID().toString());
                JSONArray creatives = lineItem.getJSONArray("creatives");
                for (int c = 0; c < creatives.length(); c++) {
                    JSONArray contents = creatives.getJSONObject(c).optJSONArray("contents");
                    for (int k = 0; contents != null && k < contents.length(); k++) {
                        JSONObject content = contents.getJSONObject(k);
                        if (content.opt("payload") instanceof JSONObject) {
                            content.put("payload", content.get("payload").toString());
                        }
                    }
                }
                lineItems.put(lineItem);
            }
            slot.put("lineItems", lineItems);
            JSONArray rewards = slot.optJSONArray("w2eRewards");
            if (rewards != null) {
                JSONObject reward = rewards.getJSONObject(0);
                String claim = reward.getString("type") + ":" + reward.getString("value") + ":" + requestId;
                slot.put("w2eRewardClaim", claim).put("w2eRewardClaimSignature", sign(claim));
            }
            slots.put(slot);
        }
        return new JSONObject().put("adSlots", slots).put("errors", errors);
    }

    /** A reward for a signed claim that this server handed out in selectAds; completeActivity grants it once. */
    private JSONObject reward(JSONObject request, boolean complete) throws JSONException {
        String claim = find(request, "w2eRewardClaim", "rewardClaim");
        String signature = find(request, "w2eRewardClaimSignature", "rewardClaimSignature");
        if (claim == null || !sign(claim).equals(signature)) {
            return rewardError(400, "invalid reward claim");
        }
        if (complete && !mClaimed.add(claim)) {
            return rewardError(40964, "reward already claimed");
        }
        String[] parts = claim.split(":");
        String validity = String.valueOf(System.currentTimeMillis() / 1000 + 86400);
        return new JSONObject().put("reward", new JSONObject().put("type", parts[0]).put("value", parts[1])
                .put("validity", validity).put("validitySignature", sign(claim + validity)));
    }

    private static JSONObject rewardError(int code, String description) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)
                .put("description", description).put("shouldRetryEnabled", true).put("shouldRetry", false)));
    }

    private void serve(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("track/") || path.startsWith("click/")) {
            send(exchange, 200, null, null);
            return;
        }
        byte[] data = path.startsWith("creatives/") && !path.contains("..") ? resource(path) : null;
        if (data == null) {
            exchange.getResponseHeaders().add("Error-Category", "core.notFound");
            send(exchange, 404, null, null);
        } else if (path.endsWith(".html")) {
            String html = new String(data, StandardCharsets.UTF_8).replace("{base}", mBase);
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, path.endsWith(".png") ? "image/png" : "video/mp4", data);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static String required(JSONObject request, String key) throws ApiError {
        String value = request.optString(key, "");
        if (value.isEmpty()) {
            throw new ApiError(400, "core.invalidParameters", "missing " + key);
        }
        return value;
    }

    private static String userIdFor(String deviceId) {
        return String.valueOf(UUID.nameUUIDFromBytes((SECRET + deviceId).getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
    }

    private static String sign(String value) {
        return UUID.nameUUIDFromBytes((SECRET + "|" + value).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** The first string value under one of keys, anywhere in json. */
    private static String find(Object json, String... keys) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (String key : keys) {
                if (object.opt(key) instanceof String) {
                    return object.optString(key);
                }
            }
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String found = find(object.opt(it.next()), keys);
                if (found != null) {
                    return found;
                }
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                String found = find(((JSONArray) json).opt(i), keys);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static class ApiError extends Exception {
        final int mStatus;
        final String mCategory;

        ApiError(int status, String category, String message) {
            super(message);
            mStatus = status;
            mCategory = category;
        }
    }
}
