package ca.prilarex.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of the staff quote queue, the staff chat inbox and the custom-order queue,
 * answered from the state's "quotes", "chats" and "customOrders" records:
 * GET /api/app/admin/quotes (status filter, paging; {quotes, total, hasMore}),
 * POST /api/app/admin/quotes/update (status, notes, quotedTotal; "" clears the total),
 * GET /api/app/admin/chats (threads newest first with their last preview),
 * GET /api/app/admin/chats/<id> (mode, status, email and the messages oldest first),
 * POST /api/app/admin/chats/<id>/reply (kept as an agent message of the thread),
 * POST /api/app/admin/chats/<id>/update (mode ai/agent, status open/closed),
 * GET /api/app/admin/custom-orders (status filter, search on name, email or reference, paging;
 * {items, total, hasMore}), GET /api/app/admin/custom-orders/<id> ({item}) and
 * PATCH /api/app/admin/custom-orders (partial update of the record whose id the body names).
 * Every write records a staff activity entry.
 */
final class QuotesChatsRoutes {

    private static final List<String> QUOTE_STATUSES = Arrays.asList("new", "contacted", "quoted", "won", "lost");
    private static final List<String> CHAT_MODES = Arrays.asList("ai", "agent");
    /** The screen resolves with "closed"; "resolved" is the same state under another name. */
    private static final List<String> CHAT_STATUSES = Arrays.asList("open", "closed", "resolved");
    private static final List<String> CUSTOM_ORDER_STATUSES = Arrays.asList(
            "new", "quoted", "accepted", "in_production", "completed", "cancelled");

    private QuotesChatsRoutes() { }

    static void register(final ApiStub api) {
        // ---------------------------------------------------------------- quotes
        api.route("GET", "/api/app/admin/quotes", request -> {
            String status = request.q("status");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject quote : ApiStub.newestFirst(api.records("quotes"), "createdAt")) {
                if (status.isEmpty() || status.equalsIgnoreCase(quote.optString("status"))) rows.add(quote);
            }
            return ApiStub.page("quotes", rows, request.intQ("limit", 30), request.intQ("offset", 0));
        });
        api.route("POST", "/api/app/admin/quotes/update", request -> {
            JSONObject quote = api.find("quotes", "id", request.body.optString("id"));
            if (quote == null) return ApiStub.fail(404, "not_found", "That quote is not in the queue.");
            String status = request.body.optString("status");
            if (!status.isEmpty() && !QUOTE_STATUSES.contains(status)) {
                return ApiStub.fail(400, "bad_status", "That is not a quote status.");
            }
            Object total = request.body.opt("quotedTotal");
            double amount = 0;
            if (total != null && !"".equals(total)) {
                amount = request.body.optDouble("quotedTotal", -1);
                if (amount < 0) return ApiStub.fail(400, "bad_total", "Enter the quoted total as a number.");
            }
            if (!status.isEmpty()) quote.put("status", status);
            if (request.body.has("notes")) quote.put("notes", request.body.optString("notes"));
            if (total != null) quote.put("quotedTotal", amount);
            quote.put("updatedAt", ApiStub.now());
            api.activity(request, "quote_updated", "quote", quote.optString("id"),
                    "Status " + quote.optString("status") + ", quoted total " + amount);
            return new JSONObject().put("updated", true).put("quote", quote);
        });

