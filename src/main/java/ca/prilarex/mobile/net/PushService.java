package ca.prilarex.mobile.net;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ca.prilarex.mobile.MainActivity;
import ca.prilarex.mobile.R;
import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.AppSession;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives FCM messages and posts them as notifications.
 *
 * The route (which screen a tap opens) is decided on-device: an orderId opens
 * "/orders/<id>", or "/admin/orders/<id>" for a new order when this device holds a
 * staff session, so a customer is never deep-linked into /admin.
 *
 * Every entry point swallows Throwable: a device without Google Play services, a failed
 * token fetch or a missing Firebase setup must never crash the app.
 */
public class PushService extends FirebaseMessagingService {

    /** Channel for new-order alerts, with the order chime attached. */
    public static final String ORDERS_CHANNEL_ID = "prilarex_orders";
    public static final String ORDERS_CHANNEL_NAME = "New orders";
    private static final String ORDERS_CHANNEL_DESCRIPTION =
            "A cash-register chime the moment a customer places an order. Staff accounts only.";

    /** Data "kind" value that marks a freshly placed order. */
    public static final String KIND_NEW_ORDER = "new_order";

    /**
     * On API 26+ the system keeps channels by id. A new id creates a second channel and leaves the
     * old one, with its user settings, in place.
     */
    public static final String CHANNEL_ID = "prilarex_updates";
    public static final String CHANNEL_NAME = "Order & chat updates";
    private static final String CHANNEL_DESCRIPTION =
            "Order status, shipping updates and replies from the Example Store team.";

    /** Intent extra carrying the route to open on launch. */
    public static final String EXTRA_ROUTE = "route";

    /** Where a tap goes when the push carries no orderId, threadId or route. */
    public static final String DEFAULT_ROUTE = "/notifications";

    /** Title used when the message carries none. */
    private static final String DEFAULT_TITLE = "Example Store";

    /** Notification-id floor for route-keyed ids — carved clear of the low ints the
     *  monotonic sequence hands to un-keyed alerts, so the two namespaces cannot touch. */
    private static final int ROUTE_ID_FLOOR = 0x40000000;

