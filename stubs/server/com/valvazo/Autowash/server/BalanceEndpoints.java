package com.valvazo.Autowash.server;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The account balance reloads (BalanceStripe, BalanceMonerisPayment and the Realex page's
 * consumer): a paid charge credits the reload amount plus its bonus to the account's balance and
 * is kept in the "balancereloads" list; unpaid (see {@link Billing}) it declines. Also the order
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
        // amount in cents, bonus in dollars.
        routes.put("/ws/mobile/stripechargecustomerbalance.php", new Endpoint() {
            public Object handle(Request req) {
                if (req.param("source").isEmpty()) return WebServiceStandIn.error("No card was given.");
                return reload(req, "stripe", Integer.parseInt(req.param("amount")) / 100.0, req.param("bonus"));
            }
        });
        // amount and bonus in dollars; charges the card monerisaddtoken.php stored.
        routes.put("/ws/mobile/monerischargecardbalance.php", new Endpoint() {
            public Object handle(Request req) {
                return reload(req, "moneris", Double.parseDouble(req.param("amount")), req.param("bonus"));
            }
        });
    }

    /** Charges the amount and, when paid, credits amount + bonus to the account; the app reads error/errorMessage. */
    private static JSONObject reload(Request req, String processor, double amount, String bonus) {
        JSONObject account = Store.get().account(req.param("email"));
        if (account == null) return WebServiceStandIn.error("No account was found for " + req.param("email") + ".");
        if (amount <= 0) return WebServiceStandIn.error("Please select a reload amount.");
        if (!Billing.paid) return WebServiceStandIn.error(Billing.DECLINED);
        double bonusAmount = bonus.isEmpty() ? 0 : Double.parseDouble(bonus);
        double balance = Math.round((account.optDouble("balance", 0) + amount + bonusAmount) * 100) / 100.0;
        Store.put(account, "balance", balance);
        JSONObject record = new JSONObject();
        Store.put(record, "email", account.optString("email"));
        Store.put(record, "processor", processor);
        Store.put(record, "locationid", req.param("locationid"));
        Store.put(record, "amount", String.format(Locale.US, "%.2f", amount));
        Store.put(record, "bonus", String.format(Locale.US, "%.2f", bonusAmount));
        Store.put(record, "balance", String.format(Locale.US, "%.2f", balance));
        Store.put(record, "timeUTC", String.valueOf(System.currentTimeMillis()));
        Store.get().list("balancereloads").put(record);
        return WebServiceStandIn.ok();
    }
}
