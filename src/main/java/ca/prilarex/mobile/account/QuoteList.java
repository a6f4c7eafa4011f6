package ca.prilarex.mobile.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QuoteList is the customer's quote request and custom-order history. Nested
 * types live here so one screen addresses them through a single class.
 */
public final class QuoteList {

    /**
     * Quote requests in response order, wrapped in an unmodifiable list.
     */
    public final List<QuoteItem> quotes;

    /** Custom order requests, listed separately from {@link #quotes}. */
    public final List<CustomOrder> customOrders;
    /**
     * Reported total count of quotes, never negative.
     */
    public final int total;

    /**
     * Both lists are copied into unmodifiable lists, and null becomes empty. A negative total is
     * clamped to 0.
     */
    public QuoteList(List<QuoteItem> quotes, List<CustomOrder> customOrders, int total) {
        this.quotes = Collections.unmodifiableList(quotes == null
                ? new ArrayList<QuoteItem>()
                : new ArrayList<>(quotes));
        this.customOrders = Collections.unmodifiableList(customOrders == null
                ? new ArrayList<CustomOrder>()
                : new ArrayList<>(customOrders));
        this.total = Math.max(0, total);
    }

    /** Parse the list payload. Skips malformed entries. */
    public static QuoteList fromJson(JSONObject p) {
        // Quote entries that are not JSON objects are skipped.
        List<QuoteItem> quotes = new ArrayList<>();
        JSONArray quoteRows = AccountJson.arr(p, "quotes");
        for (int i = 0; i < quoteRows.length(); i++) {
            JSONObject o = quoteRows.optJSONObject(i);
            if (o != null) {
                quotes.add(QuoteItem.fromJson(o));
            }
        }

        // Custom-order entries that are not JSON objects are skipped in the same way.
        List<CustomOrder> customOrders = new ArrayList<>();
        JSONArray customOrderRows = AccountJson.arr(p, "customOrders");
        for (int i = 0; i < customOrderRows.length(); i++) {
            JSONObject o = customOrderRows.optJSONObject(i);
            if (o != null) {
                customOrders.add(CustomOrder.fromJson(o));
            }
        }

        int total = AccountJson.i(p, "total");
        // Only the quote count sets the floor. Example: with "total" missing, 2 quotes and 5
        // custom orders, total is 2.
        return new QuoteList(quotes, customOrders, Math.max(total, quotes.size()));
    }

    /** True when there is nothing at all to show — no quotes and no custom orders. */
    public boolean isEmpty() {
        // A list that has only custom orders is not empty, even though total may be 0.
        return quotes.isEmpty() && customOrders.isEmpty();
    }

    /**
     * One custom order request with its type, status, quantity and estimated
     * total. Immutable.
     */
    public static final class CustomOrder {

        /** Custom-order id and submission timestamp. */
        public final String id;
        /**
         * Submission timestamp, read from "createdAt" or "created_at".
         */
        public final String createdAt;

        /** Custom order type. */
        public final String type;

        /** Lifecycle status. Never null. */
        public final String status;

        /** Quantity requested, never negative. */
        public final int quantity;

        /** Estimated total, never negative; 0 while still being priced. */
        public final double estTotal;

        /**
         * Quantity and the estimated total are clamped at zero, so a negative estimate shows as
         * "Pending".
         */
        public CustomOrder(String id, String createdAt, String type, String status,
                           int quantity, double estTotal) {
            this.id = AccountJson.nz(id);
            this.createdAt = AccountJson.nz(createdAt);
            this.type = AccountJson.nz(type);
            this.status = AccountJson.nz(status);
            this.quantity = Math.max(0, quantity);
            this.estTotal = Math.max(0d, estTotal);
        }

        /** Parse one custom-order row, accepting the estimated total under several aliases. */
        public static CustomOrder fromJson(JSONObject o) {
            // The estimated total also accepts "quotedTotal", so rows shaped like quotes still
            // pick up a price.
            return new CustomOrder(
                    AccountJson.str(o, "id"),
                    AccountJson.first(o, "createdAt", "created_at"),
                    AccountJson.str(o, "type"),
                    AccountJson.str(o, "status"),
                    AccountJson.i(o, "quantity"),
                    AccountJson.firstDbl(o, "estTotal", "est_total", "quotedTotal"));
        }

        /** Human status label, e.g. "Contacted" from "contacted". */
        public String statusText() {
            return AccountJson.prettify(status);
        }

        /** Human type label. */
        public String typeLabel() {
            return AccountJson.prettify(type);
        }

        /** Short date the request was submitted. */
        public String createdAtDisplay() {
            return AccountJson.shortDate(createdAt);
        }

        /** The estimated total once one exists, or "Pending" while still being priced. */
        public String estTotalDisplay() {
            // Because of the clamp in the constructor, only a strictly positive estimate is
            // formatted. Example: 0 gives "Pending".
            return estTotal > 0d
                    ? Money.format(estTotal)
                    : "Pending";
        }
    }
}
