package com.valvazo.Autowash.server;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The web-service calls of onboarding (PhoneNumberEntryActivity, PhoneNumberVerifyActivity): a
 * verification code is made and kept per phone number in the "smscodes" table (number as
 * "+digits" → {code, deviceId, sentUTC}); the text message itself goes nowhere (sending SMS is an
 * outside service), so a run reads the code from that table, as the user would read the SMS. A
 * verified number is kept on the device and in the "verifiedphones" table.
 */
public final class OnboardingEndpoints {

    private static final SecureRandom random = new SecureRandom();

    private OnboardingEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/smscodesend.php", new Endpoint() {
            public Object handle(Request req) {
                String phone = phoneKey(req.param("phone"));
                // A country code of one digit or more and a number of 7 digits or more.
                if (phone.length() < 9) return WebServiceStandIn.error("Please enter a valid mobile phone number.");
                JSONObject sms = new JSONObject();
                Store.put(sms, "code", String.format("%06d", random.nextInt(1000000)));
                Store.put(sms, "deviceId", req.param("deviceid"));
                Store.put(sms, "sentUTC", String.valueOf(System.currentTimeMillis()));
                Store.put(Store.get().table("smscodes"), phone, sms);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/smscodeverify.php", new Endpoint() {
            public Object handle(Request req) {
                String phone = phoneKey(req.param("phone"));
                JSONObject sms = Store.get().table("smscodes").optJSONObject(phone);
                if (sms == null) return WebServiceStandIn.error("We haven't sent a code to this number yet. Please go back and request a new code.");
                if (!sms.optString("code").equals(req.param("code").trim())) {
                    return WebServiceStandIn.error("That code doesn't match the one we sent you. Please check the text message and try again.");
                }
                Store.get().table("smscodes").remove(phone);
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (device != null) Store.put(device, "phone", phone);
                Store.put(Store.get().table("verifiedphones"), phone, req.param("deviceid"));
                return WebServiceStandIn.ok();
            }
        });
    }

    /** The number as "+" and its digits, as an SMS service keys it: "+1 (512) 555-0199" → "+15125550199". */
    public static String phoneKey(String phone) {
        return "+" + phone.replaceAll("[^0-9]", "");
    }
}
