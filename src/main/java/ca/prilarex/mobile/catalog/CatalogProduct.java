/*
 * Holds one catalog product whose constructor turns null strings into "" and turns non-finite or
 * non-positive numbers into 0, so readers never meet null or NaN. fromJson reads the same keys
 * that toJson writes, and turns a root-relative image path into an absolute URL with BASE_URL.
 * mergedWith lays a detail record over this listing record field by field. Where the detail value
 * is empty or zero, this record's value is kept. isQuoteOnly, hasSqFtPricing and displayPrice
 * decide among the per-sq-ft, each and per-box prices.
 */
package ca.prilarex.mobile.catalog;

import java.util.Locale;

import org.json.JSONObject;

public final class CatalogProduct {
    /**
     * Prefix added to image paths that start with "/" so they become absolute URLs.
     */
    private static final String BASE_URL = "https://storefront.example";

    /**
     * id is empty only when both the given id and slug are empty, because of the fallback in the
     * constructor.
     */
    public final String id;
    public final String slug;
    public final String name;
    public final String brand;
    public final String category;
    public final String group;
    public final String collection;
    public final String type;
    public final String installMethod;
    public final String color;
    public final String colorFamily;
    public final String finish;
    public final boolean waterproof;
    public final double pricePerSqFt;
    public final double pricePerBox;
    public final double priceEach;
    public final double sqFtPerBox;
    public final double thicknessMm;
    public final double rating;
    public final int reviews;
    public final String imageUrl;
    public final String swatch;
    public final String description;

    public CatalogProduct(String id,
                          String slug,
                          String name,
                          String brand,
                          String category,
                          String group,
                          String collection,
                          String type,
                          String installMethod,
                          String color,
                          String colorFamily,
                          String finish,
                          boolean waterproof,
                          double pricePerSqFt,
                          double pricePerBox,
                          double priceEach,
                          double sqFtPerBox,
                          double thicknessMm,
                          double rating,
                          int reviews,
                          String imageUrl,
                          String swatch,
                          String description) {
        // slug is set first because an empty id falls back to it; for example, a null id with slug
        // "oak-1" gives id "oak-1".
        this.slug = safe(slug);
        String safeId = safe(id);
        this.id = safeId.length() > 0 ? safeId : this.slug;
        this.name = safe(name);
        this.brand = safe(brand);
        this.category = safe(category);
        this.group = safe(group);
        this.collection = safe(collection);
        this.type = safe(type);
        this.installMethod = safe(installMethod);
        this.color = safe(color);
        this.colorFamily = safe(colorFamily);
        this.finish = safe(finish);
        this.waterproof = waterproof;
        // Negative, NaN and infinite inputs are all stored as 0, so 0 is the one "no value" marker
        // for prices, sizes and rating; for example, -3.5 becomes 0.
        this.pricePerSqFt = positiveOrZero(pricePerSqFt);
        this.pricePerBox = positiveOrZero(pricePerBox);
        this.priceEach = positiveOrZero(priceEach);
        this.sqFtPerBox = positiveOrZero(sqFtPerBox);
        this.thicknessMm = positiveOrZero(thicknessMm);
        this.rating = positiveOrZero(rating);
        // A negative review count is clamped to 0.
        this.reviews = Math.max(0, reviews);
        this.imageUrl = safe(imageUrl);
        this.swatch = safe(swatch);
        this.description = safe(description);
    }

    /**
     * Because the constructor clamps, "<= 0" here only ever sees 0. The result is true only when
     * no price of any kind is set.
     */
    public boolean isQuoteOnly() {
        return pricePerSqFt <= 0 && pricePerBox <= 0 && priceEach <= 0;
    }

    public boolean hasSqFtPricing() {
        return pricePerSqFt > 0;
    }

    /**
     * Fixed priority of per sq ft, then each, then per box: a product with box price 40 and sq ft
     * price 2.5 shows "$2.50 /sq ft". Locale.US keeps "." as the decimal separator on any device
     * locale.
     */
    public String displayPrice() {
        if (pricePerSqFt > 0) return String.format(Locale.US, "$%.2f /sq ft", pricePerSqFt);
        if (priceEach > 0) return String.format(Locale.US, "$%.2f each", priceEach);
        if (pricePerBox > 0) return String.format(Locale.US, "$%.2f /box", pricePerBox);
        return "Request quote";
    }

