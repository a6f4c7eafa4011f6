package ca.prilarex.mobile.account;

import java.util.Locale;

import org.json.JSONObject;

/**
 * OrderLine is one product line on an order: what was bought, how much, and what it
 * cost. The factory reads several key aliases for each field.
 *
 * <p>Instances are immutable.
 */
public final class OrderLine {

    /** Product name shown on the line. Never null. */
    public final String name;

    /** Product slug, empty when not returned. */
    public final String slug;

    /** SKU, empty when not returned. */
    public final String sku;

    /** Absolute product image URL, empty when none. */
    public final String imageUrl;

    /** Quantity ordered, never negative. */
    public final int quantity;

    /** Coverage for this line in square feet, never negative. */
    public final double coverageSqFt;

    /** Unit price, 0 when not returned. */
    public final double unitPrice;

    /** Line total, 0 when not returned. */
    public final double lineTotal;

    /**
     * Quantity and coverage are clamped at zero. Unit price and line total are stored as received
     * and may be negative.
     */
    public OrderLine(
            String name, String slug, String sku, String imageUrl, int quantity,
            double coverageSqFt, double unitPrice, double lineTotal) {
        this.name = AccountJson.nz(name);
        this.slug = AccountJson.nz(slug);
        this.sku = AccountJson.nz(sku);
        this.imageUrl = AccountJson.nz(imageUrl);
        this.quantity = Math.max(0, quantity);
        this.coverageSqFt = Math.max(0d, coverageSqFt);
        this.unitPrice = unitPrice;
        this.lineTotal = lineTotal;
    }

    /** Parse one line, accepting the known aliases for each field. */
    public static OrderLine fromJson(JSONObject o) {
        // SKU falls back to the "id" key and the line total to "total". The image URL is passed
        // through absolutize before it is stored.
        return new OrderLine(
                AccountJson.first(o, "name", "title", "productName"),
                AccountJson.first(o, "slug", "productSlug"),
                AccountJson.first(o, "sku", "id"),
                AccountJson.absolutize(AccountJson.first(o, "imageUrl", "image")),
                AccountJson.firstInt(o, "quantity", "qty"),
                AccountJson.firstDbl(o, "coverageSqFt", "coverage_sqft", "totalSqFt"),
                AccountJson.firstDbl(o, "unitPrice", "price"),
                AccountJson.firstDbl(o, "lineTotal", "total"));
    }

    /** Unit price rendered for display, or empty when zero. */
    public String unitPriceDisplay() {
        return Money.formatOrEmpty(unitPrice);
    }

    /** Line total rendered for display, or empty when zero. */
    public String lineTotalDisplay() {
        return Money.formatOrEmpty(lineTotal);
    }

    /** "Qty 2" style quantity label, never below 1. */
    public String quantityLabel() {
        // A quantity of 0 still shows as "Qty 1".
        return "Qty " + Math.max(1, quantity);
    }

    /** Coverage label such as "12.0 sq ft", or empty when not tracked. */
    public String coverageLabel() {
        // A coverage of 0 is treated as not tracked, and yields "" rather than "0.0 sq ft".
        if (coverageSqFt <= 0d) {
            return "";
        }
        // Locale.US keeps the decimal point a period. For example, 12 renders as "12.0 sq ft".
        return String.format(Locale.US, "%.1f sq ft", coverageSqFt);
    }
}
