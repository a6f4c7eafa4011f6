/*
 * Each handler reads and writes the ApiStub's lists in place, so a posted chat message or a marked
 * notification is seen by later requests and by tests that read the same lists. Ownership is a
 * case-insensitive match of the caller's email with a record's email, or with its customerEmail
 * when email is absent. A chat thread with an empty email is open to any caller. A new thread id
 * takes the largest existing id with its non-digits removed, plus one (T-77 gives T-78), and
 * message ids take the thread's largest plus one. A message whose createdAt does not parse counts
 * as time 0, so a watermark of 0 or more leaves it out.
 */
package ca.prilarex.stub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of the signed-in customer's own account, each answering for the bearer's
 * user from the state: the profile (GET /api/app/me, counts computed from the orders and
 * notifications), the order history (GET /api/app/orders, paged, newest first) and one order
 * (GET /api/app/orders/<id>: lines, money, address, timeline), quotes and custom orders
 * (GET /api/app/quotes), notifications (GET /api/app/notifications, POST .../read), chat threads
 * (GET /api/app/chat/threads) and the chat itself: POST /api/chat stores the customer's message
 * in the thread (a new one when none is given) and GET /api/chat?threadId&after returns the
 * messages after the millisecond watermark, staff replies included. The chat assistant is an
 * outside service: an "ai" thread is answered from the seed's chatAnswers (the first entry with
 * a keyword the message holds, else the entry without keywords); an "agent" thread gets no
 * answer but the assistant_paused code.
 */
final class AccountRoutes {

