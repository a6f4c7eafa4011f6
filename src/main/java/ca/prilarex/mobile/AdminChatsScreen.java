/*
 * Builds the admin chat screens: with no thread id it lists the chat threads, and with one it
 * shows that thread's header controls, its messages and a reply box. Every API callback first
 * checks the route token taken when the view was built, so a response that arrives after
 * navigating away changes no views. Within one thread, a successful reply, mode change or status
 * change reloads the thread through load. A Conversation counter lets only the newest of several
 * overlapping loads repaint the controls and messages panels.
 */
package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.ChatMessage;
import ca.prilarex.mobile.account.ChatPollResult;
import ca.prilarex.mobile.account.ChatThread;

import java.util.List;
import java.util.Locale;

/**
 * Admin chat moderation: inbox and reply. The inbox lists chat threads;
 * opening one shows the conversation and lets a specialist reply, resolve it,
 * or hand it to the AI.
 */
public final class AdminChatsScreen {

    /**
     * Status values are compared case-insensitively against the server's status in buildControls
     * and are sent back unchanged by setStatus; they also select the status pill's style.
     */
    static final String STATUS_OPEN = "open";
    static final String STATUS_CLOSED = "closed";

    /**
     * Each entry is a value and a label for the segmented control: the first is what
     * adminUpdateChat receives as the mode, and the second is what the admin sees.
     */
    static final String[][] MODES = {
            {"ai", "AI assistant"},
            {"agent", "Specialist"}
    };

    private AdminChatsScreen() {
    }

    /**
     * Routes on the thread id alone: a null, empty or whitespace-only id opens the inbox, and
     * anything else opens that thread.
     */
    public static View build(final MainActivity host, final AdminUi ui, String threadIdParam) {
        // Trimming first means an id of "  " counts as absent and shows the inbox instead of
        // requesting a thread with a blank id.
        String threadId = threadIdParam == null ? "" : threadIdParam.trim();
        if (threadId.length() > 0) return buildThread(host, ui, threadId);
        return buildInbox(host, ui);
    }

    // ---------------- Inbox ----------------

