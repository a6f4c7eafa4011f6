package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.AdminSummary;
import ca.prilarex.mobile.account.OrderSummary;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The admin overview screen: today's summary numbers as KPI tiles with the
 * latest orders, and the most recent staff activity below them.
 *
 * <p>The summary load is registered with the host as the admin refresh, so it
 * can be re-run while the screen is mounted. If a reload fails after numbers
 * have already been painted, the last good numbers stay and a toast is shown;
 * only a failure before the first paint replaces the tiles with a message.
 */
public final class AdminOverviewScreen {

    private AdminOverviewScreen() {
    }

    /**
     * Per-mount poll bookkeeping shared by the refresh closure. Only one
     * summary request runs at a time, and a response is applied only if it
     * belongs to the current generation.
     */
    private static final class Poll {
        boolean inFlight;
        int generation;
        boolean painted;

        /** @return the generation for a new poll, or 0 if one is in flight. */
        int begin() {
            if (inFlight) {
                return 0;
            }
            inFlight = true;
            // Generations start at 1, so 0 is free to mean "nothing started" in begin() and
            // owns().
            generation += 1;
            return generation;
        }

        /** Is {@code gen} the current in-flight poll? Consumes the flight. */
        boolean owns(int gen) {
            // Only the response for the current generation may clear inFlight. A stale response
            // must not end the flight of a newer request.
            if (!inFlight || gen == 0 || gen != generation) {
                return false;
            }
            inFlight = false;
            return true;
        }
    }

