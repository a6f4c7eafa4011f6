package ca.prilarex.stub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of the read-only payments screen. Card payments are an outside service,
 * so every list is what the seed's "payments" object holds (charges, intents, refunds,
 * disputes, holds, lifetime), newest first, filtered by q and paged by limit/offset into
 * {items, total, hasMore}. The account summary is the seed's account facts and balance, with
 * the 30-day volume and refunds, lifetime revenue and open disputes computed from the lists;
 * the History page carries per-currency totals of the rows that match. Nothing here writes.
 */
final class PaymentsRoutes {

    private static final String[] SEARCHED = {"id", "paymentIntent", "charge", "orderId", "email",
            "customerEmail", "name", "customer", "customerName", "description"};

    private PaymentsRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/api/app/admin/payments/account", request -> {
            JSONObject seed = api.object("payments");
            JSONObject account = new JSONObject(seed.optJSONObject("account") == null
                    ? "{}" : seed.getJSONObject("account").toString());
            Instant monthAgo = Instant.now().minusSeconds(30L * 86400L);
            String currency = account.optString("currency", "cad");
            double volume = 0;
            for (JSONObject charge : ApiStub.objects(seed.optJSONArray("charges"))) {
                if ("succeeded".equals(charge.optString("status")) && recent(charge, monthAgo)
                        && currency.equalsIgnoreCase(charge.optString("currency", "cad"))) {
                    volume += charge.optDouble("captured", charge.optDouble("amount", 0));
                }
            }
            double refunded = 0;
            for (JSONObject refund : ApiStub.objects(seed.optJSONArray("refunds"))) {
                if (recent(refund, monthAgo)) refunded += refund.optDouble("amount", 0);
            }
            double lifetime = 0;
            for (JSONObject payment : ApiStub.objects(seed.optJSONArray("lifetime"))) {
                if (!currency.equalsIgnoreCase(payment.optString("currency", "cad"))) continue;
                lifetime += payment.optDouble("captured", 0) - payment.optDouble("refunded", 0);
            }
            int open = 0;
            for (JSONObject dispute : ApiStub.objects(seed.optJSONArray("disputes"))) {
                String status = dispute.optString("status");
                if (!"won".equals(status) && !"lost".equals(status) && !"warning_closed".equals(status)) open++;
            }
            account.put("volume30d", cents(volume));
            account.put("refunded30d", cents(refunded));
            account.put("lifetimeRevenue", cents(lifetime));
            account.put("openDisputes", open);
            return new JSONObject().put("account", account);
        });
        api.route("GET", "/api/app/admin/payments", request -> list(api, request, "intents"));
        api.route("GET", "/api/app/admin/payments/charges", request -> list(api, request, "charges"));
        api.route("GET", "/api/app/admin/payments/refunds", request -> list(api, request, "refunds"));
        api.route("GET", "/api/app/admin/payments/disputes", request -> list(api, request, "disputes"));
        api.route("GET", "/api/app/admin/payments/holds", request -> list(api, request, "holds"));
        api.route("GET", "/api/app/admin/payments/lifetime", request -> {
            List<JSONObject> matched = matching(api.object("payments"), "lifetime", request.q("q"));
            Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
            for (JSONObject payment : matched) {
                String code = payment.optString("currency", "cad").toUpperCase(Locale.US);
                double[] sum = sums.computeIfAbsent(code, key -> new double[3]);
                sum[0] += payment.optDouble("captured", 0);
                sum[1] += payment.optDouble("refunded", 0);
                sum[2]++;
            }
            JSONArray currencies = new JSONArray();
            for (Map.Entry<String, double[]> sum : sums.entrySet()) {
                double[] figures = sum.getValue();
                currencies.put(new JSONObject().put("currency", sum.getKey())
                        .put("settled", cents(figures[0])).put("returned", cents(figures[1]))
                        .put("kept", cents(figures[0] - figures[1])).put("charges", (int) figures[2]));
            }
            JSONObject out = page(request, matched);
            out.put("summary", new JSONObject().put("currencies", currencies));
            return out;
        });
    }

    private static JSONObject list(ApiStub api, ApiStub.Request request, String name) throws Exception {
        return page(request, matching(api.object("payments"), name, request.q("q")));
    }

    private static JSONObject page(ApiStub.Request request, List<JSONObject> rows) throws Exception {
        return ApiStub.page("items", rows, Math.max(1, request.intQ("limit", 20)), request.intQ("offset", 0));
    }

    /** The rows of one list whose searched fields contain q (case-insensitive), newest first. */
    private static List<JSONObject> matching(JSONObject seed, String name, String q) throws Exception {
        String needle = q.trim().toLowerCase(Locale.US);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject row : ApiStub.objects(seed.optJSONArray(name))) {
            boolean hit = needle.isEmpty();
            for (int i = 0; !hit && i < SEARCHED.length; i++) {
                hit = row.optString(SEARCHED[i]).toLowerCase(Locale.US).contains(needle);
            }
            if (hit) out.add(row);
        }
        out.sort(Comparator.comparing((JSONObject row) -> row.optString("createdAt")).reversed());
        return out;
    }

    private static boolean recent(JSONObject row, Instant since) {
        String created = row.optString("createdAt");
        return !created.isEmpty() && Instant.parse(created).isAfter(since);
    }

    private static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
