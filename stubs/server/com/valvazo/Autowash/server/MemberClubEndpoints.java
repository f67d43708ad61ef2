package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The member club, one plan per vehicle (CarWashMemberClub* screens), and the vehicles an account
 * connects through Smartcar. Subscribing is PaymentEndpoints' stripesubscribecustomer.php; the
 * subscription record is MembershipEndpoints' savesubscriptiondetails.php.
 *
 * State in {@link Store}:
 * - "memberclubplans" (seeded, store-memberclub.json): [{planId, planName, planMonthlyPrice,
 *   planDescription, gradientTopColor, gradientBottomColor, textColor, discount}]; discount "Y"
 *   marks the plans offered for a further vehicle (getcarwashmemberplans.php?discount=Y);
 * - "vehiclecatalogue" (seeded): make → [model, ...], answered by getvehicles.php;
 * - "vehicleplans": email (lower case) → [{vehicleId, make, model, color, licensePlateNumber,
 *   planId, planName, discountPlan, locationId, createDateTimeUTC}], one per vehicle, added by
 *   savevehicleplan.php (or, with a vehicleid, that vehicle's plan changed and one active
 *   subscription to its previous plan ended, as MemberClubWashEndpoints' cancelvehicleplan.php
 *   does; the plan must have an active entry in PaymentEndpoints' "subscriptions") and listed by
 *   getvehiclesplans.php;
 * - "memberclublocations" (seeded): locationId → content values of that location, put into the
 *   content's "carwashmembership" (carWashAttendantMode: "Y" sends Start Washing to the member QR
 *   screen);
 * - "smartcarvehicles" (seeded): email → [{id, make, model, year}], the vehicles of that owner's
 *   Smartcar account; "smartcarconnections": email → {code, connectedDateTimeUTC}, written when
 *   the authorisation page redirects to oauthredirect.php. /ws/smartcar/getvehicles.php lists the
 *   vehicles of connected accounts only.
 */
public final class MemberClubEndpoints {

    private MemberClubEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        StartEndpoints.addContentPart(new StartEndpoints.ContentPart() {
            public void addTo(JSONObject content, Request req) throws Exception {
                JSONObject values = Store.get().table("memberclublocations").optJSONObject(req.param("locationid"));
                JSONObject membership = content.optJSONObject("carwashmembership");
                if (values != null && membership != null) Store.deepMerge(membership, values);
            }
        });
        routes.put("/ws/mobile/getcarwashmemberplans.php", new Endpoint() {
            public Object handle(Request req) {
                String discount = "Y".equals(req.param("discount")) ? "Y" : "N";
                JSONArray plans = new JSONArray();
                JSONArray all = Store.get().list("memberclubplans");
                for (int i = 0; i < all.length(); i++) {
                    if (!discount.equals(all.optJSONObject(i).optString("discount"))) continue;
                    JSONObject plan = Store.copy(all.optJSONObject(i));
                    plan.remove("discount");
                    plans.put(plan);
                }
                return plans;
            }
        });
        routes.put("/ws/mobile/getvehicles.php", new Endpoint() {
            public Object handle(Request req) {
                return Store.copy(Store.get().table("vehiclecatalogue"));
            }
        });
        routes.put("/ws/mobile/savevehicleplan.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                JSONObject plan = plan(req.param("planid"));
                if (plan == null) return WebServiceStandIn.error("Unknown plan.");
                if (!MembershipEndpoints.subscribed(account.optString("email"), plan.optString("planId"))) return WebServiceStandIn.error("There is no subscription to this plan.");
                JSONArray vehicles = vehiclePlans(account.optString("email"));
                JSONObject vehicle = null;
                if (!req.param("vehicleid").isEmpty()) {
                    vehicle = MemberClubWashEndpoints.vehicle(account.optString("email"), req.param("vehicleid"));
                    if (vehicle == null) return WebServiceStandIn.error("Unknown vehicle.");
                    MemberClubWashEndpoints.endSubscription(account, vehicle.optString("planId"));
                } else {
                    if (req.param("make").isEmpty() || req.param("model").isEmpty() || req.param("color").isEmpty()) {
                        return WebServiceStandIn.error("The vehicle's make, model and color are needed.");
                    }
                    vehicle = new JSONObject();
                    Store.put(vehicle, "vehicleId", Store.get().newId());
                    Store.put(vehicle, "make", req.param("make"));
                    Store.put(vehicle, "model", req.param("model"));
                    Store.put(vehicle, "color", req.param("color"));
                    Store.put(vehicle, "licensePlateNumber", req.param("plate"));
                    Store.put(vehicle, "locationId", req.param("locationid"));
                    Store.put(vehicle, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
                    vehicles.put(vehicle);
                }
                Store.put(vehicle, "planId", plan.optString("planId"));
                Store.put(vehicle, "planName", plan.optString("planName"));
                Store.put(vehicle, "discountPlan", plan.optString("discount"));
                return Store.put(WebServiceStandIn.ok(), "vehicleId", vehicle.optString("vehicleId"));
            }
        });
        routes.put("/ws/mobile/getvehiclesplans.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                JSONArray vehicles = vehiclePlans(account.optString("email"));
                JSONArray answer = new JSONArray();
                for (int i = 0; i < vehicles.length(); i++) {
                    JSONObject vehicle = vehicles.optJSONObject(i);
                    JSONObject row = new JSONObject();
                    for (String key : new String[] {"vehicleId", "make", "model", "color", "licensePlateNumber", "planId", "planName", "discountPlan"}) {
                        Store.put(row, key, vehicle.optString(key));
                    }
                    answer.put(row);
                }
                return answer;
            }
        });
        routes.put("/ws/smartcar/oauthredirect.php", new Endpoint() {
            public Object handle(Request req) {
                if (!req.param("error").isEmpty()) return WebServiceStandIn.error(req.param("error"));
                String state = req.param("state");
                JSONObject account = Store.get().account(state.substring(state.indexOf('|') + 1));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                if (req.param("code").isEmpty()) return WebServiceStandIn.error("The authorization code is missing.");
                JSONObject connection = new JSONObject();
                Store.put(connection, "code", req.param("code"));
                Store.put(connection, "connectedDateTimeUTC", String.valueOf(System.currentTimeMillis()));
                Store.put(Store.get().table("smartcarconnections"), account.optString("email"), connection);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/smartcar/getvehicles.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email").trim().toLowerCase();
                if (!Store.get().table("smartcarconnections").has(email)) return new JSONArray();
                JSONArray vehicles = Store.get().table("smartcarvehicles").optJSONArray(email);
                return vehicles == null ? new JSONArray() : Store.copy(vehicles);
            }
        });
    }

    /** The member-club plan of that id, or null. */
    static JSONObject plan(String planId) {
        JSONArray plans = Store.get().list("memberclubplans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.optJSONObject(i).optString("planId").equals(planId)) return plans.optJSONObject(i);
        }
        return null;
    }

    /** The account's vehicles with their plans ("vehicleplans"), created empty if absent. */
    static JSONArray vehiclePlans(String email) {
        JSONObject table = Store.get().table("vehicleplans");
        String key = email.trim().toLowerCase();
        JSONArray vehicles = table.optJSONArray(key);
        if (vehicles == null) {
            vehicles = new JSONArray();
            Store.put(table, key, vehicles);
        }
        return vehicles;
    }
}
