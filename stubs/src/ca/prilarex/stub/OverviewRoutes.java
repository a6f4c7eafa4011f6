package ca.prilarex.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of the back-office overview: the summary tiles, computed from the
 * stand-in's orders, quotes and chats, and the staff activity trail its writes record.
 */
final class OverviewRoutes {

    private OverviewRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/api/app/admin/summary", request -> {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            Instant monthAgo = Instant.now().minusSeconds(30L * 86400L);
            int ordersToday = 0;
            int awaiting = 0;
            double revenueToday = 0;
            double revenue30d = 0;
            List<JSONObject> orders = new ArrayList<JSONObject>(api.records("orders"));
            for (JSONObject order : orders) {
                Instant created = Instant.parse(order.optString("createdAt"));
                String status = order.optString("status");
                boolean counts = !"cancelled".equals(status) && !"refunded".equals(status);
                if (created.atZone(ZoneOffset.UTC).toLocalDate().equals(today)) {
                    ordersToday++;
                    if (counts) revenueToday += order.optDouble("total", 0);
                }
                if (counts && created.isAfter(monthAgo)) revenue30d += order.optDouble("total", 0);
                if ("processing".equals(status) || "paid".equals(status)) awaiting++;
            }
            int openQuotes = 0;
            for (JSONObject quote : api.records("quotes")) {
                String status = quote.optString("status");
                if ("new".equals(status) || "contacted".equals(status) || "quoted".equals(status)) openQuotes++;
            }
            int unreadChats = 0;
            for (JSONObject thread : api.records("chats")) {
                if (thread.optInt("unread") > 0) unreadChats++;
            }
            orders.sort(Comparator.comparing((JSONObject o) -> o.optString("createdAt")).reversed());
            JSONArray recent = new JSONArray();
            for (int i = 0; i < Math.min(5, orders.size()); i++) recent.put(orders.get(i));
            JSONObject out = new JSONObject();
            out.put("ordersToday", ordersToday);
            out.put("revenueToday", Math.round(revenueToday * 100) / 100.0);
            out.put("ordersAwaitingFulfilment", awaiting);
            out.put("openQuotes", openQuotes);
            out.put("unreadChats", unreadChats);
            out.put("revenue30d", Math.round(revenue30d * 100) / 100.0);
            out.put("recentOrders", recent);
            return out;
        });
        api.route("GET", "/api/app/admin/activity", request -> {
            JSONArray log = api.list("activity");
            int limit = Math.max(1, request.intQ("limit", 20));
            JSONArray rows = new JSONArray();
            for (int i = 0; i < Math.min(limit, log.length()); i++) rows.put(log.get(i));
            return new JSONObject().put("activity", rows);
        });
    }
}
