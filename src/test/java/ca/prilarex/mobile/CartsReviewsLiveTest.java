/*
 * Drives the admin abandoned-cart, review and live-view screens as a signed-in staff user,
 * checking both what the screen shows and what the ApiStub records hold afterwards. Each test
 * begins from the fresh stub and cleared singletons that AppHarness sets up before it, opens a
 * route, waits for a known text, then taps, confirms dialogs and reads toasts. Removing a review
 * always takes one path through the private helpers: find the row by its title, climb to that
 * row's Delete button, confirm the sheet, and return the toast text. The live-view tests move the
 * main looper's clock forward to watch the fifteen-second poll fire or fail.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Abandoned carts, reviews and the live view. */
public class CartsReviewsLiveTest extends AppHarness {

    /**
     * The full text of Alex's cart row, name and email joined by a spaced separator; click matches
     * labels exactly, so tapping the row needs this whole string, not a part of it.
     */
    private static final String ALEX_ROW = "Alex Martin  \u00b7  alex@customer.example";

    @Test
    public void cartListShowsEachCartWithItsTotalsAndState() throws Exception {
        // The route goes in before sign-in, so the carts list shows once the session exists.
        startAsStaff("/admin/carts");
        waitForText(ALEX_ROW);
        // Total and item count appear together as one formatted text, so a change to either the
        // stub's seeded cart or the row format breaks this match.
        assertNotNull(findText("$158.00  \u00b7  3 items"));
        assertNotNull(findText("Sam Lee  \u00b7  sam@customer.example"));
        assertNotNull(findText("Email sent"));
        // The count line expects the two seeded carts.
        assertNotNull(findText("2 carts"));
    }

    @Test
    public void openingACartShowsItsLines() throws Exception {
        startAsStaff("/admin/carts");
        waitForText(ALEX_ROW);
        // The row text is not clickable itself; tap climbs to the clickable row around it, which
        // opens that cart's lines.
        click(ALEX_ROW);
        waitForText("Oak plank flooring");
        // Each line packs SKU, quantity, unit price and coverage into one text, matched here as a
        // substring.
        assertNotNull(findText("OAK-7  \u00b7  Qty 2  \u00b7  $64.50 each  \u00b7  40 sq ft"));
        assertNotNull(findText("Underlay roll"));
        assertNotNull(findText("Not contacted yet"));
    }

    @Test
    public void recoveryEmailGoesOutAndTheCartKeepsTimeAndCount() throws Exception {
        // The cart id in the route opens C-2041's detail directly, without passing through the
        // list.
        startAsStaff("/admin/carts/C-2041");
        waitForText("Oak plank flooring");
        click("Send recovery email");
        // clickInDialog reads the latest dialog, so the confirm sheet must already be up when the
        // send tap returns.
        clickInDialog("Send it");
        // Waiting for the changed status line makes sure the reply has been applied before the
        // toast and stub checks below.
        waitForText("Recovery email already sent");
        assertEquals("Recovery email sent to alex@customer.example.", ShadowToast.getTextOfLatestToast());
        assertNotNull(findText("Send another recovery email"));
        // The newest outbox entry is the recovery mail, since the sign-in code mail was queued
        // before it.
        JSONObject mail = stub.outbox.get(stub.outbox.size() - 1);
        assertEquals("alex@customer.example", mail.getString("to"));
        assertEquals("cart_recovery", mail.getString("kind"));
        // Reading the stub's record checks what was stored on the server side, apart from what the
        // screen shows.
        JSONObject cart = stub.find("carts", "id", "C-2041");
        assertEquals(1, cart.getInt("recoveryEmailsSent"));
        assertFalse(cart.getString("recoveryEmailSentAt").isEmpty());

        // AccountApi's own call reaches the same action.
        AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
        // A direct AccountApi call with no screen involved; the callback keeps the body, and
        // waitUntil spins the looper until it lands.
        activity.api().adminSendCartRecovery("C-2041", (body, error) -> reply.set(body));
        waitUntil(() -> reply.get() != null);
        // The cart object read earlier is checked again, so this passes only if the second send
        // raises the same stored counter from 1 to 2.
        assertEquals(2, cart.getInt("recoveryEmailsSent"));
    }

