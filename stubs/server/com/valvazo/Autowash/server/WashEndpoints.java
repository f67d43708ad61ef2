package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The wash calls of the pay-per-wash and fleet features: the services and programs a location
 * sells (getcarwashservicespurchase, getcarwashprogramspurchase) or opens to fleet drivers
 * (getcarwashservicesfleet, getcarwashprogramsfleet), the one-time wash codes
 * (getcarwashcodepurchase, getcarwashcodepurchasepreauthorize, getcarwashcodefleet) and the barcode
 * image (/lib/barcode/barcode.php). Seed data: store-wash.json, appcontent-wash.json.
 *
 * The wash catalogue, shared with the membership features (read it, don't copy it):
 * - list "washservices": {serviceId, serviceName, locations [locationIds], checkRestrictions "Y"|"N",
 *   comingSoon "Y"|"N", purchase / member / fleet "Y"|"N" (who may buy or use it), programIds [ids]};
 * - table "washprograms": programId → {programId, programName, programDescription, price, discountPrice,
 *   applyDiscount, allowRestrictions (may a vehicle with accessories use it), perMinute,
 *   preAuthorizationAmount ("0.00" unless time-charged), hidePrice, timeCharge, activationMethod
 *   "code"|"nayax", nayaxMachineId, freeVacuum "Y"|"N", backgroundColor, textColor,
 *   gradientTopColor, gradientBottomColor}; {@link #programJSON} answers one as the app reads it,
 *   with the nayaxMachineId of the location's machine that runs it.
 * - table "nayaxmachines": machineId → {nayaxMachineId, nayaxMachineName, locationId, price,
 *   programId (the program it runs, if any)}; the content's nayaxmachines[] lists those of the
 *   user's location.
 * - table "washlocationstyles": locationId → styles that location's content overrides (e.g.
 *   washCodeSource "drb", the kiosk wording).
 *
 * Other state: table "fleetaccounts": fleetId → {fleetId, fleetName, drivers [e-mails], charges
 * [{code (or a Nayax sale's transactionId), email, locationId, programId, amount, date}]}, the
 * drivers the business adds outside the app; table "washcodes": code → {code, type
 * "purchase"|"fleet", email, locationId, serviceId, programId, programName, orderId,
 * transactionId, fleetId, date}; each code also appends to list
 * "usage" {email, locationId, type "purchase"|"fleet", program, price, date (epoch ms)}.
 * getappcontent.php gets carwashfleet.activeMember "Y" for a driver, the location's Nayax
 * machines and its styles.
 */
public final class WashEndpoints {
    private static final Random random = new Random();
    static final String NOT_A_DRIVER = "Your e-mail address is not on an active fleet account. Please contact your fleet manager.";

    private WashEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/ws/mobile/getcarwashservicespurchase.php", new Endpoint() {
            public Object handle(Request req) {
                return services(req.param("locationid"), "purchase");
            }
        });
        routes.put("/ws/mobile/getcarwashprogramspurchase.php", new Endpoint() {
            public Object handle(Request req) {
                return programs(req.param("locationid"), req.param("serviceid"), "purchase");
            }
        });
        routes.put("/ws/mobile/getcarwashservicesfleet.php", new Endpoint() {
            public Object handle(Request req) {
                return fleetAccount(req.param("email")) == null ? new JSONArray() : services(req.param("locationid"), "fleet");
            }
        });
        routes.put("/ws/mobile/getcarwashprogramsfleet.php", new Endpoint() {
            public Object handle(Request req) {
                return programs(req.param("locationid"), req.param("serviceid"), "fleet");
            }
        });
        routes.put("/ws/mobile/getcarwashcodepurchase.php", new Endpoint() {
            public Object handle(Request req) {
                return purchaseCode(req, "orderId", req.param("orderid"));
            }
        });
        routes.put("/ws/mobile/getcarwashcodepurchasepreauthorize.php", new Endpoint() {
            public Object handle(Request req) {
                return purchaseCode(req, "transactionId", req.param("transactionid"));
            }
        });
        routes.put("/ws/mobile/getcarwashcodefleet.php", new Endpoint() {
            public Object handle(Request req) {
                return fleetCode(req);
            }
        });
        routes.put("/lib/barcode/barcode.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return Images.png(req.param("text").hashCode() | 0xff000000);
            }
        });
        StartEndpoints.addContentPart(new StartEndpoints.ContentPart() {
            public void addTo(JSONObject content, Request req) throws Exception {
                String locationId = req.param("locationid");
                JSONObject fleet = content.optJSONObject("carwashfleet");
                if (fleet != null) fleet.put("activeMember", fleetAccount(req.param("email")) != null ? "Y" : "N");
                JSONArray machines = new JSONArray();
                JSONObject table = Store.get().table("nayaxmachines");
                for (java.util.Iterator<String> ids = table.keys(); ids.hasNext(); ) {
                    JSONObject machine = table.getJSONObject(ids.next());
                    if (machine.optString("locationId").equals(locationId)) {
                        machines.put(new JSONObject().put("nayaxMachineId", machine.optString("nayaxMachineId"))
                                .put("nayaxMachineName", machine.optString("nayaxMachineName")));
                    }
                }
                content.put("nayaxmachines", machines);
                JSONObject styles = Store.get().table("washlocationstyles").optJSONObject(locationId);
                if (styles != null && content.optJSONObject("styles") != null) Store.deepMerge(content.getJSONObject("styles"), styles);
            }
        });
    }

    /** The services of that location open to that kind of customer ("purchase", "member", "fleet"). */
    public static JSONArray services(String locationId, String kind) {
        JSONArray answer = new JSONArray();
        JSONArray services = Store.get().list("washservices");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (!"Y".equals(service.optString(kind)) || !contains(service.optJSONArray("locations"), locationId)) continue;
            JSONArray programIds = service.optJSONArray("programIds");
            // A service answers its first program's details, which the app uses when it is the only one.
            JSONObject item = programJSON(programIds.optString(0), locationId);
            Store.put(item, "serviceId", service.optString("serviceId"));
            Store.put(item, "serviceName", service.optString("serviceName"));
            Store.put(item, "checkRestrictions", service.optString("checkRestrictions"));
            Store.put(item, "comingSoon", service.optString("comingSoon"));
            Store.put(item, "programCount", String.valueOf(programIds.length()));
            answer.put(item);
        }
        return answer;
    }

    /** The programs of that service, if the location offers it to that kind of customer. */
    public static JSONArray programs(String locationId, String serviceId, String kind) {
        JSONArray answer = new JSONArray();
        JSONObject service = service(serviceId);
        if (service == null || !"Y".equals(service.optString(kind)) || !contains(service.optJSONArray("locations"), locationId)) return answer;
        JSONArray programIds = service.optJSONArray("programIds");
        for (int i = 0; i < programIds.length(); i++) answer.put(programJSON(programIds.optString(i), locationId));
        return answer;
    }

    /** One program as the app reads it at that location: its catalogue keys, programId and the location's machine for it. */
    public static JSONObject programJSON(String programId, String locationId) {
        JSONObject program = Store.get().table("washprograms").optJSONObject(programId);
        JSONObject item = program == null ? new JSONObject() : Store.copy(program);
        item.remove("freeVacuum");
        JSONObject machines = Store.get().table("nayaxmachines");
        for (java.util.Iterator<String> ids = machines.keys(); ids.hasNext(); ) {
            JSONObject machine = machines.optJSONObject(ids.next());
            if (programId.equals(machine.optString("programId")) && locationId.equals(machine.optString("locationId"))) {
                Store.put(item, "nayaxMachineId", machine.optString("nayaxMachineId"));
            }
        }
        return item;
    }

    /** The fleet account that lists that e-mail address as a driver, or null. */
    public static JSONObject fleetAccount(String email) {
        JSONObject accounts = Store.get().table("fleetaccounts");
        for (java.util.Iterator<String> ids = accounts.keys(); ids.hasNext(); ) {
            JSONObject account = accounts.optJSONObject(ids.next());
            JSONArray drivers = account.optJSONArray("drivers");
            for (int i = 0; drivers != null && i < drivers.length(); i++) {
                if (drivers.optString(i).equalsIgnoreCase(email.trim())) return account;
            }
        }
        return null;
    }

    private static JSONObject purchaseCode(Request req, String referenceKey, String reference) {
        String email = req.param("email").trim().toLowerCase();
        String locationId = req.param("locationid");
        JSONObject program = Store.get().table("washprograms").optJSONObject(req.param("programid"));
        if (Store.get().account(email) == null) return WebServiceStandIn.error("We could not find your account. Please sign in again.");
        if (Store.get().location(locationId) == null) return WebServiceStandIn.error("Please check in at a wash location first.");
        if (program == null) return WebServiceStandIn.error("This wash program is not available.");
        if (!paid(email, referenceKey, reference)) return WebServiceStandIn.error("We could not find your payment for this wash.");
        // One code per paid order or pre-authorisation.
        JSONObject codes = Store.get().table("washcodes");
        for (java.util.Iterator<String> keys = codes.keys(); keys.hasNext(); ) {
            if (reference.equals(codes.optJSONObject(keys.next()).optString(referenceKey))) {
                return WebServiceStandIn.error("A wash code was already issued for this payment.");
            }
        }
        JSONObject code = newCode("purchase", email, locationId, req.param("programid"), program);
        Store.put(code, referenceKey, reference);
        String price = "Y".equals(program.optString("applyDiscount")) ? program.optString("discountPrice") : program.optString("price");
        LoyaltyEndpoints.addUsage(email, locationId, "purchase", program.optString("programName"), price);
        JSONObject answer = WebServiceStandIn.ok();
        Store.put(answer, "washCode", code.optString("code"));
        Store.put(answer, "barcodeValue", code.optString("code"));
        Store.put(answer, "freeVacuumCode", "Y".equals(program.optString("freeVacuum")) ? newCode("purchase", email, locationId, "vacuum",
                Store.get().table("washprograms").optJSONObject("vacuum")).optString("code") : "");
        return answer;
    }

    /** Whether that account saved the order (list "orders") or pre-authorised the transaction (table "preauthorizations"). */
    private static boolean paid(String email, String referenceKey, String reference) {
        if (reference.isEmpty()) return false;
        if (referenceKey.equals("transactionId")) {
            JSONObject preauth = Store.get().table("preauthorizations").optJSONObject(reference);
            return preauth != null && preauth.optString("email").equalsIgnoreCase(email);
        }
        JSONArray orders = Store.get().list("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (reference.equals(order.optString("orderid")) && order.optString("email").equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    private static JSONObject fleetCode(Request req) {
        String email = req.param("email").trim().toLowerCase();
        String locationId = req.param("locationid");
        String programId = req.param("programid");
        JSONObject fleet = fleetAccount(email);
        if (fleet == null) return WebServiceStandIn.error(NOT_A_DRIVER);
        if (!contains(programIds(programs(locationId, req.param("serviceid"), "fleet")), programId)) {
            return WebServiceStandIn.error("This wash program is not open to fleet accounts at this location.");
        }
        JSONObject program = Store.get().table("washprograms").optJSONObject(programId);
        JSONObject code = newCode("fleet", email, locationId, programId, program);
        Store.put(code, "serviceId", req.param("serviceid"));
        Store.put(code, "fleetId", fleet.optString("fleetId"));
        chargeFleet(fleet, "code", code.optString("code"), email, locationId, programId, program.optString("price"));
        LoyaltyEndpoints.addUsage(email, locationId, "fleet", program.optString("programName"), "");
        JSONObject answer = WebServiceStandIn.ok();
        Store.put(answer, "washCode", code.optString("code"));
        Store.put(answer, "barcodeValue", code.optString("code"));
        return answer;
    }

    /** Puts a wash on the fleet account: a charge named by its wash code or Nayax transaction. */
    static void chargeFleet(JSONObject fleet, String referenceKey, String reference, String email, String locationId, String programId, String amount) {
        JSONObject charge = new JSONObject();
        Store.put(charge, referenceKey, reference);
        Store.put(charge, "email", email);
        Store.put(charge, "locationId", locationId);
        Store.put(charge, "programId", programId);
        Store.put(charge, "amount", amount);
        Store.put(charge, "date", System.currentTimeMillis());
        JSONArray charges = fleet.optJSONArray("charges");
        if (charges == null) Store.put(fleet, "charges", charges = new JSONArray());
        charges.put(charge);
    }

    /** Generates and keeps a new six-digit code, unique among the codes kept. */
    static JSONObject newCode(String type, String email, String locationId, String programId, JSONObject program) {
        JSONObject codes = Store.get().table("washcodes");
        String value;
        do {
            value = String.format(Locale.US, "%06d", random.nextInt(1000000));
        } while (codes.has(value));
        JSONObject code = new JSONObject();
        Store.put(code, "code", value);
        Store.put(code, "type", type);
        Store.put(code, "email", email);
        Store.put(code, "locationId", locationId);
        Store.put(code, "programId", programId);
        Store.put(code, "programName", program == null ? "" : program.optString("programName"));
        Store.put(code, "date", System.currentTimeMillis());
        Store.put(codes, value, code);
        return code;
    }

    private static JSONObject service(String serviceId) {
        JSONArray services = Store.get().list("washservices");
        for (int i = 0; i < services.length(); i++) {
            if (services.optJSONObject(i).optString("serviceId").equals(serviceId)) return services.optJSONObject(i);
        }
        return null;
    }

    private static JSONArray programIds(JSONArray programs) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < programs.length(); i++) ids.put(programs.optJSONObject(i).optString("programId"));
        return ids;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) return true;
        }
        return false;
    }
}
