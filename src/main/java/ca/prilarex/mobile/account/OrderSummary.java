package ca.prilarex.mobile.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * OrderSummary is one row of the customer's order history.
 *
 * <p>Construction is forgiving on purpose: each field reads the canonical key
 * first and falls back to known aliases, then to an empty string / 0 instead of
 * throwing.
 *
 * <p>Instances are immutable.
 */
public final class OrderSummary {

    /** Order id (also accepted as {@code orderId}). Never null. */
    public final String id;

    /** Creation timestamp, empty when absent. */
    public final String createdAt;

    /** Raw status code, never null. */
    public final String status;

    /** Server-provided label for the status, empty when absent. */
    public final String statusLabel;

    /** Item count reported with the order, never negative. */
    public final int itemCount;

    /** Order total, 0 when absent. */
    public final double total;

    /** Currency code, defaults to CAD. */
    public final String currency;

    /** Carrier tracking number, empty when absent. */
    public final String trackingNumber;

    /** Carrier name, empty when absent. */
    public final String trackingCarrier;

    /** Tracking URL, empty when absent. */
    public final String trackingUrl;

    /** Timestamp the order shipped, empty when absent. */
    public final String shippedAt;

    /** Absolute URLs of the order's product thumbnails, possibly empty. Never null. */
    public final List<String> thumbnails;

    /** Customer name on the order, empty when not returned. */
    public final String customerName;

    /** Customer email on the order, empty when not returned. */
    public final String email;

    /**
     * The list is copied into an unmodifiable list. Total is stored unclamped, while itemCount is
     * clamped at zero.
     */
    public OrderSummary(
            String id, String createdAt, String status, String statusLabel, int itemCount,
            double total, String currency, String trackingNumber, String trackingCarrier,
            String trackingUrl, String shippedAt, List<String> thumbnails,
            String customerName, String email) {
        this.id = AccountJson.nz(id);
        this.createdAt = AccountJson.nz(createdAt);
        this.status = AccountJson.nz(status);
        this.statusLabel = AccountJson.nz(statusLabel);
        this.itemCount = Math.max(0, itemCount);
        this.total = total;
        // A blank or whitespace-only currency becomes "CAD". Any other value is trimmed but its
        // case is left alone, so " usd " becomes "usd".
        this.currency = AccountJson.nz(currency).trim().length() > 0
                ? AccountJson.nz(currency).trim()
                : "CAD";
        this.trackingNumber = AccountJson.nz(trackingNumber);
        this.trackingCarrier = AccountJson.nz(trackingCarrier);
        this.trackingUrl = AccountJson.nz(trackingUrl);
        this.shippedAt = AccountJson.nz(shippedAt);
        this.thumbnails = Collections.unmodifiableList(thumbnails == null
                ? new ArrayList<String>()
                : new ArrayList<>(thumbnails));
        this.customerName = AccountJson.nz(customerName);
        this.email = AccountJson.nz(email);
    }

    /** Parse an order row; absent fields become empty / zero. */
    public static OrderSummary fromJson(JSONObject o) {
        // Every thumbnail is passed through absolutize, so the list holds the converted URLs
        // rather than the raw strings.
        List<String> thumbs = new ArrayList<>();
        for (String t : AccountJson.strings(AccountJson.arr(o, "thumbnails"))) {
            thumbs.add(AccountJson.absolutize(t));
        }
        // status, statusLabel, total and currency accept only their own key. customerName falls
        // back to "name".
        return new OrderSummary(
                AccountJson.first(o, "id", "orderId"),
                AccountJson.first(o, "createdAt", "created_at"),
                AccountJson.str(o, "status"),
                AccountJson.str(o, "statusLabel"),
                AccountJson.firstInt(o, "itemCount", "item_count"),
                AccountJson.dbl(o, "total"),
                AccountJson.str(o, "currency"),
                AccountJson.first(o, "trackingNumber", "tracking_number"),
                AccountJson.first(o, "trackingCarrier", "tracking_carrier", "shippingCarrier"),
                AccountJson.first(o, "trackingUrl", "tracking_url"),
                AccountJson.first(o, "shippedAt", "shipped_at"),
                thumbs,
                AccountJson.first(o, "customerName", "name"),
                AccountJson.str(o, "email"));
    }

    /** Best single status label to show: the server label if present, else the
     * prettified raw code. */
    public String statusText() {
        // A non-empty server label always wins, even if it differs from the raw code.
        return statusLabel.length() > 0 ? statusLabel : AccountJson.prettify(status);
    }

    /** Total rendered with the shared {@link Money} formatter. */
    public String totalDisplay() {
        return Money.format(total);
    }

    /** Short date for the ordered-on line. */
    public String createdAtDisplay() {
        return AccountJson.shortDate(createdAt);
    }

    /** Short date the order shipped. */
    public String shippedAtDisplay() {
        return AccountJson.shortDate(shippedAt);
    }

    /** True when the order carries a tracking number or URL. */
    public boolean hasTracking() {
        // A carrier name alone does not count as tracking.
        return trackingNumber.length() > 0 || trackingUrl.length() > 0;
    }

    /** "Carrier 123456" style label, or empty when there is no tracking. */
    public String trackingLabel() {
        // With a URL but no tracking number and no carrier, hasTracking is true but this label is
        // "".
        if (!hasTracking()) {
            return "";
        }
        if (trackingCarrier.length() == 0) {
            return trackingNumber;
        }
        if (trackingNumber.length() == 0) {
            // Reached only when a carrier and a URL are present without a number.
            return trackingCarrier;
        }
        return trackingCarrier + " " + trackingNumber;
    }

    /** First product thumbnail URL, or empty when none. */
    public String primaryThumbnail() {
        // The first entry in the array order the response gave.
        return thumbnails.isEmpty() ? "" : thumbnails.get(0);
    }
}
