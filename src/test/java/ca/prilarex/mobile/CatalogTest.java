/*
 * Covers the admin product, stock, warehouse, catalog-health and supplier screens as staff,
 * through AppHarness's taps and screen reads. Most tests check both the rendered text and the stub
 * records changed by each action, such as the saved product and its activity entry, or a
 * supplier's sync flag. Filters and searches are server-side, so each test waits for the new count
 * line after a tap before asserting on rows.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Products, stock, catalog health and suppliers. */
public class CatalogTest extends AppHarness {

    /**
     * The product search field's hint, which type uses to find the input.
     */
    private static final String PRODUCT_SEARCH = "Search name, SKU, brand or slug";

    @Test
    public void productListSearchesAndFiltersOnTheServer() throws Exception {
        startAsStaff("/admin/products");
        waitForText("4 products");
        type(PRODUCT_SEARCH, "oak");
        // The search runs only on this tap; the count line then changes to the server's result.
        click("Search");
        waitForText("2 products");
        assertNotNull(findText("Oak Quarter Round 8ft"));
        assertNull(findText("Grey Ash Plank 5in"));

        // Clearing the field and searching again brings back all four before the chips are tried.
        type(PRODUCT_SEARCH, "");
        click("Search");
        waitForText("4 products");
        // Chip counts follow the seed: ash flagged, ash and trim unpriced, slate hidden.
        click("Flagged");
        waitForText("1 product");
        assertNotNull(findText("Flagged items"));
        assertNotNull(findText("Grey Ash Plank 5in"));
        click("No price");
        waitForText("2 products");
        assertNotNull(findText("Oak Quarter Round 8ft"));
        click("Hidden");
        waitForText("1 product");
        assertNotNull(findText("Slate Vinyl Tile 12in"));
    }

