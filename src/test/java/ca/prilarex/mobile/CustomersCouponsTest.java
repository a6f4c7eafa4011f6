/*
 * Exercises the staff customer and coupon admin screens: each test opens a route signed in as
 * staff, drives the UI by visible text and input hints, then checks both the screen and the
 * records held by `stub`. The helpers `customer` and `find` look records up in the stub's
 * `customers` and `coupons` collections by `id` or `code`, turning any lookup exception into an
 * `AssertionError` so the `waitUntil` lambdas stay one-liners. `input` locates an `EditText` by
 * its hint. `rowText` walks every `TextView` under a coupon row through `textOf`, so a single
 * string carries the row's code, status chip and summary.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The customer queue, detail and contact edit; the coupon queue, create, edit and toggle. */
public class CustomersCouponsTest extends AppHarness {

    @Test
    public void customerListShowsComputedTotalsAndSearchesByTown() throws Exception {
        startAsStaff("/admin/customers");
        waitForText("Alex Martin");
        assertNotNull(findText("Sam Lee"));
        // Alex has orders 1042 and 1040 in the orders list.
        assertNotNull(findText("Halifax  ·  NS  ·  B3H 1A1  ·  2 orders"));

        // The query is typed into the field found by its hint. The first customer has to vanish
        // afterwards, which shows the town search filters the list rather than only reordering it.
        type("Search name, email or town", "toronto");
        click("Search");
        waitForText("Sam Lee");
        assertNull(findText("Alex Martin"));
    }

    @Test
    public void customerOpensByEmailWithItsHistory() throws Exception {
        // Opening by email rather than by an id such as `cus-1` must reach the same detail screen
        // with the full order history.
        startAsStaff("/admin/customers/sam@customer.example");
        waitForText("Order history");
        assertNotNull(findText("Order 1041"));
        assertNotNull(findText("Order 1039"));
        assertNotNull(findText("133.25"));
        assertNotNull(findText("Oak stair treads"));
        assertNotNull(findText("Pine shiplap"));
        assertNotNull(findText("1 item in cart"));
        assertNotNull(findText("trade, contractor"));
        // The staff activity on Sam's quote Q-300 belongs to Sam's history; the one on Alex's order does not.
        assertNotNull(findText("Quote updated"));
        // Activity on the other customer's order must not leak into this history, so both its
        // event and its order are checked to be absent.
        assertNull(findText("Status changed"));
        assertNull(findText("Order 1042"));
    }

