/*
 * Shows live visitor counts and recent hits for admins, read from one live endpoint and refreshed
 * on a timer. A static handler on the main looper, the static active controller and pollGeneration
 * are shared by every instance, and stopPolling bumps the generation and drops the pending tick,
 * so only one controller's loop keeps a tick posted. A Controller draws its views, takes one
 * immediate reading, and then starts the timer once it is attached. Attach, detach and
 * window-focus callbacks start or stop the loop, and each response is applied only when it belongs
 * to the latest fetch.
 */
package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live view: who is on the site right now, read from the live endpoint.
 *
 * Polling runs only while the screen is attached, its route is still mounted
 * and its window has focus. The next poll is not scheduled once any of that
 * stops holding, and a response that arrives afterwards does not schedule one
 * either: every tick and every response checks the same guard.
 */
public final class AdminLiveViewScreen {

    private static final String LIVE_PATH = "/api/app/admin/live";

    /** How often a poll starts, in milliseconds. */
    private static final long POLL_INTERVAL_MS = 15000L;

    /** How many recent hits each request asks for. */
    private static final int HIT_LIMIT = 30;

    /**
     * Tied to the main looper, so ticks run on the UI thread alongside the view updates they
     * trigger.
     */
    private static final Handler POLL_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Bumped by every stopPolling; a tick or response carrying an older number fails pollAlive and
     * does nothing.
     */
    private static int pollGeneration;
    /**
     * The controller whose tick is currently posted, or null when nothing is polling.
     */
    private static Controller active;

    private AdminLiveViewScreen() {
    }

    /**
     * Stops any earlier loop before the new controller exists, so a screen that is being replaced
     * cannot keep posting ticks.
     */
    public static View build(final MainActivity host, final AdminUi ui) {
        stopPolling();
        return new Controller(host, ui).mount();
    }

    /** Silence whatever screen was polling before this one. */
    public static void stopPolling() {
        // Incrementing before touching active invalidates generation numbers already captured by
        // the previous loop's ticks and pending responses.
        pollGeneration += 1;
        Controller previous = active;
        active = null;
        if (previous != null && previous.tick != null) {
            // Removing the pending tick stops a poll that has not started; a request already in
            // flight is stopped instead by the bumped generation in pollAlive.
            POLL_HANDLER.removeCallbacks(previous.tick);
            previous.tick = null;
        }
    }

    public static boolean isPolling() {
        return active != null;
    }

    private static final class Controller {

        /**
         * Fields above are fixed at construction; those below are views set by render and loop
         * state changed by the callbacks.
         */
        private final AdminUi ui;
        private final AccountApi api;
        private final int routeToken;
        private final LinearLayout root;

        private LinearLayout tileRow;
        private LinearLayout hitsPanel;
        private TextView visitorsValue;
        private TextView visitorsCaption;
        private TextView updatedLabel;
        private TextView noteLabel;

        private Runnable tick;
        /**
         * Counts fetches started by both loadOnce and pollOnce; only a response matching the
         * current value may repaint.
         */
        private int fetchGeneration;
        /**
         * Tracks the attach listener's last event; mount clears it itself when the view is already
         * attached.
         */
        private boolean detached;
        /**
         * Set by the first successful response, after which failed refreshes keep the previous
         * numbers on screen.
         */
        private boolean everLoaded;
        /**
         * True while any request is out, so loadOnce and pollOnce never overlap.
         */
        private boolean loading;
        private boolean focusBound;

