/*
 * Tests the staff overview panels, the order queue and the order desk. Each test may seed or alter
 * `stub` records, opens a route as staff, and asserts on screen text, toasts, stored orders and
 * the mail `outbox`. The sheet helpers read the latest showing dialog: `sheetText` gathers its
 * non-empty `TextView`s depth-first, one per line, so a label and its value can be matched
 * together as `label\nvalue`. `lastMail` scans the `outbox` newest-first for a mail of a given
 * `kind`. `waitForSheet` keeps polling until a sheet contains the wanted text.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The overview's orders and activity, the queue and the order desk. */
public class OrdersTest extends AppHarness {

    /**
     * Two spaces on each side of a middle dot, the separator the screens put between fields.
     * Single-spaced middle dots, as in the shipment line, are written out in full instead.
     */
    private static final String DOT = "  \u00b7  ";

    @Test
    public void latestOrdersPanelShowsTheFiveNewest() throws Exception {
        startAsStaff("/admin");
        waitForText("Latest orders");
        // Order 1042 down to 1038 make five rows, so 1037 must stay out of the panel.
        assertNotNull(findText("Order 1042"));
        assertNotNull(findText("2 items \u00b7 $129.50"));
        assertNotNull(findText("Order 1038"));
        assertNull(findText("Order 1037"));
    }

    @Test
    public void recentActivityListsStaffWrites() throws Exception {
        startAsStaff("/admin");
        waitForText("Status changed" + DOT + "order 1040");
        assertNotNull(findText("Marked shipped"));
        assertNotNull(findText("Quote updated" + DOT + "quote Q-300"));
        // An activity row starts with the staff email followed by the separator.
        assertNotNull(findText(STAFF + DOT));
    }

    @Test
    public void anActivityRowOpensItsOrder() throws Exception {
        startAsStaff("/admin");
        waitForText("Status changed" + DOT + "order 1040");
        // The row's `Open` action leads to order 1040's desk, which the shipment line then
        // confirms.
        click("Open");
        waitForText("Shipment \u00b7 Canada Post CP123456789CA");
        assertNotNull(findText("$240.00" + DOT + "3 items"));
    }

    @Test
    public void anOverviewOrderRowOpensTheStaffDetail() throws Exception {
        startAsStaff("/admin");
        waitForText("Order 1041");
        click("Order 1041");
        waitForText("Sam Lee" + DOT + "sam@customer.example");
        assertNotNull(findText("$58.00" + DOT + "1 item"));
        assertNotNull(findText("Rate shipping"));
    }

    @Test
    public void queuePagesThirtyAtATime() throws Exception {
        // Adds 28 delivered active orders, ids 9000 to 9027, each 100+i days old and so older than
        // the seed. With the seed's active orders the queue holds 32. A newest-first page of 30
        // therefore leaves two behind, 9027 (127 days old) among them.
        for (int i = 0; i < 28; i++) {
            stub.list("orders").put(new JSONObject().put("id", String.valueOf(9000 + i))
                    .put("createdAt", Instant.now().minusSeconds((100L + i) * 86400L).toString())
                    .put("status", "delivered").put("scope", "active").put("total", 10).put("itemCount", 1));
        }
        startAsStaff("/admin/orders");
        waitForText("Showing 30 of 32");
        assertNull(findText("Order 9027"));
        click("Show more orders");
        waitForText("Order 9027");
        assertNotNull(findText("32 orders"));
        // Once every order is loaded, the `Show more orders` button is hidden rather than
        // disabled.
        assertEquals(View.GONE, findText("Show more orders").getVisibility());
    }

    @Test
    public void searchMatchesNameEmailOrId() throws Exception {
        // A late-evening time at -04:00 falls after midnight UTC. With the default zone set to
        // UTC, the shown ship day must be one later than the stored local day.
        stub.find("orders", "id", "1040").put("shippedAt", "2026-09-30T22:30:00.000-04:00");
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        startAsStaff("/admin/orders");
        waitForText("Order 1042");
        assertNotNull(findText("Shipment \u00b7 shipped Oct 1, 2026"));
        // The mixed-case partial email still matches, so the order search ignores case.
        type("Search name, email or order id", "SAM@customer");
        click("Search");
        waitForText("Order 1041");
        assertNotNull(findText("1 order"));
        assertNull(findText("Order 1042"));
        assertNull(findText("Order 1039")); // Sam's imported order stays out of the automatic view
    }

    @Test
    public void viewScopeShowsTestOrders() throws Exception {
        startAsStaff("/admin/orders");
        waitForText("Order 1042");
        // The `Test` scope chip swaps the active orders for the test orders.
        click("Test");
        waitForText("Order 1037");
        assertNotNull(findText("Order 1036"));
        assertNull(findText("Order 1042"));
    }

    @Test
    public void statusChipFiltersTheQueue() throws Exception {
        startAsStaff("/admin/orders");
        waitForText("Order 1042");
        click("On hold");
        waitForText("Order 1038");
        assertNotNull(findText("1 order"));
        assertNull(findText("Order 1042"));
    }

    @Test
    public void deepLinkOpensThatOrder() throws Exception {
        startAsStaff("/admin/orders/1040");
        waitForText("Shipment \u00b7 Canada Post CP123456789CA");
        assertNotNull(findText("$240.00" + DOT + "3 items"));
    }

