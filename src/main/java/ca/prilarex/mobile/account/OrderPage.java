package ca.prilarex.mobile.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OrderPage is one page of the customer's order history, with the grand total and
 * an explicit {@link #hasMore} flag from the response.
 */
public final class OrderPage {

    /** This page's orders, in the order the server sends them. */
    public final List<OrderSummary> orders;

    /** Grand total across all pages, never negative. */
    public final int total;

    /** True when the response reports more orders to load. */
    public final boolean hasMore;

    /**
     * The list is copied into an unmodifiable list, and null becomes empty. A negative total is
     * clamped to 0.
     */
    public OrderPage(List<OrderSummary> orders, int total, boolean hasMore) {
        this.orders = Collections.unmodifiableList(
                orders == null ? new ArrayList<OrderSummary>() : new ArrayList<>(orders));
        this.total = Math.max(0, total);
        this.hasMore = hasMore;
    }

    /** Parse one page; absent fields become defaults. */
    public static OrderPage fromJson(JSONObject body) {
        List<OrderSummary> orders = new ArrayList<>();
        JSONArray rows = AccountJson.arr(body, "orders");
        // Order entries that are not JSON objects are skipped.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject raw = rows.optJSONObject(i);
            if (raw != null) {
                orders.add(OrderSummary.fromJson(raw));
            }
        }
        // Example: if "total" is missing or 0 and three orders were parsed, total becomes 3.
        int total = AccountJson.i(body, "total");
        // A missing total still has to cover what was parsed.
        total = Math.max(total, orders.size());
        // hasMore comes from the response flag. It is not derived from comparing total with the
        // number of orders.
        return new OrderPage(orders, total, AccountJson.bool(body, "hasMore"));
    }

    /** True when this page carried no orders at all. */
    public boolean isEmpty() {
        return orders.isEmpty();
    }

    /** How many orders this page carried. */
    public int size() {
        return orders.size();
    }
}
