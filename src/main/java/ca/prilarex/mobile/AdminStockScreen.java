/*
 * Renders a read-only admin screen for stock, with one view listing live per-SKU counts and
 * another listing warehouses and the brands routed to each. The build entry point picks the view
 * from the route tail. The counts view keeps its search text, warehouse filter and cached filter
 * choices in a Counts object and redraws everything through renderCounts whenever one of them
 * changes. Network results come back through AccountApi callbacks and are dropped once the route
 * token or the render generation they were started under is no longer current.
 */
package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only stock & availability. Two views on one route family:
 *
 *   /admin/stock            — live counts per SKU
 *   /admin/stock/warehouses — which brands ship out of which warehouse
 *
 * An absent count is "?" and never the green "In stock" chip.
 */
public final class AdminStockScreen {
    private static final String STOCK_PATH = "/api/app/admin/stock";
    private static final String WAREHOUSES_PATH = "/api/app/admin/stock/warehouses";
    /**
     * Rows requested per page from the stock endpoint; passed as the panel's page size and echoed
     * back as the limit in fetch.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Inclusive upper bound for the "Low" state: 10 units is low, 11 is "In stock", and 0 or less
     * is out of stock.
     */
    private static final double LOW_STOCK_UNITS = 10d;

    private static final String VIEW_COUNTS = "";
    private static final String VIEW_WAREHOUSES = "warehouses";
    /**
     * Key and label pairs for the view chips in the header; the counts key is also the default
     * that build falls back to.
     */
    private static final String[][] VIEWS = {{VIEW_COUNTS, "Live counts"}, {VIEW_WAREHOUSES, "Warehouse routing"}};

    private AdminStockScreen() {}

    public static View build(MainActivity host, AdminUi ui) {
        return build(host, ui, "");
    }

    public static View build(MainActivity host, AdminUi ui, String tail) {
        // A null tail, any case or surrounding spaces, and anything not naming the warehouse view
        // all fall through to live counts. "routing" is accepted as an alias for "warehouses".
        String section = tail == null ? "" : tail.trim().toLowerCase(Locale.US);
        if (VIEW_WAREHOUSES.equals(section) || "routing".equals(section)) {
            return buildWarehouses(host, ui);
        }
        return buildCounts(host, ui);
    }

    // ---- Live counts ------------------------------------------------------

    private static final class Counts {
        /**
         * Mutable state for one counts screen, shared by every callback created in renderCounts;
         * each re-render reads and updates these same fields.
         */
        MainActivity host;
        AdminUi ui;
        LinearLayout root;
        LinearLayout noticeHolder;
        AdminUi.ListPanel<JSONObject> list;
        String query = "";
        String warehouse = "";
        /**
         * Stays null until a warehouses response yields at least one warehouse, and then holds the
         * "All warehouses" row followed by one row per warehouse.
         */
        String[][] warehouseFilters;
        /**
         * Bumped on each render so that callbacks from an earlier render can tell they are stale
         * and skip their drawing.
         */
        int generation;
        /**
         * Reset on each render so that at most one tracking notice is painted per render.
         */
        boolean noticeShown;
    }

    private static View buildCounts(MainActivity host, AdminUi ui) {
        Counts state = new Counts();
        state.host = host;
        state.ui = ui;
        state.root = ui.vertical();
        renderCounts(state);
        return state.root;
    }

