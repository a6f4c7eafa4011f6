/*
 * Exercises the staff quote queue, chat inbox and custom-order queue end to end through the
 * harness. Each test opens an admin route signed in as staff, waits for seeded text, acts by
 * clicking and typing, then checks both the screen and the records the stub holds through
 * stub.find and stub.list. Screen order is judged from character positions in screenText. Activity
 * checks read index 0 of the stub's activity list, so they expect the newest entry at the front.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import ca.prilarex.mobile.net.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The quote queue, the staff chat inbox and the custom-order queue. */
public class QuotesChatsTest extends AppHarness {

    // ------------------------------------------------------------------ quotes

    @Test
    public void quoteListFiltersByStatusChip() throws Exception {
        // Waiting for one seeded row first means the list has loaded before the findText checks
        // for the other rows run.
        startAsStaff("/admin/quotes");
        waitForText("Cedar deck boards");
        assertNotNull(findText("Oak stair treads"));
        assertNotNull(findText("Note · Sent trade pricing"));
        // Waiting for a Won row before the assertNull checks keeps them from running against the
        // list still on screen from before the click.
        click("Won");
        waitForText("Pine shiplap");
        assertNull(findText("Cedar deck boards"));
        assertNull(findText("Oak stair treads"));
    }

    @Test
    public void aQuoteOpensFromItsRowAndFromADeepLink() throws Exception {
        startAsStaff("/admin/quotes");
        waitForText("Oak stair treads");
        click("Oak stair treads");
        waitForText("Trade price for 14 treads, 42 inches wide.");
        assertNotNull(findText("Lee Renovations"));
        assertNotNull(findText("$1,899.50"));

        // The second half routes the already running activity with a new intent that carries the
        // path in PushService.EXTRA_ROUTE, so the detail of Q-301 must replace the open quote
        // without a fresh start.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(PushService.EXTRA_ROUTE, "/admin/quotes/Q-301"));
        waitForText("Enough boards for a 12 by 16 foot deck, delivered to Halifax.");
        assertNotNull(findText("Pending"));
        assertNotNull(findText("Save quote changes"));
    }

    @Test
    public void savingAQuoteStoresStatusTotalAndNotes() throws Exception {
        startAsStaff("/admin/quotes/Q-301");
        waitForText("Save quote changes");
        click("Quoted");
        // The typed 2450.5 is expected back on screen as $2,450.50, with two decimals and a
        // thousands separator.
        type("Quoted total, e.g. 1899.00", "2450.5");
        type("Only the team sees this", "Called back with the delivery price");
        click("Save quote changes");
        // waitUntil polls the latest toast, so the test goes on only once the save has reported
        // success.
        waitUntil(() -> "Quote updated.".equals(ShadowToast.getTextOfLatestToast()));
        waitForText("Note · Called back with the delivery price");
        assertNotNull(findText("$2,450.50"));
        // The stored record must hold all three edits, with the status as the lowercase code
        // quoted while the chip reads Quoted.
        JSONObject quote = stub.find("quotes", "id", "Q-301");
        assertEquals("quoted", quote.getString("status"));
        assertEquals(2450.5, quote.getDouble("quotedTotal"), 0.001);
        assertEquals("Called back with the delivery price", quote.getString("notes"));
        // Index 0 is the newest activity entry, which must point at the saved quote.
        assertEquals("Q-301", stub.list("activity").getJSONObject(0).getString("entityId"));
    }

    @Test
    public void aQuotedTotalThatIsNotANumberIsRefused() throws Exception {
        startAsStaff("/admin/quotes/Q-300");
        waitForText("Save quote changes");
        // A lone decimal point is text but not a number, so the save is expected to fail with the
        // generic toast.
        type("Quoted total, e.g. 1899.00", ".");
        click("Save quote changes");
        waitUntil(() -> "That change did not save. Try again.".equals(ShadowToast.getTextOfLatestToast()));
        // 1899.5 is Q-300's stored total before the attempt, so an unchanged value shows nothing
        // was written.
        assertEquals(1899.5, stub.find("quotes", "id", "Q-300").getDouble("quotedTotal"), 0.001);
    }