    /**
     * Build the overview body with its first summary load already started.
     *
     * @param host  the activity — used for navigation, order rows and the
     *              refresh registration.
     * @param ui    the mount-scoped controller (owns the route token).
     * @param entry unused by this screen.
     */
    public static View build(final MainActivity host, final AdminUi ui, String entry) {
        // Captured once per build. Every callback compares against it, so results for an earlier
        // mount of this route are ignored.
        final int token = ui.routeToken();
        final Poll poll = new Poll();

        LinearLayout box = ui.vertical();

        // --- KPI tiles ---------------------------------------------------
        LinearLayout tiles = ui.vertical();
        tiles.addView(ui.text("Loading today's numbers...", AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        box.addView(tiles);

        // --- Recent activity ---------------------------------------------
        box.addView(ui.space(12));
        box.addView(ui.sectionLabel("Recent activity"));
        box.addView(ui.space(8));
        final LinearLayout activityHost = ui.panel();
        activityHost.addView(ui.text("Loading the audit trail...", AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        box.addView(activityHost);

        Runnable run = new Runnable() {
            @Override public void run() {
                loadSummary(host, ui, token, poll, tiles);
            }
        };
        // Registered so the host can re-run the summary load.
        host.setAdminRefresh(run);
        run.run();
        loadActivity(host, ui, token, activityHost);

        return box;
    }

    private static void loadSummary(final MainActivity host, final AdminUi ui, final int token,
                                    final Poll poll, final LinearLayout tiles) {
        // A refresh that arrives while a request is still running is dropped, not queued. That
        // request's result will be painted instead.
        final int generation = poll.begin();
        if (generation == 0) {
            return; // a previous poll is still in flight
        }
        host.api().adminSummary(new AccountApi.Callback<AdminSummary>() {
            @Override public void onResult(AdminSummary summary, Exception error) {
                // The mount check comes first, so a response that lands after the route is gone is
                // dropped without touching the poll. That is harmless because each mount builds
                // its own Poll.
                if (!ui.routeStillMounted(token) || !poll.owns(generation)) {
                    return;
                }
                if (summary == null) {
                    // Keep whatever is painted; a toast is enough once we have
                    // numbers up, a placeholder only if nothing was painted yet.
                    String message = ui.notAdminText(error, "We could not load today's numbers just now.");
                    // The tiles are kept on a failed reload. Once numbers have been painted, the
                    // last good ones stay up and only a toast reports the error.
                    if (poll.painted) {
                        ui.toast(message);
                    } else {
                        tiles.removeAllViews();
                        tiles.addView(ui.text(message, AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
                    }
                    return;
                }
                // Paint: three rows of two counters.
                tiles.removeAllViews();
                // Counts are formatted with Locale.US, so the digits stay ASCII whatever the
                // device locale is.
                tiles.addView(ui.kpiRow(
                        ui.stat("Orders today", String.format(Locale.US, "%d", summary.ordersToday)),
                        ui.stat("Revenue today", summary.revenueTodayDisplay())));
                tiles.addView(ui.space(8));
                tiles.addView(ui.kpiRow(
                        ui.stat("Awaiting fulfilment", String.format(Locale.US, "%d", summary.ordersAwaitingFulfilment)),
                        ui.stat("Open quotes", String.format(Locale.US, "%d", summary.openQuotes))));
                tiles.addView(ui.space(8));
                tiles.addView(ui.kpiRow(
                        ui.stat("Unread chats", String.format(Locale.US, "%d", summary.unreadChats)),
                        ui.stat("Revenue 30 days", summary.revenue30dDisplay())));

                // Most recent orders.
                if (!summary.recentOrders.isEmpty()) {
                    tiles.addView(ui.space(12));
                    LinearLayout recent = ui.panel();
                    recent.addView(ui.text("Latest orders", AdminUi.COLOR_INK, 18f, Typeface.BOLD));
                    for (OrderSummary o : summary.recentOrders) {
                        recent.addView(host.orderRow(o, true));
                    }
                    tiles.addView(recent);
                }
                // Set only after a complete paint, so a failure on the very first load shows the
                // message in place of the tiles.
                poll.painted = true;
            }
        });
    }

    private static void loadActivity(final MainActivity host, final AdminUi ui, final int token,
                                     final LinearLayout activityHost) {
        host.api().adminActivity(20, new AccountApi.Callback<JSONObject>() {
            @Override public void onResult(JSONObject data, Exception error) {
                if (!ui.routeStillMounted(token)) {
                    return;
                }
                // The loading text is cleared before every outcome. The activity list is loaded
                // once per build and has no painted state to keep.
                activityHost.removeAllViews();
                if (data == null) {
                    activityHost.addView(ui.text(
                            ui.notAdminText(error, "We could not load recent activity just now."),
                            AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
                    return;
                }
                // The rows may arrive under any of these three keys.
                List<JSONObject> rows = AdminUi.firstObjects(data, "activity", "items", "events");
                if (rows.isEmpty()) {
                    activityHost.addView(ui.text("No staff activity recorded yet.",
                            AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
                    return;
                }
                for (JSONObject entry : rows) {
                    activityHost.addView(activityRow(host, ui, entry));
                }
            }
        });
    }

    /**
     * One audit row: what happened, to which entity, by whom, and when. The
     * row opens the matching detail screen when the entity type is one we
     * have routes for; an unknown type gets no link rather than a dead one.
     */
    private static View activityRow(final MainActivity host, final AdminUi ui, JSONObject entry) {
        final String entityType = AdminUi.first(entry, "entity", "entity_type");
        String entityId = AdminUi.first(entry, "entityId", "entity_id", "id");
        String action = AdminUi.str(entry, "action");
        String detail = AdminUi.str(entry, "detail");
        String actor = AdminUi.str(entry, "actor");
        String when = AdminUi.dateTimeText(AdminUi.first(entry, "createdAt", "created_at"));

        LinearLayout row = ui.row();
        LinearLayout body = ui.vertical();
        // Title: the action, then the entity type and id when present.
        StringBuilder title = new StringBuilder();
        // An empty action still gets a title ("Note"), so the row is never blank.
        title.append(ui.prettyStatus(action).length() > 0 ? ui.prettyStatus(action) : "Note");
        if (entityType.length() > 0) {
            title.append("  ·  ").append(entityType);
        }
        if (entityId.length() > 0) {
            title.append(" ").append(entityId);
        }
        body.addView(ui.text(title.toString(), AdminUi.COLOR_INK, 14f, Typeface.BOLD));
        if (detail.length() > 0) {
            body.addView(ui.text(detail, AdminUi.COLOR_MUTED, 12f, Typeface.NORMAL));
        }
        StringBuilder meta = new StringBuilder();
        if (actor.length() > 0) {
            meta.append(actor);
        }
        if (when.length() > 0) {
            // The separator is added only when both the actor and the time are present.
            if (meta.length() > 0) {
                meta.append("  ·  ");
            }
            meta.append(when);
        }
        if (meta.length() > 0) {
            body.addView(ui.text(meta.toString(), AdminUi.COLOR_MUTED, 11f, Typeface.NORMAL));
        }
        row.addView(body, ui.weight());

        // An empty route means the row is neither clickable nor labelled "Open".
        final String route = activityRoute(entityType, entityId);
        if (!route.isEmpty()) {
            row.addView(ui.text("Open", AdminUi.COLOR_BRAND_DARK, 12f, Typeface.BOLD));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.navigate(route);
                }
            });
        }
        return row;
    }

    /** Entity type → detail route, only for types this app has screens for. */
    private static String activityRoute(String entityType, String entityId) {
        // With no type or no id there is nothing to link to, so the row gets no "Open" action.
        if (entityType == null || entityId == null || entityId.length() == 0) {
            return "";
        }
        // Lowercasing with Locale.US keeps the match case-insensitive without depending on
        // device-locale casing rules. For example, "Order" with id "42" gives "/admin/orders/42".
        String type = entityType.toLowerCase(Locale.US);
        if ("order".equals(type)) {
            return "/admin/orders/" + entityId;
        }
        if ("quote".equals(type)) {
            return "/admin/quotes/" + entityId;
        }
        if ("cart".equals(type)) {
            return "/admin/carts/" + entityId;
        }
        if ("customer".equals(type)) {
            return "/admin/customers/" + entityId;
        }
        if ("product".equals(type)) {
            return "/admin/products/" + entityId;
        }
        return "";
    }
}
