/*
 * Turns a product search response into CatalogProduct rows, keeping only entries with a non-empty
 * slug. parseSearchJson reads each object through readString and parseNumber, takes the sku from
 * the image path, prefixes relative image paths with the base URL and maps the category onto the
 * fixed list. A parse exception ends the loop, so the rows built before it are still returned.
 */
package ca.prilarex.mobile.net;

import ca.prilarex.mobile.catalog.CatalogProduct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses product search results into catalog rows. Image paths of the form
 * "/m/{sku}?transform=chrome&width=500" yield the product's sku.
 */
public final class SearchService {

    /** Prefix for relative image paths. */
    private static final String BASE_URL = "https://store-api.example";

    /** Category names recognised as top-level catalog categories. */
    private static final String[] CATEGORIES = {
            "Vinyl", "Laminate", "Hardwood", "Tiles", "Broadloom Carpets"
    };

    private SearchService() {}

    /** Map the search payload onto CatalogProduct rows; returns an empty list on a
     *  missing payload. */
    public static List<CatalogProduct> parseSearchJson(String json) {
        List<CatalogProduct> products = new ArrayList<>();
        if (json == null || json.length() == 0) return products;
        try {
            JSONArray items = new JSONObject(json).optJSONArray("products");
            if (items == null) return products;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String slug = readString(item, "slug");
                // The slug is the fallback for both sku and name, so an entry without one cannot
                // be identified and is skipped.
                if (slug.length() == 0) continue;
                String name = readString(item, "name");
                String brand = readString(item, "brand");
                String rawCategory = readString(item, "category");
                String imagePath = readString(item, "image");
                double price = parseNumber(item.opt("price"));
                double pack = parseNumber(item.opt("coverage_sqft"));
                // The sku is read before the base URL is prepended, because skuFromImagePath only
                // matches paths that still start with "/m/".
                String sku = skuFromImagePath(imagePath);
                String image = imagePath;
                if (image.startsWith("/")) image = BASE_URL + image;
                String category = canonicalCategory(rawCategory);
                // An unrecognised category is kept as the subcategory: "Cork" gives category ""
                // and subcategory "Cork", while "vinyl" gives "Vinyl" and an empty subcategory.
                String subcategory = category.length() == 0 ? rawCategory : "";
                String collection = collectionFromName(name);
                products.add(new CatalogProduct(
                        sku.length() > 0 ? sku : slug, slug, name.length() > 0 ? name : slug,
                        brand, category, subcategory, collection,
                        "", "", "", "", "",
                        false,
                        0.0, price,
                        0.0, pack,
                        0.0, 0.0,
                        0, image,
                        "", ""));
            }
        } catch (Exception ignored) {
            // Malformed payload: return whatever was parsed so far.
        }
        return products;
    }

    /** "/m/{sku}?transform=chrome&width=500" -> "{sku}". */
    private static String skuFromImagePath(String imagePath) {
        if (imagePath == null || !imagePath.startsWith("/m/")) return "";
        // The search for '?' starts after "/m/": "/m/AB12?transform=chrome&width=500" gives
        // "AB12", and a path with no query yields everything after the prefix.
        int queryIndex = imagePath.indexOf('?', 3);
        String raw = queryIndex >= 0 ? imagePath.substring(3, queryIndex) : imagePath.substring(3);
        return raw.trim();
    }

    private static String canonicalCategory(String value) {
        if (value == null || value.length() == 0) return "";
        for (String category : CATEGORIES) {
            if (category.equalsIgnoreCase(value.trim())) return category;
        }
        return "";
    }

    /** "Chittagong Eucalyptus - 6\" x 48\" Hardwood" -> "Chittagong Eucalyptus". */
    private static String collectionFromName(String name) {
        // The last separator is used, so only the final " - " segment is dropped; a name starting
        // with " - " (separator at 0) gives no collection.
        int separator = name.lastIndexOf(" - ");
        return separator > 0 ? name.substring(0, separator).trim() : "";
    }

    private static double parseNumber(Object value) {
        if (value == null || value == JSONObject.NULL) return 0;
        try {
            double parsed = value instanceof Number
                    ? ((Number) value).doubleValue()
                    : Double.parseDouble(value.toString().trim().replace(",", ""));
            return parsed > 0 ? parsed : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String readString(JSONObject object, String key) {
        // isNull covers both a missing key and JSON null, so a null value returns "" rather than
        // optString's text "null".
        if (object.isNull(key)) return "";
        return object.optString(key, "");
    }
}
