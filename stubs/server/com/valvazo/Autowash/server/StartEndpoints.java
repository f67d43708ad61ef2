package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The calls the app makes as it starts (BaseActivity, AppManager, the geofence and beacon
 * services): the device, the app content, the menu, the push history, the chosen location, the
 * Stripe customer, and the geo, beacon and NFC requests.
 *
 * getappcontent.php answers the seeded content (the "appcontent" table) with the user's state put
 * in; a feature adds its own user state with {@link #addContentPart(ContentPart)}, called from its
 * register method.
 */
public final class StartEndpoints {

    /** Puts a feature's user state into the content getappcontent.php answers. */
    public interface ContentPart {
        void addTo(JSONObject content, Request req) throws Exception;
    }

    private static final List<ContentPart> contentParts = new ArrayList<ContentPart>();

    private StartEndpoints() {
    }

    public static void addContentPart(ContentPart part) {
        contentParts.add(part);
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/createappuserdevice.php", new Endpoint() {
            public Object handle(Request req) {
                if (req.param("ostype").isEmpty()) return WebServiceStandIn.error("The device type is missing.");
                String deviceId = Store.get().newId();
                JSONObject device = new JSONObject();
                for (String key : new String[] {"ostype", "osversion", "appversion", "devicemodel"}) Store.put(device, key, req.param(key));
                for (String key : new String[] {"locationid", "devicetoken", "playerid", "email"}) Store.put(device, key, "");
                Store.put(Store.get().table("devices"), deviceId, device);
                return Store.put(WebServiceStandIn.ok(), "deviceId", deviceId);
            }
        });
        routes.put("/ws/mobile/logaccess.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (device == null) return WebServiceStandIn.error("Unknown device.");
                Store.put(device, "appversion", req.param("appversion"));
                Store.get().list("accesslog").put(record(req, "deviceid", "appversion"));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/getappcontent.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return appContent(req);
            }
        });
        routes.put("/ws/mobile/getmenuitems.php", new Endpoint() {
            public Object handle(Request req) {
                return Store.copy(Store.get().list("menuitems"));
            }
        });
        routes.put("/ws/mobile/getpushnotificationhistory.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return pushHistory(req);
            }
        });
        routes.put("/ws/mobile/savelocationid.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (device == null) return WebServiceStandIn.error("Unknown device.");
                if (Store.get().location(req.param("locationid")) == null) return WebServiceStandIn.error("Unknown location.");
                Store.put(device, "locationid", req.param("locationid"));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/savedevicetokenplayerid.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (device == null) return WebServiceStandIn.error("Unknown device.");
                Store.put(device, "devicetoken", req.param("devicetoken"));
                Store.put(device, "playerid", req.param("playerid"));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/stripecreatecustomerid.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email").trim().toLowerCase();
                String locationId = req.param("locationid");
                if (email.isEmpty()) return WebServiceStandIn.error("The e-mail address is missing.");
                if (Store.get().location(locationId) == null) return WebServiceStandIn.error("Unknown location.");
                JSONObject customers = Store.get().table("stripecustomers");
                String key = stripeCustomerKey(email, locationId);
                if (customers.optJSONObject(key) == null) {
                    JSONObject customer = new JSONObject();
                    Store.put(customer, "customerId", "cus_" + Store.get().newId());
                    Store.put(customer, "email", email);
                    Store.put(customer, "locationId", locationId);
                    Store.put(customers, key, customer);
                }
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/requestgeonotification.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject location = Store.get().location(req.param("locationid"));
                if (Store.get().device(req.param("deviceid")) == null) return WebServiceStandIn.error("Unknown device.");
                if (location == null) return WebServiceStandIn.error("Unknown location.");
                Store.get().list("geonotifications").put(record(req, "deviceid", "locationid"));
                sendPush(req.param("deviceid"), "geo", location.optString("locationName"));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/requestbeaconnotification.php", new Endpoint() {
            public Object handle(Request req) {
                if (Store.get().device(req.param("deviceid")) == null) return WebServiceStandIn.error("Unknown device.");
                if (!knownBeacon(req)) return WebServiceStandIn.error("Unknown beacon.");
                Store.get().list("beaconnotifications").put(record(req, "deviceid", "uuid", "major", "minor", "locationid"));
                JSONObject location = Store.get().location(req.param("locationid"));
                String place = location != null ? location.optString("locationName")
                        : Store.get().table("appcontent").optJSONObject("app").optString("appName");
                sendPush(req.param("deviceid"), "beacon", place);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/processnfctag.php", new Endpoint() {
            public Object handle(Request req) {
                if (req.param("nfcid").isEmpty()) return WebServiceStandIn.error("The tag is empty.");
                Store.get().list("nfctags").put(record(req, "deviceid", "locationid", "nfcid"));
                return WebServiceStandIn.ok();
            }
        });
    }

    /** The key of a customer in the "stripecustomers" table. */
    public static String stripeCustomerKey(String email, String locationId) {
        return email.trim().toLowerCase() + "|" + locationId;
    }

    private static JSONObject appContent(Request req) throws Exception {
        Store store = Store.get();
        JSONObject content = Store.copy(store.table("appcontent"));
        String email = req.param("email").trim().toLowerCase();
        JSONObject device = store.device(req.param("deviceid"));
        if (device != null) Store.put(device, "email", email);

        // The geofence is around the chosen location (the first one until one is chosen).
        String locationId = req.param("locationid");
        if (locationId.isEmpty() && device != null) locationId = device.optString("locationid");
        JSONObject location = store.location(locationId);
        JSONArray locations = content.optJSONArray("locations");
        if (location == null && locations != null && locations.length() > 0) location = locations.getJSONObject(0);
        JSONObject geofence = object(content, "geofence");
        if (location != null) {
            geofence.put("latitude", location.optString("latitude"));
            geofence.put("longitude", location.optString("longitude"));
        }

        JSONObject account = store.account(email);
        object(content, "balance").put("balanceAmount", String.format(java.util.Locale.US, "%.2f", account == null ? 0 : account.optDouble("balance", 0)));
        object(content, "loyaltypoints").put("balance", String.valueOf(account == null ? 0 : account.optInt("loyaltyPoints")));
        object(content, "settings").put("activeSubscription", account == null ? "N" : account.optString("activeSubscription", "N"));

        for (ContentPart part : contentParts) part.addTo(content, req);
        return content;
    }

    private static JSONArray pushHistory(Request req) throws Exception {
        List<JSONObject> pushes = new ArrayList<JSONObject>();
        JSONArray broadcasts = Store.get().list("broadcasts");
        for (int i = 0; i < broadcasts.length(); i++) {
            JSONObject broadcast = broadcasts.getJSONObject(i);
            String locationId = broadcast.optString("locationId");
            if (locationId.isEmpty() || locationId.equals(req.param("locationid"))) pushes.add(broadcast);
        }
        String deviceId = req.param("deviceid");
        if (Store.get().device(deviceId) != null) {
            JSONArray own = Store.get().pushes(deviceId);
            for (int i = 0; i < own.length(); i++) pushes.add(own.getJSONObject(i));
        }
        // MessagesFragment reads the history oldest first.
        Collections.sort(pushes, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("transmitDateTimeUTC"), b.optLong("transmitDateTimeUTC"));
            }
        });
        JSONArray history = new JSONArray();
        for (JSONObject push : pushes) {
            JSONObject entry = new JSONObject();
            entry.put("message", push.optString("message"));
            entry.put("transmitDateTimeUTC", push.optString("transmitDateTimeUTC"));
            history.put(entry);
        }
        return history;
    }

    private static boolean knownBeacon(Request req) {
        JSONArray beacons = Store.get().table("appcontent").optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.optJSONObject(i);
            if (beacon.optString("uuid").equalsIgnoreCase(req.param("uuid")) && beacon.optString("major").equals(req.param("major"))
                    && beacon.optString("minor").equals(req.param("minor"))) return true;
        }
        return false;
    }

    /** Sends the device the push text kept under that name in the "messages" table. */
    private static void sendPush(String deviceId, String messageName, String place) {
        Store.get().addPush(deviceId, String.format(Store.get().table("messages").optString(messageName), place));
    }

    /** The named parameters of the call with the time it was made. */
    private static JSONObject record(Request req, String... names) {
        JSONObject record = new JSONObject();
        for (String name : names) Store.put(record, name, req.param(name));
        return Store.put(record, "timeUTC", String.valueOf(System.currentTimeMillis()));
    }

    /** The content's named object, created empty if absent. */
    private static JSONObject object(JSONObject content, String name) {
        JSONObject object = content.optJSONObject(name);
        if (object == null) {
            object = new JSONObject();
            Store.put(content, name, object);
        }
        return object;
    }
}
