package ca.prilarex.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of the staff order desk, answered from the state's "orders":
 * the queue (GET /api/app/admin/orders: status, q on name, email or id, scope, paged with
 * total and hasMore), the update (PATCH: status, carrier, tracking; an activity entry and
 * the customer's status mail in the outbox), the rate preview (POST .../orders/ship, from the
 * carrier rates the seed holds for the order), the label documents (GET .../orders/label?id,
 * the seed's list; with &doc a small PDF naming the order and document), the pick list
 * (GET .../orders/pick-list?id, built from the order's lines) and the resent invoice or
 * shipment email (POST .../orders/email, into the outbox).
 */
final class OrdersRoutes {

    private static final List<String> STATUSES = Arrays.asList(
            "processing", "paid", "shipped", "delivered", "on-hold", "cancelled", "refunded");

    private OrdersRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/api/app/admin/orders", request -> {
            String status = request.q("status");
            String q = request.q("q").toLowerCase(Locale.US);
            String scope = request.q("scope");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject order : api.records("orders")) {
                if (status.length() > 0 && !status.equals(order.optString("status"))) continue;
                if (scope.length() > 0 && !"all".equals(scope)
                        && !scope.equals(order.optString("scope", "active"))) continue;
                if (q.length() > 0 && !(order.optString("id") + "\n" + order.optString("customerName") + "\n"
                        + order.optString("email")).toLowerCase(Locale.US).contains(q)) continue;
                rows.add(order);
            }
            rows.sort(Comparator.comparing((JSONObject o) -> o.optString("createdAt")).reversed());
            // An order whose id is the query comes first, ahead of newer ids that only hold it.
            rows.sort(Comparator.comparing((JSONObject o) -> !o.optString("id").equalsIgnoreCase(q)));
            return ApiStub.page("orders", rows, request.intQ("limit", 20), request.intQ("offset", 0));
        });

        api.route("PATCH", "/api/app/admin/orders", request -> {
            JSONObject order = api.find("orders", "id", request.body.optString("id"));
            if (order == null) return ApiStub.fail(404, "order_not_found", "We could not find that order.");
            String status = request.body.optString("status");
            if (status.length() > 0 && !STATUSES.contains(status)) {
                return ApiStub.fail(400, "invalid_status", "That status is not one an order can have.");
            }
            StringBuilder detail = new StringBuilder();
            if (status.length() > 0 && !status.equals(order.optString("status"))) {
                order.put("status", status);
                if (!order.has("timeline")) order.put("timeline", new JSONArray());
                order.getJSONArray("timeline").put(new JSONObject().put("status", status).put("at", ApiStub.now()));
                if ("shipped".equals(status) && order.optString("shippedAt").isEmpty()) {
                    order.put("shippedAt", ApiStub.now());
                }
                detail.append("Marked ").append(status.replace('-', ' '));
            }
            for (String field : new String[]{"trackingCarrier", "trackingNumber"}) {
                String value = request.body.optString(field);
                if (value.length() > 0 && !value.equals(order.optString(field))) {
                    order.put(field, value);
                    if (detail.length() > 0) detail.append(", ");
                    detail.append("trackingCarrier".equals(field) ? "carrier " : "tracking ").append(value);
                }
            }
            if (detail.length() > 0) {
                api.activity(request, status.length() > 0 ? "status_changed" : "order_updated", "order",
                        order.optString("id"), detail.toString());
                api.mail(new JSONObject().put("to", order.optString("email")).put("kind", "order_status")
                        .put("orderId", order.optString("id"))
                        .put("subject", "Order " + order.optString("id") + " is " + order.optString("status"))
                        .put("body", detail.toString()));
            }
            return new JSONObject().put("ok", true).put("order", order);
        });

        api.route("POST", "/api/app/admin/orders/ship", request -> {
            JSONObject order = api.find("orders", "id", request.body.optString("id"));
            if (order == null) return ApiStub.fail(404, "order_not_found", "We could not find that order.");
            JSONObject out = new JSONObject();
            JSONArray rates = order.optJSONArray("shippingRates");
            JSONObject best = null;
            for (int i = 0; rates != null && i < rates.length(); i++) {
                JSONObject rate = rates.getJSONObject(i);
                if (best == null || rate.optDouble("amount") < best.optDouble("amount")) best = rate;
            }
            if (best == null) {
                out.put("blocked", "No carrier rated this shipment.");
            } else {
                double quoted = order.optDouble("shipping", 0);
                out.put("service", best);
                out.put("options", rates);
                out.put("price", new JSONObject().put("preview", best.optDouble("amount")).put("quoted", quoted)
                        .put("difference", Math.round((best.optDouble("amount") - quoted) * 100) / 100.0));
            }
            out.put("warehouse", order.optString("warehouse"));
            out.put("weightLb", order.optDouble("weightLb", 0));
            out.put("bookAt", "/admin/orders/" + order.optString("id"));
            return out;
        });

        api.route("GET", "/api/app/admin/orders/label", request -> {
            JSONObject order = api.find("orders", "id", request.q("id"));
            if (order == null) return ApiStub.fail(404, "order_not_found", "We could not find that order.");
            JSONArray documents = order.optJSONArray("documents");
            if (documents == null) documents = new JSONArray();
            if (request.q("doc").isEmpty()) {
                return new JSONObject().put("booked", !order.optString("trackingNumber").isEmpty())
                        .put("ready", documents.length() > 0).put("documents", documents);
            }
            for (int i = 0; i < documents.length(); i++) {
                JSONObject doc = documents.getJSONObject(i);
                if (doc.optString("doc").equals(request.q("doc"))) {
                    return new ApiStub.Reply(200, "application/pdf",
                            pdf("Order " + order.optString("id") + " - " + doc.optString("label")));
                }
            }
            return ApiStub.fail(404, "document_not_found", "That document is not on this shipment.");
        });

        api.route("GET", "/api/app/admin/orders/pick-list", request -> {
            JSONObject order = api.find("orders", "id", request.q("id"));
            if (order == null) return ApiStub.fail(404, "order_not_found", "We could not find that order.");
            JSONArray items = new JSONArray();
            JSONArray unresolved = new JSONArray();
            JSONArray lines = order.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if (line.optString("sku").isEmpty()) {
                    unresolved.put(line.optString("name"));
                    continue;
                }
                items.put(new JSONObject().put("name", line.optString("name")).put("sku", line.optString("sku"))
                        .put("quantity", line.optInt("quantity"))
                        .put("warehouse", order.optString("warehouse"))
                        .put("warehouseCity", order.optString("warehouseCity")));
            }
            return new JSONObject().put("orderId", order.optString("id")).put("items", items)
                    .put("unresolved", unresolved);
        });

        api.route("POST", "/api/app/admin/orders/email", request -> {
            JSONObject order = api.find("orders", "id", request.body.optString("id"));
            if (order == null) return ApiStub.fail(404, "order_not_found", "We could not find that order.");
            String kind = request.body.optString("kind");
            if (!"invoice".equals(kind) && !"shipment".equals(kind)) {
                return ApiStub.fail(400, "invalid_kind", "That email template does not exist.");
            }
            if ("shipment".equals(kind) && order.optString("trackingNumber").isEmpty()) {
                return new JSONObject().put("sent", false).put("skipped", "no tracking number yet")
                        .put("hint", "Save the carrier and tracking number first.");
            }
            api.mail(new JSONObject().put("to", order.optString("email")).put("kind", kind)
                    .put("orderId", order.optString("id")).put("lang", request.body.optString("lang"))
                    .put("subject", ("invoice".equals(kind) ? "Your invoice for order " : "Your order has shipped: ")
                            + order.optString("id")));
            api.activity(request, "email_sent", "order", order.optString("id"), "Resent the " + kind + " email");
            return new JSONObject().put("sent", true);
        });
    }

    /** A one-page PDF showing the text, with a correct cross-reference table. */
    static byte[] pdf(String text) {
        String safe = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 72 720 Td (" + safe + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n"
                + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