    @Test
    public void recoveryEmailSentWhileTheLinesLoadKeepsTheLines() throws Exception {
        startAsStaff("/admin/carts");
        waitForText(ALEX_ROW);
        // Holding the stub's monitor during the tap delays the lines reply; once the block ends,
        // the lines can arrive while the send below is in flight.
        synchronized (stub) {
            click(ALEX_ROW); // the stand-in holds the lines until the tap has painted
        }
        // The send is tapped before the lines are awaited, so its confirmation and the lines reply
        // may finish in either order.
        click("Send recovery email");
        waitForText("Oak plank flooring");
        clickInDialog("Send it");
        waitForText("Recovery email already sent");
        assertNotNull(findText("Oak plank flooring"));
        // The send reply must not replace lines already loaded with the no-lines message.
        assertNull(findText("This cart's lines are no longer stored."));
    }

    @Test
    public void anUnknownCartKeepsItsIdAndExplainsTheLines() throws Exception {
        // NOPE-1 has no cart in the stub, so the detail shows only the id and a not-on-file
        // message.
        startAsStaff("/admin/carts/NOPE-1");
        waitForText("That cart is not on file.");
        assertNotNull(findText("Guest cart NOPE-1"));
        // An unknown cart offers no recovery action.
        assertNull(findText("Send recovery email"));
    }

    @Test
    public void reviewsListAndRatingChipsFilterIt() throws Exception {
        // Fixing the date and the device zone makes the formatted date fixed; closeActivity puts
        // the previous zone back after the test.
        stub.find("reviews", "id", "R-86").put("createdAt", "2026-03-14");
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        startAsStaff("/admin/reviews");
        waitForText("Beautiful floor");
        assertNotNull(findText("Jordan Price  \u00b7  Mar 14, 2026  \u00b7  email"));
        assertNotNull(findText("3 reviews"));
        // The screen names the moderation actions it reports as not available.
        assertNotNull(findText("Not available: hide, approve"));
        // The 4-star chip narrows the list, and the count line turns singular at one.
        click("4 stars");
        waitForText("Solid nosing");
        assertNull(findText("Beautiful floor"));
        assertNotNull(findText("1 review"));
    }

    @Test
    public void deletingTheOnlyReviewEmptiesTheList() throws Exception {
        startAsStaff("/admin/reviews");
        waitForText("Beautiful floor");
        // Only R-86 is a 1-star review, so deleting it leaves the filtered list empty.
        click("1 star");
        waitForText("Arrived scratched");
        assertEquals("Review deleted.", delete("Arrived scratched"));
        waitForText("No 1-star reviews.");
        assertNull(stub.find("reviews", "id", "R-86"));
        // Three seeded reviews minus the deleted one leave two.
        assertEquals(2, stub.list("reviews").length());
    }

    @Test
    public void deletingAroundASecondPageRemovesOnlyThatRow() throws Exception {
        // Twenty 3-star reviews dated 11 to 30 days back (86400 seconds a day times 10 + i); with
        // the three seeded ones this makes the 23 counted below, one page of 20 plus three more.
        for (int i = 1; i <= 20; i++) {
            stub.list("reviews").put(new JSONObject().put("id", "X-" + i).put("rating", 3).put("title", "Older " + i)
                    .put("author", "Pat").put("createdAt", Instant.now().minusSeconds(86400L * (10 + i)).toString()));
        }
        startAsStaff("/admin/reviews");
        waitForText("Showing 20 of 23");
        // A row is removed from the first page before the second loads, so the kept list below
        // shows whether paging then skips or repeats a row.
        assertEquals("Review deleted.", delete("Solid nosing"));
        click("Show more reviews");
        waitForText("Older 20");
        assertEquals("Review deleted.", delete("Older 19"));
        // labelled matches exact text, unlike findText, which would also let "Older 1" match
        // "Older 19".
        assertNull(labelled(root(), "Older 19"));
        for (String kept : new String[] {"Beautiful floor", "Arrived scratched", "Older 1", "Older 17", "Older 18", "Older 20"}) {
            assertNotNull(kept, labelled(root(), kept));
        }
        assertNull(findText("Solid nosing"));
        // 23 reviews minus the two deletions leave 21.
        assertEquals(21, stub.list("reviews").length());

        // AccountApi's own call reaches the same action.
        AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
        // AccountApi's moderation call with the "delete" action, made without the screen; the stub
        // record must be gone afterwards.
        activity.api().adminModerateReview("X-1", "delete", (body, error) -> reply.set(body));
        waitUntil(() -> reply.get() != null);
        assertNull(stub.find("reviews", "id", "X-1"));
    }

