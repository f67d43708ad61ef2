package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The car-wash membership (CarWashMembership* screens) and the subscription record the member
 * club shares with it.
 *
 * The services and programs are WashEndpoints' wash catalogue ("washservices", "washprograms"),
 * those open to members ("member": "Y") at the location.
 * State in {@link Store}:
 * - "subscriptionorders": [{email, orderId, planId, locationId, discount, createDateTimeUTC}], one
 *   per saved subscription (savesubscriptiondetails.php: the plan must have an active entry in
 *   PaymentEndpoints' "subscriptions"), which also sets the account's "activeSubscription" to "Y";
 * - a member wash code joins WashEndpoints' "washcodes" (code → {code, type "membership", email,
 *   locationId, serviceId, programId, programName, date}) and the wash joins the usage history,
 *   list "usage" ({email, locationId, type "membership", program, price "", date}).
 * The content tells the app the account is a member: carwashmembership.purchased is "Y" while the
 * account's activeSubscription is "Y" (settings.activeSubscription follows the same value).
 */
public final class MembershipEndpoints {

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
                saveSubscriptionOrder(req, account, "N");
                Store.put(account, "activeSubscription", "Y");
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/getcarwashservices.php", new Endpoint() {
            public Object handle(Request req) {
                if (Store.get().location(req.param("locationid")) == null) return WebServiceStandIn.error("Unknown location.");
                return WashEndpoints.services(req.param("locationid"), "member");
            }
        });
        routes.put("/ws/mobile/getcarwashprograms.php", new Endpoint() {
            public Object handle(Request req) {
                return WashEndpoints.programs(req.param("locationid"), req.param("serviceid"), "member");
            }
        });
        routes.put("/ws/mobile/getcarwashcode.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Please sign in to get your wash code.");
                if (!"Y".equals(account.optString("activeSubscription"))) {
                    return WebServiceStandIn.error("Your membership is not active, so no wash code can be issued. Please renew your membership.");
                }
                JSONObject program = null;
                JSONArray programs = WashEndpoints.programs(req.param("locationid"), req.param("serviceid"), "member");
                for (int i = 0; i < programs.length(); i++) {
                    if (programs.optJSONObject(i).optString("programId").equals(req.param("programid"))) program = programs.optJSONObject(i);
                }
                if (program == null) return WebServiceStandIn.error("This wash program is not available to members at this location.");
                JSONObject code = WashEndpoints.newCode("membership", account.optString("email"), req.param("locationid"), req.param("programid"), program);
                Store.put(code, "serviceId", req.param("serviceid"));
                String washCode = code.optString("code");
                LoyaltyEndpoints.addUsage(account.optString("email"), req.param("locationid"), "membership", program.optString("programName"), "");
                JSONObject answer = WebServiceStandIn.ok();
                Store.put(answer, "washCode", washCode);
                Store.put(answer, "barcodeValue", washCode);
                return answer;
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

    /** Keeps a subscription's order details ("update" "Y" for a plan change) in "subscriptionorders". */
    static void saveSubscriptionOrder(Request req, JSONObject account, String update) {
        JSONObject order = new JSONObject();
        Store.put(order, "email", account.optString("email"));
        Store.put(order, "orderId", req.param("orderid"));
        Store.put(order, "planId", req.param("planid"));
        Store.put(order, "locationId", req.param("locationid"));
        Store.put(order, "discount", req.param("discount"));
        if (update.equals("Y")) Store.put(order, "update", "Y");
        Store.put(order, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        Store.get().list("subscriptionorders").put(order);
    }
}