    private static void renderCounts(final Counts state) {
        final MainActivity host = state.host;
        final AdminUi ui = state.ui;
        final LinearLayout root = state.root;
        final int routeToken = ui.routeToken();
        // Detaches and drops the previous panel before the root is cleared, so only the newest
        // panel stays tied to this state.
        if (state.list != null) {
            state.list.detach();
            state.list = null;
        }
        // Captured after the increment, so every callback from this render compares against this
        // value; a newer render makes them no-ops for drawing.
        final int generation = ++state.generation;
        state.noticeShown = false;
        root.removeAllViews();

        root.addView(header(ui, VIEW_COUNTS));
        root.addView(ui.space(10));

        root.addView(ui.searchRow("Search SKU, product or brand", state.query, new AdminUi.OnSubmit() {
            public void onSubmit(String query) {
                // A null submission clears the search, and surrounding spaces are trimmed before
                // the next fetch uses the text.
                state.query = query == null ? "" : query.trim();
                renderCounts(state);
            }
        }));
        root.addView(ui.space(10));

        // The warehouse filter is server-driven. The rail stays empty until it arrives,
        // and it never appears if the tenant has no warehouses.
        final LinearLayout railHolder = ui.vertical();
        root.addView(railHolder);
        if (state.warehouseFilters != null) {
            paintWarehouseRail(state, railHolder);
        } else {
            // Runs on the first render and again on any render while the filters are still null,
            // which includes renders after a failed or empty warehouses response.
            AccountApi.get(host).adminGet(WAREHOUSES_PATH, new AccountApi.Callback<JSONObject>() {
                public void onResult(JSONObject body, Exception error) {
                    if (body != null) {
                        // Stored before the mount and generation check, so a response that arrives
                        // after a newer render still fills the cache for the next render.
                        state.warehouseFilters = warehouseFilters(body);
                    }
                    // A route that has been left, or a newer render, has its own rail holder;
                    // painting into this one would draw into a detached layout.
                    if (!ui.routeStillMounted(routeToken) || generation != state.generation) {
                        return;
                    }
                    if (state.warehouseFilters != null) {
                        paintWarehouseRail(state, railHolder);
                    }
                }
            });
        }

        root.addView(ui.text("Counts would come straight from the supplier feeds. A sync in progress can leave a row a few minutes behind; fix a wrong count at the feed, in Suppliers.",
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        root.addView(ui.space(10));

        // Where the tracking notice lands, painted from the first page of counts.
        state.noticeHolder = ui.vertical();
        root.addView(state.noticeHolder);

        // The empty message depends on whether a search or warehouse filter is active, because it
        // is fixed when the panel is built on each render.
        AdminUi.ListPanel<JSONObject> panel = ui.listPanel(AdminUi.list()
                        .pageSize(PAGE_SIZE)
                        .noun("SKU")
                        .loading("Loading stock...")
                        .empty(state.query.length() > 0 || state.warehouse.length() > 0
                                ? "No stock rows match this search." : "No stock rows are recorded.")
                        .error("We could not load stock just now.")
                        .moreError("We could not load more stock just now.")
                        .more("Show more SKUs", "Loading more SKUs..."),
                new AdminUi.PageSource<JSONObject>() {
                    public void fetch(int limit, int offset, final AdminUi.PageCallback<JSONObject> callback) {
                        // For example, limit 25, offset 0 and the query "red tee" give
                        // STOCK_PATH?limit=25&offset=0&q=red+tee, since URLEncoder turns spaces
                        // into "+".
                        StringBuilder path = new StringBuilder(STOCK_PATH)
                                .append("?limit=").append(limit)
                                .append("&offset=").append(offset);
                        if (state.query.length() > 0) {
                            path.append("&q=").append(encode(state.query));
                        }
                        if (state.warehouse.length() > 0) {
                            path.append("&warehouse=").append(encode(state.warehouse));
                        }
                        AccountApi.get(host).adminGet(path.toString(), new AccountApi.Callback<JSONObject>() {
                            public void onResult(JSONObject body, Exception error) {
                                // A failed request passes its error straight through with no rows
                                // and no further pages.
                                if (body == null) {
                                    callback.onPage(null, 0, false, error);
                                    return;
                                }
                                // Any page from the current render may paint the notice, but
                                // noticeShown lets only the first qualifying page add it.
                                if (generation == state.generation) {
                                    paintTrackingNotice(state, body);
                                }
                                // Rows are read from "items" or "stock" through firstObjects, and
                                // the total and hasMore values drive the panel's paging.
                                callback.onPage(AdminUi.firstObjects(body, "items", "stock"),
                                        AdminUi.i(body, "total"), AdminUi.bool(body, "hasMore"), null);
                            }
                        });
                    }
                },
                new AdminUi.RowBinder<JSONObject>() {
                    public View bind(JSONObject stock, int index) {
                        return stockRow(ui, stock);
                    }
                });
        state.list = panel;
        root.addView(panel.view());
        root.addView(ui.space(12));

        root.addView(backButton(ui, "Back to back office", "/admin"));
        // Starts the first page fetch only after the panel is in the tree, so results have a place
        // to land.
        panel.load();
    }

    /**
     * If the tenant does not record quantities, or the server sends a note, say so
     * before anyone reads a blank board as "no stock".
     */
    private static void paintTrackingNotice(Counts state, JSONObject body) {
        AdminUi ui = state.ui;
        if (state.noticeShown || state.noticeHolder == null) {
            return;
        }
        // Three outcomes: tracked with no note shows nothing; tracked with a note shows "About
        // these counts"; untracked shows "Stock is not tracked" with the note or the default text.
        boolean tracked = AdminUi.bool(body, "tracked");
        String note = AdminUi.str(body, "note");
        String notRecorded = joinList(body, "notRecorded");
        if (tracked && note.length() == 0) {
            return;
        }
        state.noticeShown = true;
        LinearLayout notice = ui.panel(AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN);
        notice.addView(ui.text(tracked ? "About these counts" : "Stock is not tracked",
                AdminUi.COLOR_WARN, 15, Typeface.BOLD));
        notice.addView(ui.space(4));
        notice.addView(ui.text(note.length() > 0 ? note
                : "The catalog does not record per-SKU quantities, so there is nothing to count here. This is a gap in what is stored, not a warehouse with nothing in it.",
                AdminUi.COLOR_INK, 13, Typeface.NORMAL));
        // The list of fields not recorded is added only when the server names at least one.
        if (notRecorded.length() > 0) {
            notice.addView(ui.space(6));
            notice.addView(ui.text("Not recorded anywhere: " + notRecorded,
                    AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
        state.noticeHolder.addView(notice);
        state.noticeHolder.addView(ui.space(10));
    }

    private static void paintWarehouseRail(final Counts state, LinearLayout holder) {
        AdminUi ui = state.ui;
        // Cleared first because a later render can call this again for a holder that already has a
        // rail.
        holder.removeAllViews();
        holder.addView(ui.segmented("Warehouse", state.warehouseFilters, state.warehouse,
                new AdminUi.OnPick() {
                    public void onPick(String key, String label) {
                        // A null key becomes the empty key, which fetch treats as no warehouse
                        // parameter.
                        state.warehouse = key == null ? "" : key;
                        renderCounts(state);
                    }
                }));
        holder.addView(ui.space(10));
    }

    private static String[][] warehouseFilters(JSONObject body) {
        List<JSONObject> warehouses = AdminUi.firstObjects(body, "warehouses", "items");
        if (warehouses.isEmpty()) {
            return null;
        }
        // One extra row for the unfiltered choice: two warehouses give a three-row array.
        String[][] out = new String[warehouses.size() + 1][2];
        // An empty key means no warehouse filter.
        out[0][0] = "";
        out[0][1] = "All warehouses";
        for (int i = 0; i < warehouses.size(); i++) {
            JSONObject warehouse = warehouses.get(i);
            String code = AdminUi.first(warehouse, "code", "id");
            String name = AdminUi.str(warehouse, "name");
            out[i + 1][0] = code;
            // The label falls back from name to code to "?", so a warehouse with neither is still
            // shown as a choice, with an empty key.
            out[i + 1][1] = name.length() > 0 ? name : (code.length() > 0 ? code : "?");
        }
        return out;
    }

    private static View stockRow(AdminUi ui, JSONObject stock) {
        LinearLayout row = ui.row();
        LinearLayout left = ui.vertical();
        TextView name = ui.text(AdminUi.first(stock, "name", "title", "sku"),
                AdminUi.COLOR_INK, 14, Typeface.BOLD);
        name.setMaxLines(2);
        left.addView(name);
        String identity = joinMeta(AdminUi.str(stock, "sku"), AdminUi.str(stock, "brand"),
                AdminUi.first(stock, "warehouseName", "warehouse"));
        if (identity.length() > 0) {
            left.addView(ui.text(identity, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
        String breakdown = breakdownLine(stock);
        if (breakdown.length() > 0) {
            left.addView(ui.text(breakdown, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
        // Read whichever stamp this row carries rather than trusting one schema.
        String counted = stamp(stock, "updatedAt", "updatedAtMs");
        if (counted.length() == 0) {
            counted = stamp(stock, "lastCountedAt", "lastCountedAtMs");
        }
        if (counted.length() > 0) {
            left.addView(ui.text("Counted " + counted, AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        }
        row.addView(left, ui.weight());

        // A count is known only when one of the three keys is present and not JSON null, so a
        // missing count shows "?" and the "Unknown" chip instead of a zero read by firstDbl.
        boolean known = has(stock, "onHand") || has(stock, "quantity") || has(stock, "stock");
        double onHand = AdminUi.firstDbl(stock, "onHand", "quantity", "stock");
        LinearLayout right = ui.vertical();
        right.setGravity(Gravity.END);
        // For example, a row with quantity 0 and backorder true shows "0" in the brand dark colour
        // with a "Backorder" chip, and an empty row shows "?" with "Unknown".
        right.addView(ui.text(known ? units(onHand) : "?", tone(known, onHand),
                19, Typeface.BOLD));
        right.addView(stockChip(ui, known, onHand, AdminUi.bool(stock, "backorder")));
        row.addView(right);
        return row;
    }

    private static String breakdownLine(JSONObject stock) {
        StringBuilder out = new StringBuilder();
        // For example, available 8, reserved 2 and leadTimeDays 1 give "8 available  ·  2 reserved
        // ·  1 day lead"; a missing key adds nothing.
        appendQty(out, stock, "available", "available");
        appendQty(out, stock, "reserved", "reserved");
        appendQty(out, stock, "incoming", "incoming");
        int lead = AdminUi.i(stock, "leadTimeDays");
        // A zero or negative lead time is left out, and a lead of 1 takes the singular "day".
        if (lead > 0) {
            join(out, lead + (lead == 1 ? " day lead" : " days lead"));
        }
        return out.toString();
    }

    private static void appendQty(StringBuilder out, JSONObject stock, String key, String label) {
        // Absent or JSON null quantities are skipped, so a missing figure is not printed as zero.
        if (!has(stock, key)) {
            return;
        }
        join(out, units(AdminUi.dbl(stock, key)) + " " + label);
    }

    private static void join(StringBuilder out, String piece) {
        if (out.length() > 0) {
            // The separator goes only between pieces, never before the first one.
            out.append("  ·  ");
        }
        out.append(piece);
    }

    /** Colour of the count: muted when unknown, then by out, low or plenty. */
    private static int tone(boolean known, double onHand) {
        if (!known) {
            return AdminUi.COLOR_MUTED;
        }
        // A negative count reads as out, the same as zero.
        if (onHand <= 0) {
            return AdminUi.COLOR_BRAND_DARK;
        }
        if (onHand <= LOW_STOCK_UNITS) {
            return AdminUi.COLOR_WARN;
        }
        return AdminUi.COLOR_SAVINGS;
    }

    private static View stockChip(AdminUi ui, boolean known, double onHand, boolean backorder) {
        // Checked before the count so that an unknown count can never fall through to the green
        // "In stock" chip.
        if (!known) {
            return ui.chip("Unknown", AdminUi.COLOR_SAND_2, AdminUi.COLOR_MUTED);
        }
        if (onHand <= 0) {
            // Backorder only changes the label of an out-of-stock row; it is ignored for low or
            // plentiful rows.
            return ui.chip(backorder ? "Backorder" : "Out of stock",
                    AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK);
        }
        if (onHand <= LOW_STOCK_UNITS) {
            return ui.chip("Low", AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN);
        }
        return ui.chip("In stock", AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS);
    }

    // ---- Warehouse routing ------------------------------------------------

    private static View buildWarehouses(MainActivity host, AdminUi ui) {
        LinearLayout root = ui.vertical();
        // Only the route token guards this view; it has no re-render, so no generation is needed.
        final int routeToken = ui.routeToken();
        root.addView(header(ui, VIEW_WAREHOUSES));
        root.addView(ui.space(10));
        root.addView(ui.text("Which brands ship out of which warehouse. Routing is decided by the brand on the product, not by where the customer is.",
                AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        root.addView(ui.space(10));

        final LinearLayout body = ui.vertical();
        LinearLayout waiting = ui.panel();
        waiting.addView(ui.text("Loading warehouses...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        body.addView(waiting);
        root.addView(body);
        root.addView(ui.space(12));
        root.addView(backButton(ui, "Back to back office", "/admin"));

        AccountApi.get(host).adminGet(WAREHOUSES_PATH, new AccountApi.Callback<JSONObject>() {
            public void onResult(JSONObject response, Exception error) {
                // A response that arrives after the user has left the route is dropped instead of
                // drawing into a detached view.
                if (!ui.routeStillMounted(routeToken)) {
                    return;
                }
                body.removeAllViews();
                if (response == null) {
                    LinearLayout notice = ui.panel();
                    // The error text comes from notAdminText, with the given line passed as its
                    // fallback message.
                    notice.addView(ui.text(ui.notAdminText(error, "We could not load the warehouses just now."),
                            AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                    body.addView(notice);
                    return;
                }
                List<JSONObject> warehouses = AdminUi.firstObjects(response, "warehouses", "items");
                if (warehouses.isEmpty()) {
                    LinearLayout empty = ui.panel();
                    empty.addView(ui.text("No warehouses are configured, so every order routes to the default.",
                            AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                    body.addView(empty);
                    return;
                }
                // Spacing goes only between cards, not before the first one.
                for (int i = 0; i < warehouses.size(); i++) {
                    if (i > 0) {
                        body.addView(ui.space(8));
                    }
                    body.addView(warehouseCard(ui, warehouses.get(i)));
                }
            }
        });
        return root;
    }

    private static View warehouseCard(AdminUi ui, JSONObject warehouse) {
        LinearLayout card = ui.panel();
        LinearLayout head = ui.row();
        LinearLayout who = ui.vertical();
        // The title falls back from name to code as read by AdminUi.first.
        who.addView(ui.text(AdminUi.first(warehouse, "name", "code"), AdminUi.COLOR_INK, 17, Typeface.BOLD));
        String place = joinMeta(AdminUi.str(warehouse, "code"),
                AdminUi.str(warehouse, "city"), AdminUi.str(warehouse, "province"));
        if (place.length() > 0) {
            who.addView(ui.text(place, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
        head.addView(who, ui.weight());
        // A warehouse with no "active" key, or a JSON null one, counts as active; only a present
        // value that reads as false shows "Paused".
        boolean active = !has(warehouse, "active") || AdminUi.bool(warehouse, "active");
        head.addView(active ? ui.chip("Active", AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS)
                : ui.chip("Paused", AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK));
        card.addView(head);

        String routes = joinList(warehouse, "routesTo");
        card.addView(ui.space(8));
        card.addView(ui.text("Brands routed here", AdminUi.COLOR_INK, 13, Typeface.BOLD));
        // An empty route set is called out in the warning colour instead of being left
        // as an empty line.
        card.addView(ui.text(routes.length() > 0 ? routes
                        : "No brands route here — orders fall through to the default warehouse.",
                routes.length() > 0 ? AdminUi.COLOR_MUTED : AdminUi.COLOR_WARN,
                12, Typeface.NORMAL));
        return card;
    }

    // ---- Shared -----------------------------------------------------------

    private static View header(AdminUi ui, String currentView) {
        LinearLayout out = ui.vertical();
        out.addView(ui.text("Stock & availability", AdminUi.COLOR_INK, 26, Typeface.BOLD));
        out.addView(ui.space(10));
        out.addView(ui.filterChips(VIEWS, currentView, new AdminUi.OnPick() {
            public void onPick(String key, String label) {
                // Any key other than the warehouses key leads to the counts route, so the counts
                // chip needs no special case.
                ui.navigate(VIEW_WAREHOUSES.equals(key)
                        ? "/admin/stock/warehouses" : "/admin/stock");
            }
        }));
        return out;
    }

    private static Button backButton(AdminUi ui, String label, final String href) {
        Button button = ui.outlineButton(label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ui.navigate(href);
            }
        });
        return button;
    }

    private static boolean has(JSONObject object, String key) {
        // A null object, a missing key and a JSON null value all count as absent.
        return object != null && object.has(key) && !object.isNull(key);
    }

    /** A whole number of units drops the ".0" a raw double would print. */
    private static String units(double value) {
        // NaN and infinite values print as "0" instead of the text Double would produce.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        // For example, 1234.0 prints as "1,234" and 1234.56 as "1,234.6"; the US locale keeps the
        // grouping comma and the decimal point the same on every device.
        if (value == Math.rint(value)) {
            return String.format(Locale.US, "%,d", (long) value);
        }
        return String.format(Locale.US, "%,.1f", value);
    }

    private static String joinMeta(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are skipped, so missing fields leave no stray separators.
            if (part != null && part.length() > 0) {
                join(out, part);
            }
        }
        return out.toString();
    }

    private static String joinList(JSONObject object, String... keys) {
        // Some endpoints name a list differently; the first non-empty one wins, and an
        // absent list just means there is nothing to say, never "?".
        for (String key : keys) {
            // Each candidate key is tried in the order given, building a fresh buffer each time.
            JSONArray array = AdminUi.arr(object, key);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                // Each element is read as a string and trimmed, and blank ones are skipped; for
                // example ["North", " ", "South "] gives "North, South".
                String piece = array.optString(i, "");
                if (piece != null && piece.trim().length() > 0) {
                    if (out.length() > 0) {
                        out.append(", ");
                    }
                    out.append(piece.trim());
                }
            }
            if (out.length() > 0) {
                return out.toString();
            }
        }
        // Reached when every key is missing or holds only blank entries, so callers test for an
        // empty result.
        return "";
    }

    /**
     * Prefer the server's own formatted stamp. Only a bare instant falls back to
     * rendering on-device.
     */
    private static String stamp(JSONObject object, String isoKey, String millisKey) {
        // The text value is tried first; an empty result from dateTimeText falls through to the
        // millisecond field.
        String text = AdminUi.dateTimeText(AdminUi.str(object, isoKey));
        if (text.length() > 0) {
            return text;
        }
        long millis = AdminUi.lng(object, millisKey);
        // Zero or negative millisecond values count as no stamp.
        if (millis <= 0) {
            return "";
        }
        // SimpleDateFormat uses the device's default time zone here, so this fallback depends on
        // where the device is set.
        return new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US).format(new Date(millis));
    }

    private static String encode(String value) {
        try {
            // The value is trimmed before encoding, and a null value encodes as an empty
            // parameter.
            return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
