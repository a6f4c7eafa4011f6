package ca.prilarex.mobile.account;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Profile is the signed-in customer's identity: name and contact, role, trade
 * tier and discount, order tally, the saved ship-to address, and the
 * unread-notification count.
 *
 * <p>Construction is forgiving: every field defaults to an empty string / zero
 * when the key is missing. Instances are immutable.
 */
public final class Profile {

    /** Customer email. */
    public final String email;

    /** Display name on the account, empty when not provided. */
    public final String name;

    /** Contact phone, empty when not provided. */
    public final String phone;

    /** Account role, e.g. "admin" / "trade". Empty when not returned. */
    public final String role;

    /** Trade tier label, empty when none. */
    public final String tier;

    /** Tier discount, either a fraction (0.30) or a percentage (30); 0 for none. */
    public final double discountPct;

    /** Lifetime order count. */
    public final int ordersCount;

    /** Lifetime spend total. */
    public final double totalSpent;

    /** Saved default ship-to address line 1, empty when none saved yet. */
    public final String shippingLine1;
    /**
     * Read from the nested "shipping" object, unlike OrderDetail, which reads its address from
     * "shippingAddress".
     */
    public final String shippingCity;
    public final String shippingProvince;
    public final String shippingPostalCode;

    /** How many account notifications are unread. */
    public final int unreadNotifications;

    /**
     * discountPct, ordersCount and unreadNotifications are clamped at zero. totalSpent is stored
     * as received and may be negative.
     */
    public Profile(
            String email, String name, String phone, String role, String tier,
            double discountPct, int ordersCount, double totalSpent,
            String shippingLine1, String shippingCity, String shippingProvince,
            String shippingPostalCode, int unreadNotifications) {
        this.email = AccountJson.nz(email);
        this.name = AccountJson.nz(name);
        this.phone = AccountJson.nz(phone);
        this.role = AccountJson.nz(role);
        this.tier = AccountJson.nz(tier);
        this.discountPct = Math.max(0d, discountPct);
        this.ordersCount = Math.max(0, ordersCount);
        this.totalSpent = totalSpent;
        this.shippingLine1 = AccountJson.nz(shippingLine1);
        this.shippingCity = AccountJson.nz(shippingCity);
        this.shippingProvince = AccountJson.nz(shippingProvince);
        this.shippingPostalCode = AccountJson.nz(shippingPostalCode);
        this.unreadNotifications = Math.max(0, unreadNotifications);
    }

    /**
     * Parse the profile payload. Shipping fields come from the nested "shipping"
     * object; missing fields default to empty.
     */
    public static Profile fromJson(JSONObject p) {
        // When there is no "shipping" object, the address fields are filled from this lookup in
        // the same way.
        JSONObject ship = AccountJson.obj(p, "shipping");
        return new Profile(
                AccountJson.str(p, "email"),
                AccountJson.str(p, "name"),
                AccountJson.str(p, "phone"),
                AccountJson.str(p, "role"),
                AccountJson.str(p, "tier"),
                AccountJson.dbl(p, "discountPct"),
                AccountJson.i(p, "ordersCount"),
                AccountJson.dbl(p, "totalSpent"),
                AccountJson.first(ship, "line1", "addressLine", "address_line"),
                AccountJson.str(ship, "city"),
                AccountJson.str(ship, "province"),
                AccountJson.first(ship, "postalCode", "postal_code"),
                AccountJson.i(p, "unreadNotifications"));
    }

    /** Best display string for the header: name if present, else email. */
    public String displayName() {
        // If both name and email are empty, the result is "".
        return name.length() > 0 ? name : email;
    }

    /** True when the account role is admin. */
    public boolean isAdmin() {
        // The role comparison ignores case, so "ADMIN" also matches.
        return "admin".equalsIgnoreCase(role);
    }

    /** True when the account is a trade account (by role or tier). */
    public boolean isTrade() {
        // Any non-empty tier makes the account count as trade, whatever its role.
        return "trade".equalsIgnoreCase(role) || tier.length() > 0;
    }

    /** Human tier label, empty when there is no tier. */
    public String tierLabel() {
        return AccountJson.prettify(tier);
    }

    /** Discount rendered for display, e.g. "30%", or empty when there is none. */
    public String discountLabel() {
        // Values up to and including 1 are read as fractions, and larger values as percentages.
        // Examples: 0.3 gives "30%", 1 gives "100%", 1.5 gives "1.5%", 12.5 gives "12.5%".
        if (discountPct <= 0d) {
            return "";
        }
        double pct = discountPct <= 1d ? discountPct * 100d : discountPct;
        // The 0.01 tolerance absorbs floating error. For example, 0.3 * 100 is slightly above 30,
        // and this check still prints "30%" rather than "30.0%".
        if (Math.abs(pct - Math.rint(pct)) < 0.01d) {
            return String.format(Locale.US, "%d%%", Math.round(pct));
        }
        return String.format(Locale.US, "%.1f%%", pct);
    }

    /** Lifetime spend rendered with the shared {@link Money} formatter. */
    public String totalSpentDisplay() {
        return Money.format(totalSpent);
    }

    /** True when a saved address line or city is present. */
    public boolean hasShippingAddress() {
        return shippingLine1.length() > 0 || shippingCity.length() > 0;
    }

    /**
     * One-line shipping summary built from the saved address parts, collapsing
     * whichever pieces are blank.
     */
    public String shippingSummary() {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, shippingLine1);
        appendPart(sb, shippingCity);
        // Trimmed so that a missing province or postal code leaves no stray space.
        String region = (shippingProvince + " " + shippingPostalCode).trim();
        appendPart(sb, region);
        return sb.toString();
    }

    /**
     * ", " goes only between non-blank parts, and each part is trimmed.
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
}
