package ca.prilarex.mobile.account;

import org.json.JSONObject;

/**
 * One in-app notification row.
 *
 * <p>{@link #data} is a free-form blob; the well-known keys ({@code orderId},
 * {@code threadId}) are surfaced through {@link #orderId()} and
 * {@link #threadId()} so callers need not dig the JSON apart.
 */
public final class AppNotification {

    /** A status change on an order. */
    public static final String KIND_ORDER_STATUS = "order_status";
    /** An order was shipped. */
    public static final String KIND_ORDER_SHIPPED = "order_shipped";
    /** A reply in the support chat. */
    public static final String KIND_CHAT_REPLY = "chat_reply";
    /** A new order was placed. */
    public static final String KIND_NEW_ORDER = "new_order";
    /** A quote was updated. */
    public static final String KIND_QUOTE_UPDATE = "quote_update";
    /** General system message. */
    public static final String KIND_SYSTEM = "system";

    public final long id;
    public final String kind;
    public final String title;
    public final String body;
    /** Raw routing payload; never null (an empty object when the backend omits it). */
    public final JSONObject data;
    public final String createdAt;
    /** Empty until the row is marked read. */
    public final String readAt;

    public AppNotification(long id, String kind, String title, String body,
                           JSONObject data, String createdAt, String readAt) {
        this.id = id;
        this.kind = AccountJson.nz(kind);
        this.title = AccountJson.nz(title);
        this.body = AccountJson.nz(body);
        // The given object is kept, not copied, so later changes to it show through dataString.
        this.data = data == null ? new JSONObject() : data;
        this.createdAt = AccountJson.nz(createdAt);
        this.readAt = AccountJson.nz(readAt);
    }

    public static AppNotification fromJson(JSONObject object) {
        // A missing or unreadable id becomes 0. Timestamps accept either the camelCase or the
        // snake_case key.
        return new AppNotification(
            AccountJson.lng(object, "id"),
            AccountJson.str(object, "kind"),
            AccountJson.str(object, "title"),
            AccountJson.str(object, "body"),
            AccountJson.obj(object, "data"),
            AccountJson.first(object, "createdAt", "created_at"),
            AccountJson.first(object, "readAt", "read_at"));
    }

    public boolean isRead() {
        // Any non-empty readAt counts as read; its value is not parsed.
        return readAt.length() > 0;
    }

    public String createdAtDisplay() {
        // Falls back to the raw text when the timestamp cannot be parsed.
        return AccountJson.shortDateTime(createdAt);
    }

    /** The order this notification routes to, or "" when it is not order-scoped. */
    public String orderId() {
        return dataString("orderId");
    }

    /** The chat thread this notification routes to, or "" when it is not chat-scoped. */
    public String threadId() {
        return dataString("threadId");
    }

    public String dataString(String key) {
        // A numeric value in data comes back as its text form; a JSON null or a missing key gives
        // "".
        return AccountJson.str(data, key);
    }

    /** True for any of the order-scoped kinds (status, shipment, or new order). */
    public boolean isOrderKind() {
        // Kind matching is exact and case-sensitive. KIND_QUOTE_UPDATE and KIND_SYSTEM match
        // neither this nor isChatKind.
        return KIND_ORDER_STATUS.equals(kind) || KIND_ORDER_SHIPPED.equals(kind)
            || isNewOrderKind();
    }

    /** True specifically for a "a new order was placed" notification. */
    public boolean isNewOrderKind() {
        return KIND_NEW_ORDER.equals(kind);
    }

    public boolean isChatKind() {
        return KIND_CHAT_REPLY.equals(kind);
    }
}
