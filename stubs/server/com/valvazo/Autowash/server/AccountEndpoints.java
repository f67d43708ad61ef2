/*
 * Fills a route map with one Endpoint per path, and adds a content part so that getappcontent's
 * answer gains the account's settings and referral fields. Each handler reads its form fields
 * through req.param and reads or changes the shared JSON tables and lists that Store.get() hands
 * out. It answers with WebServiceStandIn.ok() or error(), a JSON array, or page bytes. Referral
 * codes are made on first use by referralCode, and accountWithReferralCode and addReferral use
 * them as well. Appointments are kept per email and found for edit and delete by their exact
 * appointmentDateTimeUTC text.
 */
package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The account calls (sign up, sign in, reset and change password, phone number, push setting,
 * referral history, the terms page) and the content screens' calls (mailing list, appointment
 * request, appointment reminders).
 *
 * State kept in {@link Store}:
 * - "accounts" (email → account): sign-up adds {email, password, firstName, lastName, birthday,
 *   phone, balance, loyaltyPoints, activeSubscription, referralCode, createDateTimeUTC}. Every
 *   account has its own "referralCode" (upper case, unique; {@link #accountWithReferralCode}).
 * - "referrals" (list): one record per completed referral, oldest first:
 *   {"referrerEmail": the code owner's email (lower case), "referralCode": the code used,
 *    "referredEmail": the new customer's email (lower case), "referredFirstName": their first
 *    name, "createDateTimeUTC": epoch milliseconds as a string, "source": the path that took the
 *    code, e.g. "processreferralcode.php"}. Whatever takes a referral code appends one with
 *   {@link #addReferral}; getreferralhistory.php lists the owner's records.
 * - "passwordresets" (list): {email, newPassword, timeUTC}, the mail resetpassword.php sends.
 * - "devices" (deviceId → device): updatepushnotificationsetting.php sets "enablePushNotifications".
 * - "mailinglist" (email → {firstName, lastName, email, locationId}), "appointmentrequests"
 *   (list), "appointments" (email → list of {appointmentDate, appointmentTime,
 *   appointmentDateTimeUTC, transmitDateTimeUTC, locationId}).
 * - "locationcontent" (locationId → part of the content): deep-merged into getappcontent's answer
 *   for that location, so a location can take the other path of a content flag.
 *
 * getappcontent.php gets settings.phoneNumber, settings.enablePushNotifications,
 * referralcode.referralCode ("....." while no email is given, so the screen asks again once signed
 * in) and referralcode.referralCount.
 */
public final class AccountEndpoints {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private AccountEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        StartEndpoints.addContentPart(new StartEndpoints.ContentPart() {
            public void addTo(JSONObject content, Request req) throws Exception {
                addAccountContent(content, req);
            }
        });

        // ---- account ----
        routes.put("/ws/mobile/accountsignup.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email").trim().toLowerCase();
                String firstName = req.param("firstname").trim();
                if (firstName.isEmpty()) return WebServiceStandIn.error("Please enter your first name.");
                if (!EMAIL.matcher(email).matches()) return WebServiceStandIn.error("Please enter a valid email address.");
                if (req.param("password").length() < 4) return WebServiceStandIn.error("Please enter a password that is at least 4 characters long.");
                if (Store.get().account(email) != null) return WebServiceStandIn.error("An account already exists for " + email + ". Please sign in instead.");
                JSONObject account = new JSONObject();
                Store.put(account, "email", email);
                Store.put(account, "password", req.param("password"));
                Store.put(account, "firstName", firstName);
                Store.put(account, "lastName", req.param("lastname").trim());
                Store.put(account, "birthday", req.param("birthday"));
                Store.put(account, "phone", req.param("phone"));
                Store.put(account, "balance", 0);
                Store.put(account, "loyaltyPoints", 0);
                Store.put(account, "activeSubscription", "N");
                Store.put(account, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
                Store.put(Store.get().table("accounts"), email, account);
                referralCode(account);
                signedIn(req, email);
                return Store.put(WebServiceStandIn.ok(), "firstName", firstName);
            }
        });
        routes.put("/ws/mobile/accountsignin.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("We couldn't find an account for that email address. Please check it or sign up.");
                if (!account.optString("password").equals(req.param("password"))) return WebServiceStandIn.error("The password you entered is incorrect. Please try again.");
                signedIn(req, account.optString("email"));
                return Store.put(WebServiceStandIn.ok(), "firstName", account.optString("firstName"));
            }
        });
        routes.put("/ws/mobile/resetpassword.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("We couldn't find an account for " + req.param("email").trim() + ".");
                String newPassword = "wash" + Store.get().newId();
                Store.put(account, "password", newPassword);
                JSONObject mail = new JSONObject();
                Store.put(mail, "email", account.optString("email"));
                Store.put(mail, "newPassword", newPassword);
                Store.put(mail, "timeUTC", String.valueOf(System.currentTimeMillis()));
                Store.get().list("passwordresets").put(mail);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/changepassword.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Please sign in again to change your password.");
                if (!account.optString("password").equals(req.param("currentpassword"))) return WebServiceStandIn.error("Your current password is incorrect. Please try again.");
                if (req.param("newpassword").length() < 4) return WebServiceStandIn.error("Please enter a new password that is at least 4 characters long.");
                Store.put(account, "password", req.param("newpassword"));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/updatephonenumber.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject account = Store.get().account(req.param("email"));
                if (account == null) return WebServiceStandIn.error("Please sign in again to update your phone number.");
                if (req.param("phone").trim().isEmpty()) return WebServiceStandIn.error("Please enter your phone number.");
                Store.put(account, "phone", req.param("phone").trim());
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/updatepushnotificationsetting.php", new Endpoint() {
            public Object handle(Request req) {
                JSONObject device = Store.get().device(req.param("deviceid"));
                if (device == null) return WebServiceStandIn.error("Unknown device.");
                String enabled = req.param("enabled");
                if (!enabled.equals("Y") && !enabled.equals("N")) return WebServiceStandIn.error("The setting must be Y or N.");
                Store.put(device, "enablePushNotifications", enabled);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/getreferralhistory.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email").trim().toLowerCase();
                JSONArray history = new JSONArray();
                JSONArray referrals = Store.get().list("referrals");
                for (int i = 0; i < referrals.length(); i++) {
                    JSONObject referral = referrals.optJSONObject(i);
                    if (!email.isEmpty() && email.equals(referral.optString("referrerEmail"))) {
                        JSONObject entry = new JSONObject();
                        Store.put(entry, "firstName", referral.optString("referredFirstName"));
                        Store.put(entry, "emailAddress", referral.optString("referredEmail"));
                        Store.put(entry, "createDateTimeUTC", referral.optString("createDateTimeUTC"));
                        history.put(entry);
                    }
                }
                return history;
            }
        });
        routes.put("/terms/app-terms-privacy.html", new Endpoint() {
            public Object handle(Request req) throws Exception {
                String appName = Store.get().table("appcontent").optJSONObject("app").optString("appName");
                return ("<html><body><h1>" + appName + " Terms &amp; Privacy</h1>"
                        + "<p>By using this app you agree to our terms of service. We keep your name, email address and"
                        + " phone number to run your account and never sell them.</p></body></html>").getBytes("UTF-8");
            }
        });

        // ---- content screens ----
        routes.put("/ws/mobile/addmailchimpsubscriber.php", new Endpoint() {
            public Object handle(Request req) {
                // MailingListFragment reads "error" as the string "Y" or "N".
                String email = req.param("email").trim().toLowerCase();
                if (!EMAIL.matcher(email).matches()) return Store.put(new JSONObject(), "error", "Y");
                JSONObject subscriber = new JSONObject();
                Store.put(subscriber, "email", email);
                Store.put(subscriber, "firstName", req.param("firstname").trim());
                Store.put(subscriber, "lastName", req.param("lastname").trim());
                Store.put(subscriber, "locationId", req.param("locationid"));
                // Signing up again keeps one subscriber with the latest names.
                Store.put(Store.get().table("mailinglist"), email, subscriber);
                return Store.put(new JSONObject(), "error", "N");
            }
        });
        routes.put("/ws/mobile/sendappointmentrequest.php", new Endpoint() {
            public Object handle(Request req) {
                if (req.param("name").trim().isEmpty() || req.param("phonenumber").trim().isEmpty()
                        || !EMAIL.matcher(req.param("emailaddress").trim()).matches()) {
                    return WebServiceStandIn.error("Please enter your name, phone number and email address.");
                }
                JSONObject request = new JSONObject();
                for (String key : new String[] {"name", "phonenumber", "emailaddress", "message", "preferredtime", "locationid"}) {
                    Store.put(request, key, req.param(key));
                }
                Store.put(request, "timeUTC", String.valueOf(System.currentTimeMillis()));
                Store.get().list("appointmentrequests").put(request);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/getappointments.php", new Endpoint() {
            public Object handle(Request req) {
                List<JSONObject> sorted = new ArrayList<JSONObject>();
                JSONArray appointments = appointments(req.param("email"));
                for (int i = 0; i < appointments.length(); i++) sorted.add(appointments.optJSONObject(i));
                Collections.sort(sorted, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(a.optLong("appointmentDateTimeUTC"), b.optLong("appointmentDateTimeUTC"));
                    }
                });
                JSONArray answer = new JSONArray();
                for (JSONObject appointment : sorted) {
                    JSONObject entry = new JSONObject();
                    for (String key : new String[] {"appointmentDate", "appointmentTime", "appointmentDateTimeUTC"}) {
                        Store.put(entry, key, appointment.optString(key));
                    }
                    answer.put(entry);
                }
                return answer;
            }
        });
        routes.put("/ws/mobile/addappointment.php", new Endpoint() {
            public Object handle(Request req) {
                if (Store.get().account(req.param("email")) == null) return WebServiceStandIn.error("Please sign in to keep reminders.");
                if (!req.param("appointmentdatetimeutc").matches("[0-9]+")) return WebServiceStandIn.error("The appointment time is missing.");
                appointments(req.param("email")).put(appointment(req));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/editappointment.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                if (!req.param("appointmentdatetimeutc").matches("[0-9]+")) return WebServiceStandIn.error("The appointment time is missing.");
                JSONArray appointments = appointments(req.param("email"));
                int index = indexOf(appointments, req.param("initialappointmentdatetimeutc"));
                if (index < 0) return WebServiceStandIn.error("That appointment was not found.");
                appointments.put(index, appointment(req));
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/deleteappointment.php", new Endpoint() {
            public Object handle(Request req) {
                // ReminderFragment names the user's email "userid" in this call.
                JSONArray appointments = appointments(req.param("userid"));
                int index = indexOf(appointments, req.param("datetimeutc"));
                if (index < 0) return WebServiceStandIn.error("That appointment was not found.");
                appointments.remove(index);
                return WebServiceStandIn.ok();
            }
        });
    }

    /** The account whose referral code this is (any case), or null. */
    public static JSONObject accountWithReferralCode(String code) {
        JSONObject accounts = Store.get().table("accounts");
        for (Iterator<String> keys = accounts.keys(); code != null && !code.trim().isEmpty() && keys.hasNext(); ) {
            JSONObject account = accounts.optJSONObject(keys.next());
            if (account != null && referralCode(account).equalsIgnoreCase(code.trim())) return account;
        }
        return null;
    }

    /** Records a completed referral: the owner of the code brought in the referred account. */
    public static JSONObject addReferral(JSONObject codeOwner, String referredEmail, String source) {
        JSONObject referred = Store.get().account(referredEmail);
        JSONObject referral = new JSONObject();
        Store.put(referral, "referrerEmail", codeOwner.optString("email").toLowerCase());
        Store.put(referral, "referralCode", referralCode(codeOwner));
        Store.put(referral, "referredEmail", referredEmail.trim().toLowerCase());
        Store.put(referral, "referredFirstName", referred == null ? "" : referred.optString("firstName"));
        Store.put(referral, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        Store.put(referral, "source", source);
        Store.get().list("referrals").put(referral);
        return referral;
    }

    /** The account's referral code, made (first name's letters + a new id) when it has none. */
    public static String referralCode(JSONObject account) {
        String code = account.optString("referralCode");
        if (code.isEmpty()) {
            String letters = account.optString("firstName").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
            code = (letters.length() > 6 ? letters.substring(0, 6) : letters) + Store.get().newId();
            Store.put(account, "referralCode", code);
        }
        return code;
    }

    private static void addAccountContent(JSONObject content, Request req) throws Exception {
        Store store = Store.get();
        JSONObject device = store.device(req.param("deviceid"));
        String locationId = req.param("locationid");
        if (locationId.isEmpty() && device != null) locationId = device.optString("locationid");
        JSONObject locationContent = store.table("locationcontent").optJSONObject(locationId);
        if (locationContent != null) Store.deepMerge(content, Store.copy(locationContent));

        String email = req.param("email").trim().toLowerCase();
        JSONObject account = store.account(email);
        JSONObject settings = object(content, "settings");
        settings.put("phoneNumber", account == null ? "" : account.optString("phone"));
        settings.put("enablePushNotifications", device == null ? "Y" : device.optString("enablePushNotifications", "Y"));

        JSONObject referralCode = object(content, "referralcode");
        int count = 0;
        JSONArray referrals = store.list("referrals");
        for (int i = 0; account != null && i < referrals.length(); i++) {
            if (email.equals(referrals.getJSONObject(i).optString("referrerEmail"))) count++;
        }
        // "....." tells ReferralCodeFragment to ask again: the content was fetched before sign-in.
        referralCode.put("referralCode", account != null ? referralCode(account) : email.isEmpty() ? "....." : "");
        referralCode.put("referralCount", String.valueOf(count));
    }

    private static JSONArray appointments(String email) {
        String key = email.trim().toLowerCase();
        JSONObject table = Store.get().table("appointments");
        JSONArray appointments = table.optJSONArray(key);
        if (appointments == null) {
            appointments = new JSONArray();
            if (!key.isEmpty()) Store.put(table, key, appointments);
        }
        return appointments;
    }

    private static JSONObject appointment(Request req) {
        JSONObject appointment = new JSONObject();
        Store.put(appointment, "appointmentDate", req.param("appointmentdate"));
        Store.put(appointment, "appointmentTime", req.param("appointmenttime"));
        Store.put(appointment, "appointmentDateTimeUTC", req.param("appointmentdatetimeutc"));
        Store.put(appointment, "transmitDateTimeUTC", req.param("transmitdatetimeutc"));
        Store.put(appointment, "locationId", req.param("locationid"));
        return appointment;
    }

    private static int indexOf(JSONArray appointments, String dateTimeUTC) {
        for (int i = 0; i < appointments.length(); i++) {
            if (appointments.optJSONObject(i).optString("appointmentDateTimeUTC").equals(dateTimeUTC)) return i;
        }
        return -1;
    }

    /** The device now used by that email (sign-up and sign-in name it). */
    private static void signedIn(Request req, String email) {
        JSONObject device = Store.get().device(req.param("deviceid"));
        if (device != null) Store.put(device, "email", email);
    }

    private static JSONObject object(JSONObject content, String name) {
        JSONObject object = content.optJSONObject(name);
        if (object == null) {
            object = new JSONObject();
            Store.put(content, name, object);
        }
        return object;
    }
}
