package ca.prilarex.mobile.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polled view of a chat thread: its messages, plus {@link #mode} (who
 * currently leads the thread) and {@link #status}.
 */
public final class ChatPollResult {

    public final List<ChatMessage> messages;
    /** {@code "agent"} while an operator leads the thread. */
    public final String mode;
    public final String status;
    public final String email;

    public ChatPollResult(List<ChatMessage> messages, String mode, String status, String email) {
        this.messages = Collections.unmodifiableList(
            messages == null ? new ArrayList<ChatMessage>() : new ArrayList<>(messages));
        this.mode = AccountJson.nz(mode);
        this.status = AccountJson.nz(status);
        this.email = AccountJson.nz(email);
    }

    public static ChatPollResult fromJson(JSONObject object) {
        List<ChatMessage> messages = new ArrayList<>();
        JSONArray list = AccountJson.arr(object, "messages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            // Non-object entries in messages are skipped.
            if (row != null) {
                messages.add(ChatMessage.fromJson(row));
            }
        }
        return new ChatPollResult(
            messages,
            AccountJson.str(object, "mode"),
            AccountJson.str(object, "status"),
            AccountJson.str(object, "email"));
    }

    public static ChatPollResult empty() {
        // A new instance per call, with all strings empty, so isAgentMode is false.
        return new ChatPollResult(new ArrayList<ChatMessage>(), "", "", "");
    }

    public boolean isEmpty() {
        // Only messages count; mode and status are ignored.
        return messages.isEmpty();
    }

    public boolean isAgentMode() {
        // Case-insensitive, so "Agent" also counts.
        return ChatThread.MODE_AGENT.equalsIgnoreCase(mode);
    }

    /**
     * Highest message id in this batch, or 0 when empty. Scans for the true
     * maximum rather than assuming any ordering of the messages.
     */
    public long lastId() {
        long max = 0L;
        for (ChatMessage message : messages) {
            // Ids of zero or below never raise the result above 0. Example: ids 7, 3, 9 give 9.
            if (message.id > max) {
                max = message.id;
            }
        }
        return max;
    }
}