    @Test
    public void aProductOpensByIdSkuOrSlugWithItsThumbnail() throws Exception {
        startAsStaff("/admin/products");
        waitForText("Natural Oak Plank 7in");
        // The row is the title's grandparent, and the thumbnail is the first child of its first
        // child, so a change in row nesting breaks this lookup.
        ViewGroup row = (ViewGroup) findText("Natural Oak Plank 7in").getParent().getParent();
        final ImageView photo = (ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
        // The image loads asynchronously; this waits until the view holds an actual bitmap.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);

        click("Natural Oak Plank 7in");
        waitForText("Currently $6.49 / sq ft");
        assertNotNull(findText("Heritage"));
        // The product opens by id above, by SKU here and by slug next.
        activity.navigate("/admin/products/PLK-ASH-5");
        waitForText("The last feed had no price for this SKU.");
        activity.navigate("/admin/products/slate-vinyl-tile-12");
        waitForText("Currently $3.19 / sq ft");
        assertNotNull(findText("Slate Vinyl Tile 12in"));
    }

    @Test
    public void editingPriceAndVisibilitySavesAndTheHiddenFilterShowsIt() throws Exception {
        startAsStaff("/admin/products/p-101");
        waitForText("Save product changes");
        // A decimal comma is refused with a toast before anything is sent.
        type("Price", "5,75");
        click("Save product changes");
        assertEquals("Enter the price as a number, for example 3.49.", ShadowToast.getTextOfLatestToast());

        type("Price", "5.75");
        // This toggle sets both visible false and discontinued true, as the stored record shows
        // below.
        click("Hidden / discontinued");
        click("Save product changes");
        waitForText("Currently $5.75 / sq ft");
        assertEquals("Product updated.", ShadowToast.getTextOfLatestToast());
        JSONObject saved = stub.find("products", "id", "p-101");
        // Compared within 0.001, since the price is a double.
        assertEquals(5.75, saved.getDouble("price"), 0.001);
        assertFalse(saved.getBoolean("visible"));
        assertTrue(saved.getBoolean("discontinued"));
        // The first activity entry records this edit.
        assertEquals("p-101", stub.list("activity").getJSONObject(0).getString("entityId"));

        click("Back to products");
        waitForText("4 products");
        click("Hidden");
        // Hidden now counts slate plus the product just hidden.
        waitForText("2 products");
        assertNotNull(findText("Natural Oak Plank 7in"));
    }

    @Test
    public void stockCountsSearchAndWarehouseFilter() throws Exception {
        startAsStaff("/admin/stock");
        waitForText("4 SKUs");
        assertNotNull(findText("PLK-OAK-7  ·  Timberline  ·  Toronto DC"));
        // Quantities show with thousands grouping.
        assertNotNull(findText("1,250"));
        assertNotNull(findText("Backorder"));
        assertNotNull(findText("Unknown"));

        // The warehouse chip narrows the list to Vancouver's rows.
        click("Vancouver DC");
        waitForText("2 SKUs");
        assertNull(findText("Natural Oak Plank 7in"));
        assertNotNull(findText("Slate Vinyl Tile 12in"));
        type("Search SKU, product or brand", "ash");
        click("Search");
        // The search combines with the warehouse filter, and ash has no row in Vancouver.
        waitForText("No stock rows match this search.");
    }

    @Test
    public void warehouseRoutingShowsEachWarehouseAndItsBrands() throws Exception {
        startAsStaff("/admin/stock/warehouses");
        waitForText("Toronto DC");
        assertNotNull(findText("VAN  ·  Vancouver  ·  BC"));
        assertNotNull(findText("Rivercrest"));
        assertNotNull(findText("Paused"));
        assertNotNull(findText("No brands route here"));
    }

    @Test
    public void catalogHealthCountsTheProductsAndLinksToThem() throws Exception {
        startAsStaff("/admin/catalog-health");
        waitForText("Total products");
        // Seed: oak live and priced; ash flagged, unpriced, unmirrored; slate hidden; trim unpriced.
        assertEquals("1", valueUnder("Active"));
        // valueUnder reads the second child of the tile holding the exact label.
        assertEquals("1", valueUnder("Flagged"));
        assertEquals("2", valueUnder("Unpriced"));
        assertEquals("1", valueUnder("Unmirrored"));
        assertEquals("1", valueUnder("Discontinued"));
        assertEquals("4", valueUnder("Total products"));
        assertNotNull(findText("4 products need attention."));
        assertNotNull(findText("Last error: ash.png"));
        assertNotNull(findText("Transactional email is configured and sending."));

        click("Open the 2 unpriced products");
        waitForText("4 products");
        assertNotNull(findText("Natural Oak Plank 7in"));

        // Staff rights withdrawn meanwhile: the health check is refused and the screen says why.
        stub.find("users", "email", STAFF).put("role", "customer");
        click("Catalog health");
        waitForText("This account is not a Plankline staff account.");
    }

    @Test
    public void supplierFeedHealthShowsEverySupplier() throws Exception {
        startAsStaff("/admin/suppliers");
        waitForText("Northwood Supply");
        assertNotNull(findText("Feed healthy"));
        assertNotNull(findText("Feed stale"));
        assertNotNull(findText("Never synced"));
        assertNotNull(findText("84,210"));
        assertNotNull(findText("Last error: The feed file was two days old."));
    }

    @Test
    public void syncStartsOnceAndSaysWhenOneIsRunningOrImpossible() throws Exception {
        startAsStaff("/admin/suppliers");
        waitForText("Harbour Trim Co.");
        // click taps the first exact "Sync now", which is Northwood's; once its sync starts, that
        // button gives way to status text, so the next two taps reach Rivercrest and then Harbour.
        click("Sync now");
        clickInDialog("Yes, start the sync");
        waitForText("Sync started — still running");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Northwood Supply is queued to re-import."));
        assertTrue(stub.find("suppliers", "id", "northwood").getBoolean("syncInProgress"));

        // Another staff member started Rivercrest after this list loaded.
        stub.find("suppliers", "id", "rivercrest").put("syncInProgress", true);
        click("Sync now");
        clickInDialog("Yes, start the sync");
        waitForText("Sync already running");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A sync for Rivercrest Floors is already running."));

        click("Sync now");
        clickInDialog("Yes, start the sync");
        // String.valueOf keeps the check from failing on a null toast text before any toast shows.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("has no importer wired up"));
        assertNotNull(findText("Sync now"));
        // Harbour's refused sync leaves its button and no in-progress flag.
        assertFalse(stub.find("suppliers", "id", "harbour").optBoolean("syncInProgress"));
    }
}