    /** Monotonic id for un-keyed alerts: every one shows. Seeded from the clock so ids
     *  stay sane across process death without ever being persisted. */
    private static final AtomicInteger SEQUENCE =
            new AtomicInteger((int) (System.currentTimeMillis() % 100_000));

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created when the service starts, so they already exist for the first
        // message.
        ensureChannel(getApplicationContext());
    }

    /** FCM rotated (or first-issued) this device's token. Re-bind it under the account so
     *  a freshly registered device is reachable without waiting for the next app open. */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        registerToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message is dropped before any field is read.
        if (message == null) return;
        try {
            Map<String, String> data = message.getData();

            // Title and body come from the notification block when present.
            String nTitle = "";
            String nBody = "";
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                nTitle = trimmed(notification.getTitle());
                nBody = trimmed(notification.getBody());
            }
            // Otherwise fall back to title/body in the data payload.
            if (nTitle.length() == 0) nTitle = valueOf(data, "title");
            if (nBody.length() == 0) nBody = valueOf(data, "body");
            // A message with neither title nor body posts nothing. This includes a data-only
            // message that lacks those keys.
            if (nTitle.length() != 0 || nBody.length() != 0) {
                // The store name stands in when only a body arrived. An empty body is passed
                // through as is.
                String title = nTitle.length() == 0 ? DEFAULT_TITLE : nTitle;
                Context context = getApplicationContext();
                // Loudness depends only on the kind. The staff-session check applies to the route
                // alone, so a new_order push on a customer device still uses the orders channel
                // but opens /orders/<id>.
                boolean loud = KIND_NEW_ORDER.equals(valueOf(data, "kind"));
                show(context, title, nBody, routeFor(context, data), loud);
            }
        } catch (Throwable ignored) {
            // Never let a payload surprise propagate.
        }
    }

    /**
     * True only when the Firebase classes are present and a FirebaseApp exists for this
     * process.
     */
    public static boolean isPushAvailable(Context context) {
        if (context == null) return false;
        try {
            // Confirm the Firebase classes exist before touching them.
            Class.forName("com.google.firebase.FirebaseApp");
            Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            return Fcm.hasDefaultApp(context.getApplicationContext());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Fetch this process's FCM token and bind it to the account (no-op when push is
     * unavailable).
     */
    public static void syncTokenIfAvailable(Context context) {
        if (context == null) return;
        try {
            Context app = context.getApplicationContext();
            // FirebaseMessaging.getInstance() fails when no default FirebaseApp is initialised, so
            // availability is checked first.
            if (!isPushAvailable(app)) return;
            Fcm.requestToken(app);
        } catch (Throwable ignored) {
            // Non-fatal: the device simply cannot hold a token right now.
        }
    }

    /**
     * Create both the updates channel and the new-orders channel (idempotent — safe to
     * call on every launch). The orders channel has high importance with the bundled
     * cash-register chime attached. Channels only exist on API 26+.
     */
    public static void ensureChannel(Context context) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            Context app = context.getApplicationContext();
            NotificationManager manager =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // Status/chat updates: default importance.
            NotificationChannel updates =
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            updates.setDescription(CHANNEL_DESCRIPTION);
            updates.setShowBadge(true);
            updates.enableLights(true);
            updates.setLightColor(ContextCompat.getColor(app, R.color.notification_accent));
            manager.createNotificationChannel(updates);

            // New orders: high importance, vibration and the order chime.
            NotificationChannel orders =
                    new NotificationChannel(ORDERS_CHANNEL_ID, ORDERS_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_HIGH);
            orders.setDescription(ORDERS_CHANNEL_DESCRIPTION);
            orders.setShowBadge(true);
            orders.enableLights(true);
            orders.setLightColor(ContextCompat.getColor(app, R.color.notification_accent));
            orders.enableVibration(true);
            orders.setSound(
                    orderChimeUri(app),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            // Once a channel exists, creating it again only updates its name and description.
            // Importance, sound and vibration keep their first values, so changing them here
            // reaches only installs that never had this channel id.
            manager.createNotificationChannel(orders);
        } catch (Throwable ignored) {
            // Channel creation is best-effort.
        }
    }

    /** Bundled cash-register chime (res/raw/order_chime), or null if resolution failed. */
    public static Uri orderChimeUri(Context context) {
        if (context == null) return null;
        try {
            return Uri.parse(
                    "android.resource://" + context.getPackageName() + "/" + R.raw.order_chime);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolve the tap route from the message data.
     *
     * Priority order:
     *  1. orderId  — staff get the admin orders console for it only from a new_order
     *     kind, and only while this device holds a staff session; everyone else gets
     *     their own order page.
     *  2. threadId — a chat reply deep-links to its conversation.
     *  3. route    — used as sent.
     *  4. default  — Notifications.
     */
    private static String routeFor(Context context, Map<String, String> data) {
        String orderId = valueOf(data, "orderId");
        if (orderId.length() > 0) {
            // Both conditions are required. An orderId alone, or a staff session on a push of
            // another kind, opens the customer order page.
            boolean staffOrder = KIND_NEW_ORDER.equals(valueOf(data, "kind")) && isStaff(context);
            return staffOrder ? "/admin/orders/" + orderId : "/orders/" + orderId;
        }
        String thread = valueOf(data, "threadId");
        if (thread.length() > 0) return "/chat/" + thread;
        String hinted = valueOf(data, "route");
        // Any non-empty route value is returned as sent, after trimming, with no check of its
        // form.
        if (hinted.length() > 0) return hinted;
        return DEFAULT_ROUTE;
    }

    /** Does this device hold a staff-tier session? Never throws. */
    private static boolean isStaff(Context context) {
        try {
            return AppSession.get(context).isAdmin();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Post one notification, never throwing. staffChime selects the new-orders channel
     *  and its chime; everything else goes to the updates channel. */
    private static void show(Context context, String title, String body, String route, boolean staffChime) {
        try {
            if (context == null) return;
            if (!notificationsAllowed(context)) return;
            // On API 26+ a post to a channel id that does not exist shows nothing. The channels
            // are therefore made sure of here as well as in onCreate.
            ensureChannel(context);

            Intent launch = new Intent(context, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity, so the route is handled
            // by that instance.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtra(EXTRA_ROUTE, route);
            int id = notificationId(route);
            // The notification id is also the request code. Intents that differ only in extras
            // match the same PendingIntent, so without distinct codes every alert would open the
            // route of whichever was posted last. FLAG_UPDATE_CURRENT refreshes the extra when the
            // same route repeats.
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    id,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The explicit sound/defaults cover devices without channels; where channels
            // exist their settings win.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context, staffChime ? ORDERS_CHANNEL_ID : CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_prilarex)
                    .setColor(ContextCompat.getColor(context, R.color.notification_accent))
                    .setContentTitle(title)
                    .setContentText(body)
                    // Expand long order lines; harmless for short ones.
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    // EVENT for chime traffic, MESSAGE for the rest.
                    .setCategory(staffChime ? NotificationCompat.CATEGORY_EVENT : NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(staffChime ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pending);
            if (staffChime) {
                // DEFAULT_SOUND is left out of the defaults on this branch because it would
                // replace the chime set here. On API 26+ the channel's sound is used instead.
                builder.setSound(orderChimeUri(context), AudioManager.STREAM_NOTIFICATION);
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
            }

            // Posting again with an id that is already showing replaces that notification.
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (Throwable ignored) {
            // Permission denied / notifications blocked: silently drop.
        }
    }

    /**
     * True when we are allowed to actually post. On API 33+ the runtime POST_NOTIFICATIONS
     * permission must be granted too; check it rather than relying on notify() failing.
     * Never throws.
     */
    private static boolean notificationsAllowed(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Throwable t) {
            // If the check itself fails, the post is attempted anyway, and a refusal from notify()
            // is caught in show().
            return true;
        }
    }

    /**
     * Stable id for a route, so repeat alerts for the same thing replace in place
     * instead of stacking, and different conversations / orders never collide. An
     * empty route or the generic /notifications landing gets a fresh sequence id so
     * every such alert shows, and every route-keyed id is forced past ROUTE_ID_FLOOR
     * so it can never land on a sequence id.
     */
    private static int notificationId(String route) {
        // Sequence ids are masked to 0x3FFFFFFF, so they stay below ROUTE_ID_FLOOR even after the
        // counter wraps past Integer.MAX_VALUE into negatives.
        if (route == null || route.length() == 0 || DEFAULT_ROUTE.equals(route)) {
            // Un-keyed: every alert must show, so each gets a new id.
            return SEQUENCE.incrementAndGet() & 0x3FFFFFFF;
        }
        // The hash is masked to its low 30 bits, so a negative hash becomes non-negative, and
        // OR-ing in ROUTE_ID_FLOOR puts every keyed id in 0x40000000..0x7FFFFFFF. A hash of -1
        // (0xFFFFFFFF) masks to 0x3FFFFFFF and becomes 0x7FFFFFFF.
        int keyed = route.hashCode() & 0x3FFFFFFF;
        return ROUTE_ID_FLOOR | keyed;
    }

    /** Bind a now-current FCM token to the account. */
    private static void registerToken(Context context, String token) {
        if (context == null) return;
        String t = trimmed(token);
        // Blank or null tokens are never sent to the account.
        if (t.length() == 0) return;
        try {
            AccountApi.get(context.getApplicationContext()).registerDevice(t, new AccountApi.Callback<Boolean>() {
                @Override
                public void onResult(Boolean value, Exception error) {
                    // Result is not needed.
                }
            });
        } catch (Throwable ignored) {
            // Best-effort; never crash the service over it.
        }
    }

    /** Firebase calls kept in a nested class, reached only after
     *  {@link #isPushAvailable} has confirmed the Firebase classes exist. */
    private static final class Fcm {
        static boolean hasDefaultApp(Context context) {
            try {
                // Only a non-empty app list counts. Null or empty means Firebase was never
                // initialised in this process.
                List<FirebaseApp> apps = FirebaseApp.getApps(context);
                return apps != null && !apps.isEmpty();
            } catch (Throwable t) {
                return false;
            }
        }

        /** Ask FCM for the current token and register it. Never throws. */
        static void requestToken(final Context app) {
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                try {
                                    // Token unavailable this launch: stay silent; a later
                                    // rotation still arrives via onNewToken.
                                    if (task != null && task.isSuccessful()) {
                                        registerToken(app, task.getResult());
                                    }
                                } catch (Throwable ignored) {
                                    // Never let the completion callback throw.
                                }
                            }
                        });
            } catch (Throwable ignored) {
                // FirebaseMessaging unavailable: no token this time.
            }
        }
    }

    /** Read a trimmed value from an FCM data map, returning "" for a missing key (never null). */
    private static String valueOf(Map<String, String> data, String key) {
        if (data == null) return "";
        try {
            // Missing keys and null values both come back as "".
            return trimmed(data.get(key));
        } catch (Throwable t) {
            return "";
        }
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }
}
