/*
 * Holds one chat message parsed from JSON. Missing fields become 0 or "" through the AccountJson
 * readers, and the role checks compare against the three constants ignoring case.
 */
package ca.prilarex.mobile.account;

import org.json.JSONObject;

/**
 * One turn in a support chat.
 *
 * <p>{@link #role} is one of {@code customer}, {@code ai}, or {@code agent}.
 */
public final class ChatMessage {

    public static final String ROLE_CUSTOMER = "customer";
    public static final String ROLE_AI = "ai";
    public static final String ROLE_AGENT = "agent";

    public final long id;
    public final String role;
    public final String content;
    public final String createdAt;

    public ChatMessage(long id, String role, String content, String createdAt) {
        this.id = id;
        this.role = AccountJson.nz(role);
        this.content = AccountJson.nz(content);
        this.createdAt = AccountJson.nz(createdAt);
    }

    public static ChatMessage fromJson(JSONObject object) {
        // The content comes from the first non-empty key among content, message and text. A
        // fractional id is truncated by lng.
        return new ChatMessage(
            AccountJson.lng(object, "id"),
            AccountJson.str(object, "role"),
            AccountJson.first(object, "content", "message", "text"),
            AccountJson.first(object, "createdAt", "created_at"));
    }

    /**
     * Because case is ignored, "Customer" matches. A role outside the three constants makes all
     * three checks false.
     */
    public boolean isCustomer() {
        return ROLE_CUSTOMER.equalsIgnoreCase(role);
    }

    public boolean isAi() {
        return ROLE_AI.equalsIgnoreCase(role);
    }

    public boolean isAgent() {
        return ROLE_AGENT.equalsIgnoreCase(role);
    }

    /** Formatted timestamp, or "" when the backend omitted it. */
    public String createdAtDisplay() {
        // A value that does not parse to a positive timestamp is returned trimmed and unchanged,
        // so an empty createdAt stays "".
        return AccountJson.shortDateTime(createdAt);
    }
}