    @Test
    public void savingStatusAndTrackingUpdatesTheOrderAndTheTrail() throws Exception {
        startAsStaff("/admin/orders/1041");
        waitForText("Save order changes");
        // The `Shipped` status chip must be picked before the carrier and tracking fields are
        // saved with it.
        click("Shipped");
        type("Carrier", "Northway Freight");
        type("Tracking number", "NW777");
        click("Save order changes");
        waitForText("Shipment \u00b7 shipped");
        assertEquals("Order updated. The customer has been notified.", ShadowToast.getTextOfLatestToast());
        JSONObject order = stub.find("orders", "id", "1041");
        assertEquals("shipped", order.getString("status"));
        assertEquals("NW777", order.getString("trackingNumber"));
        // The status change mails the order's customer, found as the newest `order_status` mail.
        assertEquals("sam@customer.example", lastMail("order_status").getString("to"));

        // The overview's activity trail must record the new status along with the carrier and
        // tracking number.
        click("Overview");
        waitForText("Status changed" + DOT + "order 1041");
        assertNotNull(findText("Marked shipped, carrier Northway Freight, tracking NW777"));
    }

    @Test
    public void rateShippingShowsTheSeedsRates() throws Exception {
        startAsStaff("/admin/orders/1042");
        waitForText("Rate shipping");
        click("Rate shipping");
        String sheet = waitForSheet("Shipping rate \u00b7 order 1042");
        // Each sheet view is a line, so a rate's carrier line and its price are matched as
        // adjacent lines.
        assertTrue(sheet, sheet.contains("Canada Post" + DOT + "Expedited Parcel\n$14.20"));
        assertTrue(sheet, sheet.contains("Difference\n+$4.20"));
        assertTrue(sheet, sheet.contains("Northway Freight" + DOT + "Ground\n$16.85"));
        assertTrue(sheet, sheet.contains("Ships from\nToronto DC"));
    }

    @Test
    public void labelDocumentDownloadsAndOpensAsPdf() throws Exception {
        startAsStaff("/admin/orders/1040");
        waitForText("Label");
        click("Label");
        waitForSheet("Shipping documents");
        clickInDialog("Packing slip");
        waitForSheet("label-1040-packing-slip.pdf");
        // The document is saved under the app cache's `labels` folder and named after the order
        // and document kind.
        File pdf = new File(activity.getCacheDir(), "labels/label-1040-packing-slip.pdf");
        String bytes = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        // Read as ASCII, the file must begin with the PDF header and hold the order line as a PDF
        // string literal.
        assertTrue(bytes.startsWith("%PDF-") && bytes.contains("(Order 1040 - Packing slip)"));

        // Drains the activities already started, so the next one read is the viewer that `Open`
        // launches.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        clickInDialog("Open");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a `FileProvider` content URI under the `labels` path rather than a raw
        // file path.
        assertEquals("content://ca.prilarex.mobile.fileprovider/labels/label-1040-packing-slip.pdf",
                view.getData().toString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void labelOfAnUnbookedOrderSaysSo() throws Exception {
        startAsStaff("/admin/orders/1042");
        waitForText("Label");
        click("Label");
        // An order without a booked shipment answers with a toast and opens no document sheet.
        waitUntil(() -> "This order has no shipment yet. Book it in the web CMS first."
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickListComesFromTheOrderLines() throws Exception {
        startAsStaff("/admin/orders/1042");
        waitForText("Pick list");
        click("Pick list");
        String sheet = waitForSheet("Pick list \u00b7 order 1042");
        // A line matched to a product shows its name, SKU, quantity and stock location. An
        // unmatched line is flagged for a manual check.
        assertTrue(sheet, sheet.contains("Natural Oak Plank 7in\nSKU PLK-OAK-7" + DOT + "x1" + DOT + "Toronto DC (Toronto)"));
        assertTrue(sheet, sheet.contains("Custom stair nosing\nNot matched to a product \u2014 check by hand"));
    }

    @Test
    public void resendingTheShipmentEmailReachesTheOutbox() throws Exception {
        startAsStaff("/admin/orders/1040");
        waitForText("Email");
        click("Email");
        waitForSheet("Send which email?");
        clickInDialog("Shipment notification");
        // The confirmation sheet names the recipient and order before anything is sent.
        waitForSheet("will be emailed to alex@customer.example for order 1040.");
        clickInDialog("Send it");
        waitUntil(() -> "Shipment notification sent.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject mail = lastMail("shipment");
        assertEquals("alex@customer.example", mail.getString("to"));
        assertEquals("1040", mail.getString("orderId"));
    }

    // ------------------------------------------------------------------ sheets and mail

    private JSONObject lastMail(String kind) {
        // Scans from the end so that the newest mail of `kind` wins. When none exists, `fail`
        // throws, and the trailing `return null` is never reached.
        for (int i = stub.outbox.size() - 1; i >= 0; i--) {
            if (kind.equals(stub.outbox.get(i).optString("kind"))) return stub.outbox.get(i);
        }
        fail("No " + kind + " mail in " + stub.outbox);
        return null;
    }

    /** Waits for a showing sheet that holds the text; returns all its text, one view a line. */
    private String waitForSheet(final String text) throws Exception {
        // The sheet is read again after the wait, so the caller gets its full text and not just
        // the match.
        waitUntil(() -> sheetText().contains(text));
        return sheetText();
    }

    private static String sheetText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string for a missing or hidden dialog makes every `contains` fail, so
        // `waitUntil` keeps waiting.
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder out = new StringBuilder();
        for (TextView view : sheetViews(dialog.getWindow().getDecorView(), new java.util.ArrayList<TextView>())) {
            out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    private static java.util.List<TextView> sheetViews(View view, java.util.List<TextView> out) {
        // Empty `TextView`s are skipped so they add no blank lines between a label and its value.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sheetViews(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
