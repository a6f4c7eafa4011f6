package ca.prilarex.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN endpoints of products, stock, catalog health and suppliers.
 *
 * GET /api/app/admin/products (q, filter flagged|unpriced|hidden, paged), GET .../products/<id|sku|slug>,
 * PATCH /api/app/admin/products (price, visible, discontinued; body names the product by "id");
 * GET /images/<name>, a small plain placeholder PNG made here, which the seed's "/images/..."
 * image paths become as absolute URLs on this server;
 * GET /api/app/admin/stock (q, warehouse, paged; names joined from the products) and
 * GET /api/app/admin/stock/warehouses, from the seed's "stock";
 * GET /api/app/admin/catalog-health, its counts computed from the products, the image mirror
 * and email figures served from the seed's "catalogHealth";
 * GET /api/app/admin/suppliers (paged) and POST /api/app/admin/suppliers/sync, which marks the
 * supplier's sync as running (a second start answers 409 sync_in_progress, a supplier without
 * an importer 422 no_sync_for_supplier). The feeds are an outside service: served from the seed.
 */
final class CatalogRoutes {

    private CatalogRoutes() { }

    static void register(final ApiStub api) {
        api.route("GET", "/api/app/admin/products", request -> {
            String q = request.q("q").trim().toLowerCase(Locale.US);
            String filter = request.q("filter");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject product : api.records("products")) {
                if (q.length() > 0 && !contains(product, q, "name", "sku", "brand", "slug")) continue;
                if ("flagged".equals(filter) && !product.optBoolean("flagged")) continue;
                if ("unpriced".equals(filter) && product.optDouble("price", 0) > 0) continue;
                if ("hidden".equals(filter) && visible(product)) continue;
                rows.add(withImage(api, product));
            }
            return ApiStub.page("items", rows, request.intQ("limit", 25), request.intQ("offset", 0));
        });
        api.route("GET", "/api/app/admin/products/*", request -> {
            JSONObject product = product(api, request.param(0));
            if (product == null) return ApiStub.fail(404, "not_found", "That product was not found.");
            return withImage(api, product);
        });
        api.route("PATCH", "/api/app/admin/products", request -> {
            JSONObject product = product(api, request.body.optString("id"));
            if (product == null) return ApiStub.fail(404, "not_found", "That product was not found.");
            if (request.body.has("price")) {
                double price = request.body.optDouble("price", -1);
                if (!(price >= 0)) return ApiStub.fail(400, "invalid_price", "A price must be zero or more.");
                product.put("price", price);
            }
            if (request.body.has("visible")) product.put("visible", request.body.getBoolean("visible"));
            if (request.body.has("discontinued")) {
                product.put("discontinued", request.body.getBoolean("discontinued"));
            }
            product.put("updatedAt", ApiStub.now());
            api.activity(request, "product_updated", "product", product.optString("id"),
                    "Price " + product.optDouble("price", 0) + ", " + (visible(product) ? "visible" : "hidden"));
            return withImage(api, product);
        });
        api.route("GET", "/images/*", request -> new ApiStub.Reply(200, "image/png", placeholderPng()));

