package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The pet wash member club (PetWashMemberClub* screens): the account's pet plans (savepetplan,
 * getpetsplans). The plans offered are the member club's (MemberClubEndpoints'
 * getcarwashmemberplans.php); subscribing is PaymentEndpoints' stripesubscribecustomer(update).php;
 * the services and programs of a pet plan are MemberClubWashEndpoints' getcarwashservicesmember.php
 * and getcarwashprogramsmember.php; the wash is a Nayax sale (PaymentEndpoints' notifymemberpet.php).
 * Seed data: store-petwash.json, appcontent-petwash.json, menuitems-petwash.json.
 *
 * State in {@link Store}:
 * - "petplans": email (lower case) → [{petId, planId, planName, discountPlan, createDateTimeUTC}],
 *   one per pet: savepetplan.php with an empty petid adds one (the app names no pet), with a petid
 *   changes that pet's plan and ends one active subscription to its previous plan (as
 *   MemberClubWashEndpoints' cancelvehicleplan.php does); the plan must have an active entry in
 *   PaymentEndpoints' "subscriptions";
 * - "petwashservices" (seeded): [{serviceId, serviceName, locations [locationIds], checkRestrictions,
 *   comingSoon, programIds [ids]}], the pet wash stations, their programs in WashEndpoints'
 *   "washprograms" (the pet ones seeded in store-petwash.json);
 * - "petplanlimits" (seeded): planId → {washesPerMonth} (0: unlimited). getpetsplans.php answers
 *   planLimits from it and planUsage from the pet's Nayax sales this month (PaymentEndpoints'
 *   "nayaxsales", kind notifymemberpet).
 */
public final class PetWashEndpoints {

    private PetWashEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/savepetplan.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                JSONObject plan = MemberClubEndpoints.plan(req.param("planid"));
                if (plan == null) return WebServiceStandIn.error("Unknown plan.");
                if (!MembershipEndpoints.subscribed(account.optString("email"), plan.optString("planId"))) return WebServiceStandIn.error("There is no subscription to this plan.");
                JSONArray pets = petPlans(account.optString("email"));
                JSONObject pet = null;
                if (!req.param("petid").isEmpty()) {
                    for (int i = 0; i < pets.length(); i++) {
                        if (pets.optJSONObject(i).optString("petId").equals(req.param("petid"))) pet = pets.optJSONObject(i);
                    }
                    if (pet == null) return WebServiceStandIn.error("Unknown pet.");
                    MemberClubWashEndpoints.endSubscription(account, pet.optString("planId"));
                } else {
                    pet = new JSONObject();
                    Store.put(pet, "petId", Store.get().newId());
                    Store.put(pet, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
                    pets.put(pet);
                }
                Store.put(pet, "planId", plan.optString("planId"));
                Store.put(pet, "planName", plan.optString("planName"));
                Store.put(pet, "discountPlan", plan.optString("discount"));
                return Store.put(WebServiceStandIn.ok(), "petId", pet.optString("petId"));
            }
        });
        routes.put("/ws/mobile/getpetsplans.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                JSONArray pets = petPlans(account.optString("email"));
                JSONArray answer = new JSONArray();
                for (int i = 0; i < pets.length(); i++) {
                    JSONObject pet = pets.optJSONObject(i);
                    JSONObject limits = Store.get().table("petplanlimits").optJSONObject(pet.optString("planId"));
                    int limit = limits == null ? 0 : limits.optInt("washesPerMonth");
                    int used = washesThisMonth(account.optString("email"), pet.optString("petId"));
                    JSONObject row = new JSONObject();
                    Store.put(row, "petId", pet.optString("petId"));
                    Store.put(row, "planId", pet.optString("planId"));
                    Store.put(row, "planName", pet.optString("planName"));
                    Store.put(row, "planLimits", limit == 0 ? "Unlimited pet washes" : limit + " pet washes per month");
                    Store.put(row, "planUsage", limit == 0 ? used + (used == 1 ? " wash" : " washes") + " this month" : used + " of " + limit + " used this month");
                    Store.put(row, "discountPlan", pet.optString("discountPlan"));
                    answer.put(row);
                }
                return answer;
            }
        });
    }

    /** The account's pets with their plans ("petplans"), created empty if absent. */
    static JSONArray petPlans(String email) {
        JSONObject table = Store.get().table("petplans");
        String key = email.trim().toLowerCase();
        JSONArray pets = table.optJSONArray(key);
        if (pets == null) {
            pets = new JSONArray();
            Store.put(table, key, pets);
        }
        return pets;
    }

    /** The pet's completed Nayax washes since the start of this month (UTC). */
    private static int washesThisMonth(String email, String petId) {
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        JSONArray sales = Store.get().list("nayaxsales");
        int count = 0;
        for (int i = 0; i < sales.length(); i++) {
            JSONObject sale = sales.optJSONObject(i);
            if (sale.optString("kind").equals("notifymemberpet") && sale.optString("petid").equals(petId)
                    && sale.optString("email").equalsIgnoreCase(email) && sale.optLong("timeUTC") >= month.getTimeInMillis()) count++;
        }
        return count;
    }
}
