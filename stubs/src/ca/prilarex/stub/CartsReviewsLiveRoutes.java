package ca.prilarex.stub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of abandoned carts, reviews and the live view.
 *
 * Carts ("carts" in the seed): the paged list (value and item count computed from the
 * lines), one cart with its lines, and the recovery email, which goes to the outbox while
 * the cart keeps the time of the last send and the count. Reviews ("reviews"): the paged
 * list, newest first, filtered by rating, and deletion, the one moderation action there
 * is. Live view ("liveHits": visitor, path, referrer, at): the counts are computed from
 * the hits against the time now; hits older than the retention window are left out.
 */
final class CartsReviewsLiveRoutes {

    private static final int RETENTION_MINUTES = 30;
    /** A visitor with a hit this recent counts as on the site now. */
    private static final int ACTIVE_MINUTES = 3;

    private CartsReviewsLiveRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/api/app/admin/carts", request -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject cart : ApiStub.newestFirst(api.records("carts"), "updatedAt")) {
                JSONObject row = withTotals(cart);
                row.remove("lines");
                rows.add(row);
            }
            return ApiStub.page("carts", rows, request.intQ("limit", 20), request.intQ("offset", 0));
        });
        api.route("GET", "/api/app/admin/carts/*", request -> {
            JSONObject cart = api.find("carts", "id", request.param(0));
            if (cart == null) return ApiStub.fail(404, "not_found", "That cart is not on file.");
            return new JSONObject().put("cart", withTotals(cart));
        });
        api.route("POST", "/api/app/admin/carts/recover", request -> {
            JSONObject cart = api.find("carts", "id", request.body.optString("id"));
            if (cart == null) return ApiStub.fail(404, "not_found", "That cart is not on file.");
            if (cart.optBoolean("optedOut")) {
                return ApiStub.fail(409, "opted_out", "This shopper opted out of marketing email.");
            }
            if (cart.optString("email").isEmpty()) {
                return ApiStub.fail(400, "no_email", "This cart has no email address on file.");
            }
            String sentAt = ApiStub.now();
            cart.put("recoveryEmailSentAt", sentAt);
            cart.put("recoveryEmailsSent", cart.optInt("recoveryEmailsSent") + 1);
            api.mail(new JSONObject().put("to", cart.optString("email")).put("kind", "cart_recovery")
                    .put("cartId", cart.optString("id")).put("subject", "You left something in your cart")
                    .put("body", "Your cart is saved: " + cart.optJSONArray("lines")));
            api.activity(request, "cart_recovery_sent", "cart", cart.optString("id"),
                    "Recovery email to " + cart.optString("email"));
            return new JSONObject().put("sent", true).put("sentAt", sentAt)
                    .put("recoveryEmailsSent", cart.optInt("recoveryEmailsSent"));
        });

        api.route("GET", "/api/app/admin/reviews", request -> {
            String rating = request.q("rating");
            String status = request.q("status");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject review : ApiStub.newestFirst(api.records("reviews"), "createdAt")) {
                if (!rating.isEmpty() && !rating.equals(String.valueOf(review.optInt("rating")))) continue;
                if (!status.isEmpty() && !status.equalsIgnoreCase(review.optString("status"))) continue;
                rows.add(review);
            }
            JSONObject out = ApiStub.page("reviews", rows, request.intQ("limit", 20), request.intQ("offset", 0));
            // What this server can do to a review: delete it, nothing else.
            out.put("moderation", new JSONObject()
                    .put("actions", new JSONArray().put("delete"))
                    .put("unavailable", new JSONArray().put("hide").put("approve"))
                    .put("reason", "Reviews have no hidden state; a deleted review is gone for good."));
            return out;
        });
        api.route("POST", "/api/app/admin/reviews/moderate", request -> {
            String id = request.body.optString("id");
            if (!"delete".equals(request.body.optString("action"))) {
                return ApiStub.fail(400, "unsupported_action", "Reviews can only be deleted.");
            }
            JSONArray reviews = api.list("reviews");
            for (int i = 0; i < reviews.length(); i++) {
                JSONObject review = reviews.getJSONObject(i);
                if (!review.optString("id").equalsIgnoreCase(id)) continue;
                reviews.remove(i);
                api.activity(request, "review_deleted", "review", review.optString("id"),
                        review.optInt("rating") + "-star review by " + review.optString("author"));
                return new JSONObject().put("deleted", true).put("id", review.optString("id"));
            }
            return ApiStub.fail(404, "not_found", "That review is no longer on file.");
        });

        api.route("GET", "/api/app/admin/live", request -> {
            Instant now = Instant.now();
            Set<String> active = new HashSet<String>();
            Set<String> last5 = new HashSet<String>();
            Set<String> last30 = new HashSet<String>();
            Set<Long> minutes = new HashSet<Long>();
            int views5 = 0;
            List<JSONObject> hits = new ArrayList<JSONObject>();
            for (JSONObject hit : ApiStub.newestFirst(api.records("liveHits"), "at")) {
                Instant at = Instant.parse(hit.optString("at"));
                long age = now.getEpochSecond() - at.getEpochSecond();
                if (age > RETENTION_MINUTES * 60L) continue;
                String visitor = hit.optString("visitor");
                if (age <= ACTIVE_MINUTES * 60L) active.add(visitor);
                if (age <= 300L) {
                    last5.add(visitor);
                    views5++;
                }
                last30.add(visitor);
                minutes.add(at.getEpochSecond() / 60L);
                hits.add(new JSONObject().put("path", hit.optString("path"))
                        .put("referrer", hit.optString("referrer")).put("at", hit.optString("at"))
                        .put("atMs", at.toEpochMilli()));
            }
            JSONArray shown = new JSONArray();
            for (int i = 0; i < Math.min(Math.max(1, request.intQ("limit", 30)), hits.size()); i++) {
                shown.put(hits.get(i));
            }
            return new JSONObject().put("activeVisitors", active.size()).put("last5m", last5.size())
                    .put("last30m", last30.size()).put("views5m", views5).put("activeMinutes", minutes.size())
                    .put("retentionMinutes", RETENTION_MINUTES).put("hits", shown);
        });
    }

    /** A copy of the cart with its value and item count summed from its lines. */
    private static JSONObject withTotals(JSONObject cart) throws Exception {
        JSONObject out = new JSONObject(cart.toString());
        JSONArray lines = cart.optJSONArray("lines");
        double value = 0;
        int items = 0;
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            value += line.optDouble("unitPrice", 0) * line.optInt("quantity");
            items += line.optInt("quantity");
        }
        out.put("value", Math.round(value * 100) / 100.0);
        out.put("itemCount", items);
        return out;
    }
}
