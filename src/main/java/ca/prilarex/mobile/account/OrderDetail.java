package ca.prilarex.mobile.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OrderDetail is the full view of one order: line items, money breakdown,
 * tracking, shipping address and status timeline. Parsing is forgiving and
 * accepts several key aliases for most fields.
 *
 * <p>Instances are immutable.
 */
public final class OrderDetail {

    /** The embedded summary fields (id, status, createdAt, tracking*, itemCount). */
    public final OrderSummary summary;

    /** Line items. Never null; may be empty. */
    public final List<OrderLine> lines;

    /** Product subtotal. */
    public final double subtotal;
    /** Shipping charge, or 0 when not returned. */
    public final double shippingCost;
    /**
     * Tax and total are stored as received. Neither is recomputed from subtotal, shipping or
     * discounts.
     */
    public final double tax;
    public final double total;

    /** Coupon applied at checkout, empty when none. */
    public final String couponCode;
    /** Money taken off by the coupon, 0 when absent. */
    public final double couponDiscount;
    /** Accessory discount, 0 when absent. */
    public final double accessoryDiscount;
    /** Portion refunded to the customer, 0 when nothing refunded. */
    public final double refundedAmount;

    /** Paid-at timestamp, empty when absent. */
    public final String paidAt;

    /**
     * Filled from the nested "shippingAddress" object, not from the order's top level.
     */
    public final String shippingName;
    public final String shippingPhone;
    public final String shippingLine1;
    public final String shippingCity;
    public final String shippingProvince;
    public final String shippingPostalCode;

    /** Status history in the order the backend returns it. Never null. */
    public final List<TimelineEntry> timeline;

    /** Whether line money should be shown; defaults to true when absent. */
    public final boolean lineMoneyShown;

    /**
     * Both lists are copied into unmodifiable lists, and null lists become empty. Money fields are
     * stored unclamped, so negative amounts pass through unchanged, unlike the clamped counts
     * elsewhere.
     */
    public OrderDetail(
            OrderSummary summary, List<OrderLine> lines, double subtotal, double shippingCost,
            double tax, double total, String couponCode, double couponDiscount,
            double accessoryDiscount, double refundedAmount, String paidAt,
            String shippingName, String shippingPhone, String shippingLine1, String shippingCity,
            String shippingProvince, String shippingPostalCode, List<TimelineEntry> timeline,
            boolean lineMoneyShown) {
        // A null summary is replaced with one built from OrderSummary.fromJson(null), so the
        // accessors below can read summary without a null check.
        this.summary = summary == null ? OrderSummary.fromJson(null) : summary;
        this.lines = Collections.unmodifiableList(
                lines == null ? new ArrayList<OrderLine>() : new ArrayList<>(lines));
        this.subtotal = subtotal;
        this.shippingCost = shippingCost;
        this.tax = tax;
        this.total = total;
        this.couponCode = AccountJson.nz(couponCode);
        this.couponDiscount = couponDiscount;
        this.accessoryDiscount = accessoryDiscount;
        this.refundedAmount = refundedAmount;
        this.paidAt = AccountJson.nz(paidAt);
        this.shippingName = AccountJson.nz(shippingName);
        this.shippingPhone = AccountJson.nz(shippingPhone);
        this.shippingLine1 = AccountJson.nz(shippingLine1);
        this.shippingCity = AccountJson.nz(shippingCity);
        this.shippingProvince = AccountJson.nz(shippingProvince);
        this.shippingPostalCode = AccountJson.nz(shippingPostalCode);
        this.timeline = Collections.unmodifiableList(
                timeline == null ? new ArrayList<TimelineEntry>() : new ArrayList<>(timeline));
        this.lineMoneyShown = lineMoneyShown;
    }