    @Test
    public void aReviewAlreadyGoneStaysListedWithTheServerMessage() throws Exception {
        startAsStaff("/admin/reviews");
        waitForText("Beautiful floor");
        // This relies on the first stored review being "Beautiful floor", so the server side no
        // longer has the row the screen still lists.
        stub.list("reviews").remove(0);
        assertEquals("That review is no longer on file.", delete("Beautiful floor"));
        // After the refused delete the row stays, and its Delete button is left enabled for
        // another try.
        assertTrue(deleteButtonOf("Beautiful floor").isEnabled());
    }

    @Test
    public void liveCountsComeFromTheHitsAndPollEvery15sUntilLeft() throws Exception {
        startAsStaff("/admin/live");
        waitForText("People on the site now");
        // Seed hits: v-1 and v-2 within 3 min, v-3 within 5 min (4 views), v-4 and v-5 within
        // 30 min across six distinct minutes; the 50-minute-old hit has expired.
        assertTrue(screenText(), screenText().contains("People on the site now\n2\n"));
        // screenText writes each visible view on its own line, so "label\nvalue\n" matches only
        // when the value view directly follows its label.
        assertTrue(screenText().contains("Visitors, last 5 min\n3\n"));
        assertTrue(screenText().contains("Visitors, last 30 min\n5\n"));
        assertTrue(screenText().contains("Page views, last 5 min\n4\n"));
        assertTrue(screenText().contains("Active minutes\n6\n"));
        assertNotNull(findText("/products/oak-plank-flooring"));
        // /old belongs to the expired hit, so it must not be listed.
        assertNull(findText("/old"));

        // A fresh hit from a new visitor, which should raise the current count from 2 to 3 at the
        // next poll.
        stub.list("liveHits").put(new JSONObject().put("visitor", "v-9").put("path", "/checkout").put("at", Instant.now()));
        // Fourteen seconds stays just short of the fifteen-second poll, so the new path must not
        // show yet; one more second crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(findText("/checkout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForText("/checkout");
        assertTrue(screenText().contains("People on the site now\n3\n"));

        // Leaving the screen through Overview must stop the poll; isPolling is read statically
        // from the screen class.
        click("Overview");
        waitForText("Orders today");
        assertFalse(AdminLiveViewScreen.isPolling());
    }

    @Test
    public void aFailedPollKeepsTheLastReading() throws Exception {
        startAsStaff("/admin/live");
        waitForText("People on the site now");
        // Dropping the session token in the stub makes the next poll fail as an expired session.
        stub.dropToken(activity.api().session().token());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitForText("Your session expired. Please sign in again. Still trying every 15s.");
        // The failed poll shows its message but keeps the last counts on screen.
        assertTrue(screenText().contains("People on the site now\n2\n"));
    }

    /** Deletes the review with that title through its row and the confirm sheet; the toast. */
    private String delete(String title) throws Exception {
        // Counting toasts first lets the wait below notice a new toast even when its text equals
        // an earlier one.
        final int toasts = ShadowToast.shownToastCount();
        tap(deleteButtonOf(title));
        clickInDialog("Delete it");
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The Delete button in the review row whose title is given. */
    private Button deleteButtonOf(String title) {
        // Starts from the first non-input view holding the title and widens one parent at a time,
        // so the first exact "Delete" found lies in that row before any neighbouring row.
        View row = findText(title);
        View button = null;
        while (button == null && row.getParent() instanceof View) {
            row = (View) row.getParent();
            button = labelled(row, "Delete");
        }
        return (Button) button;
    }
}