        api.route("GET", "/api/app/admin/stock", request -> {
            JSONObject stock = api.object("stock");
            String q = request.q("q").trim().toLowerCase(Locale.US);
            String warehouse = request.q("warehouse");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            JSONArray items = stock.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject row = new JSONObject(items.getJSONObject(i).toString());
                JSONObject product = api.find("products", "sku", row.optString("sku"));
                if (product != null) {
                    if (!row.has("name")) row.put("name", product.optString("name"));
                    if (!row.has("brand")) row.put("brand", product.optString("brand"));
                }
                JSONObject house = warehouse(stock, row.optString("warehouse"));
                if (house != null) row.put("warehouseName", house.optString("name"));
                if (warehouse.length() > 0 && !warehouse.equalsIgnoreCase(row.optString("warehouse"))) continue;
                if (q.length() > 0 && !contains(row, q, "sku", "name", "brand")) continue;
                rows.add(row);
            }
            JSONObject out = ApiStub.page("items", rows, request.intQ("limit", 25), request.intQ("offset", 0));
            out.put("tracked", stock.optBoolean("tracked", true));
            if (stock.has("note")) out.put("note", stock.get("note"));
            if (stock.has("notRecorded")) out.put("notRecorded", stock.get("notRecorded"));
            return out;
        });
        api.route("GET", "/api/app/admin/stock/warehouses", request -> {
            JSONArray warehouses = api.object("stock").optJSONArray("warehouses");
            return new JSONObject().put("warehouses", warehouses == null ? new JSONArray() : warehouses);
        });

        api.route("GET", "/api/app/admin/catalog-health", request -> {
            int total = 0, active = 0, flagged = 0, discontinued = 0, unpriced = 0, unmirrored = 0;
            for (JSONObject product : api.records("products")) {
                total++;
                boolean priced = product.optDouble("price", 0) > 0;
                if (visible(product) && priced) active++;
                if (!visible(product)) discontinued++;
                if (!priced) unpriced++;
                if (product.optBoolean("flagged")) flagged++;
                if (!product.optBoolean("mirrored", true)) unmirrored++;
            }
            JSONObject counts = new JSONObject();
            counts.put("total", total);
            counts.put("active", active);
            counts.put("flagged", flagged);
            counts.put("discontinued", discontinued);
            counts.put("unpriced", unpriced);
            counts.put("unmirrored", unmirrored);
            JSONObject health = api.db.optJSONObject("catalogHealth");
            JSONObject out = new JSONObject().put("counts", counts).put("checkedAt", ApiStub.now());
            if (health != null && health.has("mirror")) out.put("mirror", health.get("mirror"));
            if (health != null && health.has("email")) out.put("email", health.get("email"));
            return out;
        });

        api.route("GET", "/api/app/admin/suppliers", request ->
                ApiStub.page("items", api.records("suppliers"), request.intQ("limit", 20), request.intQ("offset", 0)));
        api.route("POST", "/api/app/admin/suppliers/sync", request -> {
            String id = request.body.optString("id");
            JSONObject supplier = null;
            for (String field : new String[] {"id", "slug", "code", "name"}) {
                if (supplier == null && id.length() > 0) supplier = api.find("suppliers", field, id);
            }
            if (supplier == null) return ApiStub.fail(404, "not_found", "That supplier was not found.");
            if (!supplier.optBoolean("importer", true)) {
                return ApiStub.fail(422, "no_sync_for_supplier", "That supplier has no importer.");
            }
            if (supplier.optBoolean("syncInProgress")) {
                return ApiStub.fail(409, "sync_in_progress", "A sync is already running for that supplier.");
            }
            supplier.put("syncInProgress", true);
            supplier.put("syncStartedAt", ApiStub.now());
            api.activity(request, "supplier_sync_started", "supplier", supplier.optString("id"),
                    "Sync started for " + supplier.optString("name"));
            return new JSONObject().put("ok", true).put("started", true).put("id", supplier.optString("id"));
        });
    }

    /** The product named by its id, sku or slug. */
    private static JSONObject product(ApiStub api, String ref) throws Exception {
        if (ref == null || ref.trim().length() == 0) return null;
        JSONObject product = api.find("products", "id", ref.trim());
        if (product == null) product = api.find("products", "sku", ref.trim());
        if (product == null) product = api.find("products", "slug", ref.trim());
        return product;
    }

    /** A copy whose "/images/..." path is an absolute URL on this server, as the screens load it. */
    private static JSONObject withImage(ApiStub api, JSONObject product) throws Exception {
        JSONObject out = new JSONObject(product.toString());
        String image = out.optString("imageUrl");
        if (image.startsWith("/")) out.put("imageUrl", api.base() + image);
        return out;
    }

    /** Same rule as the screen: an explicit "visible" decides, else hidden or discontinued hide. */
    private static boolean visible(JSONObject product) {
        if (product.has("visible") && !product.isNull("visible")) return product.optBoolean("visible");
        return !product.optBoolean("hidden") && !product.optBoolean("discontinued");
    }

    private static boolean contains(JSONObject record, String needle, String... fields) {
        for (String field : fields) {
            if (record.optString(field).toLowerCase(Locale.US).contains(needle)) return true;
        }
        return false;
    }

    private static JSONObject warehouse(JSONObject stock, String code) {
        JSONArray warehouses = stock.optJSONArray("warehouses");
        for (int i = 0; warehouses != null && i < warehouses.length(); i++) {
            JSONObject house = warehouses.optJSONObject(i);
            if (house != null && house.optString("code").equalsIgnoreCase(code)) return house;
        }
        return null;
    }

    /** An 8x8 plain sand-coloured PNG: signature, IHDR, one deflated IDAT, IEND. */
    private static byte[] placeholderPng() throws Exception {
        int size = 8;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(0xE8);
                raw.write(0xDF);
                raw.write(0xD0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        int length = data.length;
        png.write(length >>> 24);
        png.write(length >>> 16);
        png.write(length >>> 8);
        png.write(length);
        png.write(name, 0, name.length);
        png.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long value = crc.getValue();
        png.write((int) (value >>> 24));
        png.write((int) (value >>> 16));
        png.write((int) (value >>> 8));
        png.write((int) value);
    }
}