    /**
     * The keys match those fromJson reads, including imageUrl stored under "image", so a product
     * written here can be read back. An absolute image URL passes through fromJson unchanged.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("slug", slug);
            object.put("name", name);
            object.put("brand", brand);
            object.put("category", category);
            object.put("group", group);
            object.put("collection", collection);
            object.put("type", type);
            object.put("installMethod", installMethod);
            object.put("color", color);
            object.put("colorFamily", colorFamily);
            object.put("finish", finish);
            object.put("waterproof", waterproof);
            // The doubles were already clamped to finite values, so JSONObject's refusal of NaN
            // and infinity can't arise for these puts.
            object.put("pricePerSqFt", pricePerSqFt);
            object.put("pricePerBox", pricePerBox);
            object.put("priceEach", priceEach);
            object.put("sqFtPerBox", sqFtPerBox);
            object.put("thicknessMm", thicknessMm);
            object.put("rating", rating);
            object.put("reviews", reviews);
            object.put("image", imageUrl);
            object.put("swatch", swatch);
            object.put("description", description);
        } catch (Exception ignored) {
        }
        // If a put throws, the keys after it stay unset and the partly filled object is still
        // returned.
        return object;
    }

    /**
     * Missing keys become "" or 0 through the opt readers and readString. Null input, or any
     * exception while building, gives null.
     */
    public static CatalogProduct fromJson(JSONObject object) {
        if (object == null) return null;
        try {
            String image = readString(object, "image");
            // For example, "/m/abc.jpg" becomes BASE_URL followed by "/m/abc.jpg". Absolute URLs
            // and empty strings are left as they are.
            if (image.startsWith("/")) image = BASE_URL + image;
            return new CatalogProduct(
                    readString(object, "id"),
                    readString(object, "slug"),
                    readString(object, "name"),
                    readString(object, "brand"),
                    readString(object, "category"),
                    readString(object, "group"),
                    readString(object, "collection"),
                    readString(object, "type"),
                    readString(object, "installMethod"),
                    readString(object, "color"),
                    readString(object, "colorFamily"),
                    readString(object, "finish"),
                    object.optBoolean("waterproof", false),
                    object.optDouble("pricePerSqFt", 0),
                    object.optDouble("pricePerBox", 0),
                    object.optDouble("priceEach", 0),
                    object.optDouble("sqFtPerBox", 0),
                    object.optDouble("thicknessMm", 0),
                    object.optDouble("rating", 0),
                    object.optInt("reviews", 0),
                    image,
                    readString(object, "swatch"),
                    readString(object, "description")
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Detail values win when they are non-empty strings or positive numbers; otherwise this
     * record's value is kept. For example, listing pricePerSqFt 3.19 merged with detail 0 keeps
     * 3.19. waterproof is ORed, so a merge can set it but never clear it. A new instance is
     * returned, and null details returns this object itself.
     */
    public CatalogProduct mergedWith(CatalogProduct details) {
        if (details == null) return this;
        return new CatalogProduct(
                pick(details.id, id),
                pick(details.slug, slug),
                pick(details.name, name),
                pick(details.brand, brand),
                pick(details.category, category),
                pick(details.group, group),
                pick(details.collection, collection),
                pick(details.type, type),
                pick(details.installMethod, installMethod),
                pick(details.color, color),
                pick(details.colorFamily, colorFamily),
                pick(details.finish, finish),
                waterproof || details.waterproof,
                details.pricePerSqFt > 0 ? details.pricePerSqFt : pricePerSqFt,
                details.pricePerBox > 0 ? details.pricePerBox : pricePerBox,
                details.priceEach > 0 ? details.priceEach : priceEach,
                details.sqFtPerBox > 0 ? details.sqFtPerBox : sqFtPerBox,
                details.thicknessMm > 0 ? details.thicknessMm : thicknessMm,
                details.rating > 0 ? details.rating : rating,
                details.reviews > 0 ? details.reviews : reviews,
                pick(details.imageUrl, imageUrl),
                pick(details.swatch, swatch),
                pick(details.description, description)
        );
    }

    /**
     * Treats null and "" the same, as absent.
     */
    private static String pick(String preferred, String fallback) {
        return preferred != null && preferred.length() > 0 ? preferred : fallback;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static double positiveOrZero(double value) {
        // NaN, both infinities and non-positive values all map to 0.
        return Double.isNaN(value) || Double.isInfinite(value) || value <= 0 ? 0 : value;
    }

    /**
     * isNull is checked first, so both a missing key and a JSON null give "" before optString is
     * consulted.
     */
    private static String readString(JSONObject object, String key) {
        if (object.isNull(key)) return "";
        return object.optString(key, "");
    }
}
