/*
 * Exercises `AccountApi`'s customer calls and `AppSession`'s rules through real callbacks,
 * checking results against records read back from `stub`. Each test first calls `signedIn`, which
 * requests a code, takes it from `stub.outbox` and verifies it. `ok` and `failure` wrap `run`,
 * which blocks in `waitUntil` until the callback fires. A later `signedIn` switches the session
 * seen by an api obtained earlier, which the agent-thread test relies on.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.AppSession;
import ca.prilarex.mobile.account.ChatPollResult;
import ca.prilarex.mobile.account.ChatReply;
import ca.prilarex.mobile.account.ChatThread;
import ca.prilarex.mobile.account.NotificationPage;
import ca.prilarex.mobile.account.OrderDetail;
import ca.prilarex.mobile.account.OrderPage;
import ca.prilarex.mobile.account.Profile;
import ca.prilarex.mobile.account.QuoteItem;
import ca.prilarex.mobile.account.QuoteList;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** AccountApi's customer calls and AppSession's rules, against the stand-in. */
public class AccountCallsTest extends AppHarness {

    /**
     * Second customer, used to post on thread T-76.
     */
    private static final String SAM = "sam@customer.example";

    @Test
    public void meReturnsTheCustomersProfile() throws Exception {
        // The method reference hands the callback-taking call to `ok`, which waits and returns the
        // value.
        Profile me = ok(signedIn(CUSTOMER)::me);
        assertEquals("Alex Martin", me.displayName());
        assertEquals("12 Harbour St, Halifax, NS B3H 1A1", me.shippingSummary());
        // The profile's order count must equal this customer's orders in `stub`, as counted by
        // `mine`.
        assertEquals(mine("orders").size(), me.ordersCount);
        assertEquals(2, me.unreadNotifications);
    }