    // ------------------------------------------------------------------ chats

    @Test
    public void chatInboxListsThreadsNewestFirst() throws Exception {
        startAsStaff("/admin/chats");
        waitForText("alex@customer.example");
        // screenText gives all visible text in one string, so indexOf positions give the order in
        // which rows appear. alex is waited for and so is not -1, while a missing sam gives -1 and
        // fails the comparison.
        String screen = screenText();
        assertTrue(screen.indexOf("alex@customer.example") < screen.indexOf("sam@customer.example"));
        assertNotNull(findText("How long does delivery take?"));
        assertNotNull(findText("2 new"));
        assertNotNull(findText("Agent"));
    }

    @Test
    public void aThreadShowsItsBubblesOldestFirstScrolledToTheNewest() throws Exception {
        startAsStaff("/admin/chats");
        waitForText("alex@customer.example");
        click("alex@customer.example");
        waitForText("How long does delivery take?");
        String screen = screenText();
        // The three bubbles must appear in the order they were sent, each one's position lower
        // than the next.
        assertTrue(screen.indexOf("Do you ship to Halifax?") < screen.indexOf("Yes, we ship across Canada.")
                && screen.indexOf("Yes, we ship across Canada.") < screen.indexOf("How long does delivery take?"));
        assertNotNull(findText("Customer · "));
        assertNotNull(findText("Assistant · "));
        // The thread is expected to be scrolled to the newest bubble. A scrollY above 0 shows it
        // moved, and canScrollVertically(1) being false shows no room is left below.
        final ScrollView scroll = scrollView(root());
        waitUntil(() -> scroll.getScrollY() > 0 && !scroll.canScrollVertically(1));
    }

    @Test
    public void aReplyIsStoredAsAnAgentMessageAndShows() throws Exception {
        startAsStaff("/admin/chats/T-77");
        waitForText("Do you ship to Halifax?");
        type("Reply as a specialist...", "Three to five business days.");
        click("Send reply");
        waitForText("Three to five business days.");
        // Staff replies are labelled Team on screen, while the stub stores their role as agent.
        assertNotNull(findText("Team · "));
        JSONArray messages = stub.find("chats", "id", "T-77").getJSONArray("messages");
        // The reply must be the last message, appended after the seeded ones.
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        assertEquals("agent", last.getString("role"));
        assertEquals("Three to five business days.", last.getString("content"));
        // The activity entry records the action code chat_replied.
        assertEquals("chat_replied", stub.list("activity").getJSONObject(0).getString("action"));
    }

    @Test
    public void aThreadIsHandedToASpecialistAndBack() throws Exception {
        startAsStaff("/admin/chats/T-77");
        waitForText("The assistant is answering this conversation.");
        // The mode chips switch the stored mode between agent and ai, and the banner text follows
        // each switch.
        click("Specialist");
        waitForText("A specialist is handling this conversation.");
        assertEquals("agent", stub.find("chats", "id", "T-77").getString("mode"));
        click("AI assistant");
        waitForText("The assistant is answering this conversation.");
        assertEquals("ai", stub.find("chats", "id", "T-77").getString("mode"));
    }

    @Test
    public void aThreadIsResolvedAfterConfirmingAndReopened() throws Exception {
        startAsStaff("/admin/chats/T-77");
        waitForText("Mark resolved");
        // The first click opens a confirmation dialog whose button has the same label, and only
        // the dialog click resolves the thread.
        click("Mark resolved");
        clickInDialog("Mark resolved");
        waitForText("Reopen conversation");
        assertNotNull(findText("Resolved"));
        // Resolving stores the status closed and reopening stores open.
        assertEquals("closed", stub.find("chats", "id", "T-77").getString("status"));
        click("Reopen conversation");
        waitForText("Mark resolved");
        assertEquals("open", stub.find("chats", "id", "T-77").getString("status"));
    }

