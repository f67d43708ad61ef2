package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The member club's washes and plan changes (CarWashMemberClub* screens after the join): the
 * services and programs a plan covers (getcarwashservicesmember, getcarwashprogramsmember, also
 * called by the pet club), the member wash code (getcarwashcodemember), a plan change's order
 * (savesubscriptiondetailsupdate) and a vehicle's cancellation (cancelvehicleplan). The plan
 * itself is changed by PaymentEndpoints' stripesubscribecustomerupdate.php (a subscription to the
 * new plan) and MemberClubEndpoints' savevehicleplan.php (which ends the vehicle's previous one).
 * Seed data: store-memberclubwash.json, appcontent-memberclubwash.json.
 *
 * State in {@link Store}:
 * - "memberclubcoverage" (seeded): planId → [programIds the plan covers], programs of WashEndpoints'
 *   catalogue ("washprograms");
 * - the services a plan offers: for a plan the account holds on a vehicle (MemberClubEndpoints'
 *   "vehicleplans"), WashEndpoints' "washservices" open to members (member "Y"); for a plan it
 *   holds on a pet (PetWashEndpoints' "petplans"), "petwashservices" (seeded, store-petwash.json,
 *   the same shape); each only with the programs the plan covers;
 * - a member wash code joins WashEndpoints' "washcodes" (type "member", with planId and
 *   vehicleId) and LoyaltyEndpoints' "usage" (type "membership");
 * - savesubscriptiondetailsupdate.php appends to MembershipEndpoints' "subscriptionorders" (with
 *   update "Y"); cancelvehicleplan.php removes the vehicle from "vehicleplans", ends one active
 *   subscription to its plan ("subscriptions" status "canceled") and, when none is left, sets the
 *   account's activeSubscription to "N".
 */
public final class MemberClubWashEndpoints {