    private static View buildInbox(final MainActivity host, final AdminUi ui) {
        // The token taken here is what the callback compares against, so a late inbox response
        // cannot write into a list that is no longer on screen.
        final int token = ui.routeToken();
        final LinearLayout list = ui.panel();
        list.addView(ui.text("Loading the inbox...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));

        // Asks for one page from offset zero; no later page is requested, so the inbox shows at
        // most AdminUi.PAGE_SIZE threads.
        host.api().adminChats(AdminUi.PAGE_SIZE, 0, new AccountApi.Callback<List<ChatThread>>() {
            @Override
            public void onResult(List<ChatThread> threads, Exception error) {
                // Leaves the placeholder in place and returns when the route has changed.
                if (!ui.routeStillMounted(token)) return;
                list.removeAllViews();
                // A null list means the call failed; notAdminText turns the error into a message,
                // with the given fallback text when it has no better one.
                if (threads == null) {
                    list.addView(ui.text(ui.notAdminText(error, "We could not load the chat inbox just now."),
                            AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                } else if (threads.isEmpty()) {
                    list.addView(ui.text("No chat threads yet.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                } else {
                    for (ChatThread thread : threads) {
                        list.addView(threadRow(host, ui, thread));
                    }
                }
            }
        });
        return list;
    }

    /**
     * One tappable inbox row: the sender, the last preview and the update time on the left, and a
     * chip on the right.
     */
    static View threadRow(final MainActivity host, final AdminUi ui, final ChatThread thread) {
        LinearLayout row = ui.row();
        LinearLayout lines = ui.vertical();
        // Threads with an empty email come from visitors who are not signed in and are labelled as
        // guests.
        String who = thread.email.length() > 0 ? thread.email : "Guest visitor";
        lines.addView(ui.text(who, AdminUi.COLOR_INK, 14, Typeface.BOLD));
        lines.addView(ui.text(thread.lastPreview, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        lines.addView(ui.text(thread.updatedAtDisplay(), AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        row.addView(lines, ui.weight());

        // Unread messages take priority over the mode chip; for example, unread 3 shows "3 new",
        // and only at zero does the row show "Agent" or "AI".
        if (thread.unread > 0) {
            row.addView(ui.chip(String.format(Locale.US, "%d new", thread.unread),
                    AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK));
        } else {
            row.addView(ui.chip(thread.isAgentMode() ? "Agent" : "AI",
                    AdminUi.COLOR_SAND_2, AdminUi.COLOR_INK));
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening a thread goes back through navigation with the id in the path, which
                // build later reads as threadIdParam.
                host.navigate("/admin/chats/" + thread.id);
            }
        });
        return row;
    }

    // ---------------- One thread ----------------

    private static View buildThread(final MainActivity host, final AdminUi ui, final String threadId) {
        // One route token and one Conversation are shared by the reply button and every reload of
        // this thread, so all of them obey the same staleness checks.
        final int token = ui.routeToken();
        final Conversation state = new Conversation();
        LinearLayout page = ui.vertical();

        final LinearLayout controls = ui.panel();
        controls.addView(ui.text("Loading this conversation...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        page.addView(controls);

        page.addView(ui.space(10));
        final LinearLayout messages = ui.vertical();
        messages.addView(ui.text("Loading the conversation...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        page.addView(messages);

        page.addView(ui.space(10));
        // The input and button sit outside the controls and messages panels, so reloads clear
        // neither and a draft survives a mode or status change.
        final EditText replyInput = ui.multilineInput("Reply as a specialist...", "");
        page.addView(replyInput);
        page.addView(ui.space(8));
        final Button reply = ui.primaryButton("Send reply");
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trims the text, so a reply made only of spaces or newlines is dropped without a
                // request.
                final String text = replyInput.getText().toString().trim();
                if (text.length() == 0) return;
                // Disabling the button while the request is out stops a double tap from sending
                // the same reply twice.
                reply.setEnabled(false);
                host.api().adminChatReply(threadId, text, new AccountApi.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean value, Exception error) {
                        // If the route has gone, the button is not re-enabled either, because it
                        // is no longer shown.
                        if (!ui.routeStillMounted(token)) return;
                        reply.setEnabled(true);
                        // Any of an error, a missing result or a false result counts as a failed
                        // send; the typed text is kept so it can be sent again.
                        if (error != null || value == null || !value) {
                            ui.toast(ui.errorText(error, "That reply did not send. Try again."));
                            return;
                        }
                        // Clears the draft only after the server accepts it, then reloads so the
                        // new message appears in the list.
                        replyInput.setText("");
                        load(host, ui, token, state, threadId, controls, messages);
                    }
                });
            }
        });
        page.addView(reply);

        // The first load fills both placeholder panels; later loads come from reply, mode and
        // status actions.
        load(host, ui, token, state, threadId, controls, messages);
        return page;
    }

    private static void load(final MainActivity host, final AdminUi ui, final int token, final Conversation state,
                             final String threadId, final LinearLayout controls, final LinearLayout messages) {
        // Each load takes a new generation number; only the response carrying the latest number
        // may repaint the panels.
        final int generation = state.begin();
        host.api().adminChatMessages(threadId, new AccountApi.Callback<ChatPollResult>() {
            @Override
            public void onResult(ChatPollResult result, Exception error) {
                // Dropping older responses matters because mode, status and reply each start their
                // own reload, and these can finish out of order.
                if (!ui.routeStillMounted(token) || !state.owns(generation)) return;
                // Both panels are cleared together so header controls and messages always come
                // from the same response.
                controls.removeAllViews();
                messages.removeAllViews();

                if (result == null) {
                    String message = ui.notAdminText(error, "We could not load this conversation just now.");
                    controls.addView(ui.text(message, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                    // On failure the same message goes in both panels, replacing both loading
                    // placeholders.
                    messages.addView(ui.text(message, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                    return;
                }

                // Controls are rebuilt from each response, so the mode choice and resolve button
                // always match the server's current state.
                buildControls(host, ui, token, state, threadId, controls, messages, result);

                // A thread with a null or empty message list still gets its controls and only
                // shows a short notice in place of bubbles.
                if (result.messages == null || result.messages.isEmpty()) {
                    messages.addView(ui.text("No messages in this thread yet.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                    return;
                }
                for (ChatMessage message : result.messages) {
                    messages.addView(host.chatBubble(message.role, message.content, message.createdAtDisplay()));
                }
                // Scrolling runs only after the bubbles are added, so the newest message is the
                // one brought into view.
                host.scrollChatToNewest();
            }
        });
    }

    private static void buildControls(final MainActivity host, final AdminUi ui, final int token, final Conversation state,
                                      final String threadId, final LinearLayout controls, final LinearLayout messages,
                                      ChatPollResult result) {
        // Any status other than closed, in any letter case, is treated as open here.
        final boolean closed = STATUS_CLOSED.equalsIgnoreCase(result.status);

        LinearLayout heading = ui.row();
        heading.setPadding(0, 0, 0, 0);
        LinearLayout lines = ui.vertical();
        String who = result.email.length() > 0 ? result.email : "Guest visitor";
        lines.addView(ui.text(who, AdminUi.COLOR_INK, 16, Typeface.BOLD));
        lines.addView(ui.text(result.isAgentMode()
                        ? "A specialist is handling this conversation."
                        : "The assistant is answering this conversation.",
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        heading.addView(lines, ui.weight());
        // The first argument picks the pill's style by status and the second is its visible label.
        heading.addView(ui.statusPill(closed ? STATUS_CLOSED : STATUS_OPEN, closed ? "Resolved" : "Open"));
        controls.addView(heading);

        controls.addView(ui.space(10));
        // The segmented control is preselected from the server's mode on each rebuild; choosing an
        // option saves it and, on success, reloads so the header text follows.
        controls.addView(ui.segmented("Who answers", MODES, result.isAgentMode() ? "agent" : "ai", new AdminUi.OnPick() {
            @Override
            public void onPick(String value, String label) {
                // An empty status with a mode value changes only who answers; setStatus does the
                // reverse with an empty mode.
                host.api().adminUpdateChat(threadId, value, "", new AccountApi.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean saved, Exception error) {
                        if (!ui.routeStillMounted(token)) return;
                        if (saved == null || !saved) {
                            ui.toast(ui.errorText(error, "That change did not save. Try again."));
                            return;
                        }
                        load(host, ui, token, state, threadId, controls, messages);
                    }
                });
            }
        }));

        controls.addView(ui.space(10));
        // The button flips with the status captured when the controls were built; the reload after
        // a change rebuilds it with the new label.
        Button resolve = closed ? ui.outlineButton("Reopen conversation") : ui.outlineButton("Mark resolved");
        resolve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopening goes straight to the request, while resolving first asks the admin to
                // confirm.
                if (closed) {
                    setStatus(host, ui, token, state, threadId, controls, messages, STATUS_OPEN);
                    return;
                }
                ui.confirm("Mark this conversation resolved?",
                        "The customer can still reply, which reopens it. Resolving only takes it off the team's open list.",
                        "Mark resolved", new Runnable() {
                            @Override
                            public void run() {
                                setStatus(host, ui, token, state, threadId, controls, messages, STATUS_CLOSED);
                            }
                        });
            }
        });
        controls.addView(resolve);
    }

    private static void setStatus(final MainActivity host, final AdminUi ui, final int token, final Conversation state,
                                  final String threadId, final LinearLayout controls, final LinearLayout messages,
                                  String status) {
        // Sends an empty mode so only the status changes, then reloads on success so the pill and
        // the button reflect the new status.
        host.api().adminUpdateChat(threadId, "", status, new AccountApi.Callback<Boolean>() {
            @Override
            public void onResult(Boolean saved, Exception error) {
                if (!ui.routeStillMounted(token)) return;
                if (saved == null || !saved) {
                    ui.toast(ui.errorText(error, "That change did not save. Try again."));
                    return;
                }
                load(host, ui, token, state, threadId, controls, messages);
            }
        });
    }

    /**
     * The newer of two loads always owns the page. Without this, a mode change
     * could be undone by the reload of an earlier one still in flight.
     */
    private static final class Conversation {
        /**
         * Number of the most recently started load; it only grows.
         */
        int generation;
        /**
         * True from begin until the first response that owns is allowed to apply.
         */
        boolean inFlight;

        /**
         * Marks a load as in flight and returns its number; a second begin before the first answer
         * makes the first number stale.
         */
        int begin() {
            inFlight = true;
            generation += 1;
            return generation;
        }

        boolean owns(int token) {
            // For example, loads 1 and 2 start: the response for 1 fails the check because the
            // generation is 2, and the response for 2 passes.
            if (!inFlight || token != generation) return false;
            // Clearing the flag means only one response per generation is applied, even if its
            // callback were run again.
            inFlight = false;
            return true;
        }
    }
}
