/*
 * Builds the admin Suppliers screen, which loads suppliers a page at a time from the admin
 * suppliers endpoint and shows each as a card with a feed-status chip, product count, last-sync
 * line, any last error and a confirmed per-supplier sync button. One ScreenState per built screen
 * is shared by the render pass, the row binder and every click and network callback. render
 * rebuilds all views and bumps a generation counter, and each card captures the generation it was
 * built under, so sync results from an earlier render skip their view updates. The started set is
 * never reset by render, so after Refresh a supplier whose sync was accepted still gets a disabled
 * button.
 */
package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Native Supplier health screen (GET /api/app/admin/suppliers) with a per-supplier live-site
 * sync.
 */
public final class AdminSuppliersScreen {
    /**
     * Static-only holder; every entry point is a static method.
     */
    private AdminSuppliersScreen() {
    }

    /**
     * Mutable data for one built screen, reused across every re-render triggered by Refresh.
     */
    private static final class ScreenState {
        MainActivity host;
        AdminUi ui;
        LinearLayout root;
        /**
         * Route token captured once in build; clicks and callbacks return early when
         * routeStillMounted reports false for it.
         */
        int routeToken;
        AdminUi.ListPanel<JSONObject> list;
        /**
         * Supplier ids with a sync request sent; an id is removed only when the request fails with
         * a code other than sync_in_progress.
         */
        final Set<String> started = new HashSet<>();
        /**
         * True from dispatching a sync request until its callback runs, and it blocks a second
         * sync for any supplier, not just the same one.
         */
        boolean syncInFlight;
        /**
         * Incremented by each render; cards and sync callbacks compare their captured value with
         * it to tell whether their views are still on screen.
         */
        int generation;
    }

    /**
     * Same as the three-argument build with an empty route parameter.
     */
    public static View build(MainActivity host, AdminUi ui) {
        return build(host, ui, "");
    }

    /**
     * The root layout is created once here and cleared and refilled by every render, so the
     * returned view stays valid after Refresh.
     */
    public static View build(final MainActivity host, final AdminUi ui, String routeParam) {
        final ScreenState state = new ScreenState();
        state.host = host;
        state.ui = ui;
        state.routeToken = ui.routeToken();
        state.root = ui.vertical();
        render(state);
        return state.root;
    }