    private MemberClubWashEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/getcarwashservicesmember.php", new Endpoint() {
            public Object handle(Request req) {
                JSONArray answer = new JSONArray();
                JSONArray services = services(req.param("email"), req.param("planid"));
                for (int i = 0; i < services.length(); i++) {
                    JSONObject service = services.optJSONObject(i);
                    JSONArray programs = programs(service, req.param("locationid"), req.param("planid"));
                    if (programs.length() == 0) continue;
                    // A service answers its first program's details, which the app uses when it is the only one.
                    JSONObject item = programs.optJSONObject(0);
                    Store.put(item, "serviceId", service.optString("serviceId"));
                    Store.put(item, "serviceName", service.optString("serviceName"));
                    Store.put(item, "checkRestrictions", service.optString("checkRestrictions"));
                    Store.put(item, "comingSoon", service.optString("comingSoon"));
                    Store.put(item, "programCount", String.valueOf(programs.length()));
                    answer.put(item);
                }
                return answer;
            }
        });
        routes.put("/ws/mobile/getcarwashprogramsmember.php", new Endpoint() {
            public Object handle(Request req) {
                return programs(service(req.param("email"), req.param("planid"), req.param("serviceid")), req.param("locationid"), req.param("planid"));
            }
        });
        routes.put("/ws/mobile/getcarwashcodemember.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Please sign in to get your wash code.");
                String email = account.optString("email");
                JSONObject vehicle = vehicle(email, req.param("vehicleid"));
                if (vehicle == null || !vehicle.optString("planId").equals(req.param("planid"))) {
                    return WebServiceStandIn.error("This vehicle has no active member plan. Please check your plan and try again.");
                }
                JSONObject program = null;
                JSONArray programs = programs(service(email, req.param("planid"), req.param("serviceid")), req.param("locationid"), req.param("planid"));
                for (int i = 0; i < programs.length(); i++) {
                    if (programs.optJSONObject(i).optString("programId").equals(req.param("programid"))) program = programs.optJSONObject(i);
                }
                if (program == null) return WebServiceStandIn.error("This wash program is not included in your plan at this location.");
                JSONObject code = WashEndpoints.newCode("member", email, req.param("locationid"), program.optString("programId"), program);
                String washCode = code.optString("code");
                Store.put(code, "serviceId", req.param("serviceid"));
                Store.put(code, "planId", req.param("planid"));
                Store.put(code, "vehicleId", req.param("vehicleid"));
                Store.put(code, "localTime", req.param("localtime"));
                LoyaltyEndpoints.addUsage(email, req.param("locationid"), "membership", program.optString("programName"), "");
                JSONObject answer = WebServiceStandIn.ok();
                Store.put(answer, "washCode", washCode);
                Store.put(answer, "barcodeValue", washCode);
                return answer;
            }
        });
        routes.put("/ws/mobile/savesubscriptiondetailsupdate.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                if (!MembershipEndpoints.subscribed(account.optString("email"), req.param("planid"))) return WebServiceStandIn.error("There is no subscription to this plan.");
                MembershipEndpoints.saveSubscriptionOrder(req, account, "Y");
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/cancelvehicleplan.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("We could not find your account. Please sign in again.");
                String email = account.optString("email");
                JSONObject vehicle = vehicle(email, req.param("vehicleid"));
                if (vehicle == null || !vehicle.optString("planId").equals(req.param("planid"))) {
                    return WebServiceStandIn.error("We could not find this vehicle's plan. It may already be cancelled.");
                }
                JSONArray vehicles = MemberClubEndpoints.vehiclePlans(email);
                for (int i = vehicles.length() - 1; i >= 0; i--) {
                    if (vehicles.optJSONObject(i) == vehicle) vehicles.remove(i);
                }
                endSubscription(account, req.param("planid"));
                return WebServiceStandIn.ok();
            }
        });
    }

    /** The services the account's plan offers (vehicle and/or pet services, see the class comment). */
    static JSONArray services(String email, String planId) {
        JSONArray answer = new JSONArray();
        JSONObject account = Store.get().account(email);
        if (account == null) return answer;
        email = account.optString("email");
        if (holds(MemberClubEndpoints.vehiclePlans(email), planId)) {
            JSONArray services = Store.get().list("washservices");
            for (int i = 0; i < services.length(); i++) {
                if ("Y".equals(services.optJSONObject(i).optString("member"))) answer.put(services.optJSONObject(i));
            }
        }
        if (holds(PetWashEndpoints.petPlans(email), planId)) {
            JSONArray services = Store.get().list("petwashservices");
            for (int i = 0; i < services.length(); i++) answer.put(services.optJSONObject(i));
        }
        return answer;
    }

    static JSONObject service(String email, String planId, String serviceId) {
        JSONArray services = services(email, planId);
        for (int i = 0; i < services.length(); i++) {
            if (services.optJSONObject(i).optString("serviceId").equals(serviceId)) return services.optJSONObject(i);
        }
        return null;
    }

    /** The programs of that service the plan covers, if the location offers the service; as the app reads them. */
    static JSONArray programs(JSONObject service, String locationId, String planId) {
        JSONArray answer = new JSONArray();
        if (service == null || !contains(service.optJSONArray("locations"), locationId)) return answer;
        JSONArray covered = Store.get().table("memberclubcoverage").optJSONArray(planId);
        JSONArray programIds = service.optJSONArray("programIds");
        for (int i = 0; programIds != null && i < programIds.length(); i++) {
            if (contains(covered, programIds.optString(i))) answer.put(WashEndpoints.programJSON(programIds.optString(i), locationId));
        }
        return answer;
    }

    /** Ends one active subscription of the account to that plan; with none left the account is no longer a member. */
    static void endSubscription(JSONObject account, String planId) {
        JSONArray subscriptions = Store.get().list("subscriptions");
        boolean ended = false;
        boolean active = false;
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.optJSONObject(i);
            if (!subscription.optString("email").equalsIgnoreCase(account.optString("email")) || !subscription.optString("status").equals("active")) continue;
            if (!ended && subscription.optString("planId").equals(planId)) {
                Store.put(subscription, "status", "canceled");
                Store.put(subscription, "canceledDateTimeUTC", String.valueOf(System.currentTimeMillis()));
                ended = true;
            } else {
                active = true;
            }
        }
        if (!active) Store.put(account, "activeSubscription", "N");
    }

    static JSONObject vehicle(String email, String vehicleId) {
        JSONArray vehicles = MemberClubEndpoints.vehiclePlans(email);
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.optJSONObject(i).optString("vehicleId").equals(vehicleId)) return vehicles.optJSONObject(i);
        }
        return null;
    }

    private static boolean holds(JSONArray plans, String planId) {
        for (int i = 0; i < plans.length(); i++) {
            if (plans.optJSONObject(i).optString("planId").equals(planId)) return true;
        }
        return false;
    }

    static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) return true;
        }
        return false;
    }
}