    /** Parse an order-detail response; absent fields become defaults. */
    public static OrderDetail fromJson(JSONObject order) {
        // Line entries that are not JSON objects are skipped rather than turned into blank lines.
        List<OrderLine> lines = new ArrayList<>();
        JSONArray lineRows = AccountJson.arr(order, "lines");
        for (int i = 0; i < lineRows.length(); i++) {
            JSONObject o = lineRows.optJSONObject(i);
            if (o != null) {
                lines.add(OrderLine.fromJson(o));
            }
        }

        // Same skipping rule for the timeline. Entries keep the order of the array.
        List<TimelineEntry> timeline = new ArrayList<>();
        JSONArray timelineRows = AccountJson.arr(order, "timeline");
        for (int i = 0; i < timelineRows.length(); i++) {
            JSONObject o = timelineRows.optJSONObject(i);
            if (o != null) {
                timeline.add(TimelineEntry.fromJson(o));
            }
        }

        // Shipping fields are read from the nested "shippingAddress" object.
        JSONObject addr = AccountJson.obj(order, "shippingAddress");

        // Each alias group below lists the accepted key names for one field. lineMoneyShown falls
        // back to true only when its key is absent.
        return new OrderDetail(
                OrderSummary.fromJson(order),
                lines,
                AccountJson.dbl(order, "subtotal"),
                AccountJson.firstDbl(order, "shipping", "shippingCost"),
                AccountJson.dbl(order, "tax"),
                AccountJson.dbl(order, "total"),
                AccountJson.first(order, "couponCode", "coupon_code"),
                AccountJson.firstDbl(order, "couponDiscount", "coupon_discount"),
                AccountJson.firstDbl(order, "accessoryDiscount", "accessory_discount"),
                AccountJson.firstDbl(order, "refundedAmount", "refunded_amount"),
                AccountJson.first(order, "paidAt", "paid_at"),
                AccountJson.str(addr, "name"),
                AccountJson.str(addr, "phone"),
                AccountJson.first(addr, "line1", "addressLine", "address_line"),
                AccountJson.str(addr, "city"),
                AccountJson.str(addr, "province"),
                AccountJson.first(addr, "postalCode", "postal_code"),
                timeline,
                AccountJson.bool(order, "lineMoneyShown", true));
    }

    /**
     * This accessor and the ones below delegate to the embedded summary, so screens can read an
     * OrderDetail in the same way as a list row.
     */
    public String id() {
        return summary.id;
    }

    public String status() {
        return summary.status;
    }

    public String statusText() {
        return summary.statusText();
    }

    public String createdAt() {
        return summary.createdAt;
    }

    public String createdAtDisplay() {
        return summary.createdAtDisplay();
    }

    public int itemCount() {
        return summary.itemCount;
    }

    public String trackingNumber() {
        return summary.trackingNumber;
    }

    public String trackingCarrier() {
        return summary.trackingCarrier;
    }

    public String trackingUrl() {
        return summary.trackingUrl;
    }

    public boolean hasTracking() {
        return summary.hasTracking();
    }

    public String trackingLabel() {
        return summary.trackingLabel();
    }

    public String shippedAt() {
        return summary.shippedAt;
    }

    /** Total rendered with the shared {@link Money} formatter. */
    public String totalDisplay() {
        return Money.format(total);
    }

    /** Short date-time for paid-at. */
    public String paidAtDisplay() {
        return AccountJson.shortDateTime(paidAt);
    }

    /** True when a coupon or accessory discount is non-zero. */
    public boolean hasDiscounts() {
        // Uses a non-zero test rather than a positive one, so a negative discount also counts as
        // present.
        return couponDiscount != 0d || accessoryDiscount != 0d;
    }

    /** True when a refunded amount is present. */
    public boolean hasRefund() {
        return refundedAmount != 0d;
    }

    /** One-line shipping destination, collapsing whichever parts are blank. */
    public String shippingSummary() {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, shippingName);
        appendPart(sb, shippingLine1);
        appendPart(sb, shippingCity);
        // Province and postal code form one part joined by a space. Trimming means that if only
        // one of them is present there is no stray space, and if both are empty the part is
        // skipped.
        String region = (shippingProvince + " " + shippingPostalCode).trim();
        appendPart(sb, region);
        return sb.toString();
    }

    /** True when there is enough address data to show a shipping section. */
    public boolean hasShippingAddress() {
        // Name and phone alone are not enough; at least a street line or a city must be present.
        return shippingLine1.length() > 0 || shippingCity.length() > 0;
    }

    /**
     * ", " goes only between non-blank parts, so the result never starts or ends with a separator.
     * Each part is trimmed before it is appended.
     */
    private static void appendPart(StringBuilder out, String part) {
        if (part == null || part.trim().length() == 0) {
            return;
        }
        if (out.length() > 0) {
            out.append(", ");
        }
        out.append(part.trim());
    }

    /**
     * One status-history entry: a status and when it happened.
     * Immutable; exposes formatted strings for the timeline rows.
     */
    public static final class TimelineEntry {

        public final String status;
        public final String at;

        /**
         * Stores a status and a timestamp string. Both go through AccountJson.nz, as every string
         * field here does.
         */
        public TimelineEntry(String status, String at) {
            this.status = AccountJson.nz(status);
            this.at = AccountJson.nz(at);
        }

        /** Parse one timeline entry, accepting "at", "createdAt" and "created_at". */
        public static TimelineEntry fromJson(JSONObject o) {
            return new TimelineEntry(
                    AccountJson.str(o, "status"),
                    AccountJson.first(o, "at", "createdAt", "created_at"));
        }

        /** Human status label for the row. */
        public String label() {
            return AccountJson.prettify(status);
        }

        /** Short date-time of this entry. */
        public String atDisplay() {
            return AccountJson.shortDateTime(at);
        }
    }
}