    @Test
    public void aBlankReplySendsNothingAndAnUnknownThreadSaysSo() throws Exception {
        startAsStaff("/admin/chats/T-77");
        waitForText("Do you ship to Halifax?");
        click("Send reply");
        // idle lets any request the click started run to its end. An unchanged count of 3 then
        // shows that nothing was sent, not just that nothing had arrived yet.
        idle();
        assertEquals(3, stub.find("chats", "id", "T-77").getJSONArray("messages").length());

        // T-404 is not among the stub's chats, so the route shows the not-found text instead of a
        // thread.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(PushService.EXTRA_ROUTE, "/admin/chats/T-404"));
        waitForText("That conversation is not in the inbox.");
    }

    // ------------------------------------------------------------------ custom orders

    @Test
    public void customOrderQueueSearchesAndFiltersByStatus() throws Exception {
        startAsStaff("/admin/custom-orders");
        waitForText("3 custom orders");
        assertNotNull(findText("Custom order CO-12  ·  Custom staircase"));
        // Searching for sam narrows the three orders to two and drops CO-12.
        type("Search name, email or reference", "sam");
        click("Search");
        waitForText("2 custom orders");
        assertNull(findText("Custom order CO-12"));
        // The status chip applies on top of the search, so the two orders narrow to one, CO-10,
        // and the count text turns singular.
        click("In production");
        waitForText("1 custom order");
        assertNotNull(findText("Custom order CO-10"));
        assertNull(findText("Custom order CO-11"));
    }

    @Test
    public void aCustomOrderOpensWithItsSpecAndCustomer() throws Exception {
        startAsStaff("/admin/custom-orders");
        waitForText("Custom order CO-12");
        tap(findText("Custom order CO-12"));
        waitForText("Open risers if possible.");
        // CO-12 has an estimated total of 4200 but no quoted total yet, hence $4,200.00 shown
        // beside Not quoted.
        assertNotNull(findText("White oak"));
        assertNotNull(findText("Railing"));
        assertNotNull(findText("902-555-0142"));
        assertNotNull(findText("$4,200.00"));
        assertNotNull(findText("Not quoted"));
    }

    @Test
    public void savingACustomOrderPatchesOnlyStatusAndQuotedTotal() throws Exception {
        startAsStaff("/admin/custom-orders/CO-12");
        waitForText("Save custom order");
        click("Quoted");
        type("Quoted total (CAD)", "4350");
        click("Save custom order");
        waitUntil(() -> "Custom order updated.".equals(ShadowToast.getTextOfLatestToast()));
        waitForText("Quoted $4,350.00");
        // estTotal and the spec's wood must keep their seeded values, which shows the save changed
        // only status and quotedTotal.
        JSONObject order = stub.find("customOrders", "id", "CO-12");
        assertEquals("quoted", order.getString("status"));
        assertEquals(4350.0, order.getDouble("quotedTotal"), 0.001);
        assertEquals(4200.0, order.getDouble("estTotal"), 0.001);
        assertEquals("White oak", order.getJSONObject("spec").getString("wood"));
        assertEquals("CO-12", stub.list("activity").getJSONObject(0).getString("entityId"));
    }

    @Test
    public void savingACustomOrderWithNothingChangedSaysSo() throws Exception {
        startAsStaff("/admin/custom-orders/CO-11");
        waitForText("Save custom order");
        // The entry count is read before the save so the test can show that a save with nothing
        // changed logs no activity.
        int entries = stub.list("activity").length();
        click("Save custom order");
        waitUntil(() -> "Nothing changed. Pick a different status or type a new quoted total."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(entries, stub.list("activity").length());
    }

    // ------------------------------------------------------------------ helpers

    private static ScrollView scrollView(View view) {
        // Depth-first search that returns the first ScrollView met in preorder, or null when the
        // tree holds none. A ScrollView is returned without its children being searched.
        if (view instanceof ScrollView) return (ScrollView) view;
        // A view that is not a ViewGroup has no children to search.
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ScrollView found = scrollView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
