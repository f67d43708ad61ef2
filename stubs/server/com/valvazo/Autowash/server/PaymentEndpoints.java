package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The payment calls several parts of the app share: Stripe customers and charges, Moneris stored
 * cards and charges, the Realex hosted page's producer and consumer, coupons, referral codes,
 * orders, the account balance, and the Nayax and Exacta machine transactions.
 *
 * Charges: every card charge, pre-authorisation, subscription and card update asks
 * {@link Billing#paid} and answers {@link Billing#DECLINED} unless it is true. A paid charge joins
 * the "charges" list ({email, locationId, processor, purpose, amount (dollars), orderId, card,
 * timeUTC}); each subscribe call, a plan change's (stripesubscribecustomerupdate.php) too, starts
 * a subscription that joins "subscriptions" (the request names only the plan; MemberClubEndpoints'
 * savevehicleplan.php and PetWashEndpoints' savepetplan.php end the vehicle's or pet's previous one).
 * Stripe: the customer is the one stripecreatecustomerid.php keeps ("stripecustomers", see
 * {@link StartEndpoints#stripeCustomerKey}). A paid call made with a token "tok_<brand>_<last4>_..."
 * (as the Stripe stand-in makes them) saves that card on the customer as its default source; a call
 * may also name a saved source id. The token carries no expiry, so none is kept.
 * Moneris: monerisaddtoken.php keeps the page's data key as the account's stored card
 * ("moneriscards", per e-mail and location); its masked number and expiry are read from a data key
 * of the form "ot-<last4><MMYY>-..." when it has one.
 * Realex: the producer keeps each payment request ("realexrequests", by ORDER_ID); the consumer
 * answers a decline with HTTP 402 and the plain text {@link Billing#DECLINED}, as the hosted page
 * reports a failure.
 * Coupons: the "coupons" table (store-payments.json), code → {amountOff, expires} (the callers send no amount, so a discount is a fixed amount);
 * uses join "couponuses".
 * Referral codes: an account's code is its "referralCode" field or, when it has none,
 * {@link AccountEndpoints#referralCode(JSONObject)}; a use is recorded in "referrals" by
 * {@link AccountEndpoints#addReferral}.
 * Nayax: a notify call opens a transaction ("nayax", by id) that each status poll moves one step:
 * NOTIFY_SENT, AUTHORIZATION_RECEIVED, then SALE_RECEIVED, or CANCEL_RECEIVED when a purchase needs
 * a card charge that is declined or finds no card. A purchase costs its program's price, or else
 * the machine's ("nayaxmachines" price); it uses the account balance first, then the card sent or
 * else the Stripe customer's saved default card. A fleet sale goes on the driver's fleet account
 * (WashEndpoints' "fleetaccounts" charges, by transactionId); member, pet and membership washes
 * need no charge. A fleet sale for no driver, and a membership sale ("notify") without an active
 * membership, are refused.
 * Balance: updatebalance.php sets the balance of the account whose e-mail makes the HMAC the app
 * sends (BaseActivity.updateAccountBalance); the app sends the new balance, not a change.
 * Exacta: a pre-authorised wash ("preauthorizations", by transaction id) completes on the second
 * status poll: coupon first, then the balance, the rest charged to the card.
 */
public final class PaymentEndpoints {

    private static final Pattern STRIPE_TOKEN = Pattern.compile("tok_([a-z]+)_([0-9]{4})_.*");
    private static final Pattern MONERIS_KEY = Pattern.compile("ot-([0-9]{4})([0-9]{4})-.*");

    private PaymentEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/stripegetcustomer.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject customer = Store.get().table("stripecustomers").optJSONObject(StartEndpoints.stripeCustomerKey(req.param("email"), req.param("locationid")));
                if (customer == null) return WebServiceStandIn.error("No customer.");
                JSONObject answer = new JSONObject();
                answer.put("id", customer.optString("customerId"));
                answer.put("object", "customer");
                answer.put("email", customer.optString("email"));
                answer.put("default_source", customer.optString("default_source"));
                JSONArray cards = customer.optJSONArray("cards");
                answer.put("sources", new JSONObject().put("object", "list").put("data", cards == null ? new JSONArray() : Store.copy(cards)));
                return answer;
            }
        });
        routes.put("/ws/mobile/stripechargecustomer.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object card = stripeCharge(req);
                if (card instanceof JSONObject && ((JSONObject) card).has("error")) return card;
                addCharge(req, "stripe", "purchase", cents(req.param("amount")), "", (String) card);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/stripechargecustomerpreauthorize.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object card = stripeCharge(req);
                if (card instanceof JSONObject && ((JSONObject) card).has("error")) return card;
                String transactionId = "pa_" + Store.get().newId();
                JSONObject preauth = record(req, "email", "locationid", "preauthamount", "couponamount", "programid");
                preauth.put("card", card);
                preauth.put("polls", 0);
                Store.put(Store.get().table("preauthorizations"), transactionId, preauth);
                return Store.put(WebServiceStandIn.ok(), "transactionId", transactionId);
            }
        });
        routes.put("/ws/mobile/stripesubscribecustomer.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return subscribe(req);
            }
        });
        routes.put("/ws/mobile/stripesubscribecustomerupdate.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return subscribe(req);
            }
        });
        routes.put("/ws/mobile/stripeupdatecard.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object card = stripeCharge(req);
                if (card instanceof JSONObject && ((JSONObject) card).has("error")) return card;
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/monerisgetcustomer.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject card = monerisCard(req);
                JSONObject answer = new JSONObject().put("storedCard", card == null ? "N" : "Y");
                if (card != null) {
                    answer.put("maskedCardNumber", card.optString("maskedCardNumber"));
                    answer.put("expiryDate", card.optString("expiryDate"));
                }
                return answer;
            }
        });
        routes.put("/ws/mobile/monerisaddtoken.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                String token = req.param("token");
                if (token.isEmpty()) return WebServiceStandIn.error("The card could not be read. Please enter it again.");
                if (Store.get().account(req.param("email")) == null) return WebServiceStandIn.error("Please sign in to pay by card.");
                JSONObject card = new JSONObject().put("dataKey", token);
                Matcher matcher = MONERIS_KEY.matcher(token);
                card.put("maskedCardNumber", "**** **** **** " + (matcher.matches() ? matcher.group(1) : token.substring(Math.max(0, token.length() - 4))));
                card.put("expiryDate", matcher.matches() ? matcher.group(2).substring(0, 2) + "/" + matcher.group(2).substring(2) : "");
                Store.put(Store.get().table("moneriscards"), StartEndpoints.stripeCustomerKey(req.param("email"), req.param("locationid")), card);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/monerischargecard.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                Object card = monerisCharge(req);
                if (card instanceof JSONObject) return card;
                addCharge(req, "moneris", "purchase", req.param("amount"), req.param("orderid"), (String) card);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/realexrequestproducer.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                if (req.body.optString("AMOUNT").isEmpty()) return new WebServiceStandIn.PlainText(400, "The amount is missing.");
                JSONObject request = Store.copy(req.body);
                String orderId = "RX" + Store.get().newId();
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                request.put("ORDER_ID", orderId);
                request.put("TIMESTAMP", timestamp);
                request.put("AUTO_SETTLE_FLAG", "1");
                request.put("SHA1HASH", sha1(timestamp + "." + request.optString("MERCHANT_ID") + "." + orderId + "."
                        + request.optString("AMOUNT") + "." + request.optString("CURRENCY")));
                Store.put(Store.get().table("realexrequests"), orderId, Store.copy(request));
                return request;
            }
        });
        routes.put("/ws/mobile/realexresponseconsumer.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return realexConsume(req, "purchase");
            }
        });
        routes.put("/ws/mobile/validatecouponcode.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject coupon = Store.get().table("coupons").optJSONObject(req.param("couponcode").trim().toUpperCase());
                if (coupon == null) return WebServiceStandIn.error("The coupon code you entered is not valid.");
                if (!coupon.optString("expires").isEmpty() && coupon.optString("expires").compareTo(today()) < 0) return WebServiceStandIn.error("The coupon code you entered has expired.");
                return Store.put(WebServiceStandIn.ok(), "amountOff", coupon.optString("amountOff", "0.00"));
            }
        });
        routes.put("/ws/mobile/processcouponcode.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                String code = req.param("couponcode").trim().toUpperCase();
                if (Store.get().table("coupons").optJSONObject(code) == null) return WebServiceStandIn.error("The coupon code you entered is not valid.");
                JSONObject use = record(req, "email", "locationid", "processed");
                use.put("couponCode", code);
                Store.get().list("couponuses").put(use);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/validatereferralcode.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject owner = referralOwner(req.param("referralcode"));
                if (owner == null) return WebServiceStandIn.error("The referral code you entered is not valid.");
                if (owner.optString("email").equalsIgnoreCase(req.param("email").trim())) return WebServiceStandIn.error("You cannot use your own referral code.");
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/processreferralcode.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return processReferral(req, "subscription");
            }
        });
        routes.put("/ws/mobile/processreferralcodepurchase.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return processReferral(req, "purchase");
            }
        });
        routes.put("/ws/mobile/saveorderdetails.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                if (req.param("orderid").isEmpty()) return WebServiceStandIn.error("The order reference is missing.");
                JSONObject order = record(req, "orderid", "email", "locationid", "chargeamount", "orderamount", "bonus", "itemcount", "description", "pickuptimeutc");
                String items = req.param("orderitems");
                order.put("orderitems", items.trim().startsWith("[") ? new JSONArray(items) : new JSONArray());
                OrderEndpoints.orderSaved(order);
                Store.get().list("orders").put(order);
                LoyaltyEndpoints.addPointsForAmount(req.param("email"), parse(req.param("orderamount")));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/updatebalance.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (device == null) return WebServiceStandIn.error("Unknown device.");
                // The hash names the account: the one whose e-mail, with the device id and amount,
                // makes the same hash (the device may not be seen signed in yet).
                JSONObject account = null;
                JSONObject accounts = Store.get().table("accounts");
                for (Iterator<String> keys = accounts.keys(); account == null && keys.hasNext(); ) {
                    JSONObject candidate = accounts.getJSONObject(keys.next());
                    String blueprint = req.param("deviceid") + ".YOUR_APP_ID." + candidate.optString("email") + ".2.0." + req.param("amount");
                    if (hmac(blueprint, "YOUR_APP_ID").equals(req.param("hash"))) account = candidate;
                }
                if (account == null) return WebServiceStandIn.error("The request could not be verified.");
                account.put("balance", Double.parseDouble(req.param("amount")));
                return WebServiceStandIn.ok();
            }
        });
        for (final String kind : new String[] {"notify", "notifypurchase", "notifymember", "notifymemberpet", "notifyfleet"}) {
            routes.put("/ws/nayax/" + kind + ".php", new Endpoint() {
                public Object handle(Request req) throws Exception {
                    return nayaxNotify(req, kind);
                }
            });
        }
        routes.put("/ws/nayax/gettransactionstatus.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return nayaxStatus(req);
            }
        });
        routes.put("/ws/exacta/gettransactionstatus.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return exactaStatus(req);
            }
        });
    }

    // ---- Stripe ----

    /**
     * Checks the call's source against the customer and Billing: the card's name ("Visa **** 4242")
     * when paid (a token's card is then saved as the customer's default source), else an error.
     */
    public static Object stripeCharge(Request req) throws Exception {
        return stripeCharge(req.param("email"), req.param("locationid"), req.param("source"));
    }

    private static Object stripeCharge(String email, String locationId, String source) throws Exception {
        if (Store.get().account(email) == null) return WebServiceStandIn.error("Please sign in to pay by card.");
        JSONObject customer = stripeCustomer(email, locationId);
        JSONObject card = null;
        Matcher token = STRIPE_TOKEN.matcher(source);
        JSONArray cards = customer.optJSONArray("cards");
        if (token.matches()) {
            card = new JSONObject().put("object", "card").put("brand", brandName(token.group(1))).put("last4", token.group(2));
        } else {
            for (int i = 0; cards != null && i < cards.length(); i++) {
                if (cards.getJSONObject(i).optString("id").equals(source)) card = cards.getJSONObject(i);
            }
        }
        if (card == null) return WebServiceStandIn.error("Your card could not be found. Please enter it again.");
        if (!Billing.paid) return WebServiceStandIn.error(Billing.DECLINED);
        if (token.matches()) {
            if (cards == null) {
                cards = new JSONArray();
                customer.put("cards", cards);
            }
            card.put("id", "card_" + Store.get().newId());
            cards.put(card);
            customer.put("default_source", card.getString("id"));
        }
        return card.optString("brand") + " **** " + card.optString("last4");
    }

    /** The Stripe customer of that e-mail and location, kept as stripecreatecustomerid.php does. */
    private static JSONObject stripeCustomer(String email, String locationId) throws Exception {
        JSONObject customers = Store.get().table("stripecustomers");
        String key = StartEndpoints.stripeCustomerKey(email, locationId);
        if (customers.optJSONObject(key) == null) {
            customers.put(key, new JSONObject().put("customerId", "cus_" + Store.get().newId())
                    .put("email", email.trim().toLowerCase()).put("locationId", locationId));
        }
        return customers.getJSONObject(key);
    }

    private static String brandName(String tokenBrand) {
        if (tokenBrand.equals("americanexpress")) return "American Express";
        if (tokenBrand.equals("mastercard")) return "MasterCard";
        if (tokenBrand.equals("dinersclub")) return "Diners Club";
        if (tokenBrand.equals("jcb")) return "JCB";
        if (tokenBrand.equals("unionpay")) return "UnionPay";
        return tokenBrand.substring(0, 1).toUpperCase() + tokenBrand.substring(1);
    }

    private static Object subscribe(Request req) throws Exception {
        if (req.param("planid").isEmpty()) return WebServiceStandIn.error("Please choose a plan.");
        Object card = stripeCharge(req);
        if (card instanceof JSONObject && ((JSONObject) card).has("error")) return card;
        JSONObject account = Store.get().account(req.param("email"));
        JSONObject subscription = new JSONObject().put("subscriptionId", "sub_" + Store.get().newId()).put("email", account.optString("email")).put("status", "active");
        Store.get().list("subscriptions").put(subscription);
        subscription.put("planId", req.param("planid"));
        subscription.put("locationId", req.param("locationid"));
        subscription.put("card", card);
        subscription.put("timeUTC", String.valueOf(System.currentTimeMillis()));
        account.put("activeSubscription", "Y");
        return WebServiceStandIn.ok();
    }

    // ---- Moneris ----

    private static JSONObject monerisCard(Request req) {
        return Store.get().table("moneriscards").optJSONObject(StartEndpoints.stripeCustomerKey(req.param("email"), req.param("locationid")));
    }

    /** The stored card's masked number when the charge may go ahead (Billing paid), else an error. */
    public static Object monerisCharge(Request req) {
        JSONObject card = monerisCard(req);
        if (card == null) return WebServiceStandIn.error("There is no card on file. Please enter your card.");
        if (!Billing.paid) return WebServiceStandIn.error(Billing.DECLINED);
        return card.optString("maskedCardNumber");
    }

    // ---- Realex ----

    /**
     * The response consumer: the payment request the page posts back must be one the producer made;
     * a decline answers HTTP 402 with the plain text of {@link Billing#DECLINED}; a paid one is
     * recorded and answered with the HPP result (the request's fields, RESULT "00" and the rest).
     */
    public static Object realexConsume(Request req, String purpose) throws Exception {
        JSONObject request = Store.get().table("realexrequests").optJSONObject(req.body.optString("ORDER_ID"));
        if (request == null || !request.optString("SHA1HASH").equals(req.body.optString("SHA1HASH"))) return new WebServiceStandIn.PlainText(400, "Unknown payment request.");
        if (request.optBoolean("consumed")) return new WebServiceStandIn.PlainText(409, "This payment was already made.");
        if (!Billing.paid) return new WebServiceStandIn.PlainText(402, Billing.DECLINED);
        request.put("consumed", true);
        JSONObject charge = new JSONObject().put("email", request.optString("emailAddress").toLowerCase()).put("locationId", request.optString("locationId"))
                .put("processor", "realex").put("purpose", purpose).put("amount", cents(request.optString("AMOUNT")))
                .put("orderId", request.optString("ORDER_ID")).put("card", "").put("timeUTC", String.valueOf(System.currentTimeMillis()));
        Store.get().list("charges").put(charge);
        JSONObject result = Store.copy(request);
        result.remove("consumed");
        result.put("RESULT", "00");
        result.put("MESSAGE", "[ test system ] Authorised");
        result.put("AUTHCODE", "A" + Store.get().newId());
        result.put("PASREF", "P" + Store.get().newId());
        return result;
    }

    // ---- coupons and referrals ----

    private static JSONObject referralOwner(String code) {
        return AccountEndpoints.accountWithReferralCode(code);
    }

    private static Object processReferral(Request req, String kind) throws Exception {
        JSONObject owner = referralOwner(req.param("referralcode"));
        if (owner == null) return WebServiceStandIn.error("The referral code you entered is not valid.");
        if (owner.optString("email").equalsIgnoreCase(req.param("email").trim())) return WebServiceStandIn.error("You cannot use your own referral code.");
        AccountEndpoints.addReferral(owner, req.param("email"), kind);
        return WebServiceStandIn.ok();
    }

    // ---- Nayax ----

    private static Object nayaxNotify(Request req, String kind) throws Exception {
        if (req.param("nayaxid").isEmpty()) return WebServiceStandIn.error("Please choose a machine.");
        JSONObject account = Store.get().account(req.param("email"));
        if (account == null) return WebServiceStandIn.error("Please sign in to use this machine.");
        JSONObject fleet = WashEndpoints.fleetAccount(req.param("email"));
        if (kind.equals("notifyfleet") && fleet == null) return WebServiceStandIn.error(WashEndpoints.NOT_A_DRIVER);
        if (kind.equals("notify") && !"Y".equals(account.optString("activeSubscription"))) {
            return WebServiceStandIn.error("Your membership is not active, so this machine cannot be started. Please renew your membership.");
        }
        String id = "NX" + Store.get().newId();
        JSONObject transaction = record(req, "email", "locationid", "nayaxid", "programid", "serviceid", "planid", "vehicleid", "petid", "source", "localtime");
        transaction.put("transactionId", id);
        if (kind.equals("notifyfleet")) transaction.put("fleetId", fleet.optString("fleetId"));
        transaction.put("kind", kind);
        transaction.put("step", 0);
        Store.put(Store.get().table("nayax"), id, transaction);
        return Store.put(WebServiceStandIn.ok(), "transactionId", id);
    }

    private static final String[] NAYAX_STEPS = {"NOTIFY_SENT", "AUTHORIZATION_RECEIVED"};

    private static Object nayaxStatus(Request req) throws Exception {
        JSONObject transaction = Store.get().table("nayax").optJSONObject(req.param("id"));
        if (transaction == null) return WebServiceStandIn.error("Unknown transaction.");
        int step = transaction.optInt("step");
        transaction.put("step", step + 1);
        if (step < NAYAX_STEPS.length) return new JSONObject().put("error", false).put("currentStep", NAYAX_STEPS[step]);
        if (!transaction.has("currentStep")) nayaxFinish(transaction);
        JSONObject answer = new JSONObject().put("error", false);
        for (String key : new String[] {"currentStep", "totalAmount", "chargeAmount", "accountBalance", "accountBalanceUpdated"}) answer.put(key, transaction.optString(key));
        return answer;
    }

    /** The machine's sale: a purchase uses the balance first, then the card; other washes are included. */
    private static void nayaxFinish(JSONObject transaction) throws Exception {
        JSONObject account = Store.get().account(transaction.optString("email"));
        double balance = account.optDouble("balance", 0);
        double total = 0;
        double charge = 0;
        double balanceUsed = 0;
        String step = "SALE_RECEIVED";
        Object card = "";
        if (transaction.optString("kind").equals("notifypurchase")) {
            JSONObject machine = Store.get().table("nayaxmachines").optJSONObject(transaction.optString("nayaxid"));
            total = programPrice(transaction.optString("programid"), machine == null ? 0 : parse(machine.optString("price")));
            balanceUsed = Math.min(balance, total);
            charge = round(total - balanceUsed);
            if (charge > 0) {
                // The card the app sent, else the customer's saved (default) card
                String source = transaction.optString("source");
                if (source.isEmpty()) source = stripeCustomer(account.optString("email"), transaction.optString("locationid")).optString("default_source");
                card = stripeCharge(account.optString("email"), transaction.optString("locationid"), source);
            }
            if (card instanceof JSONObject) {
                step = "CANCEL_RECEIVED";
                total = 0;
                charge = 0;
                balanceUsed = 0;
            }
        } else if (transaction.optString("kind").equals("notifyfleet")) {
            total = programPrice(transaction.optString("programid"), 0);
            charge = total;
        }
        transaction.put("currentStep", step);
        transaction.put("totalAmount", money(total));
        transaction.put("chargeAmount", money(charge));
        transaction.put("accountBalance", money(balance));
        transaction.put("accountBalanceUpdated", money(balance - balanceUsed));
        account.put("balance", round(balance - balanceUsed));
        if (step.equals("SALE_RECEIVED")) {
            String kind = transaction.optString("kind");
            if (kind.equals("notifyfleet")) {
                WashEndpoints.chargeFleet(Store.get().table("fleetaccounts").optJSONObject(transaction.optString("fleetId")), "transactionId", transaction.optString("transactionId"),
                        account.optString("email"), transaction.optString("locationid"), transaction.optString("programid"), money(charge));
            } else if (charge > 0) Store.get().list("charges").put(new JSONObject().put("email", account.optString("email")).put("locationId", transaction.optString("locationid"))
                    .put("processor", "stripe").put("purpose", "nayax").put("amount", money(charge))
                    .put("orderId", "").put("card", card).put("timeUTC", String.valueOf(System.currentTimeMillis())));
            Store.get().list("nayaxsales").put(Store.copy(transaction));
            JSONObject program = Store.get().table("washprograms").optJSONObject(transaction.optString("programid"));
            LoyaltyEndpoints.addUsage(account.optString("email"), transaction.optString("locationid"),
                    kind.equals("notifyfleet") ? "fleet" : kind.equals("notifypurchase") ? "purchase" : "membership",
                    program == null ? "Self-Serve Machine" : program.optString("programName"), kind.equals("notifypurchase") ? money(total) : "");
        }
    }

    /**
     * A program's price: the "price" of the object with that "programId" in the app content or in
     * the seeded tables (the programs are other parts' seed), else the fallback (for a machine sale,
     * the machine's own price).
     */
    private static double programPrice(String programId, double fallback) throws Exception {
        if (!programId.isEmpty()) {
            String price = findPrice(Store.get().table("appcontent"), programId);
            if (price == null) price = findPrice(Store.readMerged("store"), programId);
            if (price != null) return parse(price.replace("$", ""));
        }
        return fallback;
    }

    private static String findPrice(Object node, String programId) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (programId.equals(object.optString("programId")) && !object.optString("price").isEmpty()) return object.optString("price");
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String found = findPrice(object.opt(keys.next()), programId);
                if (found != null) return found;
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                String found = findPrice(((JSONArray) node).opt(i), programId);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- Exacta ----

    /** The pre-authorised wash completes at the machine by the second poll. */
    private static Object exactaStatus(Request req) throws Exception {
        JSONObject preauth = Store.get().table("preauthorizations").optJSONObject(req.param("id"));
        if (preauth == null) return WebServiceStandIn.error("Unknown transaction.");
        preauth.put("polls", preauth.optInt("polls") + 1);
        if (preauth.optInt("polls") < 2) return new JSONObject().put("error", false).put("transactionComplete", "N");
        if (!preauth.has("totalAmount")) {
            JSONObject account = Store.get().account(preauth.optString("email"));
            double balance = account.optDouble("balance", 0);
            double total = programPrice(preauth.optString("programid"), parse(preauth.optString("preauthamount").replace("$", "")));
            double coupon = Math.min(total, parse(preauth.optString("couponamount")));
            double balanceUsed = Math.min(balance, total - coupon);
            double charge = round(total - coupon - balanceUsed);
            account.put("balance", round(balance - balanceUsed));
            preauth.put("totalAmount", money(total)).put("chargeAmount", money(charge)).put("couponAmount", money(coupon))
                    .put("accountBalance", money(balance)).put("accountBalanceUpdated", money(balance - balanceUsed));
            if (charge > 0) Store.get().list("charges").put(new JSONObject().put("email", preauth.optString("email")).put("locationId", preauth.optString("locationid"))
                    .put("processor", "stripe").put("purpose", "preauthorized wash").put("amount", money(charge)).put("orderId", req.param("id"))
                    .put("card", preauth.optString("card")).put("timeUTC", String.valueOf(System.currentTimeMillis())));
        }
        JSONObject answer = new JSONObject().put("error", false).put("transactionComplete", "Y");
        for (String key : new String[] {"totalAmount", "chargeAmount", "couponAmount", "accountBalance", "accountBalanceUpdated"}) answer.put(key, preauth.optString(key));
        return answer;
    }

    // ---- helpers ----

    /** Records a paid charge in the "charges" list. */
    public static void addCharge(Request req, String processor, String purpose, String amountDollars, String orderId, String card) throws Exception {
        Store.get().list("charges").put(new JSONObject().put("email", req.param("email").trim().toLowerCase()).put("locationId", req.param("locationid"))
                .put("processor", processor).put("purpose", purpose).put("amount", amountDollars).put("orderId", orderId)
                .put("card", card).put("timeUTC", String.valueOf(System.currentTimeMillis())));
    }

    /** "1250" cents as "12.50". */
    public static String cents(String cents) {
        return money(parse(cents) / 100.0);
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double round(double dollars) {
        return Math.round(dollars * 100) / 100.0;
    }

    private static String money(double dollars) {
        return String.format(Locale.US, "%.2f", dollars);
    }

    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject record(Request req, String... names) throws Exception {
        JSONObject record = new JSONObject();
        for (String name : names) record.put(name, req.param(name));
        return record.put("timeUTC", String.valueOf(System.currentTimeMillis()));
    }

    private static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
