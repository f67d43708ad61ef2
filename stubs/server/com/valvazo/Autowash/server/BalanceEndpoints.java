package com.valvazo.Autowash.server;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The account balance reloads (BalanceStripe, BalanceMonerisPayment and the Realex page's
 * consumer), charged through {@link PaymentEndpoints}' card checks: a paid charge joins "charges",
 * credits the reload amount plus its bonus to the account's balance and is kept in the
 * "balancereloads" list; unpaid (see {@link Billing}) it declines. Also the order
 * menu's per-location content: the "locationmenus" table (store-menu.json) puts a location's own
 * menu and opening hours into getappcontent.php's answer for that location.
 */
public final class BalanceEndpoints {

    private BalanceEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        StartEndpoints.addContentPart(new StartEndpoints.ContentPart() {
            public void addTo(JSONObject content, Request req) throws Exception {
                String locationId = req.param("locationid");
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (locationId.isEmpty() && device != null) locationId = device.optString("locationid");
                JSONObject own = Store.get().table("locationmenus").optJSONObject(locationId);
                for (Iterator<String> keys = own == null ? null : own.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    content.put(key, own.get(key));
                }
            }
        });
        // amount in cents, bonus in dollars; source a new card's token or a saved card's id.
        routes.put("/ws/mobile/stripechargecustomerbalance.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                if (parse(req.param("amount")) <= 0) return WebServiceStandIn.error("Please select a reload amount.");
                Object card = PaymentEndpoints.stripeCharge(req);
                if (card instanceof JSONObject) return card;
                String amount = PaymentEndpoints.cents(req.param("amount"));
                PaymentEndpoints.addCharge(req, "stripe", "balance reload", amount, "", (String) card);
                credit(req.param("email"), amount, req.param("bonus"), req.param("locationid"), "stripe");
                return WebServiceStandIn.ok();
            }
        });
        // amount and bonus in dollars; charges the card monerisaddtoken.php stored.
        routes.put("/ws/mobile/monerischargecardbalance.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                if (parse(req.param("amount")) <= 0) return WebServiceStandIn.error("Please select a reload amount.");
                Object card = PaymentEndpoints.monerisCharge(req);
                if (card instanceof JSONObject) return card;
                PaymentEndpoints.addCharge(req, "moneris", "balance reload", req.param("amount"), req.param("orderid"), (String) card);
                credit(req.param("email"), req.param("amount"), req.param("bonus"), req.param("locationid"), "moneris");
                return WebServiceStandIn.ok();
            }
        });
        // The hosted page posts the producer's request back; AMOUNT in cents, "bonus" as the app set it.
        routes.put("/ws/mobile/realexresponseconsumerbalance.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object result = PaymentEndpoints.realexConsume(req, "balance reload");
                if (!(result instanceof JSONObject)) return result;
                JSONObject paid = (JSONObject) result;
                credit(paid.optString("emailAddress"), PaymentEndpoints.cents(paid.optString("AMOUNT")), paid.optString("bonus"), paid.optString("locationId"), "realex");
                return paid;
            }
        });
    }

    /** Credits amount + bonus (dollars) to the account's balance and keeps the reload. */
    private static void credit(String email, String amount, String bonus, String locationId, String processor) {
        JSONObject account = Store.get().account(email);
        double balance = Math.round((account.optDouble("balance", 0) + parse(amount) + parse(bonus)) * 100) / 100.0;
        Store.put(account, "balance", balance);
        JSONObject reload = new JSONObject();
        Store.put(reload, "email", account.optString("email"));
        Store.put(reload, "processor", processor);
        Store.put(reload, "locationId", locationId);
        Store.put(reload, "amount", String.format(Locale.US, "%.2f", parse(amount)));
        Store.put(reload, "bonus", String.format(Locale.US, "%.2f", parse(bonus)));
        Store.put(reload, "balance", String.format(Locale.US, "%.2f", balance));
        Store.put(reload, "timeUTC", String.valueOf(System.currentTimeMillis()));
        Store.get().list("balancereloads").put(reload);
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
