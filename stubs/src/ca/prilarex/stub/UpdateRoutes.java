package ca.prilarex.stub;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/**
 * STAND-IN for the update server: GET /downloads/update.json answers the manifest built from
 * the seed's "update" record (versionCode, versionName, notes; apkUrl points back at this
 * stand-in and sha256 is computed from the bytes it serves), and GET /downloads/<file> serves
 * that record's APK bytes (seed "apkBase64").
 */
final class UpdateRoutes {

    private UpdateRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/downloads/update.json", request -> {
            JSONObject update = api.db.optJSONObject("update");
            if (update == null || update.optString("file").isEmpty()) {
                return ApiStub.fail(404, "not_found", "No update is published.");
            }
            JSONObject out = new JSONObject();
            out.put("versionCode", update.optInt("versionCode"));
            out.put("versionName", update.optString("versionName"));
            out.put("apkUrl", api.base() + "/downloads/" + update.optString("file"));
            out.put("sha256", sha256(apk(update)));
            out.put("notes", update.optString("notes"));
            return out;
        });
        api.route("GET", "/downloads/*", request -> {
            JSONObject update = api.db.optJSONObject("update");
            if (update == null || !request.param(0).equals(update.optString("file"))) {
                return ApiStub.fail(404, "not_found", "Nothing here.");
            }
            return new ApiStub.Reply(200, "application/vnd.android.package-archive", apk(update));
        });
    }

    private static byte[] apk(JSONObject update) {
        return Base64.getDecoder().decode(update.optString("apkBase64"));
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
