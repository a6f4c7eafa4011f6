/*
 * Checks the read-only payments screen. Each test opens a tab by the route
 * `/admin/payments/<tab>`, or through the tab strip, then reads figures with `next(label)`. That
 * helper returns the text of the view that follows the label in `texts()` order, which is how
 * tiles and info rows lay out label then value. One test grows the seeded `payments.charges` array
 * in `stub.db` before start to exercise paging.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The read-only payments screen, its tabs opened by route or by the tab strip. */
public class PaymentsTest extends AppHarness {

    @Test
    public void summaryShowsBalanceVolumesAndAccountFacts() throws Exception {
        startAsStaff("/admin/payments/summary");
        waitForText("Available (CAD)");
        // Each figure is read from the view right after its label, so a tile must put its label
        // before its value.
        assertEquals("$412.30", next("Available (CAD)"));
        assertEquals("$187.50", next("Pending (CAD)"));
        // Computed from the seed's lists: three charges this month, one refund this month.
        assertEquals("$427.50", next("30-day volume"));
        assertEquals("$40.00", next("30-day refunds"));
        // This equals the history tab's kept total: settled $502.75 less returned $55.25 gives
        // $447.50.
        assertEquals("$447.50", next("Lifetime revenue"));
        assertEquals("1", next("Open disputes"));
        assertEquals("Test", next("Mode"));
        assertEquals("$187.50", next("Next payout"));
        assertEquals("PRILAREX", next("Statement descriptor"));
    }

    @Test
    public void chargesSearchAndShowMore() throws Exception {
        // Adds 21 charges, each 10+i days old. With the seed's three that makes 24, so the first
        // page shows 20 and `Show more` brings in the last 4.
        for (int i = 0; i < 21; i++) {
            stub.db.getJSONObject("payments").getJSONArray("charges").put(new JSONObject()
                    .put("id", "ch_bulk" + i).put("email", "bulk@customer.example").put("amount", 10)
                    .put("status", "succeeded").put("createdAt", Instant.now().minusSeconds(86400L * (10 + i)).toString()));
        }
        startAsStaff("/admin/payments/charges");
        waitForText("Showing 20 charges");
        click("Show more charges");
        waitForText("Showing 24 charges");
        // With all 24 shown, the button disappears from the screen text entirely.
        assertFalse(screenText().contains("Show more charges"));

        type("Search email, name, order or charge id", "sam");
        click("Search");
        // The search for `sam` leaves one charge, the one for order 1041, so 1042 must drop out.
        waitForText("Showing 1 charge");
        assertNotNull(findText("Order 1041"));
        assertNull(findText("Order 1042"));

        type("Search email, name, order or charge id", "nobody");
        click("Search");
        // A search matching nothing shows the empty-state message instead of a count.
        waitForText("No charge matches that search.");
    }

    @Test
    public void aChargeOpensInFullAndLinksToItsOrder() throws Exception {
        startAsStaff("/admin/payments/charges");
        waitForText("Order 1040");
        assertNotNull(findText("$40.00 already refunded"));
        tap(findText("Order 1040"));
        waitForText("Still refundable");
        // Order 1040 charged $240.00 and $40.00 came back, leaving $200.00 refundable.
        assertEquals("$200.00", next("Still refundable"));
        assertEquals("$40.00", next("Already refunded"));
        // The card shows its brand, two bullets and the last four digits.
        assertEquals("Visa \u2022\u20224242", next("Card"));
        assertNotNull(findText("Partly refunded: one item arrived damaged."));
        click("Open order 1040");
        waitForText("Save order changes");
        assertEquals("/admin/orders/1040", route());
    }

    @Test
    public void paymentsTabListsEveryAttempt() throws Exception {
        startAsStaff("/admin/payments/intents");
        waitForText("Showing 3 payments");
        assertNotNull(findText("pi_abandoned"));
        assertNotNull(findText("Card declined"));
        assertNotNull(findText("$89.00"));
    }

    @Test
    public void refundsTabShowsIssuedRefunds() throws Exception {
        startAsStaff("/admin/payments/refunds");
        waitForText("Showing 2 refunds");
        assertNotNull(findText("-$40.00"));
        assertNotNull(findText("Requested by customer"));
        assertNotNull(findText("Against ch_1040"));
        assertNotNull(findText("Issued by staff@prilarex.example"));
    }

    @Test
    public void disputesTabShowsReasonAndEvidenceDeadline() throws Exception {
        startAsStaff("/admin/payments/disputes");
        waitForText("$200.00 disputed");
        assertNotNull(findText("Product not received"));
        assertTrue(findText("Evidence due ").getText().toString().contains("2030"));
        assertNotNull(findText("$60.00 disputed"));
        assertNotNull(findText("Won"));
    }

    @Test
    public void holdsTabOpensFromTheTabStrip() throws Exception {
        startAsStaff("/admin/payments");
        waitForText("Available (CAD)");
        click("Holds");
        waitForText("$312.00 on hold");
        assertNotNull(findText("$129.50 on hold"));
        assertNotNull(findText("Expected to release"));
        assertNotNull(findText("Awaiting capture"));
        // Switching tabs replaces the summary tiles rather than stacking the holds under them.
        assertNull(findText("Available (CAD)"));
    }

    @Test
    public void historyShowsTotalsOfWhatMatchesAndOpensTheCustomer() throws Exception {
        startAsStaff("/admin/payments/lifetime");
        waitForText("4 payments");
        assertEquals("$502.75", next("Settled (CAD)"));
        assertEquals("$447.50", next("Kept (CAD)"));
        assertEquals("$55.25", next("Returned (CAD)"));
        // The payment count sits beside the money totals as a tile, read the same way as they are.
        assertEquals("4", next("Payments (CAD)"));

        type("Search an email, name, order or payment id", "sam");
        click("Search");
        waitForText("2 payments");
        // Narrowed to this customer's two payments, the settled total falls to $133.25.
        assertEquals("$133.25", next("Settled (CAD)"));
        tap(findText("Sam Lee"));
        waitForText("Order history");
        assertEquals("/admin/customers/sam@customer.example", route());
    }

    @Test
    public void tabIdsIgnoreCaseAndAnUnknownTabFallsBackToSummary() throws Exception {
        // `Refunds` with a capital R still opens the refunds tab.
        startAsStaff("/admin/payments/Refunds");
        waitForText("-$40.00");
        // `payouts` is not a tab, so the screen falls back to the summary tiles.
        activity.navigate("/admin/payments/payouts");
        waitForText("Available (CAD)");
    }

    /** The text of the view right after the one whose text is the label (a tile's value, an info row's value). */
    private String next(String label) {
        List<TextView> texts = texts();
        // The loop stops one short of the end because the last view has no following value. A
        // missing label fails with the whole screen text, to make the failure readable.
        for (int i = 0; i + 1 < texts.size(); i++) {
            if (texts.get(i).getText().toString().equals(label)) return texts.get(i + 1).getText().toString();
        }
        throw new AssertionError("No \"" + label + "\" on screen:\n" + screenText());
    }
}