    private static void render(final ScreenState state) {
        final MainActivity host = state.host;
        final AdminUi ui = state.ui;
        final LinearLayout root = state.root;
        // The previous list panel is detached before its views are removed and a fresh panel
        // replaces it.
        if (state.list != null) {
            state.list.detach();
            state.list = null;
        }
        // Example: a card built at generation 3 whose sync answer arrives after Refresh sees
        // generation 4 and leaves the new views alone.
        state.generation++;
        root.removeAllViews();

        root.addView(ui.text("Suppliers", AdminUi.COLOR_INK, 26, Typeface.BOLD));
        root.addView(ui.space(6));
        root.addView(ui.text(
            "Feed health and the last import for every supplier. Syncing re-imports a whole feed, so it asks first.",
            AdminUi.COLOR_MUTED, 13, Typeface.NORMAL
        ));
        root.addView(ui.space(12));

        final AdminUi.ListPanel<JSONObject> list = ui.listPanel(
            AdminUi.list()
                .pageSize(20)
                .noun("supplier")
                .chrome(false)
                .loading("Loading suppliers...")
                .empty("No suppliers are configured.")
                .error("We could not load the suppliers just now.")
                .moreError("We could not load more suppliers just now.")
                .more("Show more suppliers", "Loading more suppliers..."),
            new AdminUi.PageSource<JSONObject>() {
                @Override
                public void fetch(int limit, int offset, final AdminUi.PageCallback<JSONObject> callback) {
                    // limit and offset are supplied by the list panel, which was configured with a
                    // page size of 20.
                    String path = "/api/app/admin/suppliers?limit=" + limit + "&offset=" + offset;
                    AccountApi.get(host).adminGet(path, new AccountApi.Callback<JSONObject>() {
                        @Override public void onResult(JSONObject body, Exception error) {
                            // A null body is reported as a failed page carrying the request error,
                            // with no items and no more pages.
                            if (body == null) {
                                callback.onPage(null, 0, false, error);
                                return;
                            }
                            // Rows are read with firstObjects from the "items" or "suppliers" key;
                            // total and hasMore come from the body alongside them.
                            List<JSONObject> items = AdminUi.firstObjects(body, "items", "suppliers");
                            callback.onPage(items, AdminUi.i(body, "total"), AdminUi.bool(body, "hasMore"), null);
                        }
                    });
                }
            },
            new AdminUi.RowBinder<JSONObject>() {
                @Override public View bind(JSONObject item, int index) {
                    // Reads state.generation at bind time, so rows loaded later by "Show more"
                    // carry the current render's generation.
                    return supplierCard(state, state.generation, item);
                }
            }
        );
        state.list = list;
        root.addView(list.view());

        root.addView(ui.space(12));
        Button refresh = ui.outlineButton("Refresh feed health");
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ui.routeStillMounted(state.routeToken)) {
                    return;
                }
                // A full rebuild rather than a list reload, so the header, buttons and list all
                // reset while started and syncInFlight carry over.
                render(state);
            }
        });
        root.addView(refresh);

        root.addView(ui.space(10));
        root.addView(backButton(ui, "Back to back office", "/admin"));

        // Loading starts only after the panel's view has been added to root.
        list.load();
    }

    private static View supplierCard(final ScreenState state, final int generation, final JSONObject item) {
        final AdminUi ui = state.ui;
        // The id falls back through id, slug, code and name; if all are absent it is empty and the
        // sync button is disabled. The name falls back to the id.
        final String id = AdminUi.first(item, "id", "slug", "code", "name");
        final String name = AdminUi.first(item, "name", "id");

        LinearLayout card = ui.panel();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, ui.dp(8));
        card.setLayoutParams(params);

        LinearLayout head = ui.row();
        LinearLayout title = ui.vertical();
        TextView nameText = ui.text(name.length() > 0 ? name : "Unnamed supplier", AdminUi.COLOR_INK, 17, Typeface.BOLD);
        nameText.setMaxLines(2);
        title.addView(nameText);
        head.addView(title, ui.weight());
        head.addView(feedChip(ui, item));
        card.addView(head);

        card.addView(ui.space(6));
        card.addView(ui.kpiTile("Products", countText(item, "productCount", "products"), ""));

        card.addView(ui.space(10));
        card.addView(ui.text(lastSyncLine(item), AdminUi.COLOR_MUTED, 12, Typeface.BOLD));

        // The error row is added only when lastError or error is non-empty, capped at four lines.
        String lastError = AdminUi.first(item, "lastError", "error");
        if (lastError.length() > 0) {
            card.addView(ui.space(6));
            TextView err = ui.text("Last error: " + lastError, AdminUi.COLOR_WARN, 12, Typeface.NORMAL);
            err.setMaxLines(4);
            card.addView(err);
        }

        card.addView(ui.space(12));
        card.addView(syncButton(state, generation, item, id, name));
        return card;
    }

    /** The control decides whether to offer a sync and, if not, says exactly why. */
    private static Button syncButton(final ScreenState state, final int generation, final JSONObject item,
                                     final String id, final String name) {
        final AdminUi ui = state.ui;
        // Check order sets the label: a locally started sync wins over the server's flag, and a
        // missing id is checked last. Example: syncing=true with an empty id shows "Sync already
        // running".
        if (id.length() > 0 && state.started.contains(id)) {
            return disabled(ui, "Sync started — still running");
        }
        if (AdminUi.bool(item, "syncInProgress") || AdminUi.bool(item, "syncing")) {
            return disabled(ui, "Sync already running");
        }
        if (id.length() == 0) {
            return disabled(ui, "Sync unavailable — no supplier id");
        }
        final Button button = ui.button("Sync now", AdminUi.COLOR_INK, AdminUi.COLOR_WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ui.routeStillMounted(state.routeToken)) {
                    return;
                }
                // Repeats the state checks at click time because the button may have been built
                // before another sync started.
                if (state.syncInFlight || state.started.contains(id)) {
                    ui.toast("A sync is already starting. Give it a moment.");
                    return;
                }
                // startSync runs only if the operator confirms; dismissing the dialog changes
                // nothing.
                ui.confirm(
                    "Sync " + (name.length() > 0 ? name : "this supplier") + " now?",
                    "This re-imports the supplier's entire feed against a catalog of about "
                        + "119,000 products. It can take several minutes, it puts real load on the live "
                        + "site, and it cannot be cancelled once it starts. Only do this if the feed is "
                        + "stale or wrong.",
                    "Yes, start the sync",
                    new Runnable() {
                        @Override public void run() {
                            startSync(state, generation, button, id, name);
                        }
                    }
                );
            }
        });
        return button;
    }

    private static void startSync(final ScreenState state, final int generation, final Button button,
                                  final String id, final String name) {
        final MainActivity host = state.host;
        final AdminUi ui = state.ui;
        // Checked again after confirmation, since the dialog is open while the screen may
        // re-render or another sync may begin.
        if (!ui.routeStillMounted(state.routeToken) || generation != state.generation
            || state.syncInFlight || state.started.contains(id)) {
            return;
        }
        // State is marked before the request goes out, so repeated confirmations cannot send a
        // second request for this id.
        state.syncInFlight = true;
        state.started.add(id);
        button.setEnabled(false);
        button.setText("Starting sync...");
        AccountApi.get(host).adminSyncSupplier(id, new AccountApi.Callback<JSONObject>() {
            @Override public void onResult(JSONObject body, Exception error) {
                // Cleared before the route and generation check so another sync can start once
                // this request has an answer, even if this card is stale.
                state.syncInFlight = false;
                boolean alreadyRunning = isAlreadyRunning(error);
                if (body == null && !alreadyRunning) {
                    // A new sync was never accepted; let the operator try again.
                    state.started.remove(id);
                }
                // The started bookkeeping above still applies when this returns early, so a card
                // built by a later render shows the correct disabled label.
                if (!ui.routeStillMounted(state.routeToken) || generation != state.generation) {
                    return;
                }
                if (body != null) {
                    button.setText("Sync started — still running");
                    // Prefer the server's own message when it sends one.
                    String message = AdminUi.str(body, "message");
                    ui.longToast(message.length() > 0
                        ? message
                        : label(name) + " is queued to re-import. It runs on the server and can take several minutes"
                            + " — tap Refresh later to see the new feed health.");
                    return;
                }
                // sync_in_progress keeps the id in started and leaves the button disabled with a
                // running label.
                if (alreadyRunning) {
                    button.setText("Sync already running");
                    ui.longToast("A sync for " + label(name) + " is already running. Tap Refresh in a few minutes"
                        + " to see how it finished.");
                    return;
                }
                // Any other failure re-enables the button with its original text.
                button.setEnabled(true);
                button.setText("Sync now");
                ui.longToast(syncFailureText(ui, error, name));
            }
        });
    }

    /** sync_in_progress — the server has one running for this supplier; not a new request. */
    private static boolean isAlreadyRunning(Exception error) {
        // codeOf yields an empty string for a null error or any exception that is not an
        // ApiException, so only a server-coded answer counts as already running.
        return SYNC_IN_PROGRESS.equals(codeOf(error));
    }

    private static String codeOf(Exception error) {
        return error instanceof AccountApi.ApiException ? ((AccountApi.ApiException) error).code : "";
    }

    /**
     * Server error codes compared against ApiException.code to pick a specific message.
     */
    private static final String NO_SYNC = "no_sync_for_supplier";
    private static final String NOT_CONFIGURED = "sync_not_configured";
    private static final String SYNC_IN_PROGRESS = "sync_in_progress";

    private static String syncFailureText(AdminUi ui, Exception error, String name) {
        String code = codeOf(error);
        if (NO_SYNC.equals(code)) {
            return label(name) + " has no importer wired up, so there is nothing to sync."
                + " Its products are loaded another way.";
        }
        if (NOT_CONFIGURED.equals(code)) {
            return "Supplier syncing is not configured on the site right now, so no feed can be"
                + " re-imported. This is a server setting, not something to retry.";
        }
        // Any other code, or no code, is passed to errorText with a generic fallback message.
        return ui.errorText(error, "We could not start that sync. Try again.");
    }

    private static String label(String name) {
        return name.length() > 0 ? name : "That supplier";
    }

    /**
     * Disabled buttons use the sand and muted colors so they read as inert next to the dark "Sync
     * now" button.
     */
    private static Button disabled(AdminUi ui, String text) {
        Button button = ui.button(text, AdminUi.COLOR_SAND_2, AdminUi.COLOR_MUTED);
        button.setEnabled(false);
        return button;
    }

    private static View feedChip(AdminUi ui, JSONObject item) {
        // The first present status key is lowercased with Locale.US, so "OK" and "ok" both map to
        // the healthy chip.
        String status = AdminUi.first(item, "feedStatus", "status", "lastSyncStatus").toLowerCase(Locale.US);
        if ("ok".equals(status) || "healthy".equals(status) || "success".equals(status)) {
            return ui.chip("Feed healthy", AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS);
        }
        if ("stale".equals(status) || "warning".equals(status) || "degraded".equals(status)) {
            return ui.chip("Feed stale", AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN);
        }
        if ("error".equals(status) || "failed".equals(status) || "failing".equals(status)) {
            return ui.chip("Feed failing", AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK);
        }
        // An empty status and "never" show the same chip.
        if (status.length() == 0 || "never".equals(status)) {
            return ui.chip("Never synced", AdminUi.COLOR_SAND_2, AdminUi.COLOR_MUTED);
        }
        // A status that matches no known word is shown unchanged in a status pill.
        return ui.statusPill(status, "");
    }

    private static String lastSyncLine(JSONObject item) {
        // lastSyncAt and lastSyncAtMs are tried before the lastSyncedAt pair; if only
        // lastSyncedAtMs is set, the second stamp call supplies the time.
        String at = stamp(item, "lastSyncAt", "lastSyncAtMs");
        if (at.length() == 0) {
            at = stamp(item, "lastSyncedAt", "lastSyncedAtMs");
        }
        if (at.length() == 0) {
            return "Never synced.";
        }
        // A result is appended after a middle dot only when lastSyncStatus or lastResult is
        // non-empty.
        String result = AdminUi.first(item, "lastSyncStatus", "lastResult");
        if (result.length() > 0) {
            return "Last sync " + at + "  ·  " + result;
        }
        return "Last sync " + at;
    }

    private static String countText(JSONObject item, String... keys) {
        for (String key : keys) {
            // The first key that is present and not null wins; example: productCount 12345 gives
            // "12,345", and no matching key gives an em dash.
            if (item != null && item.has(key) && !item.isNull(key)) {
                return String.format(Locale.US, "%,d", AdminUi.lng(item, key));
            }
        }
        return "—";
    }

    private static String stamp(JSONObject item, String isoKey, String msKey) {
        // ISO text formatted by dateTimeText takes precedence; milliseconds are used only when
        // that yields nothing.
        String text = AdminUi.dateTimeText(AdminUi.str(item, isoKey));
        if (text.length() > 0) {
            return text;
        }
        long ms = AdminUi.lng(item, msKey);
        // Zero, negative or missing millisecond values mean no timestamp.
        if (ms <= 0) {
            return "";
        }
        return new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US).format(new Date(ms));
    }

    private static Button backButton(final AdminUi ui, String label, final String path) {
        Button button = ui.outlineButton(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Navigates without a route-token check, unlike the Refresh and sync handlers.
                ui.navigate(path);
            }
        });
        return button;
    }
}