        /**
         * Regaining window focus takes a reading immediately and resumes
         * polling; losing it stops polling.
         */
        private final ViewTreeObserver.OnWindowFocusChangeListener focusListener =
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (hasFocus) {
                            // The immediate reading covers the gap, since start only posts the
                            // first tick after a full interval.
                            loadOnce();
                            start();
                        } else {
                            stop();
                        }
                    }
                };

        Controller(MainActivity host, AdminUi ui) {
            this.ui = ui;
            this.api = AccountApi.get(host);
            this.routeToken = ui.routeToken();
            this.root = ui.vertical();
            // Each attach resumes polling and each detach stops it and releases the focus
            // listener, so reattaching the same view resumes the loop.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    detached = false;
                    bindFocusListener(view);
                    start();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    detached = true;
                    unbindFocusListener(view);
                    stop();
                }
            });
        }

        View mount() {
            // Rendering comes first because the guards require hitsPanel to be non-null; without
            // it loadOnce and start would both refuse.
            render();
            loadOnce();
            // A view already attached will not receive a fresh attach event, so mount does the
            // attach work itself.
            if (root.isAttachedToWindow()) {
                detached = false;
                bindFocusListener(root);
                start();
            }
            return root;
        }

        /** Begin polling. Safe to call repeatedly. Refuses if the screen is gone. */
        private void start() {
            // Clearing any existing loop first makes repeated calls replace the tick instead of
            // stacking a second one.
            stopPolling();
            if (detached || hitsPanel == null || !ui.routeStillMounted(routeToken)
                    || !root.isAttachedToWindow()) return;
            active = this;
            // The generation is captured after stopPolling bumped it, so this loop's ticks match
            // until the next stop.
            final int generation = pollGeneration;
            tick = new Runnable() {
                @Override
                public void run() {
                    if (!pollAlive(generation)) return;
                    pollOnce(generation);
                }
            };
            // The first poll waits a full interval; the reading shown at once comes from loadOnce.
            POLL_HANDLER.postDelayed(tick, POLL_INTERVAL_MS);
        }

        /** Cancel polling. Idempotent, and a no-op for a screen that never started. */
        private void stop() {
            // A controller that no longer owns the loop leaves the newer owner's tick untouched.
            if (active == this) stopPolling();
        }

        /**
         * A poll may run only if this controller still owns the loop, has not
         * been superseded, is attached and its route is still mounted. Checking
         * all of these is what stops a late response from restarting a loop
         * that was just cancelled.
         */
        private boolean pollAlive(int generation) {
            return active == this
                    && generation == pollGeneration
                    && !detached
                    && ui.routeStillMounted(routeToken)
                    && hitsPanel != null
                    && root.isAttachedToWindow();
        }

        private void scheduleNext(int generation) {
            // The tick Runnable is reused for every round; a null tick means stopPolling already
            // cleared this loop.
            if (!pollAlive(generation) || tick == null) return;
            POLL_HANDLER.postDelayed(tick, POLL_INTERVAL_MS);
        }

        /**
         * A lighter check than pollAlive for one-off reads: it does not require this controller to
         * own the polling loop.
         */
        private boolean alive() {
            return !detached && hitsPanel != null && ui.routeStillMounted(routeToken);
        }

        private void loadOnce() {
            // Skips the read when another request is out, since that one will repaint the panels
            // anyway.
            if (loading || !alive()) return;
            loading = true;
            final int generation = ++fetchGeneration;
            api.adminGet(LIVE_PATH + "?limit=" + HIT_LIMIT, new AccountApi.Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject body, Exception error) {
                    // The flag clears before the checks, so a dropped response still frees the
                    // next poll to run.
                    loading = false;
                    // A one-off read never schedules anything, so a stale or late response here
                    // cannot restart polling.
                    if (!alive() || generation != fetchGeneration) return;
                    apply(body, error);
                }
            });
        }

        private void pollOnce(int generation) {
            // If a request is still out, this round is skipped but the next tick is still posted,
            // so the loop keeps running.
            if (loading) {
                scheduleNext(generation);
                return;
            }
            loading = true;
            final int fetch = ++fetchGeneration;
            api.adminGet(LIVE_PATH + "?limit=" + HIT_LIMIT, new AccountApi.Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject body, Exception error) {
                    loading = false;
                    // After a stop or detach the response is dropped without rescheduling, which
                    // is what ends the loop.
                    if (!pollAlive(generation)) return;
                    // A newer fetch started in the meantime, such as a focus read, will repaint
                    // instead; the loop is still rescheduled either way.
                    if (fetch == fetchGeneration) apply(body, error);
                    scheduleNext(generation);
                }
            });
        }

        // ---------------------------------------------------------------- UI

        private void render() {
            root.removeAllViews();
            root.addView(ui.text("Live view", AdminUi.COLOR_INK, 26, Typeface.BOLD));
            root.addView(ui.space(6));
            // seconds() turns the interval into whole seconds, 15000 ms giving 15.
            root.addView(ui.text("Who is on examplestore right now. This refreshes itself every "
                            + seconds()
                            + " seconds while the screen is open, and stops the moment you leave it or the app goes to the background.",
                    AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            root.addView(ui.space(12));

            // The headline: people on the site at this instant.
            LinearLayout headline = ui.panel();
            LinearLayout headlineRow = ui.row();
            LinearLayout headlineText = ui.vertical();
            // The caption and value views are kept in fields because apply rewrites them on every
            // reading.
            visitorsCaption = ui.text("On the site now", AdminUi.COLOR_MUTED, 12, Typeface.BOLD);
            visitorsValue = ui.text("-", AdminUi.COLOR_INK, 40, Typeface.BOLD);
            headlineText.addView(visitorsCaption);
            headlineText.addView(visitorsValue);
            headlineRow.addView(headlineText, ui.weight());
            headlineRow.addView(ui.chip("LIVE", AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK));
            headline.addView(headlineRow);
            root.addView(headline);
            root.addView(ui.space(8));

            // Short windows.
            tileRow = ui.vertical();
            root.addView(tileRow);
            root.addView(ui.space(8));

            updatedLabel = ui.text("Loading live visitors...", AdminUi.COLOR_MUTED, 12, Typeface.NORMAL);
            root.addView(updatedLabel);
            root.addView(ui.space(6));

            // The privacy note, filled in by paintPrivacyNote.
            noteLabel = ui.text("", AdminUi.COLOR_MUTED, 12, Typeface.NORMAL);
            root.addView(noteLabel);

            root.addView(ui.space(12));
            root.addView(ui.sectionLabel("Recent hits"));
            root.addView(ui.space(8));
            hitsPanel = ui.panel();
            hitsPanel.addView(ui.text("Loading recent hits...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            root.addView(hitsPanel);
        }

        private void apply(JSONObject body, Exception error) {
            if (body == null) {
                String message = ui.notAdminText(error, "We could not reach the live feed just now.");
                // After one success, failures only rewrite the status line and leave the counts,
                // tiles and hits as they were.
                if (everLoaded) {
                    // A failed poll should not collapse a reading we already
                    // have into an error screen. Keep what is on screen and say
                    // the refresh failed, since stale numbers presented as live
                    // would be misleading.
                    updatedLabel.setText(message + " Still trying every " + seconds() + "s.");
                    return;
                }
                // Before any success, the loading text is cleared and the error replaces the hits
                // placeholder.
                updatedLabel.setText("");
                hitsPanel.removeAllViews();
                hitsPanel.addView(ui.text(message, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                return;
            }
            everLoaded = true;

            int activeVisitors = AdminUi.i(body, "activeVisitors");
            // The "%,d" pattern with Locale.US groups thousands, so 1234 shows as "1,234".
            visitorsValue.setText(String.format(Locale.US, "%,d", activeVisitors));
            // Exactly one visitor takes the singular caption; zero and any larger count take the
            // plural.
            visitorsCaption.setText(activeVisitors == 1 ? "Person on the site now" : "People on the site now");

            int last5 = AdminUi.i(body, "last5m");
            int last30 = AdminUi.i(body, "last30m");
            int views5 = AdminUi.i(body, "views5m");
            int activeMinutes = AdminUi.i(body, "activeMinutes");

            tileRow.removeAllViews();
            tileRow.addView(ui.kpiRow(
                    ui.kpiTile("Visitors, last 5 min", String.format(Locale.US, "%,d", last5), ""),
                    ui.kpiTile("Visitors, last 30 min", String.format(Locale.US, "%,d", last30), "")));
            tileRow.addView(ui.space(8));
            tileRow.addView(ui.kpiRow(
                    ui.kpiTile("Page views, last 5 min", String.format(Locale.US, "%,d", views5), ""),
                    ui.kpiTile("Active minutes", String.format(Locale.US, "%,d", activeMinutes),
                            "Minutes with anyone on the site")));

            // The time shown is when this device applied the reading, not a time sent by the
            // server.
            updatedLabel.setText("Updated " + clockText(System.currentTimeMillis())
                    + "  \u00b7  refreshing every " + seconds() + "s");

            paintPrivacyNote(body);

            // Hits are rebuilt from each response in the order the server sends them.
            List<Hit> hits = hitsFrom(body);
            hitsPanel.removeAllViews();
            if (hits.isEmpty()) {
                hitsPanel.addView(ui.text("No hits in the last few minutes.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                return;
            }
            for (int i = 0; i < hits.size(); i += 1) {
                hitsPanel.addView(hitRow(hits.get(i)));
            }
        }

        /**
         * The privacy statement comes from the server when it supplies one;
         * otherwise a fallback is built from the retention window.
         */
        private void paintPrivacyNote(JSONObject body) {
            // Cleared first so a failure while building the note does not leave the previous
            // reading's text.
            noteLabel.setText("");
            StringBuilder note = new StringBuilder();
            String supplied = AdminUi.str(body, "note");
            if (supplied.length() > 0) {
                note.append(supplied);
            } else {
                // For example, 30 gives "Hits are kept for 30 minutes", while zero or a negative
                // value gives "a short window".
                int minutes = AdminUi.i(body, "retentionMinutes");
                String window = minutes > 0 ? minutes + " minutes" : "a short window";
                note.append("Hits are kept for ").append(window)
                        .append(" and then discarded, so there is no hourly or daily total here.");
            }
            // The not-collected list is appended after either the server's note or the fallback
            // text.
            String notRecorded = joinList(body, "notRecorded");
            if (notRecorded.length() > 0) {
                note.append(" Not collected: ").append(notRecorded).append(".");
            }
            noteLabel.setText(note.toString());
        }

        private View hitRow(Hit hit) {
            LinearLayout row = ui.row();
            LinearLayout labels = ui.vertical();
            // A hit with an empty path still gets a row with a placeholder label.
            String path = hit.path.length() > 0 ? hit.path : "(unknown page)";
            labels.addView(ui.text(path, AdminUi.COLOR_INK, 14, Typeface.BOLD));
            // The referrer line is only added when the hit has one, so rows vary in height.
            if (hit.referrer.length() > 0) {
                labels.addView(ui.text("from " + hit.referrer, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            }
            row.addView(labels, ui.weight());
            row.addView(ui.text(hit.ageText(), AdminUi.COLOR_BRAND_DARK, 12, Typeface.BOLD));
            return row;
        }

        private void bindFocusListener(View anchor) {
            // The flag prevents registering the same listener twice when attach and mount both
            // bind.
            if (focusBound || anchor == null) return;
            ViewTreeObserver observer = anchor.getViewTreeObserver();
            // A dead observer cannot take listeners; the flag stays false so a later bind can try
            // again.
            if (observer == null || !observer.isAlive()) return;
            observer.addOnWindowFocusChangeListener(focusListener);
            focusBound = true;
        }

        private void unbindFocusListener(View anchor) {
            if (!focusBound) return;
            // The flag clears before the checks, so a later attach can bind again even if removal
            // was skipped here.
            focusBound = false;
            if (anchor == null) return;
            ViewTreeObserver observer = anchor.getViewTreeObserver();
            if (observer == null || !observer.isAlive()) return;
            observer.removeOnWindowFocusChangeListener(focusListener);
        }
    }

    private static List<Hit> hitsFrom(JSONObject body) {
        // Builds one Hit per object in the "hits" array, with empty strings as defaults for text
        // fields.
        List<JSONObject> rows = AdminUi.objects(body, "hits");
        List<Hit> hits = new ArrayList<Hit>(rows.size());
        for (int i = 0; i < rows.size(); i += 1) {
            JSONObject row = rows.get(i);
            Hit hit = new Hit();
            hit.path = AdminUi.str(row, "path");
            hit.referrer = AdminUi.str(row, "referrer");
            hit.at = AdminUi.str(row, "at");
            // Normalises the timestamp to milliseconds so ageText can subtract it from the current
            // time.
            hit.atMs = epoch(row, "atMs");
            hits.add(hit);
        }
        return hits;
    }

    private static String joinList(JSONObject body, String field) {
        JSONArray array = AdminUi.arr(body, field);
        StringBuilder out = new StringBuilder();
        // Blank entries are skipped and the rest are trimmed, so ["a", " ", "b "] becomes "a, b".
        for (int i = 0; i < array.length(); i += 1) {
            String value = array.optString(i, "");
            if (value == null || value.trim().length() == 0) continue;
            if (out.length() > 0) out.append(", ");
            out.append(value.trim());
        }
        return out.toString();
    }

    /** A timestamp as epoch milliseconds, whichever unit the prop happened to arrive in. */
    private static long epoch(JSONObject source, String... keys) {
        // Keys are tried in order and the first positive value wins; when none is positive the
        // result is 0, which ageText treats as having no numeric time.
        for (int i = 0; i < keys.length; i += 1) {
            long value = AdminUi.lng(source, keys[i]);
            // For example, 1,000,000,000 is below the threshold and becomes 1,000,000,000,000 ms,
            // while values at or above the threshold are returned unchanged.
            if (value <= 0L) continue;
            // Values below 1e11 are taken as seconds.
            return value < 100000000000L ? value * 1000L : value;
        }
        return 0L;
    }

    private static String clockText(long epochMillis) {
        // Zero or a negative time yields an empty string.
        if (epochMillis <= 0L) return "";
        // The pattern gives the hour without a leading zero, then minutes, seconds and an AM/PM
        // marker, as in "9:05:03 PM".
        return new SimpleDateFormat("h:mm:ss a", Locale.US).format(new Date(epochMillis));
    }

    private static long seconds() {
        return POLL_INTERVAL_MS / 1000L;
    }

    private static final class Hit {
        String path = "";
        String referrer = "";
        String at = "";
        long atMs;

        String ageText() {
            // Without a usable numeric time, the raw "at" text is formatted instead of an age.
            if (atMs <= 0L) return AdminUi.dateTimeText(at);
            long ageMillis = System.currentTimeMillis() - atMs;
            // A timestamp ahead of this device's clock shows as "now" instead of a negative age.
            if (ageMillis < 0L) return "now";
            long seconds = ageMillis / 1000L;
            // Each unit is cut down by integer division: 125000 ms is 125 s, shown as "2m", and
            // 90000000 ms is 25 hours, shown as "1d".
            if (seconds < 60L) return seconds + "s";
            long minutes = seconds / 60L;
            if (minutes < 60L) return minutes + "m";
            long hours = minutes / 60L;
            if (hours < 24L) return hours + "h";
            return (hours / 24L) + "d";
        }
    }
}
