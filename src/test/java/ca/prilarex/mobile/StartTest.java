package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, sign-in, the section rail, sign-out and the overview tiles. */
public class StartTest extends AppHarness {

    @Test
    public void startShowsTheSignInFormWhenSignedOut() {
        start(null);
        assertNotNull(findText("Staff sign-in"));
        assertNotNull(findText("Send code"));
        assertNull(findText("Orders today"));
    }

    @Test
    public void staffSignInLandsOnTheOverview() throws Exception {
        start(null);
        signIn(STAFF);
        waitForText("Orders today");
        assertTrue(activity.api().session().isAdmin());
    }

    @Test
    public void emptyEmailAndWrongCodeShowTheirMessages() throws Exception {
        start(null);
        click("Send code");
        waitForText("Enter your email address.");

        type("Email", STAFF);
        type("6-digit code", "000000");
        click("Sign in");
        waitForText("That code is not right or has expired.");
        assertFalse(activity.api().session().isSignedIn());
    }

    @Test
    public void aSectionPillOpensItsScreenAndRenavigatingRebuilds() throws Exception {
        startAsStaff("/admin");
        waitForText("Orders today");
        click("Quotes");
        waitForText("Contacted");
        assertNull(findText("Orders today"));
        int token = activity.routeToken();
        activity.navigate("/admin/quotes");
        assertNotEquals(token, activity.routeToken());
        assertFalse(activity.routeStillMounted(token));
        waitForText("Contacted");
    }

    @Test
    public void signOutReturnsToTheFormAndClearsTheSession() throws Exception {
        startAsStaff("/admin");
        waitForText("Orders today");
        click("Sign out");
        waitForText("Staff sign-in");
        assertFalse(activity.api().session().isSignedIn());
    }

    @Test
    public void overviewTilesShowTheStandInNumbers() throws Exception {
        startAsStaff("/admin");
        waitForText("Orders today");
        // Seed: orders 1042 and 1041 today (129.50 + 58.00), both awaiting fulfilment; quotes
        // open; one thread unread; 30 days add 1040 (240.00).
        assertEquals("2", valueUnder("Orders today"));
        assertEquals("2", valueUnder("Awaiting fulfilment"));
        assertEquals("2", valueUnder("Open quotes"));
        assertEquals("1", valueUnder("Unread chats"));
        assertTrue(valueUnder("Revenue today").contains("187.50"));
        assertTrue(valueUnder("Revenue 30 days").contains("427.50"));
    }

    @Test
    public void refreshRerunsTheOverviewLoadAndLeavingDropsIt() throws Exception {
        startAsStaff("/admin");
        waitForText("Orders today");
        stub.list("orders").put(new org.json.JSONObject().put("id", "1043").put("status", "paid")
                .put("total", 10).put("createdAt", java.time.Instant.now().toString()));
        click("Refresh");
        waitUntil(() -> "3".equals(valueUnder("Orders today")));
        click("Orders");
        assertNull(findText("Refresh"));
    }

    @Test
    public void customerRoutesOpenOnTheStorefrontWeb() {
        start("/orders/1042");
        android.content.Intent web = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://storefront.example/orders/1042", web.getDataString());
        assertNotNull(findText("Staff sign-in"));
    }
}
