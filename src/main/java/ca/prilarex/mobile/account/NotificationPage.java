package ca.prilarex.mobile.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NotificationPage is one fetch of the customer's notification history, with the
 * unread count reported alongside it. Immutable.
 */
public final class NotificationPage {

    /** Notifications in the order received, never null. */
    public final List<AppNotification> notifications;

    /** Unread count as reported by the response, never negative. */
    public final int unread;

    /**
     * Takes a copy of the caller's list, so changing that list later does not alter this page. A
     * null list becomes an empty one.
     */
    public NotificationPage(List<AppNotification> notifications, int unread) {
        this.notifications = Collections.unmodifiableList(notifications == null
                ? new ArrayList<AppNotification>()
                : new ArrayList<>(notifications));
        // Clamps a negative count to 0, so badgeLabel never has to handle values below zero.
        this.unread = Math.max(0, unread);
    }

    /** Parse a notifications response. Skips malformed entries. */
    public static NotificationPage fromJson(JSONObject p) {
        List<AppNotification> list = new ArrayList<>();
        JSONArray rows = AccountJson.arr(p, "notifications");
        // Entries that are not JSON objects are skipped, so the list can be shorter than the
        // response array.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o != null) {
                list.add(AppNotification.fromJson(o));
            }
        }
        // The unread count is taken from the response as given, not counted from the parsed list.
        return new NotificationPage(list, AccountJson.i(p, "unread"));
    }

    /** True when there is nothing at all to show. */
    public boolean isEmpty() {
        return notifications.isEmpty();
    }

    /**
     * Badge-friendly unread label: empty when zero, "N" for small counts, "9+" for
     * anything above nine.
     */
    public String badgeLabel() {
        // Examples: 0 gives "", 3 gives "3", 12 gives "9+".
        if (unread <= 0) {
            return "";
        }
        if (unread > 9) {
            return "9+";
        }
        return Integer.toString(unread);
    }
}
