package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The loyalty calls: the stamp card (getstampcount, validatestampcode, redeemreward), the free
 * reward (redeemfreereward), the points chart (redeemloyaltypointsreward), the usage history
 * (getcarwashusage), the member QR code (getqrcode) and the puzzle game's leaderboard
 * (getleaderboardrank). Seed data: store-loyalty.json, appcontent-loyalty.json.
 *
 * State in {@link Store}:
 * - table "stamps": email → stamps collected; table "stampcodes": locationId → the store's
 *   security code; the card holds appcontent loyalty.totalStampsRequired stamps.
 * - table "freerewards": id → {id, locationId, title, description, redeemInstructions}, offered
 *   to every account at that location until it redeems it; table "freerewardsredeemed":
 *   email → [ids].
 * - the account's "loyaltyPoints" and "balance"; {@link #addPoints} and
 *   {@link #addPointsForAmount} earn points (the rate is table "loyaltyrules".pointsPerDollar).
 * - list "usage": one entry per wash, appended by the wash-code and Nayax endpoints with
 *   {@link #addUsage} (or directly) in this shape:
 *   {"email": "...", "locationId": "101", "type": "membership"|"fleet"|"purchase",
 *    "program": "Ultimate Wash", "price": "12.00" (purchases; else ""), "date": epoch ms}.
 * - list "redemptions": what was redeemed; list "gamescores": {email, score, locationId, date}.
 *
 * getappcontent.php gets settings.userId (made once per account; null for an account not held
 * yet, so CarWashScanQrCodeFragment asks again once signed up) and, at a location with a free
 * reward the account has not redeemed, freereward {active "Y", id, title, description,
 * redeemInstructions}.
 */
public final class LoyaltyEndpoints {

    private LoyaltyEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/getstampcount.php", new Endpoint() {
            public Object handle(Request req) {
                if (Store.get().account(req.param("email")) == null) return WebServiceStandIn.error("Unknown account.");
                return Store.put(WebServiceStandIn.ok(), "stampCount", stamps(req.param("email")));
            }
        });
        routes.put("/ws/mobile/validatestampcode.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email");
                if (Store.get().account(email) == null) return WebServiceStandIn.error("Please sign in to collect stamps.");
                String code = Store.get().table("stampcodes").optString(req.param("locationid"));
                if (code.isEmpty() || !code.equals(req.param("stampcode"))) {
                    return WebServiceStandIn.error("That security code is not valid. Please ask a team member for today's code.");
                }
                if (stamps(email) >= totalStampsRequired()) return WebServiceStandIn.error("Your stamp card is full. Redeem your reward first.");
                Store.put(Store.get().table("stamps"), key(email), stamps(email) + 1);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/redeemreward.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email");
                if (Store.get().account(email) == null) return WebServiceStandIn.error("Unknown account.");
                int total = totalStampsRequired();
                if (stamps(email) < total) return WebServiceStandIn.error("Your stamp card is not full yet.");
                Store.put(Store.get().table("stamps"), key(email), stamps(email) - total);
                redemption(email, "stampcard", "");
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/redeemfreereward.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email");
                String id = req.param("id");
                if (Store.get().account(email) == null) return WebServiceStandIn.error("Unknown account.");
                if (Store.get().table("freerewards").optJSONObject(id) == null) return WebServiceStandIn.error("This reward is no longer available.");
                if (freeRewardRedeemed(email, id)) return WebServiceStandIn.error("You have already redeemed this reward.");
                redeemedFreeRewards(email).put(id);
                redemption(email, "freereward", id);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/redeemloyaltypointsreward.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                JSONObject reward = null;
                JSONArray rewards = Store.get().table("appcontent").optJSONObject("loyaltypoints").optJSONArray("rewards");
                for (int i = 0; rewards != null && i < rewards.length(); i++) {
                    if (rewards.optJSONObject(i).optString("rewardId").equals(req.param("rewardid"))) reward = rewards.optJSONObject(i);
                }
                if (reward == null) return WebServiceStandIn.error("This reward is no longer available.");
                int points = reward.optInt("pointsRequired");
                if (account.optInt("loyaltyPoints") < points) return WebServiceStandIn.error("Not enough points yet!");
                Store.put(account, "loyaltyPoints", account.optInt("loyaltyPoints") - points);
                if ("Y".equals(reward.optString("balanceReward"))) {
                    Store.put(account, "balance", account.optDouble("balance", 0) + reward.optDouble("balanceCreditAmount", 0));
                }
                redemption(account.optString("email"), "points", reward.optString("rewardId"));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/getcarwashusage.php", new Endpoint() {
            public Object handle(Request req) {
                String email = key(req.param("email"));
                if (Store.get().account(email) == null) return WebServiceStandIn.error("Unknown account.");
                JSONArray usage = Store.get().list("usage");
                JSONArray answer = new JSONArray();
                // Newest first.
                for (int i = usage.length() - 1; i >= 0; i--) {
                    JSONObject entry = usage.optJSONObject(i);
                    if (!email.equals(key(entry.optString("email")))) continue;
                    JSONObject location = Store.get().location(entry.optString("locationId"));
                    String type = entry.optString("type");
                    JSONObject row = new JSONObject();
                    Store.put(row, "programName", entry.optString("program"));
                    Store.put(row, "source", "membership".equals(type) ? "MEMBER" : "fleet".equals(type) ? "FLEET" : "PURCHASE");
                    Store.put(row, "locationName", location == null ? "" : location.optString("locationName"));
                    Store.put(row, "price", entry.optString("price"));
                    Store.put(row, "createDateTimeUTC", String.valueOf(entry.optLong("date")));
                    answer.put(row);
                }
                return answer;
            }
        });
        routes.put("/ws/mobile/getqrcode.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Unknown account.");
                return Images.png(java.awt.Color.HSBtoRGB((userId(account).hashCode() & 0xffff) / 65536f, 0.5f, 0.4f));
            }
        });
        routes.put("/ws/mobile/getleaderboardrank.php", new Endpoint() {
            public Object handle(Request req) {
                String email = key(req.param("email"));
                if (Store.get().account(email) == null) return WebServiceStandIn.error("Unknown account.");
                int score;
                try {
                    score = Integer.parseInt(req.param("score"));
                } catch (NumberFormatException e) {
                    return WebServiceStandIn.error("The score is missing.");
                }
                JSONObject kept = new JSONObject();
                Store.put(kept, "email", email);
                Store.put(kept, "score", score);
                Store.put(kept, "locationId", req.param("locationid"));
                Store.put(kept, "date", System.currentTimeMillis());
                JSONArray scores = Store.get().list("gamescores");
                scores.put(kept);
                int rank = 1, totalScore = 0, dailyHighScore = 0;
                long today = startOfToday();
                for (int i = 0; i < scores.length(); i++) {
                    JSONObject entry = scores.optJSONObject(i);
                    if (entry.optInt("score") > score) rank++;
                    if (email.equals(entry.optString("email"))) totalScore += entry.optInt("score");
                    if (entry.optLong("date") >= today) dailyHighScore = Math.max(dailyHighScore, entry.optInt("score"));
                }
                JSONObject answer = WebServiceStandIn.ok();
                Store.put(answer, "rank", rank);
                Store.put(answer, "totalScore", totalScore);
                return Store.put(answer, "dailyHighScore", dailyHighScore);
            }
        });
        StartEndpoints.addContentPart(new StartEndpoints.ContentPart() {
            public void addTo(JSONObject content, Request req) throws Exception {
                JSONObject account = Store.get().account(req.param("email"));
                content.getJSONObject("settings").put("userId", account == null ? JSONObject.NULL : userId(account));
                if (account == null) return;
                String locationId = req.param("locationid");
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (locationId.isEmpty() && device != null) locationId = device.optString("locationid");
                JSONObject offers = Store.get().table("freerewards");
                for (java.util.Iterator<String> ids = offers.keys(); ids.hasNext(); ) {
                    JSONObject offer = offers.getJSONObject(ids.next());
                    if (offer.optString("locationId").equals(locationId) && !freeRewardRedeemed(account.optString("email"), offer.optString("id"))) {
                        JSONObject freeReward = Store.copy(offer);
                        freeReward.remove("locationId");
                        content.put("freereward", freeReward.put("active", "Y"));
                    }
                }
            }
        });
    }

    /** Earns the account that many loyalty points (nothing for an unknown account). */
    public static void addPoints(String email, int points) {
        JSONObject account = Store.get().account(email);
        if (account != null) Store.put(account, "loyaltyPoints", account.optInt("loyaltyPoints") + points);
    }

    /** Earns the points a purchase of that amount gives (table "loyaltyrules".pointsPerDollar). */
    public static void addPointsForAmount(String email, double amount) {
        addPoints(email, (int) Math.floor(amount * Store.get().table("loyaltyrules").optDouble("pointsPerDollar", 0)));
    }

    /** Records a wash in the usage history; type is "membership", "fleet" or "purchase". */
    public static void addUsage(String email, String locationId, String type, String program, String price) {
        JSONObject entry = new JSONObject();
        Store.put(entry, "email", key(email));
        Store.put(entry, "locationId", locationId);
        Store.put(entry, "type", type);
        Store.put(entry, "program", program);
        Store.put(entry, "price", price == null ? "" : price);
        Store.put(entry, "date", System.currentTimeMillis());
        Store.get().list("usage").put(entry);
    }

    private static String key(String email) {
        return email.trim().toLowerCase();
    }

    private static int stamps(String email) {
        return Store.get().table("stamps").optInt(key(email));
    }

    private static int totalStampsRequired() {
        return Integer.parseInt(Store.get().table("appcontent").optJSONObject("loyalty").optString("totalStampsRequired"));
    }

    private static JSONArray redeemedFreeRewards(String email) {
        JSONObject redeemed = Store.get().table("freerewardsredeemed");
        if (redeemed.optJSONArray(key(email)) == null) Store.put(redeemed, key(email), new JSONArray());
        return redeemed.optJSONArray(key(email));
    }

    private static boolean freeRewardRedeemed(String email, String id) {
        JSONArray ids = redeemedFreeRewards(email);
        for (int i = 0; i < ids.length(); i++) {
            if (id.equals(ids.optString(i))) return true;
        }
        return false;
    }

    /** The account's user id, made once. */
    private static String userId(JSONObject account) {
        if (account.optString("userId").isEmpty()) Store.put(account, "userId", "M" + Store.get().newId());
        return account.optString("userId");
    }

    private static void redemption(String email, String kind, String id) {
        JSONObject entry = new JSONObject();
        Store.put(entry, "email", key(email));
        Store.put(entry, "kind", kind);
        Store.put(entry, "id", id);
        Store.put(entry, "date", System.currentTimeMillis());
        Store.get().list("redemptions").put(entry);
    }

    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
