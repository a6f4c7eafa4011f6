package ca.prilarex.stub;

import org.json.JSONObject;

/**
 * STAND-IN endpoints: code sign-in (the code is "emailed" to the outbox), sign-out and
 * push device registration.
 */
final class AuthRoutes {

    /** A sign-in session lasts a day. */
    private static final long SESSION_MS = 24L * 3600L * 1000L;

    private AuthRoutes() { }

    static void register(final ApiStub api) {
        api.route("POST", "/api/app/auth/request", request -> {
            String email = request.body.optString("email").trim().toLowerCase();
            if (email.isEmpty()) return ApiStub.fail(400, "missing_email", "Enter your email address.");
            String code = String.format("%06d", api.randomInt(1000000));
            api.object("codes").put(email, code);
            JSONObject mail = new JSONObject();
            mail.put("to", email);
            mail.put("kind", "sign_in_code");
            mail.put("subject", "Your sign-in code");
            mail.put("code", code);
            api.mail(mail);
            return new JSONObject().put("ok", true);
        });
        api.route("POST", "/api/app/auth/verify", request -> {
            String email = request.body.optString("email").trim().toLowerCase();
            String code = request.body.optString("code").trim();
            String expected = api.object("codes").optString(email);
            if (expected.isEmpty() || !expected.equals(code)) {
                return ApiStub.fail(401, "bad_code", "That code is not right or has expired. Request a new one.");
            }
            api.object("codes").remove(email);
            JSONObject user = api.find("users", "email", email);
            if (user == null) {
                // A first sign-in creates a customer account.
                user = new JSONObject().put("email", email).put("role", "customer");
                api.list("users").put(user);
            }
            JSONObject out = new JSONObject();
            out.put("token", api.newToken(email));
            out.put("email", email);
            out.put("role", user.optString("role"));
            out.put("tier", user.optString("tier"));
            out.put("discountPct", user.optDouble("discountPct", 0));
            out.put("expiresAtMs", System.currentTimeMillis() + SESSION_MS);
            return out;
        });
        api.route("POST", "/api/app/auth/logout", request -> {
            api.dropToken(request.token);
            return new JSONObject().put("ok", true);
        });
        api.route("POST", "/api/app/devices", request -> {
            JSONObject device = new JSONObject();
            device.put("token", request.body.optString("token"));
            device.put("platform", request.body.optString("platform"));
            device.put("appVersion", request.body.optString("appVersion"));
            device.put("email", request.user.optString("email"));
            removeDevice(api, device.optString("token"));
            api.list("devices").put(device);
            return new JSONObject().put("ok", true);
        });
        api.route("DELETE", "/api/app/devices", request -> {
            removeDevice(api, request.body.optString("token"));
            return new JSONObject().put("ok", true);
        });
    }

    private static void removeDevice(ApiStub api, String token) throws Exception {
        for (int i = api.list("devices").length() - 1; i >= 0; i--) {
            if (token.equals(api.list("devices").optJSONObject(i).optString("token"))) api.list("devices").remove(i);
        }
    }
}
