package ca.prilarex.mobile.account;

import org.json.JSONObject;

/**
 * One row from the chat inbox.
 *
 * <p>{@link #mode} is {@code "ai"} while the assistant answers and
 * {@code "agent"} once a human operator has taken the thread.
 */
public final class ChatThread {

    public static final String MODE_AI = "ai";
    public static final String MODE_AGENT = "agent";

    public final String id;
    public final String updatedAt;
    public final String lastPreview;
    public final String mode;
    public final String status;
    public final int unread;
    public final String email;

    public ChatThread(String id, String updatedAt, String lastPreview, String mode,
                      String status, int unread, String email) {
        this.id = AccountJson.nz(id);
        this.updatedAt = AccountJson.nz(updatedAt);
        this.lastPreview = AccountJson.nz(lastPreview);
        this.mode = AccountJson.nz(mode);
        this.status = AccountJson.nz(status);
        // Negative unread counts are clamped to 0, so hasUnread reports only positive counts.
        this.unread = Math.max(0, unread);
        this.email = AccountJson.nz(email);
    }

    public static ChatThread fromJson(JSONObject object) {
        // The id accepts id or threadId. The time falls back to the creation time when no update
        // time is present.
        return new ChatThread(
            AccountJson.first(object, "id", "threadId"),
            AccountJson.first(object, "updatedAt", "updated_at", "createdAt", "created_at"),
            AccountJson.first(object, "lastPreview", "preview", "lastMessage"),
            AccountJson.str(object, "mode"),
            AccountJson.str(object, "status"),
            AccountJson.i(object, "unread"),
            AccountJson.str(object, "email"));
    }

    public boolean isAgentMode() {
        return MODE_AGENT.equalsIgnoreCase(mode);
    }

    public boolean hasUnread() {
        return unread > 0;
    }

    /** Formatted timestamp, or "" when the backend omitted it. */
    public String updatedAtDisplay() {
        // Unparseable text is returned as sent rather than "".
        return AccountJson.shortDateTime(updatedAt);
    }

    /** Humanized status text. */
    public String statusText() {
        // Underscores and dashes become spaces and the first letter is capitalised, e.g.
        // "in_progress" becomes "In progress".
        return AccountJson.prettify(status);
    }
}