    private AccountRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/api/app/me", request -> {
            JSONObject user = request.user;
            int orders = 0;
            double spent = 0;
            for (JSONObject order : mine(api, "orders", request)) {
                orders++;
                String status = order.optString("status");
                if (!"cancelled".equals(status) && !"refunded".equals(status)) spent += order.optDouble("total", 0);
            }
            JSONObject out = new JSONObject();
            out.put("email", user.optString("email"));
            out.put("name", user.optString("name"));
            out.put("phone", user.optString("phone"));
            out.put("role", user.optString("role"));
            out.put("tier", user.optString("tier"));
            out.put("discountPct", user.optDouble("discountPct", 0));
            out.put("ordersCount", orders);
            out.put("totalSpent", Math.round(spent * 100) / 100.0);
            out.put("shipping", user.has("shipping") ? user.getJSONObject("shipping") : new JSONObject());
            out.put("unreadNotifications", unread(api, request));
            return out;
        });
        api.route("GET", "/api/app/orders", request -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject order : ApiStub.newestFirst(mine(api, "orders", request), "createdAt")) {
                JSONObject row = new JSONObject(order.toString());
                JSONArray thumbnails = new JSONArray();
                for (JSONObject line : ApiStub.objects(order.optJSONArray("lines"))) {
                    String image = line.optString("imageUrl", line.optString("image"));
                    if (!image.isEmpty()) thumbnails.put(image);
                }
                row.remove("lines");
                row.put("thumbnails", thumbnails);
                rows.add(row);
            }
            return ApiStub.page("orders", rows, request.intQ("limit", 20), request.intQ("offset", 0));
        });
        api.route("GET", "/api/app/orders/*", request -> {
            JSONObject order = api.find("orders", "id", request.param(0));
            if (order == null || !owns(order, request)) {
                return ApiStub.fail(404, "not_found", "We couldn't find that order.");
            }
            JSONObject out = new JSONObject(order.toString());
            JSONArray lines = new JSONArray();
            double subtotal = 0;
            for (JSONObject line : ApiStub.objects(out.optJSONArray("lines"))) {
                if (!line.has("lineTotal") && !line.has("total")) {
                    line.put("lineTotal", line.optInt("quantity", line.optInt("qty"))
                            * line.optDouble("unitPrice", line.optDouble("price", 0)));
                }
                subtotal += line.optDouble("lineTotal", line.optDouble("total", 0));
                lines.put(line);
            }
            out.put("lines", lines);
            if (!out.has("subtotal")) out.put("subtotal", Math.round(subtotal * 100) / 100.0);
            if (!out.has("timeline")) {
                JSONArray timeline = new JSONArray();
                String[][] steps = {{"placed", "createdAt"}, {"paid", "paidAt"}, {"shipped", "shippedAt"}};
                for (String[] step : steps) {
                    if (out.has(step[1])) timeline.put(new JSONObject().put("status", step[0]).put("at", out.get(step[1])));
                }
                out.put("timeline", timeline);
            }
            return out;
        });
        api.route("GET", "/api/app/quotes", request -> {
            JSONObject out = new JSONObject();
            List<JSONObject> quotes = ApiStub.newestFirst(mine(api, "quotes", request), "createdAt");
            out.put("quotes", new JSONArray(quotes));
            out.put("customOrders", new JSONArray(ApiStub.newestFirst(mine(api, "customOrders", request), "createdAt")));
            out.put("total", quotes.size());
            return out;
        });
        api.route("GET", "/api/app/notifications", request -> {
            List<JSONObject> rows = ApiStub.newestFirst(mine(api, "notifications", request), "createdAt");
            JSONObject out = ApiStub.page("notifications", rows, request.intQ("limit", 20), 0);
            out.put("unread", unread(api, request));
            return out;
        });
        api.route("POST", "/api/app/notifications/read", request -> {
            boolean all = request.body.optBoolean("all");
            List<Long> ids = new ArrayList<Long>();
            JSONArray given = request.body.optJSONArray("ids");
            for (int i = 0; given != null && i < given.length(); i++) ids.add(given.optLong(i));
            for (JSONObject note : mine(api, "notifications", request)) {
                if (note.optString("readAt").isEmpty() && (all || ids.contains(note.optLong("id")))) {
                    note.put("readAt", ApiStub.now());
                }
            }
            return new JSONObject().put("unread", unread(api, request));
        });
        api.route("GET", "/api/app/chat/threads", request -> {
            JSONArray threads = new JSONArray();
            for (JSONObject thread : ApiStub.newestFirst(mine(api, "chats", request), "updatedAt")) {
                JSONObject row = new JSONObject(thread.toString());
                List<JSONObject> messages = ApiStub.objects(thread.optJSONArray("messages"));
                if (!messages.isEmpty()) row.put("lastPreview", messages.get(messages.size() - 1).optString("content"));
                row.remove("messages");
                threads.put(row);
            }
            return new JSONObject().put("threads", threads);
        });
        api.route("POST", "/api/chat", request -> {
            String message = request.body.optString("message").trim();
            if (message.isEmpty()) return ApiStub.fail(400, "missing_message", "Type a message first.");
            String threadId = request.body.optString("threadId").trim();
            JSONObject thread;
            if (threadId.isEmpty()) {
                int last = 0;
                for (JSONObject chat : api.records("chats")) {
                    String digits = chat.optString("id").replaceAll("\\D", "");
                    if (!digits.isEmpty()) last = Math.max(last, Integer.parseInt(digits));
                }
                thread = new JSONObject().put("id", "T-" + (last + 1))
                        .put("email", request.user == null ? "" : request.user.optString("email"))
                        .put("mode", "ai").put("status", "open").put("unread", 0)
                        .put("messages", new JSONArray());
                api.list("chats").put(thread);
            } else {
                thread = thread(api, request, threadId);
                if (thread == null) return ApiStub.fail(404, "not_found", "We couldn't find that conversation.");
            }
            say(thread, "customer", message);
            thread.put("unread", thread.optInt("unread") + 1);
            if (!"ai".equalsIgnoreCase(thread.optString("mode"))) {
                JSONObject paused = ApiStub.error("assistant_paused", "A specialist has this conversation and will answer here.");
                return ApiStub.reply(409, paused.put("threadId", thread.optString("id")));
            }
            JSONObject out = new JSONObject();
            out.put("threadId", thread.optString("id"));
            out.put("mode", "ai");
            out.put("source", "assistant");
            String answer = answer(api, message);
            if (!answer.isEmpty()) {
                out.put("reply", answer);
                out.put("replyId", say(thread, "ai", answer).getLong("id"));
            }
            return out;
        });
        api.route("GET", "/api/chat", request -> {
            JSONObject thread = thread(api, request, request.q("threadId"));
            if (thread == null) return ApiStub.fail(404, "not_found", "We couldn't find that conversation.");
            long after;
            try {
                after = Long.parseLong(request.q("after"));
            } catch (NumberFormatException e) {
                after = 0;
            }
            JSONArray messages = new JSONArray();
            for (JSONObject message : ApiStub.objects(thread.optJSONArray("messages"))) {
                if (millis(message.optString("createdAt")) > after) messages.put(message);
            }
            JSONObject out = new JSONObject();
            out.put("threadId", thread.optString("id"));
            out.put("messages", messages);
            out.put("mode", thread.optString("mode"));
            out.put("status", thread.optString("status"));
            out.put("email", thread.optString("email"));
            return out;
        });
    }

    /** Whether the record belongs to the request's user (by email). */
    private static boolean owns(JSONObject record, ApiStub.Request request) {
        String email = request.user == null ? "" : request.user.optString("email");
        return email.equalsIgnoreCase(record.optString("email", record.optString("customerEmail")));
    }

    /** The user's records of a state list. */
    private static List<JSONObject> mine(ApiStub api, String list, ApiStub.Request request) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject record : api.records(list)) if (owns(record, request)) out.add(record);
        return out;
    }

    private static int unread(ApiStub api, ApiStub.Request request) throws Exception {
        int unread = 0;
        for (JSONObject note : mine(api, "notifications", request)) if (note.optString("readAt").isEmpty()) unread++;
        return unread;
    }

    /** The thread by id when it is the user's own (or an anonymous thread), else null. */
    private static JSONObject thread(ApiStub api, ApiStub.Request request, String id) throws Exception {
        JSONObject thread = api.find("chats", "id", id.trim());
        if (thread == null || (!thread.optString("email").isEmpty() && !owns(thread, request))) return null;
        return thread;
    }

    /** Appends a message to the thread and returns it. */
    private static JSONObject say(JSONObject thread, String role, String content) throws Exception {
        long last = 0;
        for (JSONObject message : ApiStub.objects(thread.optJSONArray("messages"))) last = Math.max(last, message.optLong("id"));
        JSONObject message = new JSONObject().put("id", last + 1).put("role", role)
                .put("content", content).put("createdAt", ApiStub.now());
        if (!thread.has("messages")) thread.put("messages", new JSONArray());
        thread.getJSONArray("messages").put(message);
        thread.put("updatedAt", message.getString("createdAt"));
        return message;
    }

    /** The assistant's answer from the seed's chatAnswers, or "" when it holds none. */
    private static String answer(ApiStub api, String message) throws Exception {
        String text = message.toLowerCase(Locale.ROOT);
        String fallback = "";
        for (JSONObject canned : api.records("chatAnswers")) {
            JSONArray keywords = canned.optJSONArray("keywords");
            if (keywords == null || keywords.length() == 0) {
                if (fallback.isEmpty()) fallback = canned.optString("reply");
            }
            for (int i = 0; keywords != null && i < keywords.length(); i++) {
                if (text.contains(keywords.optString(i).toLowerCase(Locale.ROOT))) return canned.optString("reply");
            }
        }
        return fallback;
    }

    private static long millis(String instant) {
        try {
            return Instant.parse(instant).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }
}
