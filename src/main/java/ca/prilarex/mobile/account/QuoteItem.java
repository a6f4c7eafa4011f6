package ca.prilarex.mobile.account;

import org.json.JSONObject;

/**
 * QuoteItem is one entry in the customer's quote request history.
 *
 * <p>Construction is forgiving: every field defaults to empty / zero when the
 * key is missing. A quoted total of zero means the quote is still being priced,
 * which {@link #quotedTotalDisplay()} shows as "Pending".
 */
public final class QuoteItem {

    /**
     * Quote id, read only from the "id" key.
     */
    public final String id;

    /** Submission timestamp, empty when absent. */
    public final String createdAt;

    /** Raw status code. */
    public final String status;

    /** Product name the quote is for. */
    public final String productName;
    /**
     * Product slug, read from "productSlug" or "product_slug".
     */
    public final String productSlug;

    /** Quantity requested, never negative. */
    public final int quantity;

    /** Quoted total, never negative; 0 while still being priced. */
    public final double quotedTotal;

    /** Customer freeform message. */
    public final String message;

    /** Customer email and name carried on the row, empty when absent. */
    public final String email;
    public final String customerName;

    /**
     * Notes carried on the row. They are empty when built with the short constructor.
     */
    public final String notes;

    /** Customer contact phone and company name, empty when absent. */
    public final String phone;
    public final String company;

    /**
     * Delegates to the full constructor with notes, phone and company set to "".
     */
    public QuoteItem(
            String id, String createdAt, String status, String productName,
            String productSlug, int quantity, double quotedTotal, String message,
            String email, String customerName) {
        this(id, createdAt, status, productName, productSlug, quantity, quotedTotal,
                message, email, customerName, "", "", "");
    }

    public QuoteItem(
            String id, String createdAt, String status, String productName,
            String productSlug, int quantity, double quotedTotal, String message,
            String email, String customerName, String notes, String phone, String company) {
        this.id = AccountJson.nz(id);
        this.createdAt = AccountJson.nz(createdAt);
        this.status = AccountJson.nz(status);
        this.productName = AccountJson.nz(productName);
        this.productSlug = AccountJson.nz(productSlug);
        // Quantity is read only from the "quantity" key, and a negative value is clamped to 0.
        this.quantity = Math.max(0, quantity);
        // Clamping means a negative quoted total becomes 0 and so displays as "Pending".
        this.quotedTotal = Math.max(0d, quotedTotal);
        this.message = AccountJson.nz(message);
        this.email = AccountJson.nz(email);
        this.customerName = AccountJson.nz(customerName);
        this.notes = AccountJson.nz(notes);
        this.phone = AccountJson.nz(phone);
        this.company = AccountJson.nz(company);
    }

    /** Parse one quote row; absent fields become defaults. */
    public static QuoteItem fromJson(JSONObject q) {
        // customerName falls back to the "name" key. notes, phone and company have no aliases.
        return new QuoteItem(
                AccountJson.str(q, "id"),
                AccountJson.first(q, "createdAt", "created_at"),
                AccountJson.str(q, "status"),
                AccountJson.first(q, "productName", "product_name"),
                AccountJson.first(q, "productSlug", "product_slug"),
                AccountJson.i(q, "quantity"),
                AccountJson.firstDbl(q, "quotedTotal", "quoted_total"),
                AccountJson.str(q, "message"),
                AccountJson.str(q, "email"),
                AccountJson.first(q, "customerName", "name"),
                AccountJson.str(q, "notes"),
                AccountJson.str(q, "phone"),
                AccountJson.str(q, "company"));
    }

    /** Human status label, e.g. "Quoted" from "quoted". */
    public String statusText() {
        return AccountJson.prettify(status);
    }

    /** Short date the quote was submitted. */
    public String createdAtDisplay() {
        return AccountJson.shortDate(createdAt);
    }

    /** True once a positive total has been quoted. */
    public boolean hasQuotedTotal() {
        // Strictly positive, so a quote with a total of 0 still counts as not yet priced.
        return quotedTotal > 0d;
    }

    /**
     * The quoted total for display: the formatted amount once one exists, or
     * "Pending" while the quote is still being priced.
     */
    public String quotedTotalDisplay() {
        // Example: 0 gives "Pending", 1500 gives "$1,500.00".
        return hasQuotedTotal() ? Money.format(quotedTotal) : "Pending";
    }
}
