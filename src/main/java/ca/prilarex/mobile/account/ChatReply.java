package ca.prilarex.mobile.account;

import org.json.JSONObject;

/**
 * Result of a chat send.
 *
 * <p>An empty {@link #reply} means no answer was returned inline; a
 * {@link #paused} result is synthesized locally when an operator owns the
 * thread.
 */
public final class ChatReply {

    public final String threadId;
    /** The answer, or "" when none was returned. */
    public final String reply;
    /** Never negative. */
    public final long replyId;
    /** {@code "agent"} once an operator owns the thread. */
    public final String mode;
    public final String source;
    public final boolean degraded;
    public final boolean paused;

    public ChatReply(String threadId, String reply, long replyId, String mode,
                     String source, boolean degraded, boolean paused) {
        this.threadId = AccountJson.nz(threadId);
        this.reply = AccountJson.nz(reply);
        this.replyId = replyId;
        this.mode = AccountJson.nz(mode);
        this.source = AccountJson.nz(source);
        this.degraded = degraded;
        this.paused = paused;
    }

    public static ChatReply fromJson(JSONObject object) {
        // Both spellings are tried, and a zero under replyId falls through to reply_id. Negative
        // values are clamped to 0 below.
        long replyId = (long) AccountJson.firstDbl(object, "replyId", "reply_id");
        // fromJson never sets paused; only paused() does.
        return new ChatReply(
            AccountJson.first(object, "threadId", "thread_id"),
            AccountJson.str(object, "reply"),
            Math.max(0L, replyId),
            AccountJson.str(object, "mode"),
            AccountJson.str(object, "source"),
            AccountJson.bool(object, "degraded"),
            false);
    }

    /** Synthetic result for a send blocked because an operator owns the thread. */
    public static ChatReply paused(String threadId) {
        // Mode is agent and source is "paused", so isAgentMode is true and hasReply is false.
        return new ChatReply(threadId, "", 0L, ChatThread.MODE_AGENT, "paused", false, true);
    }

    public boolean hasReply() {
        return reply.length() > 0;
    }

    /** True when paused or when an operator leads the thread. */
    public boolean isAgentMode() {
        // paused is checked too, so the result stays in agent mode whatever the mode text.
        return paused || ChatThread.MODE_AGENT.equalsIgnoreCase(mode);
    }
}