    @Test
    public void contactEditRefusesNoChangeThenSavesOnlyWhatChanged() throws Exception {
        startAsStaff("/admin/customers");
        waitForText("Alex Martin");
        click("Alex Martin");
        waitForText("Save contact details");
        // Saving with no edit must only show a notice; the later checks of `lastName` and `city`
        // rely on nothing having been written here.
        click("Save contact details");
        waitForText("Nothing changed yet.");

        type("Phone", "902-555-0199");
        click("Save contact details");
        // The save is asynchronous, so the test waits on the stored record before reading the
        // screen and the toast.
        waitUntil(() -> "902-555-0199".equals(customer("cus-1").optString("phone")));
        waitForText("Customer updated");
        assertEquals("Customer updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("902-555-0199", input("Phone").getText().toString());
        JSONObject alex = customer("cus-1");
        assertEquals("Martin", alex.optString("lastName"));
        assertEquals("Halifax", alex.optString("city"));
        // Index 0 of the `activity` list is expected to hold the newest write, so the save must
        // add its entry at the front.
        assertEquals("customer_updated", stub.list("activity").getJSONObject(0).optString("action"));
        // The reloaded detail counts the new entry beside the shipping one.
        waitForText("2 events");
    }

    @Test
    public void historyOrderOpensTheOrderRoute() throws Exception {
        startAsStaff("/admin/customers/cus-1");
        waitForText("Order 1040");
        click("Order 1040");
        // This is checked straight after the click, before any wait, so the customer screen must
        // be left at once rather than after the order loads.
        assertNull(findText("Order history"));
        waitForText("Shipment \u00b7 Canada Post CP123456789CA");
        assertEquals("/admin/orders/1040", route());
    }

    @Test
    public void couponListShowsStatusChipsAndFiltersAndSearches() throws Exception {
        startAsStaff("/admin/coupons");
        waitForText("SPRING15");
        assertTrue(rowText("SPRING15").contains("Active"));
        // `rowText` joins every view in the row, so one `contains` can cover the discount rule and
        // the `usedCount` of `limit` line together.
        assertTrue(rowText("SPRING15").contains("15% off over $100.00  ·  3 of 50 used"));
        assertTrue(rowText("WINTER10").contains("Expired"));
        assertTrue(rowText("TRADE25").contains("Disabled"));

        click("Expired");
        waitForText("WINTER10");
        assertNull(findText("SPRING15"));
        assertNull(findText("TRADE25"));

        // The filter goes back to `All` before searching, because the disabled `TRADE25` would
        // never match while `Expired` is selected.
        click("All");
        type("Search a code", "trade");
        click("Search");
        waitForText("TRADE25");
        assertNull(findText("WINTER10"));
    }

    @Test
    public void couponOpensByCodeWhateverItsCase() throws Exception {
        // The lowercase code in the route still opens `SPRING15`, so lookup by code ignores case.
        startAsStaff("/admin/coupons/spring15");
        waitForText("Save changes");
        assertNotNull(findText("3 of 50 used"));
        assertNotNull(findText("Checkout accepts it"));
        // The value field's hint is itself `15`, so `input("15")` finds that field whatever the
        // coupon holds.
        assertEquals("15", input("15").getText().toString());
        assertEquals("Spring flooring promo", input("What this code is for (staff only)").getText().toString());
    }

    @Test
    public void newCouponIsValidatedThenCreated() throws Exception {
        startAsStaff("/admin/coupons");
        waitForText("SPRING15");
        click("New coupon");
        // The code field is found by its hint `SPRING15`. The lowercase entry is stored and shown
        // as `FALL20`.
        type("SPRING15", "fall20");
        type("15", "120");
        click("Create coupon");
        // A value of 120 percent is rejected before any confirmation dialog opens, so nothing
        // reaches the stub.
        waitForText("A percentage cannot be more than 100.");

        type("15", "20");
        click("Create coupon");
        clickInDialog("Yes, create it");
        waitUntil(() -> find("FALL20") != null);
        waitForText("FALL20");
        JSONObject created = find("FALL20");
        assertEquals(20.0, created.optDouble("value"), 0.001);
        assertEquals("percent", created.optString("type"));
        assertEquals(0, created.optInt("usedCount"));
        assertTrue(rowText("FALL20").contains("Active"));
    }

    @Test
    public void couponEditChangesItsFieldsAndKeepsItsUses() throws Exception {
        // A far-off `expiresAt` is set before the screen loads. This keeps the coupon active, and
        // lets the test prove that a save does not drop fields it did not touch.
        find("SPRING15").put("expiresAt", "2027-03-31T23:59:59Z");
        startAsStaff("/admin/coupons/SPRING15");
        waitForText("Save changes");
        type("15", "18");
        click("Save changes");
        waitForText("18% off over $100.00");
        assertEquals("Coupon updated.", ShadowToast.getTextOfLatestToast());
        JSONObject spring = find("SPRING15");
        assertEquals(18.0, spring.optDouble("value"), 0.001);
        // `usedCount` must survive the edit unchanged at 3, matching the `3 of 50 used` shown
        // earlier.
        assertEquals(3, spring.optInt("usedCount"));
        assertEquals("2027-03-31T23:59:59Z", spring.optString("expiresAt"));
    }

    @Test
    public void couponIsDisabledThenEnabledAgain() throws Exception {
        startAsStaff("/admin/coupons/SPRING15");
        waitForText("Disable this coupon");
        click("Disable this coupon");
        clickInDialog("Yes, disable it");
        // The default `true` keeps a missing `active` key from passing as disabled. The enable
        // check below uses default `false` for the same reason.
        waitUntil(() -> !find("SPRING15").optBoolean("active", true));
        waitForText("Spring flooring promo");
        assertTrue(rowText("SPRING15").contains("Disabled"));
        // Toggling `active` must leave the discount value at 15.
        assertEquals(15.0, find("SPRING15").optDouble("value"), 0.001);

        click("SPRING15");
        waitForText("Enable this coupon");
        click("Enable this coupon");
        clickInDialog("Yes, enable it");
        waitUntil(() -> find("SPRING15").optBoolean("active", false));
        assertEquals("coupon_enabled", stub.list("activity").getJSONObject(0).optString("action"));
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject customer(String id) {
        // Wrapping the checked exception lets this helper be called inside `waitUntil` lambdas.
        try {
            return stub.find("customers", "id", id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject find(String code) {
        try {
            return stub.find("coupons", "code", code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first `EditText` whose hint equals `hint`, or null when none matches. A caller
     * chaining `getText` then fails with a `NullPointerException`.
     */
    private EditText input(String hint) {
        for (TextView view : texts()) {
            // `contentEquals` compares against the hint's `CharSequence`, which may not be a
            // `String`.
            if (view instanceof EditText && view.getHint() != null && hint.contentEquals(view.getHint())) {
                return (EditText) view;
            }
        }
        return null;
    }

    /** All text of the coupon row whose code is shown. */
    private String rowText(String code) {
        StringBuilder out = new StringBuilder();
        // This assumes the code's `TextView` sits two levels below the row view. A code that is
        // not on screen makes `findText` return null and this line throw.
        textOf((View) findText(code).getParent().getParent(), out);
        return out.toString();
    }

    /**
     * Walks depth-first in child order, appending each `TextView`'s text and a newline; an
     * `EditText` counts as a `TextView` too.
     */
    private static void textOf(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textOf(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