        // ---------------------------------------------------------------- chats
        api.route("GET", "/api/app/admin/chats", request -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject thread : ApiStub.newestFirst(api.records("chats"), "updatedAt")) {
                JSONObject row = new JSONObject(thread.toString());
                row.remove("messages");
                rows.add(row);
            }
            return ApiStub.page("threads", rows, request.intQ("limit", 30), request.intQ("offset", 0));
        });
        api.route("GET", "/api/app/admin/chats/*", request -> {
            JSONObject thread = api.find("chats", "id", request.param(0));
            if (thread == null) return ApiStub.fail(404, "not_found", "That conversation is not in the inbox.");
            List<JSONObject> messages = ApiStub.newestFirst(ApiStub.objects(thread.optJSONArray("messages")), "createdAt");
            JSONArray oldestFirst = new JSONArray();
            for (int i = messages.size() - 1; i >= 0; i--) oldestFirst.put(messages.get(i));
            JSONObject out = new JSONObject(thread.toString());
            out.put("messages", oldestFirst);
            return out;
        });
        api.route("POST", "/api/app/admin/chats/*/reply", request -> {
            JSONObject thread = api.find("chats", "id", request.param(0));
            if (thread == null) return ApiStub.fail(404, "not_found", "That conversation is not in the inbox.");
            String text = request.body.optString("message").trim();
            if (text.isEmpty()) return ApiStub.fail(400, "empty_message", "Type a reply first.");
            JSONArray messages = thread.optJSONArray("messages");
            if (messages == null) {
                messages = new JSONArray();
                thread.put("messages", messages);
            }
            long id = 0;
            for (JSONObject message : ApiStub.objects(messages)) id = Math.max(id, message.optLong("id"));
            String now = ApiStub.now();
            messages.put(new JSONObject().put("id", id + 1).put("role", "agent").put("content", text)
                    .put("createdAt", now));
            thread.put("updatedAt", now);
            thread.put("lastPreview", text);
            api.activity(request, "chat_replied", "chat", thread.optString("id"), text);
            return new JSONObject().put("ok", true);
        });
        api.route("POST", "/api/app/admin/chats/*/update", request -> {
            JSONObject thread = api.find("chats", "id", request.param(0));
            if (thread == null) return ApiStub.fail(404, "not_found", "That conversation is not in the inbox.");
            String mode = request.body.optString("mode");
            String status = request.body.optString("status");
            if (mode.isEmpty() && status.isEmpty()) {
                return ApiStub.fail(400, "nothing_to_change", "Nothing to change on this conversation.");
            }
            if (!mode.isEmpty() && !CHAT_MODES.contains(mode)) {
                return ApiStub.fail(400, "bad_mode", "That is not a chat mode.");
            }
            if (!status.isEmpty() && !CHAT_STATUSES.contains(status)) {
                return ApiStub.fail(400, "bad_status", "That is not a chat status.");
            }
            if (!mode.isEmpty()) thread.put("mode", mode);
            if (!status.isEmpty()) thread.put("status", status);
            api.activity(request, "chat_updated", "chat", thread.optString("id"),
                    (mode.isEmpty() ? "" : "Mode " + mode) + (mode.isEmpty() || status.isEmpty() ? "" : ", ")
                            + (status.isEmpty() ? "" : "Status " + status));
            return new JSONObject().put("updated", true);
        });

        // ---------------------------------------------------------------- custom orders
        api.route("GET", "/api/app/admin/custom-orders", request -> {
            String status = request.q("status");
            String q = request.q("q").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject order : ApiStub.newestFirst(api.records("customOrders"), "createdAt")) {
                if (!status.isEmpty() && !status.equalsIgnoreCase(order.optString("status"))) continue;
                String haystack = (order.optString("id") + " " + order.optString("name") + " "
                        + order.optString("email")).toLowerCase(Locale.ROOT);
                if (q.isEmpty() || haystack.contains(q)) rows.add(order);
            }
            return ApiStub.page("items", rows, request.intQ("limit", 20), request.intQ("offset", 0));
        });
        api.route("GET", "/api/app/admin/custom-orders/*", request -> {
            JSONObject order = api.find("customOrders", "id", request.param(0));
            if (order == null) return ApiStub.fail(404, "not_found", "That custom order is not in the queue.");
            return new JSONObject().put("item", order);
        });
        api.route("PATCH", "/api/app/admin/custom-orders", request -> {
            JSONObject order = api.find("customOrders", "id", request.body.optString("id"));
            if (order == null) return ApiStub.fail(404, "not_found", "That custom order is not in the queue.");
            String status = request.body.optString("status");
            if (request.body.has("status") && !CUSTOM_ORDER_STATUSES.contains(status)) {
                return ApiStub.fail(400, "bad_status", "That is not a custom order status.");
            }
            double quoted = request.body.optDouble("quotedTotal", 0);
            if (request.body.has("quotedTotal") && !(quoted >= 0)) {
                return ApiStub.fail(400, "bad_total", "Enter the quoted total as a number.");
            }
            if (request.body.has("status")) order.put("status", status);
            if (request.body.has("quotedTotal")) order.put("quotedTotal", quoted);
            order.put("updatedAt", ApiStub.now());
            api.activity(request, "custom_order_updated", "custom_order", order.optString("id"),
                    "Status " + order.optString("status") + ", quoted total " + order.optDouble("quotedTotal", 0));
            return new JSONObject().put("ok", true).put("item", order);
        });
    }
}
