/*
 * Tests how push messages become notifications, how the device token is registered, how the two
 * channels are created and how the update check works. `push` builds a data-only `RemoteMessage`
 * from key/value pairs, hands it to a freshly created `PushService`, and diffs the notification
 * manager's list to return the one notification posted. `routeOf` reads the route extra saved in
 * that notification's content intent. The update test plays the download manager's part through
 * its shadow: `downloadFromPrompt` accepts the prompt and finds the new request id, then
 * `finishDownload` writes the file and broadcasts completion. Notification permission is granted
 * before each test.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ca.prilarex.mobile.net.PushService;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

/** Push messages become routed notifications, the device token, channels, update check. */
public class PushUpdateTest extends AppHarness {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The lowest download id not yet handed to a test. It starts at 0, and `downloadFromPrompt`
     * probes upward from it.
     */
    private long nextDownload;

    @Before
    public void allowNotifications() {
        // Granted before each test, so the service's posts are not refused for lack of the runtime
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void aNewOrderPushOpensTheStaffOrderThroughOnCreateAndARoutePushThroughOnNewIntent() throws Exception {
        startAsStaff(null);
        waitForText("Orders today");

        Notification order = push("kind", "new_order", "orderId", "1042", "title", "New order 1042", "body", "2 items");
        // A `new_order` message goes to the high-importance orders channel.
        assertEquals(PushService.ORDERS_CHANNEL_ID, order.getChannelId());
        assertEquals("New order 1042", order.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(order.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/admin/orders/1042", tap.getStringExtra(PushService.EXTRA_ROUTE));

        // The tap starts MainActivity afresh (onCreate): the staff order desk of 1042 shows.
        controller.pause().stop().destroy();
        // The activity is rebuilt with the tap's intent, so the route is handled at creation time.
        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        activity = controller.get();
        waitForText("Save order changes");
        assertNotNull(findText("$129.50"));
        assertNull(findText("Orders today"));

        // A route-only message with an empty body still posts, on the default channel.
        Notification route = push("route", "/admin", "title", "Daily summary", "body", "");
        assertEquals(PushService.CHANNEL_ID, route.getChannelId());
        // Delivered to the running activity, the same tap intent navigates through `onNewIntent`
        // instead.
        controller.newIntent(shadowOf(route.contentIntent).getSavedIntent());
        waitForText("Orders today");
    }

    @Test
    public void routesFollowTheDataAndAMessageWithoutTitleOrBodyPostsNothing() throws Exception {
        // Signed out (a customer device): a new order opens the customer's order page.
        Notification order = push("kind", "new_order", "orderId", "1042", "title", "Order placed");
        assertEquals(PushService.ORDERS_CHANNEL_ID, order.getChannelId());
        // Without a signed-in staff session, the order's route is the customer path
        // `/orders/<id>`.
        assertEquals("/orders/1042", routeOf(order));
        // A `threadId` with an empty `orderId` routes to chat; with no title given, the app's
        // default title is used.
        Notification chat = push("threadId", "T-77", "orderId", "", "body", "We replied");
        assertEquals(PushService.CHANNEL_ID, chat.getChannelId());
        assertEquals("Example Store", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/chat/T-77", routeOf(chat));
        // A message carrying neither an order nor a thread falls back to `DEFAULT_ROUTE`.
        assertEquals(PushService.DEFAULT_ROUTE, routeOf(push("title", "Hello")));

        int shown = shadowOf(notifications).getAllNotifications().size();
        // Data with neither a title nor a body must post nothing, which is checked by comparing
        // the counts before and after.
        service().onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("orderId", "1042").build());
        assertEquals(shown, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aNewTokenWaitsUntilSignInThenRegistersTheDevice() throws Exception {
        start(null);
        // A token arriving while signed out is kept as pending, and no device record is written
        // yet.
        service().onNewToken("fcm-token-1");
        idle();
        assertEquals(0, stub.list("devices").length());
        assertEquals("fcm-token-1", activity.api().session().pendingDeviceToken());

        signIn(STAFF);
        // Signing in registers the pending token and then clears it, so the empty value marks
        // completion.
        waitUntil(() -> activity.api().session().pendingDeviceToken().isEmpty());
        JSONArray devices = stub.list("devices");
        assertEquals(1, devices.length());
        assertEquals("fcm-token-1", devices.getJSONObject(0).getString("token"));
        assertEquals(STAFF, devices.getJSONObject(0).getString("email"));
    }

    @Test
    public void startCreatesBothChannelsAndStaysQuietWithoutFirebase() throws Exception {
        start(null);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                notifications.getNotificationChannel(PushService.CHANNEL_ID).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(PushService.ORDERS_CHANNEL_ID).getImportance());
        assertEquals(PushService.orderChimeUri(app),
                notifications.getNotificationChannel(PushService.ORDERS_CHANNEL_ID).getSound());
        signIn(STAFF);
        // With no token ever received, signing in leaves the pending token empty and writes no
        // device record.
        assertEquals("", activity.api().session().pendingDeviceToken());
        assertEquals(0, stub.list("devices").length());
    }

    @Test
    public void updateCheckPromptsDownloadsAndVerifiesTheApk() throws Exception {
        startAsStaff(null);
        waitForText("Orders today");
        // The silent check on start may have shown its own prompt; wait it out.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("prilarex-update-check")));
        // Runs the queued main-thread work so the prompt-tracking in `downloadFromPrompt` begins
        // from a settled state.
        idle();

        // A tampered file fails verification and the download is removed.
        long first = downloadFromPrompt();
        // Bytes that fail verification end in a toast and the removal of the download request,
        // leaving none queued.
        finishDownload(first, "tampered".getBytes());
        waitUntil(() -> "Update download failed verification and was removed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shadowDm().getRequestCount());

        // The stand-in's own bytes pass and go to the package installer.
        long second = downloadFromPrompt();
        // This reads the bytes from the download's own source URI, so the finished file matches
        // what the update check serves and passes verification.
        try (InputStream in = new URL(shadowOf(shadowDm().getRequest(second)).getUri().toString()).openStream()) {
            finishDownload(second, in.readAllBytes());
        }
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a `FileProvider` URI with this authority rather than a file path.
        assertEquals("ca.prilarex.mobile.fileprovider", install.getData().getAuthority());

        // Lowering the stub's `versionCode` to 1 leaves no newer build, so the check answers with
        // the latest-version toast.
        stub.db.getJSONObject("update").put("versionCode", 1);
        click("Check for updates");
        waitUntil(() -> "You're on the latest version.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------------ helpers

    private static PushService service() {
        // Each call builds and creates a new `PushService` instance, so no state carries over from
        // one delivery to the next.
        return Robolectric.buildService(PushService.class).create().get();
    }

    /** Delivers a data message (key, value, ...) and returns the notification it posted. */
    private Notification push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm");
        // Arguments are read in key/value pairs; an odd count makes the last key throw an
        // out-of-bounds error.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        service().onMessageReceived(message.build());
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Removing the earlier notifications leaves only those posted by this message, and exactly
        // one is required.
        posted.removeAll(before);
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static String routeOf(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(PushService.EXTRA_ROUTE);
    }

    private ShadowDownloadManager shadowDm() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Check for updates -> the prompt with the notes -> Update; returns the enqueued download's id. */
    private long downloadFromPrompt() throws Exception {
        // The previous dialog is remembered so the wait can spot a new prompt by identity.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click("Check for updates");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster order queue. Pick lists now print on one page.", shadowOf(prompt).getMessage());
        assertEquals("Update available — 1.1.0", shadowOf(prompt).getTitle());
        int queued = shadowDm().getRequestCount();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(queued + 1, shadowDm().getRequestCount());
        // Each accepted prompt adds exactly one request, so probing upward from `nextDownload`
        // finds the new id, and the next search starts just past it.
        long id = nextDownload;
        while (shadowDm().getRequest(id) == null) id++;
        nextDownload = id + 1;
        return id;
    }

    /** Plays DownloadManager's part: the file lands where the request asked, then the completion broadcast. */
    private void finishDownload(long id, byte[] bytes) throws Exception {
        // The parent folders are created first, since the destination may not exist yet.
        File file = new File(shadowOf(shadowDm().getRequest(id)).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // The completion broadcast carries the request id so the app's receiver can pick out the
        // matching download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }
}
