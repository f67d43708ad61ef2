package com.valvazo.Autowash.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the web-service stand-in: the method, the path, the query parameters (URL-decoded)
 * and the JSON body that Volley's JsonObjectRequest posts (empty when there is none).
 */
public final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<String, String>();
    public final JSONObject body;
    /** The body as sent, for a caller that posts something other than JSON. */
    public final String text;

    public Request(String method, String path, String rawQuery, String text) throws Exception {
        this.method = method;
        this.path = path;
        this.text = text;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        this.body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
    }

    static Request read(HttpExchange exchange) throws Exception {
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), readText(exchange.getRequestBody()));
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), "UTF-8");
    }

    /** The named parameter from the query, else from the JSON body; "" when absent. */
    public String param(String name) {
        String value = query.get(name);
        return value != null ? value : body.optString(name);
    }

    /** The path and every parameter, e.g. {@code /ws/mobile/savelocationid.php {"locationid":"2"}}. */
    @Override
    public String toString() {
        JSONObject params = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) params.put(entry.getKey(), entry.getValue());
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, body.get(key));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return path + " " + params;
    }
}
