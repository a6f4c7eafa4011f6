package ca.prilarex.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of the staff customer and coupon screens.
 *
 * Customers: GET /api/app/admin/customers?limit&offset&q (q: name, email or town) and
 * GET .../customers/{id or email}, which adds the customer's order, quote, cart and activity
 * history, found by email in the stand-in's "orders", "quotes", "carts" and "activity" lists
 * (read only); order count, spend and last order are computed from the orders.
 * PATCH .../customers (id or email in the body) changes only the contact fields it carries.
 *
 * Coupons: GET /api/app/admin/coupons?limit&offset&status&q, GET .../coupons/{code},
 * POST (create) and PATCH (partial update, enable / disable) .../coupons with the code in
 * the body. Codes match without regard to case. A coupon's status is computed from its
 * fields and the time now: disabled when not active, expired when its expiry has passed or
 * its uses have run out, otherwise active ("live" tells what checkout would accept).
 */
final class CustomersCouponsRoutes {

    private static final String[] CONTACT_FIELDS =
            {"firstName", "lastName", "phone", "city", "province", "postalCode", "country"};
    private static final String[] COUPON_FIELDS =
            {"type", "value", "minSubtotal", "usageLimit", "expiresAt", "description", "active"};

    private CustomersCouponsRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/api/app/admin/customers", request -> {
            String q = request.q("q").trim().toLowerCase(Locale.US);
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject customer : api.records("customers")) {
                String haystack = (customer.optString("firstName") + " " + customer.optString("lastName") + " "
                        + customer.optString("email") + " " + customer.optString("city")).toLowerCase(Locale.US);
                if (q.isEmpty() || haystack.contains(q)) rows.add(withTotals(api, customer));
            }
            return ApiStub.page("items", rows, request.intQ("limit", 20), request.intQ("offset", 0));
        });
        api.route("GET", "/api/app/admin/customers/*", request -> {
            JSONObject customer = findCustomer(api, request.param(0), request.param(0));
            if (customer == null) return ApiStub.fail(404, "not_found", "No customer with that id or email.");
            String email = customer.optString("email");
            Set<String> refs = new HashSet<String>();
            refs.add("customer:" + customer.optString("id").toLowerCase(Locale.US));
            refs.add("customer:" + email.toLowerCase(Locale.US));
            JSONObject out = new JSONObject();
            out.put("customer", withTotals(api, customer));
            out.put("orders", new JSONArray(byEmail(api, "orders", email, "order", refs)));
            out.put("quotes", new JSONArray(byEmail(api, "quotes", email, "quote", refs)));
            JSONArray carts = new JSONArray();
            for (JSONObject cart : byEmail(api, "carts", email, "cart", refs)) {
                // The carts' own record shape, summed up as the history row reads it.
                JSONObject row = new JSONObject();
                row.put("id", first(cart, "id", "cartId", "token"));
                JSONArray lines = cart.optJSONArray("lines");
                row.put("itemCount", cart.optInt("itemCount", cart.optInt("itemsCount",
                        cart.optInt("lineCount", lines == null ? 0 : lines.length()))));
                row.put("total", cart.optDouble("value", cart.optDouble("cartValue",
                        cart.optDouble("total", cart.optDouble("subtotal", 0)))));
                row.put("updatedAt", first(cart, "updatedAt", "lastActivityAt", "createdAt", "abandonedAt"));
                carts.put(row);
            }
            out.put("carts", carts);
            JSONArray activity = new JSONArray();
            for (JSONObject entry : api.records("activity")) {
                String ref = entry.optString("entity").toLowerCase(Locale.US) + ":"
                        + entry.optString("entityId").toLowerCase(Locale.US);
                if (refs.contains(ref) || email.equalsIgnoreCase(entry.optString("email"))) activity.put(entry);
            }
            out.put("activity", activity);
            return out;
        });
        api.route("PATCH", "/api/app/admin/customers", request -> {
            JSONObject body = request.body;
            JSONObject customer = findCustomer(api, body.optString("id"), body.optString("email"));
            if (customer == null) return ApiStub.fail(404, "not_found", "No customer with that id or email.");
            List<String> changed = new ArrayList<String>();
            for (String field : CONTACT_FIELDS) {
                if (!body.has(field)) continue;
                customer.put(field, body.optString(field).trim());
                changed.add(field);
            }
            api.activity(request, "customer_updated", "customer", customer.optString("id"),
                    "Contact details: " + String.join(", ", changed));
            return new JSONObject().put("ok", true).put("customer", withTotals(api, customer));
        });

        api.route("GET", "/api/app/admin/coupons", request -> {
            String q = request.q("q").trim().toLowerCase(Locale.US);
            String status = request.q("status").trim().toLowerCase(Locale.US);
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject coupon : api.records("coupons")) {
                JSONObject row = withStatus(coupon);
                boolean matches = q.isEmpty() || coupon.optString("code").toLowerCase(Locale.US).contains(q)
                        || coupon.optString("description").toLowerCase(Locale.US).contains(q);
                if (matches && (status.isEmpty() || status.equals(row.optString("status")))) rows.add(row);
            }
            rows.sort(Comparator.comparing((JSONObject c) -> c.optString("createdAt")).reversed());
            return ApiStub.page("items", rows, request.intQ("limit", 20), request.intQ("offset", 0));
        });
        api.route("GET", "/api/app/admin/coupons/*", request -> {
            JSONObject coupon = api.find("coupons", "code", request.param(0).trim());
            if (coupon == null) return ApiStub.fail(404, "not_found", "No coupon with that code.");
            return new JSONObject().put("coupon", withStatus(coupon));
        });
        api.route("POST", "/api/app/admin/coupons", request -> {
            JSONObject body = request.body;
            String code = body.optString("code").trim().toUpperCase(Locale.US);
            if (code.isEmpty()) return ApiStub.fail(400, "missing_code", "Give the coupon a code.");
            if (api.find("coupons", "code", code) != null) {
                return ApiStub.fail(409, "code_taken", "A coupon with that code already exists.");
            }
            if (body.optDouble("value", 0) <= 0) return ApiStub.fail(400, "invalid_value", "Enter a discount.");
            JSONObject coupon = new JSONObject();
            coupon.put("code", code);
            coupon.put("type", "percent");
            coupon.put("active", true);
            coupon.put("usedCount", 0);
            coupon.put("createdAt", ApiStub.now());
            JSONArray unsupported = apply(coupon, body);
            api.list("coupons").put(coupon);
            api.activity(request, "coupon_created", "coupon", code, describe(coupon));
            return answer(coupon, unsupported);
        });
        api.route("PATCH", "/api/app/admin/coupons", request -> {
            JSONObject body = request.body;
            JSONObject coupon = api.find("coupons", "code", body.optString("code").trim());
            if (coupon == null) return ApiStub.fail(404, "not_found", "No coupon with that code.");
            JSONArray unsupported = apply(coupon, body);
            boolean toggleOnly = body.length() == 2 && body.has("active");
            String action = !toggleOnly ? "coupon_updated"
                    : coupon.optBoolean("active") ? "coupon_enabled" : "coupon_disabled";
            api.activity(request, action, "coupon", coupon.optString("code"), describe(coupon));
            return answer(coupon, unsupported);
        });
    }

    // ------------------------------------------------------------------ customers

    private static JSONObject findCustomer(ApiStub api, String id, String email) throws Exception {
        JSONObject customer = id.trim().isEmpty() ? null : api.find("customers", "id", id.trim());
        if (customer == null && !email.trim().isEmpty()) customer = api.find("customers", "email", email.trim());
        return customer;
    }

    /** A copy of the record with order count, spend, average and last order computed from the orders. */
    private static JSONObject withTotals(ApiStub api, JSONObject customer) throws Exception {
        JSONObject out = new JSONObject(customer.toString());
        int count = 0;
        int paid = 0;
        double spent = 0;
        String last = "";
        for (JSONObject order : api.records("orders")) {
            if (!customer.optString("email").equalsIgnoreCase(order.optString("email"))) continue;
            count++;
            String status = order.optString("status");
            if (!"cancelled".equals(status) && !"refunded".equals(status)) {
                spent += order.optDouble("total", 0);
                paid++;
            }
            if (order.optString("createdAt").compareTo(last) > 0) last = order.optString("createdAt");
        }
        out.put("ordersCount", count);
        out.put("totalSpent", Math.round(spent * 100) / 100.0);
        out.put("averageOrder", paid == 0 ? 0 : Math.round(spent / paid * 100) / 100.0);
        if (!last.isEmpty()) out.put("lastOrderAt", last);
        return out;
    }

    /** The records of a list that belong to the email, newest first; their refs go into refs. */
    private static List<JSONObject> byEmail(ApiStub api, String list, String email, String entity,
            Set<String> refs) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject record : api.records(list)) {
            if (email.equalsIgnoreCase(first(record, "email", "customerEmail"))) {
                rows.add(record);
                refs.add(entity + ":" + first(record, "id", "cartId", "token").toLowerCase(Locale.US));
            }
        }
        rows.sort(Comparator.comparing((JSONObject r) -> first(r, "createdAt", "updatedAt")).reversed());
        return rows;
    }

    private static String first(JSONObject record, String... names) {
        for (String name : names) {
            String value = record.optString(name, "");
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    // ------------------------------------------------------------------ coupons

    /** Copies the coupon fields the body carries; other keys (but the code) come back as unsupported. */
    private static JSONArray apply(JSONObject coupon, JSONObject body) throws Exception {
        JSONArray unsupported = new JSONArray();
        JSONArray names = body.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            if ("code".equals(name)) continue;
            boolean known = false;
            for (String field : COUPON_FIELDS) known |= field.equals(name);
            if (known) coupon.put(name, body.get(name));
            else unsupported.put(name);
        }
        return unsupported;
    }

    private static JSONObject answer(JSONObject coupon, JSONArray unsupported) throws Exception {
        JSONObject out = new JSONObject().put("ok", true).put("coupon", withStatus(coupon));
        if (unsupported.length() > 0) out.put("unsupported", unsupported);
        return out;
    }

    /** A copy with "status" and "live" computed from the fields and the time now. */
    private static JSONObject withStatus(JSONObject coupon) throws Exception {
        JSONObject out = new JSONObject(coupon.toString());
        String expires = coupon.optString("expiresAt").trim();
        Instant end = expires.isEmpty() ? null : expires.length() == 10
                ? LocalDate.parse(expires).atStartOfDay(ZoneOffset.UTC).toInstant() : Instant.parse(expires);
        int limit = coupon.optInt("usageLimit", 0);
        boolean expired = (end != null && end.isBefore(Instant.now()))
                || (limit > 0 && coupon.optInt("usedCount", 0) >= limit);
        boolean active = coupon.optBoolean("active", true);
        out.put("status", !active ? "disabled" : expired ? "expired" : "active");
        out.put("live", active && !expired);
        return out;
    }

    private static String describe(JSONObject coupon) {
        String value = coupon.optString("value").replaceAll("\\.0$", "");
        return "percent".equals(coupon.optString("type")) ? value + "% off" : "$" + value + " off";
    }
}
