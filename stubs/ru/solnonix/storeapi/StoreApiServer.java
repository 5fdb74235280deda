// Stand-in for the kiosk's store API server (the real one can't be had): a small in-process
// JDK HttpServer on localhost serving the catalogue of catalogue.json beside this file.
// Lists (regions, newspapers, subscriptions) answer {"data":[...]} filtered, sorted, limited and
// projected by the query (field=v, field__<op>=v with eq ne lte gte lt gt in nin isnull, dotted
// fields, fields=, exclude=, sort_by=, limit=); products answer {"<productId>":"<market sku>"} for
// a prefix; validate checks the purchase info against the product and issues a token; download
// serves an issue's content, a paid one only for a token that validation issued for it.
package ru.solnonix.storeapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StoreApiServer {
    private static final List<String> RESERVED = Arrays.asList("fields", "exclude", "sort_by", "limit");

    private final JsonObject mCatalogue;
    /** token -> content id it was issued for */
    private final Map<String, String> mTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private volatile int mChunkDelayMillis = 0;
    private HttpServer mServer;

    public StoreApiServer() {
        InputStream is = StoreApiServer.class.getResourceAsStream("catalogue.json");
        mCatalogue = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The catalogue served: regions, newspapers, subscriptions, products. Changes show in later answers. */
    public JsonObject getCatalogue() {
        return mCatalogue;
    }

    /** Pause after each 4 KB of a download (to watch progress or cancel one). */
    public void setChunkDelayMillis(int millis) {
        mChunkDelayMillis = millis;
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException ex) {
                    send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()) && path.equals("validate")) {
            byte[] body = readAll(ex.getRequestBody());
            sendJson(ex, validate(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
        } else if ("POST".equals(ex.getRequestMethod())) {
            // list calls may come as form posts too
            params.putAll(parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            serveList(ex, path, params);
        } else if (path.equals("products")) {
            JsonObject res = new JsonObject();
            String prefix = params.get("prefix");
            if ("android".equals(params.get("platform"))) {
                for (Map.Entry<String, JsonElement> e : mCatalogue.getAsJsonObject("products").entrySet()) {
                    if (prefix == null || e.getKey().startsWith(prefix + ".")) res.add(e.getKey(), e.getValue());
                }
            }
            sendJson(ex, res);
        } else if (path.startsWith("download/")) {
            download(ex, path.substring("download/".length()), params.get("token"));
        } else {
            serveList(ex, path, params);
        }
    }

    private void serveList(HttpExchange ex, String name, Map<String, String> params) throws IOException {
        JsonArray all = mCatalogue.getAsJsonArray(name);
        if (all == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject res = new JsonObject();
        synchronized (mCatalogue) {
            res.add("data", query(all, params));
        }
        sendJson(ex, res);
    }

    static JsonArray query(JsonArray all, Map<String, String> params) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : all) {
            if (matches(e.getAsJsonObject(), params)) found.add(e.getAsJsonObject());
        }
        String sortBy = params.get("sort_by");
        if (sortBy != null) {
            Comparator<JsonObject> cmp = null;
            for (String f : sortBy.split(",")) {
                final boolean desc = f.startsWith("-");
                final String field = desc ? f.substring(1) : f;
                Comparator<JsonObject> c = new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        int r = compareValues(get(a, field), get(b, field));
                        return desc ? -r : r;
                    }
                };
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            Collections.sort(found, cmp);
        }
        if (params.containsKey("limit")) {
            int limit = Integer.parseInt(params.get("limit"));
            if (limit > 0 && found.size() > limit) found = found.subList(0, limit);
        }
        List<String> fields = params.containsKey("fields") ? Arrays.asList(params.get("fields").split(",")) : null;
        List<String> exclude = params.containsKey("exclude") ? Arrays.asList(params.get("exclude").split(",")) : null;
        JsonArray res = new JsonArray();
        for (JsonObject o : found) {
            JsonObject p = new JsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if ((fields == null || fields.contains(e.getKey())) && (exclude == null || !exclude.contains(e.getKey()))) {
                    p.add(e.getKey(), e.getValue().deepCopy());
                }
            }
            res.add(p);
        }
        return res;
    }

    private static boolean matches(JsonObject o, Map<String, String> params) {
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (RESERVED.contains(p.getKey())) continue;
            String field = p.getKey();
            String op = "eq";
            int i = field.lastIndexOf("__");
            if (i >= 0) {
                op = field.substring(i + 2);
                field = field.substring(0, i);
            }
            JsonElement v = get(o, field);
            List<String> args = Arrays.asList(p.getValue().split(","));
            int cmp = v == null ? 0 : compareValues(v, new com.google.gson.JsonPrimitive(p.getValue()));
            boolean ok;
            switch (op) {
                case "eq": case "in": ok = v != null && args.contains(v.getAsString()); break;
                case "ne": case "nin": ok = v == null || !args.contains(v.getAsString()); break;
                case "isnull": ok = (v == null) == Boolean.parseBoolean(p.getValue()); break;
                case "lt": ok = v != null && cmp < 0; break;
                case "lte": ok = v != null && cmp <= 0; break;
                case "gt": ok = v != null && cmp > 0; break;
                case "gte": ok = v != null && cmp >= 0; break;
                default: throw new IllegalArgumentException("unknown operation " + op);
            }
            if (!ok) return false;
        }
        return true;
    }

    /** The value at a dotted path, or null where it is missing or JSON null. */
    private static JsonElement get(JsonObject o, String path) {
        JsonElement cur = o;
        for (String part : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur == null || cur.isJsonNull() ? null : cur;
    }

    private static int compareValues(JsonElement a, JsonElement b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String sa = a.getAsString(), sb = b.getAsString();
        try {
            return new BigDecimal(sa).compareTo(new BigDecimal(sb));
        } catch (NumberFormatException ex) {
            return sa.compareTo(sb);
        }
    }

    private String skuOf(String productId) {
        JsonElement sku = productId == null ? null : mCatalogue.getAsJsonObject("products").get(productId);
        return sku == null ? null : sku.getAsString();
    }

    private JsonObject findIssue(String field, String value) {
        for (JsonElement e : mCatalogue.getAsJsonArray("newspapers")) {
            JsonElement v = get(e.getAsJsonObject(), field);
            if (v != null && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Accepts purchase info of the product asked for, of another product of the issue, or of a subscription. */
    private JsonObject validate(JsonObject req) {
        String contentId = req.get("content_id").getAsString();
        JsonObject issue = findIssue("product.content_id", contentId);
        String paidSku;
        try {
            paidSku = JsonParser.parseString(req.get("info").getAsString()).getAsJsonObject().get("productId").getAsString();
        } catch (RuntimeException ex) {
            paidSku = null;
        }
        List<String> skus = new ArrayList<>();
        skus.add(skuOf(req.get("product_id").getAsString()));
        if (issue != null) {
            for (JsonElement id : issue.getAsJsonObject("product").getAsJsonArray("secondary_product_ids")) {
                skus.add(skuOf(id.getAsString()));
            }
            for (JsonElement s : mCatalogue.getAsJsonArray("subscriptions")) {
                skus.add(skuOf(get(s.getAsJsonObject(), "product.primary_product_id").getAsString()));
            }
        }
        JsonObject res = new JsonObject();
        boolean success = issue != null && paidSku != null && skus.contains(paidSku);
        res.addProperty("success", success);
        if (success) {
            String token = UUID.randomUUID().toString();
            mTokens.put(token, contentId);
            res.addProperty("token", token);
        }
        return res;
    }

    private void download(HttpExchange ex, String itemId, String token) throws IOException {
        JsonObject issue = findIssue("id", itemId);
        if (issue == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String contentId = get(issue, "product.content_id").getAsString();
        JsonElement productId = get(issue, "product.primary_product_id");
        String sku = productId == null ? null : skuOf(productId.getAsString());
        boolean paid = productId != null && !"free".equals(sku) && !"".equals(sku);
        if (paid && (token == null || !contentId.equals(mTokens.get(token)))) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        StringBuilder sb = new StringBuilder("%PDF-1.4\n% " + issue.get("title").getAsString() + "\n");
        for (int i = 0; sb.length() < 48 * 1024; i++) {
            sb.append(contentId).append(" page ").append(i / 40 + 1).append(" line ").append(i % 40 + 1).append('\n');
        }
        byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.sendResponseHeaders(200, content.length);
        OutputStream os = ex.getResponseBody();
        for (int off = 0; off < content.length; off += 4096) {
            os.write(content, off, Math.min(4096, content.length - off));
            os.flush();
            if (mChunkDelayMillis > 0) {
                try {
                    Thread.sleep(mChunkDelayMillis);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> res = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return res;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            res.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return res;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
