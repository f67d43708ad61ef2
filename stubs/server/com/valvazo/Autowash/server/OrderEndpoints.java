package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The eGift card charges (the checkout's calls are the shared ones in {@link PaymentEndpoints}).
 * A paid charge sells a gift card: it joins the "giftcards" list ({giftCardCode, email,
 * recipient, amount, bonus, processor, locationId, orderId, timeUTC}); the order the app then
 * saves (saveorderdetails.php, "... eGift Card") takes the buyer's latest gift card without an order id.
 */
public final class OrderEndpoints {

    private OrderEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/stripechargecustomergiftcard.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object card = giftCardCheck(req);
                if (card == null) card = PaymentEndpoints.stripeCharge(req);
                if (card instanceof JSONObject) return card;
                String amount = PaymentEndpoints.cents(req.param("amount"));
                PaymentEndpoints.addCharge(req, "stripe", "gift card", amount, "", (String) card);
                sell(req.param("email"), req.param("recipient"), amount, req.param("bonus"), "stripe", req.param("locationid"), "");
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/monerischargecardgiftcard.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object card = giftCardCheck(req);
                if (card == null) card = PaymentEndpoints.monerisCharge(req);
                if (card instanceof JSONObject) return card;
                PaymentEndpoints.addCharge(req, "moneris", "gift card", req.param("amount"), req.param("orderid"), (String) card);
                sell(req.param("email"), req.param("recipient"), req.param("amount"), req.param("bonus"), "moneris", req.param("locationid"), "");
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/realexresponseconsumergiftcard.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object result = PaymentEndpoints.realexConsume(req, "gift card");
                if (result instanceof JSONObject) {
                    JSONObject paid = (JSONObject) result;
                    sell(paid.optString("emailAddress"), paid.optString("recipient"), PaymentEndpoints.cents(paid.optString("AMOUNT")),
                            paid.optString("bonus"), "realex", paid.optString("locationId"), "");
                }
                return result;
            }
        });
    }

    /** An error for a gift card that can't be sold, else null. */
    private static Object giftCardCheck(Request req) {
        String recipient = req.param("recipient").trim();
        if (recipient.isEmpty() || !recipient.contains("@")) return WebServiceStandIn.error("Please enter the recipient's e-mail address.");
        if (recipient.equalsIgnoreCase(req.param("email").trim())) return WebServiceStandIn.error("Gift cards cannot be sent to yourself.");
        return null;
    }

    private static void sell(String email, String recipient, String amount, String bonus, String processor, String locationId, String orderId) throws Exception {
        JSONObject giftCard = new JSONObject().put("giftCardCode", "EG" + Store.get().newId()).put("email", email.trim().toLowerCase())
                .put("recipient", recipient.trim().toLowerCase()).put("amount", amount).put("bonus", PaymentEndpoints.cents(String.valueOf(Math.round(parse(bonus) * 100))))
                .put("processor", processor).put("locationId", locationId).put("orderId", orderId)
                .put("timeUTC", String.valueOf(System.currentTimeMillis()));
        Store.get().list("giftcards").put(giftCard);
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Gives the buyer's latest gift card without an order the id of the order just saved. */
    static void orderSaved(JSONObject order) throws Exception {
        if (!order.optString("description").contains("eGift Card")) return;
        JSONArray giftCards = Store.get().list("giftcards");
        for (int i = giftCards.length() - 1; i >= 0; i--) {
            JSONObject giftCard = giftCards.getJSONObject(i);
            if (giftCard.optString("email").equalsIgnoreCase(order.optString("email").trim()) && giftCard.optString("orderId").isEmpty()) {
                giftCard.put("orderId", order.optString("orderid"));
                order.put("giftCardCode", giftCard.optString("giftCardCode"));
                return;
            }
        }
    }
}
