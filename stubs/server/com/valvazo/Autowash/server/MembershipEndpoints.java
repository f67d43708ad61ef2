package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;

/**
 * The car-wash membership (CarWashMembership* screens) and the subscription record the member
 * club shares with it.
 *
 * State in {@link Store}:
 * - "membershipcatalogue" (seeded, store-membership.json): locationId → [{serviceId, serviceName,
 *   checkRestrictions, comingSoon, programs: [{programId, programName, checkRestrictions,
 *   allowRestrictions, activationMethod ("code" | "nayax"), nayaxMachineId}]}];
 * - "subscriptionorders": [{email, orderId, planId, locationId, discount, createDateTimeUTC}], one
 *   per saved subscription (savesubscriptiondetails.php: the plan must have an active entry in
 *   PaymentEndpoints' "subscriptions"), which also sets the account's "activeSubscription" to "Y";
 * - "washcodes": washCode → {email, locationId, serviceId, programId, barcodeValue, localTime};
 * - "carwashusage": [{email, programName, source, locationName, price, createDateTimeUTC}], one per
 *   member wash, for the usage history.
 * The content tells the app the account is a member: carwashmembership.purchased is "Y" while the
 * account's activeSubscription is "Y" (settings.activeSubscription follows the same value).
 * /lib/barcode/barcode.php answers a placeholder PNG for the wash-code barcodes.
 */
public final class MembershipEndpoints {
    private static final Random random = new Random();

    private MembershipEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        StartEndpoints.addContentPart(new StartEndpoints.ContentPart() {
            public void addTo(JSONObject content, Request req) throws Exception {
                JSONObject account = Store.get().account(req.param("email"));
                boolean member = account != null && "Y".equals(account.optString("activeSubscription"));
                JSONObject membership = content.optJSONObject("carwashmembership");
                if (membership == null) {
                    membership = new JSONObject();
                    content.put("carwashmembership", membership);
                }
                membership.put("purchased", member ? "Y" : "N");
            }
        });
        routes.put("/ws/mobile/savesubscriptiondetails.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                if (!subscribed(account.optString("email"), req.param("planid"))) return WebServiceStandIn.error("There is no subscription to this plan.");
                JSONObject order = new JSONObject();
                Store.put(order, "email", account.optString("email"));
                Store.put(order, "orderId", req.param("orderid"));
                Store.put(order, "planId", req.param("planid"));
                Store.put(order, "locationId", req.param("locationid"));
                Store.put(order, "discount", req.param("discount"));
                Store.put(order, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
                Store.get().list("subscriptionorders").put(order);
                Store.put(account, "activeSubscription", "Y");
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/getcarwashservices.php", new Endpoint() {
            public Object handle(Request req) {
                JSONArray catalogue = Store.get().table("membershipcatalogue").optJSONArray(req.param("locationid"));
                if (catalogue == null) return WebServiceStandIn.error("Unknown location.");
                JSONArray services = new JSONArray();
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject service = Store.copy(catalogue.optJSONObject(i));
                    service.remove("programs");
                    services.put(service);
                }
                return services;
            }
        });
        routes.put("/ws/mobile/getcarwashprograms.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject service = service(req.param("locationid"), req.param("serviceid"));
                if (service == null) return WebServiceStandIn.error("Unknown service.");
                return Store.copy(service.optJSONArray("programs"));
            }
        });
        routes.put("/ws/mobile/getcarwashcode.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Please sign in to get your wash code.");
                if (!"Y".equals(account.optString("activeSubscription"))) {
                    return WebServiceStandIn.error("Your membership is not active, so no wash code can be issued. Please renew your membership.");
                }
                JSONObject program = program(service(req.param("locationid"), req.param("serviceid")), req.param("programid"));
                if (program == null) return WebServiceStandIn.error("This wash program is not available at this location.");
                String washCode = newWashCode();
                JSONObject code = new JSONObject();
                Store.put(code, "email", account.optString("email"));
                Store.put(code, "locationId", req.param("locationid"));
                Store.put(code, "serviceId", req.param("serviceid"));
                Store.put(code, "programId", req.param("programid"));
                Store.put(code, "barcodeValue", "M" + washCode);
                Store.put(code, "localTime", req.param("localtime"));
                Store.put(Store.get().table("washcodes"), washCode, code);
                recordWash(account.optString("email"), program.optString("programName"), "Membership", req.param("locationid"));
                JSONObject answer = WebServiceStandIn.ok();
                Store.put(answer, "washCode", washCode);
                Store.put(answer, "barcodeValue", "M" + washCode);
                return answer;
            }
        });
        routes.put("/lib/barcode/barcode.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return Images.png(java.awt.Color.HSBtoRGB((req.param("text").hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
            }
        });
    }

    /** True when the account has an active subscription to that plan (PaymentEndpoints' "subscriptions"). */
    static boolean subscribed(String email, String planId) {
        JSONArray subscriptions = Store.get().list("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.optJSONObject(i);
            if (subscription.optString("email").equalsIgnoreCase(email) && subscription.optString("status").equals("active")
                    && subscription.optString("planId").equals(planId)) return true;
        }
        return false;
    }

    /** The service of that location's membership catalogue, or null. */
    static JSONObject service(String locationId, String serviceId) {
        JSONArray catalogue = Store.get().table("membershipcatalogue").optJSONArray(locationId);
        for (int i = 0; catalogue != null && i < catalogue.length(); i++) {
            if (catalogue.optJSONObject(i).optString("serviceId").equals(serviceId)) return catalogue.optJSONObject(i);
        }
        return null;
    }

    /** The program of that service, or null. */
    static JSONObject program(JSONObject service, String programId) {
        JSONArray programs = service == null ? null : service.optJSONArray("programs");
        for (int i = 0; programs != null && i < programs.length(); i++) {
            if (programs.optJSONObject(i).optString("programId").equals(programId)) return programs.optJSONObject(i);
        }
        return null;
    }

    /** A six-digit wash code not yet handed out. */
    static String newWashCode() {
        String washCode;
        do {
            washCode = String.valueOf(100000 + random.nextInt(900000));
        } while (Store.get().table("washcodes").has(washCode));
        return washCode;
    }

    /** Adds a wash to the account's usage history ("carwashusage"). */
    static void recordWash(String email, String programName, String source, String locationId) {
        JSONObject location = Store.get().location(locationId);
        JSONObject wash = new JSONObject();
        Store.put(wash, "email", email);
        Store.put(wash, "programName", programName);
        Store.put(wash, "source", source);
        Store.put(wash, "locationName", location == null ? "" : location.optString("locationName"));
        Store.put(wash, "price", "0.00");
        Store.put(wash, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        Store.get().list("carwashusage").put(wash);
    }
}
