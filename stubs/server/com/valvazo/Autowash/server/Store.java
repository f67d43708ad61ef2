package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The web-service stand-in's state, in memory: named tables (a JSONObject or a JSONArray each),
 * seeded from the JSON files in stubs/server/data/ (or the folder the system property
 * "standin.data" names):
 * - store.json, deep-merged with every store-*.json: one table per top-level key, e.g. "accounts"
 *   (email in lower case → account), "devices" (deviceId → device), "pushes" (deviceId → the
 *   device's pushes), "broadcasts" (pushes sent to every device), "messages" (push texts);
 * - "appcontent": appcontent.json deep-merged with every appcontent-*.json;
 * - "menuitems": menuitems.json followed by the items of every menuitems-*.json.
 * A feature keeps its own state with {@link #table(String)} or {@link #list(String)}, created on
 * demand. Endpoints run while holding this object's lock.
 */
public final class Store {
    private static final Store STORE = new Store();

    private JSONObject tables;
    private int nextId;

    private Store() {
    }

    public static Store get() {
        synchronized (STORE) {
            if (STORE.tables == null) STORE.seed();
        }
        return STORE;
    }

    /** Reseeds every table from the data files and answers unpaid again (Billing.paid = false). */
    public static void reset() {
        synchronized (STORE) {
            STORE.seed();
        }
    }

    private void seed() {
        try {
            tables = readMerged("store");
            tables.put("appcontent", readMerged("appcontent"));
            JSONArray menuItems = new JSONArray();
            for (Path file : dataFiles("menuitems")) {
                JSONArray items = (JSONArray) read(file);
                for (int i = 0; i < items.length(); i++) menuItems.put(items.get(i));
            }
            tables.put("menuitems", menuItems);
            nextId = 1001;
            Billing.paid = false;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot seed the web-service stand-in from " + dataDir().toAbsolutePath(), e);
        }
    }

    /** The named table as a JSONObject, created empty if absent. */
    public synchronized JSONObject table(String name) {
        JSONObject table = tables.optJSONObject(name);
        if (table == null) {
            table = new JSONObject();
            put(tables, name, table);
        }
        return table;
    }

    /** The named table as a JSONArray, created empty if absent. */
    public synchronized JSONArray list(String name) {
        JSONArray list = tables.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            put(tables, name, list);
        }
        return list;
    }

    /** A new id, unique since the last reset ("1001", "1002", ...). */
    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** The account of that e-mail address (any case), or null. */
    public synchronized JSONObject account(String email) {
        return email == null || email.isEmpty() ? null : table("accounts").optJSONObject(email.trim().toLowerCase());
    }

    /** The device of that id, or null. */
    public synchronized JSONObject device(String deviceId) {
        return deviceId == null || deviceId.isEmpty() ? null : table("devices").optJSONObject(deviceId);
    }

    /** The location of that id in the app content, or null. */
    public synchronized JSONObject location(String locationId) {
        JSONArray locations = table("appcontent").optJSONArray("locations");
        for (int i = 0; locations != null && locationId != null && !locationId.isEmpty() && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            if (locationId.equals(location.optString("locationId"))) return location;
        }
        return null;
    }

    /** The pushes sent to that device, oldest first. */
    public synchronized JSONArray pushes(String deviceId) {
        JSONArray pushes = table("pushes").optJSONArray(deviceId);
        if (pushes == null) {
            pushes = new JSONArray();
            put(table("pushes"), deviceId, pushes);
        }
        return pushes;
    }

    /** Sends a push to that device now: it joins the device's history. */
    public synchronized void addPush(String deviceId, String message) {
        JSONObject push = new JSONObject();
        put(push, "message", message);
        put(push, "transmitDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        pushes(deviceId).put(push);
    }

    // ---- data files ----

    public static Path dataDir() {
        return Paths.get(System.getProperty("standin.data", "stubs/server/data"));
    }

    /** name.json (if present) followed by every name-*.json, in file-name order. */
    public static List<Path> dataFiles(String name) throws IOException {
        List<Path> files = new ArrayList<Path>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(dataDir(), name + "-*.json")) {
            for (Path file : dir) files.add(file);
        }
        Collections.sort(files);
        Path main = dataDir().resolve(name + ".json");
        if (Files.exists(main)) files.add(0, main);
        return files;
    }

    /** The JSONObject or JSONArray in that file. */
    public static Object read(Path file) throws IOException, JSONException {
        return new JSONTokener(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).nextValue();
    }

    /** name.json deep-merged with every name-*.json. */
    public static JSONObject readMerged(String name) throws IOException, JSONException {
        JSONObject merged = new JSONObject();
        for (Path file : dataFiles(name)) deepMerge(merged, (JSONObject) read(file));
        return merged;
    }

    /** Copies from's keys into into; objects merge key by key, anything else replaces. */
    public static void deepMerge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = from.get(key);
            JSONObject existing = into.optJSONObject(key);
            if (existing != null && value instanceof JSONObject) deepMerge(existing, (JSONObject) value);
            else into.put(key, value);
        }
    }

    public static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSONObject.put without the checked exception (it throws only for a NaN or a null key). */
    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
