/*
 * Builds a read-only snapshot of the admin order queue from a JSON object. fromJson reads each
 * count and revenue figure through the AccountJson readers, so missing or malformed fields become
 * 0. It turns each object row of recentOrders into an OrderSummary and passes everything to the
 * constructor. The display methods pass revenue to Money.format.
 */
package ca.prilarex.mobile.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pipeline snapshot for the admin order queue.
 *
 * <p>The "orders needing action" count is read under either
 * {@code ordersAwaitingFulfilment} or {@code ordersAwaitingFulfillment}, so
 * {@link #fromJson} checks both spellings.
 */
public final class AdminSummary {

    public final int ordersToday;
    public final double revenueToday;
    public final int ordersAwaitingFulfilment;
    public final int openQuotes;
    public final int unreadChats;
    public final double revenue30d;
    public final List<OrderSummary> recentOrders;

    public AdminSummary(int ordersToday, double revenueToday, int ordersAwaitingFulfilment,
                        int openQuotes, int unreadChats, double revenue30d,
                        List<OrderSummary> recentOrders) {
        // Counts are floored at zero, so a negative value such as -3 becomes 0. Revenue figures
        // are stored as given, negatives included.
        this.ordersToday = Math.max(0, ordersToday);
        this.revenueToday = revenueToday;
        this.ordersAwaitingFulfilment = Math.max(0, ordersAwaitingFulfilment);
        this.openQuotes = Math.max(0, openQuotes);
        this.unreadChats = Math.max(0, unreadChats);
        this.revenue30d = revenue30d;
        // Copying before wrapping keeps later changes to the caller's list out of recentOrders. A
        // null list becomes an empty one.
        this.recentOrders = Collections.unmodifiableList(
            recentOrders == null ? new ArrayList<OrderSummary>() : new ArrayList<>(recentOrders));
    }

    public static AdminSummary fromJson(JSONObject object) {
        List<OrderSummary> recent = new ArrayList<>();
        JSONArray list = AccountJson.arr(object, "recentOrders");
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            // Entries that are not JSON objects are skipped instead of failing the parse.
            if (row != null) {
                recent.add(OrderSummary.fromJson(row));
            }
        }
        // firstInt and firstDbl take the first alias whose value is non-zero. A 0 under the first
        // spelling falls through to the second, and 0 is used when neither key is present.
        return new AdminSummary(
            AccountJson.i(object, "ordersToday"),
            AccountJson.dbl(object, "revenueToday"),
            AccountJson.firstInt(object, "ordersAwaitingFulfilment", "ordersAwaitingFulfillment"),
            AccountJson.i(object, "openQuotes"),
            AccountJson.i(object, "unreadChats"),
            AccountJson.firstDbl(object, "revenue30d", "revenue30D"),
            recent);
    }

    public String revenueTodayDisplay() {
        return Money.format(revenueToday);
    }

    public String revenue30dDisplay() {
        return Money.format(revenue30d);
    }

    /** Everything the operator might act on right now is at zero. */
    public boolean isQueueClear() {
        // ordersToday and the revenue figures play no part here.
        return ordersAwaitingFulfilment == 0 && openQuotes == 0 && unreadChats == 0;
    }
}