    @Test
    public void ordersArePagedNewestFirst() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        int total = mine("orders").size();
        // Page size 1 at offset 0: the page holds the newest order, "1042", and `hasMore` is true
        // because the total exceeds one.
        OrderPage first = ok(cb -> api.orders(1, 0, cb));
        assertEquals("1042", first.orders.get(0).id);
        assertEquals(total, first.total);
        assertTrue(first.hasMore);
        // Offset total-1 reads the last order; for a total of 3 that is offset 2, one order and no
        // more pages.
        OrderPage last = ok(cb -> api.orders(1, total - 1, cb));
        assertEquals(1, last.size());
        assertFalse(last.hasMore);
    }

    @Test
    public void orderDetailCarriesLinesMoneyAddressAndTimeline() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        JSONObject record = stub.find("orders", "id", "1040");
        OrderDetail order = ok(cb -> api.orderDetail("1040", cb));
        JSONArray lines = record.getJSONArray("lines");
        assertEquals(lines.length(), order.lines.size());
        assertEquals(lines.getJSONObject(0).getString("name"), order.lines.get(0).name);
        double sum = 0;
        // The subtotal must equal the sum of line totals to within 0.001.
        for (int i = 0; i < order.lines.size(); i++) sum += order.lines.get(i).lineTotal;
        assertEquals(sum, order.subtotal, 0.001);
        assertEquals(record.getDouble("total"), order.total, 0.001);
        assertEquals(record.getJSONObject("shippingAddress").getString("city"), order.shippingCity);
        assertEquals("shipped", order.timeline.get(order.timeline.size() - 1).status);
        assertTrue(order.hasTracking());
    }

    @Test
    public void anEmptyOrOtherCustomersOrderNumberIsRefused() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        // A blank number fails before any request, with a plain message; another customer's order
        // comes back as an `ApiException` with status 404.
        assertEquals("Missing order number.", failure((AccountApi.Callback<OrderDetail> cb) -> api.orderDetail("  ", cb)).getMessage());
        Exception other = failure((AccountApi.Callback<OrderDetail> cb) -> api.orderDetail("1041", cb));
        assertEquals(404, ((AccountApi.ApiException) other).status);
    }

    @Test
    public void quotesListTheCustomersQuotesAndCustomOrders() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        QuoteList list = ok(api::quotes);
        List<String> ids = new ArrayList<String>();
        for (QuoteItem quote : list.quotes) ids.add(quote.id);
        List<String> expected = new ArrayList<String>();
        for (JSONObject quote : mine("quotes")) expected.add(quote.getString("id"));
        // Q-301 must be listed and Q-300 must not; the count must match this customer's quotes in
        // `stub`.
        assertTrue(ids.contains("Q-301") && !ids.contains("Q-300"));
        assertEquals(expected.size(), ids.size());
        assertEquals(1, list.customOrders.size());
        assertEquals("CO-12", list.customOrders.get(0).id);
        assertEquals("$4,200.00", list.customOrders.get(0).estTotalDisplay());
    }

    @Test
    public void notificationsListNewestFirstWithTheUnreadCount() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        NotificationPage page = ok(cb -> api.notifications(20, cb));
        // Expected order is 502, 501, 503, which is not id order.
        assertEquals(Arrays.asList(502L, 501L, 503L), Arrays.asList(page.notifications.get(0).id,
                page.notifications.get(1).id, page.notifications.get(2).id));
        assertEquals(3, page.notifications.size());
        assertEquals("T-77", page.notifications.get(0).threadId());
        assertEquals("2", page.badgeLabel());
    }

    @Test
    public void markReadMarksTheGivenIdsOrAll() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        // A null inside the id list is accepted; only 502 is marked, so the unread count drops to
        // 1.
        int unread = ok(cb -> api.markRead(Arrays.asList(502L, null), false, cb));
        assertEquals(1, unread);
        assertFalse(stub.find("notifications", "id", "502").optString("readAt").isEmpty());
        assertTrue(stub.find("notifications", "id", "501").optString("readAt").isEmpty());
        // Marking all brings this customer's count to 0, yet record 504's `readAt` must stay
        // empty.
        unread = ok(cb -> api.markRead(null, true, cb));
        assertEquals(0, unread);
        assertTrue(stub.find("notifications", "id", "504").optString("readAt").isEmpty());
    }

    @Test
    public void chatThreadsListTheCustomersThreads() throws Exception {
        List<ChatThread> threads = ok(signedIn(CUSTOMER)::chatThreads);
        assertEquals(mine("chats").size(), threads.size());
        JSONArray messages = stub.find("chats", "id", "T-77").getJSONArray("messages");
        for (ChatThread thread : threads) {
            assertEquals(CUSTOMER, thread.email);
            if (!thread.id.equals("T-77")) continue;
            // The thread preview must be the content of the last message stored on T-77.
            assertEquals(messages.getJSONObject(messages.length() - 1).getString("content"), thread.lastPreview);
            assertFalse(thread.isAgentMode());
        }
    }

    @Test
    public void chatSendStoresTheMessageAndTheAssistantAnswersFromTheSeed() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        // A blank message fails before sending, with that exact text.
        assertEquals("Type a message first.", failure((AccountApi.Callback<ChatReply> cb) -> api.chatSend("T-77", " ", "", cb)).getMessage());
        ChatReply reply = ok(cb -> api.chatSend("T-77", "When will it deliver?", "", cb));
        // The assistant's answer must be the first reply seeded in `chatAnswers`.
        String canned = stub.db.getJSONArray("chatAnswers").getJSONObject(0).getString("reply");
        assertEquals(canned, reply.reply);
        JSONArray messages = stub.find("chats", "id", "T-77").getJSONArray("messages");
        // The customer's message is stored second to last and the reply last, its id equal to
        // `replyId`.
        assertEquals("When will it deliver?", messages.getJSONObject(messages.length() - 2).getString("content"));
        assertEquals(reply.replyId, messages.getJSONObject(messages.length() - 1).getLong("id"));
        // The session remembers the thread used last.
        assertEquals("T-77", api.session().chatThreadId());
    }

    @Test
    public void aNewThreadStartsWithoutAnIdAndAnAgentThreadPausesTheAssistant() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        // An empty thread id starts a new thread owned by the sender.
        ChatReply fresh = ok(cb -> api.chatSend("", "Hello there", "", cb));
        assertNotEquals("T-77", fresh.threadId);
        assertEquals(CUSTOMER, stub.find("chats", "id", fresh.threadId).getString("email"));
        assertTrue(fresh.hasReply());

        // Switches the shared session, so `api` now posts as SAM.
        signedIn(SAM);
        ChatReply paused = ok(cb -> api.chatSend("T-76", "Any news on my order?", "", cb));
        // A paused thread gets no assistant answer: the last stored message is still the
        // customer's.
        assertTrue(paused.paused);
        assertEquals("T-76", paused.threadId);
        JSONArray messages = stub.find("chats", "id", "T-76").getJSONArray("messages");
        assertEquals("customer", messages.getJSONObject(messages.length() - 1).getString("role"));
    }

    @Test
    public void chatPollReturnsOnlyMessagesAfterTheWatermark() throws Exception {
        JSONArray messages = stub.find("chats", "id", "T-77").getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        // The watermark is the last seeded message's time in epoch milliseconds, so only later
        // messages come back.
        long watermark = Instant.parse(last.getString("createdAt")).toEpochMilli();
        // A staff reply through the staff inbox's call, then the customer polls.
        AccountApi staff = signedIn(STAFF);
        ok((AccountApi.Callback<Boolean> cb) -> staff.adminChatReply("T-77", "A specialist here: yes, Halifax is two days.", cb));
        AccountApi api = signedIn(CUSTOMER);
        ChatPollResult poll = ok(cb -> api.chatPoll("T-77", watermark, cb));
        assertEquals(1, poll.messages.size());
        assertTrue(poll.messages.get(0).isAgent());
        // `lastId` is one past the seeded last id, so the staff reply took the next id.
        assertEquals(last.getLong("id") + 1, poll.lastId());
        // A blank thread id gives an empty result rather than a failure.
        assertTrue(ok((AccountApi.Callback<ChatPollResult> cb) -> api.chatPoll(" ", 0, cb)).isEmpty());
    }

    @Test
    public void theSessionIsStoredAndLapsesAtItsExpiry() throws Exception {
        AccountApi api = signedIn(CUSTOMER);
        AppSession session = api.session();
        assertEquals(CUSTOMER, session.email());
        assertFalse(session.isAdmin());
        assertTrue(session.expiresAt() > System.currentTimeMillis());
        // Re-storing the same token with an expiry 1 ms in the past makes the session lapse.
        session.store(session.token(), CUSTOMER, "customer", "", 0, System.currentTimeMillis() - 1);
        assertFalse(session.isSignedIn());
        // The lapsed session fails locally with the sign-in message, and its expiry then reads 0.
        assertEquals("Please sign in to continue.", failure(api::me).getMessage());
        assertEquals(0L, session.expiresAt());
    }

    @Test
    public void a403OnAnAdminPathRevokesAdminAndA401ClearsTheSession() throws Exception {
        AccountApi api = signedIn(STAFF);
        assertTrue(api.session().isAdmin());
        // Demoting the user in `stub` makes the next admin call answer 403.
        stub.find("users", "email", STAFF).put("role", "customer");
        assertEquals(403, ((AccountApi.ApiException) failure(api::adminSummary)).status);
        // The 403 removes admin rights but keeps the session signed in.
        assertFalse(api.session().isAdmin());
        assertTrue(api.session().isSignedIn());
        // Dropping the token makes the next call answer 401, which clears the session entirely.
        stub.dropToken(api.session().token());
        assertEquals(401, ((AccountApi.ApiException) failure(api::me)).status);
        assertFalse(api.session().isSignedIn());
    }

    @Test
    public void aDeviceTokenFromBeforeSignInIsSentAfterIt() throws Exception {
        AccountApi api = AccountApi.get(RuntimeEnvironment.getApplication());
        // Registration reports success before sign-in, yet `stub` stores no device until a session
        // exists.
        assertTrue(ok((AccountApi.Callback<Boolean> cb) -> api.registerDevice("fcm-early", cb)));
        assertEquals(0, stub.list("devices").length());
        signedIn(CUSTOMER);
        // Waits for the held token to be sent after sign-in, which empties the pending value.
        waitUntil(() -> api.session().pendingDeviceToken().isEmpty());
        assertEquals(CUSTOMER, stub.find("devices", "token", "fcm-early").getString("email"));
        assertEquals("fcm-early", api.session().deviceToken());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in through the stand-in's code flow: request a code, read it from the outbox, verify. */
    private AccountApi signedIn(String email) throws Exception {
        AccountApi api = AccountApi.get(RuntimeEnvironment.getApplication());
        ok((AccountApi.Callback<Boolean> cb) -> api.requestCode(email, cb));
        // The newest outbox entry holds the code for this request.
        String code = stub.outbox.get(stub.outbox.size() - 1).getString("code");
        ok((AccountApi.Callback<Boolean> cb) -> api.verifyCode(email, code, cb));
        return api;
    }

    /** The signed-in customer's records of a stand-in list. */
    private List<JSONObject> mine(String list) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // Keeps only records whose email is `CUSTOMER`; a record without one gives an empty string
        // and is left out.
        for (JSONObject record : stub.records(list)) if (CUSTOMER.equals(record.optString("email"))) out.add(record);
        return out;
    }

    /** Runs one call and waits for its callback; returns {value, error}. */
    private static <T> Object[] run(Consumer<AccountApi.Callback<T>> call) throws Exception {
        // Three slots: value, error and a done flag; the flag separates a callback that passed two
        // nulls from one that has not fired.
        final Object[] result = new Object[3];
        call.accept((value, error) -> {
            result[0] = value;
            result[1] = error;
            result[2] = Boolean.TRUE;
        });
        waitUntil(() -> result[2] != null);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T ok(Consumer<AccountApi.Callback<T>> call) throws Exception {
        Object[] result = run(call);
        // A failed call becomes an `AssertionError` that carries the original exception as its
        // cause.
        if (result[1] != null) throw new AssertionError("call failed", (Exception) result[1]);
        return (T) result[0];
    }

    private static <T> Exception failure(Consumer<AccountApi.Callback<T>> call) throws Exception {
        Object[] result = run(call);
        // A failure must come with a null value; the error is returned for the test to inspect.
        assertEquals(null, result[0]);
        return (Exception) result[1];
    }
}
