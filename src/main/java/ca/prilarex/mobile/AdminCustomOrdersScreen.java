/*
 * Builds the back-office custom-order screens as plain Android views: a paged, searchable queue
 * and a detail page for one order with an edit form. build chooses between them by the id. A
 * non-blank id opens buildDetail. Otherwise a fresh Queue holder is made, and renderQueue redraws
 * the whole screen each time the search or status filter changes, with fetchQueuePage filling the
 * list panel a page at a time through AccountApi. The detail page fetches one record, unwraps it
 * and lays out a summary, the customer, the spec and the edit controls; saveDetail then sends a
 * PATCH carrying only the changed fields. Each asynchronous callback first checks a list token or
 * route token and returns early when that token is no longer current.
 */
package ca.prilarex.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ca.prilarex.mobile.account.AccountApi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back office &gt; Custom orders: the queue of bespoke enquiries
 * ({@code /api/app/admin/custom-orders}) and a detail page to set the status
 * and the quoted total, both of which the customer sees on their account.
 *
 * <p>A custom order arrives with a <strong>free-form spec</strong>. The detail
 * page renders it generically — every key on the object becomes a labelled
 * row, nested objects recurse under their own heading, and arrays become
 * bulleted lines — rather than assuming a schema.
 */
public final class AdminCustomOrdersScreen {

    private AdminCustomOrdersScreen() {
    }

    /**
     * One path serves three requests: the queue GET (with query parameters), the detail GET (with
     * the id as an extra path segment) and the save PATCH (with the id in the body).
     */
    private static final String LIST_PATH = "/api/app/admin/custom-orders";
    /**
     * Sent as the limit parameter; the offset for each page comes from the list panel's loader
     * callback.
     */
    private static final int PAGE_SIZE = 20;

    /** How many levels of nested spec objects are laid out before falling back to raw JSON. */
    private static final int MAX_SPEC_DEPTH = 4;

    /**
     * Each pair is {query value, chip label}. The empty value for "All" sends no status parameter,
     * because fetchQueuePage only appends filters that are non-empty.
     */
    private static final String[][] STATUS_FILTERS = {
            {"", "All"},
            {"new", "New"},
            {"quoted", "Quoted"},
            {"accepted", "Accepted"},
            {"in_production", "In production"},
            {"completed", "Completed"},
            {"cancelled", "Cancelled"}
    };

    /** Statuses the save form can set. */
    private static final String[] EDITABLE_STATUSES = {
            "new", "quoted", "accepted", "in_production", "completed", "cancelled"
    };

    /**
     * Mutable state shared by renderQueue, the search and filter callbacks and fetchQueuePage.
     * list is replaced on every re-render, and that replacement is how a response for an older
     * panel is recognised and dropped.
     */
    private static final class Queue {
        AdminUi ui;
        LinearLayout root;
        AdminUi.ListPanel<View> list;
        String status = "";
        String query = "";
    }

    /**
     * Same as passing an empty id, so it always opens the queue.
     */
    public static View build(MainActivity activity, AdminUi ui) {
        return build(activity, ui, "");
    }

    /**
     * The id is trimmed first, so null or whitespace opens the queue and anything else opens that
     * order's detail page. Each queue build starts with a new Queue, so the search and filter
     * begin empty.
     */
    public static View build(MainActivity activity, AdminUi ui, String id) {
        String safe = trim(id);
        if (safe.length() > 0) {
            return buildDetail(ui, safe);
        }
        Queue state = new Queue();
        state.ui = ui;
        state.root = ui.vertical();
        renderQueue(state);
        return state.root;
    }

    /**
     * Rebuilds every view under root from the state, which is how a new search or filter takes
     * effect. The previous panel is detached before the views are cleared. fetchQueuePage also
     * compares state.list against the panel it started with, so a reply meant for the replaced
     * panel is ignored.
     */
    private static void renderQueue(final Queue state) {
        final AdminUi ui = state.ui;
        final LinearLayout root = state.root;
        if (state.list != null) {
            state.list.detach();
        }
        root.removeAllViews();
        root.addView(ui.text("Custom orders", AdminUi.COLOR_INK, 26f, Typeface.BOLD));
        root.addView(ui.space(6));
        root.addView(ui.text("Bespoke enquiries with a spec attached. Set the status"
                + " and the quoted total here — the customer sees both on their"
                + " account.", AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        root.addView(ui.space(10));
        root.addView(ui.searchRow("Search name, email or reference", state.query,
                new AdminUi.OnSearch() {
                    @Override
                    public void onSearch(String q) {
                        // The search is stored trimmed, so a query of only spaces counts as no
                        // search and sends no q parameter.
                        state.query = trim(q);
                        renderQueue(state);
                    }
                }));
        root.addView(ui.space(10));
        root.addView(ui.filterChips(STATUS_FILTERS, state.status,
                new AdminUi.OnFilter() {
                    @Override
                    public void onFilter(String value) {
                        state.status = trim(value);
                        renderQueue(state);
                    }
                }));
        root.addView(ui.space(10));
        // The panel calls loadPage with the offset it wants. Every page request goes through
        // fetchQueuePage with this same state object.
        state.list = ui.listPanel("Loading the custom order queue...",
                "custom order", new AdminUi.PageLoader() {
                    @Override
                    public void loadPage(int offset) {
                        fetchQueuePage(state, offset);
                    }
                });
        root.addView(state.list.view());
        root.addView(ui.space(12));
        root.addView(backButton(ui, "Back to back office", "/admin"));
        // Called only after the panel view has been added to root, so the first page loads into a
        // panel that is already on screen.
        state.list.load();
    }

    private static void fetchQueuePage(final Queue state, final int offset) {
        final AdminUi ui = state.ui;
        final AdminUi.ListPanel<View> list = state.list;
        if (list == null) {
            return;
        }
        // This token is checked again in the callback through alive(), which tells this request
        // apart from later page requests on the same panel.
        final int fetchToken = list.beginPage();

        // Example: status "quoted", query "ann lee" and offset 40 give LIST_PATH +
        // "?limit=20&offset=40&status=quoted&q=ann+lee". A negative offset is clamped to 0.
        StringBuilder path = new StringBuilder(LIST_PATH)
                .append("?limit=").append(PAGE_SIZE)
                .append("&offset=").append(Math.max(0, offset));
        // Only send the filters when they are set.
        if (state.status.length() > 0) {
            path.append("&status=").append(encode(state.status));
        }
        if (state.query.length() > 0) {
            path.append("&q=").append(encode(state.query));
        }

        AccountApi.get(ui.activity()).adminGet(path.toString(),
                new AccountApi.Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject data, Exception error) {
                        // Two ways a reply can be stale: the queue was re-rendered and has a new
                        // panel, or this panel has started a newer page request.
                        if (state.list != list || !list.alive(fetchToken)) {
                            return;
                        }
                        // A failed first page replaces the panel with an error. A failed later
                        // page keeps the rows already shown, stops paging with the current row
                        // count, and reports the failure in a toast.
                        if (data == null) {
                            if (list.isEmpty()) {
                                list.showError(ui.errorText(error,
                                        "We could not load the custom order queue just now."));
                            } else {
                                list.endPage(list.rowCount(), true);
                                ui.toast(ui.errorText(error,
                                        "We could not load more custom orders just now."));
                            }
                            return;
                        }

                        JSONArray rows = AdminUi.arr(data, "items");
                        // The empty state only appears when the very first page brings no rows.
                        // Its wording depends on whether a search or status filter is active.
                        if (list.isEmpty() && rows.length() == 0) {
                            boolean filtered = state.query.length() > 0 || state.status.length() > 0;
                            list.showEmpty("No custom orders here",
                                    filtered ? "Nothing matches this search and filter."
                                            : "Custom order enquiries from the site land here.");
                            return;
                        }

                        // Entries that are not objects are skipped, so they add no row and do not
                        // count toward rowCount.
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject order = rows.optJSONObject(i);
                            if (order != null) {
                                list.addRow(queueRow(ui, order));
                            }
                        }
                        // The total is never lower than the rows already shown. For example, if
                        // the server reports 15 but 20 rows are listed, the panel is told 20.
                        int total = Math.max(AdminUi.i(data, "total"), list.rowCount());
                        // A page with no rows ends paging even when the server says hasMore, so
                        // the panel does not keep asking for empty pages.
                        boolean hasMore = AdminUi.bool(data, "hasMore") && rows.length() > 0;
                        list.endPage(total, hasMore);
                    }
                });
    }

    /**
     * One tappable queue row: the headline, the meta line, a contact line when there is one, and
     * the status pill. Tapping the row opens the order's detail route.
     */
    private static View queueRow(AdminUi ui, final JSONObject order) {
        final String id = recordId(order);
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        LinearLayout info = ui.vertical();
        info.addView(ui.text(headline(order), AdminUi.COLOR_INK, 14f, Typeface.BOLD));
        info.addView(ui.text(metaLine(ui, order), AdminUi.COLOR_MUTED, 12f, Typeface.NORMAL));
        String who = contactLine(order);
        if (who.length() > 0) {
            info.addView(ui.text(who, AdminUi.COLOR_MUTED, 12f, Typeface.NORMAL));
        }
        row.addView(info, ui.weight());
        row.addView(ui.statusPill(AdminUi.str(order, "status"), AdminUi.str(order, "statusLabel")));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A record with none of the id keys has no route to open, so a toast is shown
                // instead of navigating.
                if (id.length() == 0) {
                    ui.toast("That custom order has no reference to open.");
                    return;
                }
                ui.navigate("/admin/custom-orders/" + id);
            }
        });
        return row;
    }

    /**
     * What the enquiry is, in a few words: the reference, followed by the
     * product type when one is given.
     */
    private static String headline(JSONObject order) {
        String id = recordId(order);
        // The type goes through prettify. For example, id "42" with type "garden_shed" gives
        // "Custom order 42  ·  Garden shed".
        String type = prettify(AdminUi.first(order, "type", "kind", "productType"));
        StringBuilder out = new StringBuilder();
        if (id.length() > 0) {
            out.append("Custom order ").append(id);
        } else {
            out.append("Custom order");
        }
        if (type.length() > 0) {
            out.append("  ·  ").append(type);
        }
        return out.toString();
    }

    /**
     * Parts are joined through append, so a missing part leaves no stray separator. For example,
     * no date, quantity 2 and an estimate of 300 give "2 units  ·  Est. " followed by 300 as
     * moneyText formats it.
     */
    private static String metaLine(AdminUi ui, JSONObject order) {
        StringBuilder out = new StringBuilder();
        append(out, when(order, "createdAt", "createdAtMs", false));
        int qty = AdminUi.firstInt(order, "quantity", "qty");
        if (qty > 0) {
            append(out, qty + (qty == 1 ? " unit" : " units"));
        }
        // A quote, once set, outranks the estimate.
        double quoted = AdminUi.firstDbl(order, "quotedTotal", "quoted_total");
        double estimate = AdminUi.firstDbl(order, "estTotal", "estimatedTotal", "estimate");
        if (quoted > 0.0) {
            append(out, "Quoted " + ui.moneyText(quoted));
        } else if (estimate > 0.0) {
            append(out, "Est. " + ui.moneyText(estimate));
        }
        // When every part is empty the row still gets a line of text.
        return out.length() == 0 ? "No details yet" : out.toString();
    }

    /**
     * Name and email are joined when both are present; otherwise whichever one exists is returned.
     * With neither, the result is empty and queueRow leaves the line out.
     */
    private static String contactLine(JSONObject order) {
        String name = AdminUi.first(order, "name", "customerName", "contactName");
        String email = AdminUi.first(order, "email", "customerEmail");
        if (name.length() > 0 && email.length() > 0) {
            return name + "  ·  " + email;
        }
        return name.length() > 0 ? name : email;
    }

    /**
     * The values the detail form will save. status starts as the record's status and is changed by
     * statusPicker; quotedTotal is the input field, read only when Save is tapped.
     */
    private static final class Edit {
        String status = "";
        EditText quotedTotal;
    }

    /**
     * Returns the layout straight away with a loading line in body, then fills body when the fetch
     * returns. The route token is taken before the request so the callback can tell whether the
     * user has since moved to another screen.
     */
    private static View buildDetail(final AdminUi ui, final String id) {
        LinearLayout layout = ui.vertical();
        final int routeToken = ui.routeToken();
        layout.addView(ui.text("Custom order " + id, AdminUi.COLOR_INK, 26f, Typeface.BOLD));
        layout.addView(ui.space(10));

        final LinearLayout body = ui.vertical();
        body.addView(ui.text("Loading this custom order...", AdminUi.COLOR_MUTED,
                13f, Typeface.NORMAL));
        layout.addView(body);

        layout.addView(ui.space(12));
        layout.addView(backButton(ui, "Back to custom orders", "/admin/custom-orders"));

        // The id is path-encoded with encodeSegment rather than URLEncoder, so a space becomes %20
        // instead of +.
        AccountApi.get(ui.activity()).adminGet(
                LIST_PATH + "/" + encodeSegment(id),
                new AccountApi.Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject data, Exception error) {
                        if (!ui.stillMounted(routeToken)) {
                            return;
                        }
                        body.removeAllViews();
                        if (data == null) {
                            // A not-admin error gets its own message; any other failure uses
                            // errorText with a fallback.
                            body.addView(ui.text(AdminUi.isNotAdmin(error)
                                            ? "This account is not a prilarex staff account."
                                            : ui.errorText(error,
                                            "We could not open that custom order just now."),
                                    AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
                            return;
                        }
                        // unwrap accepts a record nested under "item" or "customOrder", or the
                        // bare object.
                        renderDetail(ui, body, routeToken, id, unwrap(data));
                    }
                });
        return layout;
    }

    /**
     * Adds the detail sections to body in a fixed order: summary card, two KPI rows, customer,
     * spec, then the status picker, quoted-total field and Save button. The KPI and edit values
     * come from the same alternate-key lookups the queue row uses.
     */
    private static void renderDetail(final AdminUi ui, final LinearLayout body,
                                     final int routeToken, final String id, final JSONObject order) {
        String type = prettify(AdminUi.first(order, "type", "kind", "productType"));

        LinearLayout hero = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
        LinearLayout top = ui.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout title = ui.vertical();
        // The detail header shows the time as well, while the queue row passes false and shows
        // only the date.
        String created = when(order, "createdAt", "createdAtMs", true);
        title.addView(ui.text(created.length() > 0 ? "Received " + created : "Received",
                AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        title.addView(ui.text(type.length() > 0 ? type : "Custom order", AdminUi.COLOR_INK,
                20f, Typeface.BOLD));
        top.addView(title, ui.weight());
        top.addView(ui.statusPill(AdminUi.str(order, "status"), AdminUi.str(order, "statusLabel")));
        hero.addView(top);
        body.addView(hero);
        body.addView(ui.space(12));

        double estimate = AdminUi.firstDbl(order, "estTotal", "estimatedTotal", "estimate");
        double quoted = AdminUi.firstDbl(order, "quotedTotal", "quoted_total");
        int qty = AdminUi.firstInt(order, "quantity", "qty");
        body.addView(ui.kpiRow(
                ui.kpiTile("Quantity", qty > 0 ? String.format(Locale.US, "%d", qty) : "—"),
                ui.kpiTile("Estimate", estimate > 0 ? ui.moneyText(estimate) : "—")));
        body.addView(ui.space(8));
        body.addView(ui.kpiRow(
                ui.kpiTile("Quoted total", quoted > 0 ? ui.moneyText(quoted) : "Not quoted"),
                ui.kpiTile("Reference", id)));
        body.addView(ui.space(12));

        // Customer.
        LinearLayout who = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
        who.addView(ui.text("Customer", AdminUi.COLOR_INK, 18f, Typeface.BOLD));
        who.addView(ui.space(4));
        // Each addInfo call returns 1 when it added a row, so a total of zero means none of the
        // five fields had a value.
        int rows = 0;
        rows += addInfo(ui, who, "Name", AdminUi.first(order, "name", "customerName", "contactName"));
        rows += addInfo(ui, who, "Email", AdminUi.first(order, "email", "customerEmail"));
        rows += addInfo(ui, who, "Phone", AdminUi.first(order, "phone", "customerPhone"));
        rows += addInfo(ui, who, "Company", AdminUi.str(order, "company"));
        rows += addInfo(ui, who, "Order", AdminUi.first(order, "orderId", "order_id"));
        if (rows == 0) {
            who.addView(ui.text("No contact details were captured with this enquiry.",
                    AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        }
        body.addView(who);
        body.addView(ui.space(12));

        // The spec, rendered generically, exactly as the shopper gave it.
        LinearLayout spec = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
        spec.addView(ui.text("Spec", AdminUi.COLOR_INK, 18f, Typeface.BOLD));
        spec.addView(ui.space(4));
        // Takes the first non-empty object among these keys; the free-text message is looked up
        // separately and shown below it.
        JSONObject specObject = firstObject(order, "spec", "details", "payload", "answers");
        String message = AdminUi.first(order, "message", "notes", "note", "comments");
        if (specObject.length() == 0 && message.length() == 0) {
            spec.addView(ui.text("This enquiry arrived without a spec.",
                    AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        } else {
            if (specObject.length() > 0) {
                renderSpec(ui, spec, specObject, 0);
            }
            // The shopper's own words go under the spec, labelled so they read
            // as what was said rather than more spec.
            if (message.length() > 0) {
                spec.addView(ui.space(8));
                spec.addView(ui.text("Message", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
                spec.addView(ui.text(message, AdminUi.COLOR_INK, 13f, Typeface.NORMAL));
            }
        }
        body.addView(spec);
        body.addView(ui.space(12));

        // ── Edit ────────────────────────────────────────────────────────────
        final Edit edit = new Edit();
        edit.status = AdminUi.str(order, "status");
        // Captured so saveDetail can compare the typed figure against the figure that was loaded.
        final double originalQuoted = quoted;

        body.addView(ui.sectionLabel("Change status"));
        body.addView(ui.space(8));
        body.addView(statusPicker(ui, edit));
        body.addView(ui.space(12));

        body.addView(ui.sectionLabel("Quoted total"));
        body.addView(ui.space(6));
        body.addView(ui.text("What the customer is being asked to pay. Leave it alone"
                + " to keep the current figure.", AdminUi.COLOR_MUTED, 12f, Typeface.NORMAL));
        body.addView(ui.space(8));
        // The field is pre-filled with two decimals, so 1450 shows as "1450.00". An unquoted order
        // gets an empty field, and saveDetail reads an empty field as no change.
        edit.quotedTotal = ui.numberInput("Quoted total (CAD)",
                originalQuoted > 0 ? String.format(Locale.US, "%.2f", originalQuoted) : "");
        body.addView(edit.quotedTotal);
        body.addView(ui.space(12));

        // A snapshot taken before any pill is tapped. statusPicker changes edit.status in place,
        // so this copy is what the save compares against.
        final String originalStatus = edit.status;
        final Button save = ui.primaryButton("Save custom order");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDetail(ui, save, routeToken, id, edit, originalStatus, originalQuoted);
            }
        });
        body.addView(save);
    }

    /**
     * Validates the form, sends only the fields that changed, and returns to the queue when the
     * save succeeds. The Save button is disabled while the request runs.
     */
    private static void saveDetail(final AdminUi ui, final Button save, final int routeToken,
                                   final String id, final Edit edit,
                                   final String originalStatus, final double originalQuoted) {
        // An empty quoted-total field means "leave it alone", not "clear it".
        String quotedText = edit.quotedTotal == null ? "" : edit.quotedTotal.getText().toString().trim();
        // -1 means no new quote. parseMoney also returns -1 for text it cannot read, which is why
        // a non-empty field that gives -1 is rejected.
        double newQuoted = -1.0;
        if (quotedText.length() > 0) {
            // Only digits and dots are kept, so "$1,450.00" parses as 1450.0.
            newQuoted = parseMoney(quotedText);
            if (newQuoted < 0) {
                ui.toast("Enter the quoted total as a number, for example 1450.00.");
                return;
            }
        }

        // Report only what changed.
        boolean setStatus = edit.status.length() > 0 && !edit.status.equals(originalStatus);
        // Differences under half a cent count as unchanged, so the pre-filled "1450.00" against
        // 1450.0 sends nothing, while 1450.01 counts as a change.
        boolean setQuote = newQuoted >= 0 && Math.abs(newQuoted - originalQuoted) >= 0.005;
        if (!setStatus && !setQuote) {
            ui.toast("Nothing changed. Pick a different status or type a new quoted total.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            // The PATCH goes to the list path rather than a per-order path, so the record is named
            // by id in the body.
            body.put("id", id);
            if (setStatus) {
                body.put("status", edit.status);
            }
            if (setQuote) {
                body.put("quotedTotal", newQuoted);
            }
        } catch (JSONException e) {
            ui.toast("We could not build that change. Try again.");
            return;
        }

        // The button is re-enabled in the callback, and only when the route is still mounted.
        save.setEnabled(false);
        save.setText("Saving...");
        AccountApi.get(ui.activity()).adminWrite("PATCH", LIST_PATH, body,
                new AccountApi.Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result, Exception error) {
                        if (!ui.stillMounted(routeToken)) {
                            return;
                        }
                        save.setEnabled(true);
                        save.setText("Save custom order");
                        // A reply without an "ok" field counts as success; only a null reply or an
                        // explicit ok=false is treated as a failure.
                        if (result == null || !result.optBoolean("ok", true)) {
                            ui.toast(ui.errorText(error, "That change did not save. Try again."));
                            return;
                        }
                        ui.toast("Custom order updated.");
                        // Success leaves the detail page. The queue is rebuilt through build, so
                        // it reloads with the saved change.
                        ui.navigate("/admin/custom-orders");
                    }
                });
    }

    /** A rail of pills, one per editable status; tapping one selects it. */
    private static View statusPicker(final AdminUi ui, final Edit edit) {
        final LinearLayout rail = ui.horizontal();
        for (final String status : EDITABLE_STATUSES) {
            // The pill matching the record's current status starts selected; a status outside
            // EDITABLE_STATUSES leaves no pill selected.
            final Button option = ui.pill(ui.prettyStatus(status), status.equals(edit.status));
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit.status = status;
                    // Every Button on the rail is restyled on each tap, so exactly one pill looks
                    // selected and it matches edit.status.
                    for (int i = 0; i < rail.getChildCount(); i++) {
                        View child = rail.getChildAt(i);
                        if (child instanceof Button) {
                            applyPillState(ui, (Button) child, child == option);
                        }
                    }
                }
            });
            rail.addView(option, ui.railItem());
        }
        return ui.rail(rail);
    }

    /**
     * Selected: brand-colour fill with white text. Unselected: white fill with a line-colour
     * border and ink text. Both use 20dp rounded corners.
     */
    private static void applyPillState(AdminUi ui, Button pill, boolean selected) {
        pill.setBackground(selected
                ? ui.round(AdminUi.COLOR_BRAND, ui.dp(20))
                : ui.strokeRound(Color.WHITE, AdminUi.COLOR_LINE, ui.dp(20)));
        pill.setTextColor(selected ? Color.WHITE : AdminUi.COLOR_INK);
    }

    /**
     * Renders a spec object generically: each key becomes a labelled row.
     * Nested objects recurse under their own heading, arrays become bulleted
     * lines, and recursion stops at {@link #MAX_SPEC_DEPTH} so a deep payload
     * cannot run away.
     */
    private static void renderSpec(AdminUi ui, LinearLayout container, JSONObject spec, int depth) {
        // Rows appear in whatever order keys() yields, so the layout follows the key order of the
        // parsed object.
        Iterator<String> keys = spec.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Null values and empty objects or arrays are skipped entirely, along with their
            // headings.
            if (key == null || spec.isNull(key)) {
                continue;
            }
            Object value = spec.opt(key);
            if (value instanceof JSONObject) {
                JSONObject nested = (JSONObject) value;
                if (nested.length() == 0) {
                    continue;
                }
                container.addView(ui.space(6));
                container.addView(ui.text(humanize(key), AdminUi.COLOR_INK, 13f, Typeface.BOLD));
                // The top-level spec is depth 0, so objects are laid out through renderSpec calls
                // at depths 0 to 3. An object met at depth 3 has depth + 1 equal to 4 and is
                // printed as one line of JSON.
                if (depth + 1 >= MAX_SPEC_DEPTH) {
                    // Too deep to lay out usefully: show it as compact JSON
                    // rather than nest further.
                    container.addView(ui.text(nested.toString(), AdminUi.COLOR_MUTED,
                            12f, Typeface.NORMAL));
                } else {
                    LinearLayout sub = ui.vertical();
                    sub.setPadding(ui.dp(10), 0, 0, 0);
                    renderSpec(ui, sub, nested, depth + 1);
                    container.addView(sub);
                }
            } else if (value instanceof JSONArray) {
                JSONArray items = (JSONArray) value;
                if (items.length() == 0) {
                    continue;
                }
                container.addView(ui.space(6));
                container.addView(ui.text(humanize(key), AdminUi.COLOR_INK, 13f, Typeface.BOLD));
                LinearLayout sub = ui.vertical();
                sub.setPadding(ui.dp(10), 0, 0, 0);
                for (int i = 0; i < items.length(); i++) {
                    if (items.isNull(i)) {
                        continue;
                    }
                    Object item = items.opt(i);
                    // Objects inside arrays follow the same depth limit. Past it, and for nested
                    // arrays, the item goes through scalarText and is shown as a bullet of its
                    // JSON text.
                    if (item instanceof JSONObject && depth + 1 < MAX_SPEC_DEPTH) {
                        LinearLayout bullet = ui.vertical();
                        bullet.setPadding(0, ui.dp(4), 0, ui.dp(4));
                        renderSpec(ui, bullet, (JSONObject) item, depth + 1);
                        sub.addView(bullet);
                    } else {
                        sub.addView(ui.text("\u2022 " + scalarText(item), AdminUi.COLOR_INK,
                                13f, Typeface.NORMAL));
                    }
                }
                container.addView(sub);
            } else {
                // Strings come back trimmed, so a blank value adds no row.
                String text = scalarText(value);
                if (text.length() == 0) {
                    continue;
                }
                container.addView(ui.labelledRow(humanize(key), text));
            }
        }
    }

    /**
     * {@code windowSpec} → "Window spec", {@code sill_height} → "Sill height".
     * Only the first word is capitalised; all-caps words keep their casing.
     */
    private static String humanize(String key) {
        String raw = trim(key);
        if (raw.length() == 0) {
            return "";
        }
        // First pass: separators become spaces and a space is put before each uppercase letter
        // that follows a lowercase one. For example, "sillHeight_mm" becomes "sill Height mm",
        // then "Sill height mm" in the second pass. "SQFT_area" becomes "SQFT area".
        StringBuilder spaced = new StringBuilder(raw.length() + 6);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '_' || c == '-' || c == '.') {
                spaced.append(' ');
                continue;
            }
            // camelCase boundary: "windowSpec" → "window Spec".
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(raw.charAt(i - 1))) {
                spaced.append(' ');
            }
            spaced.append(c);
        }
        String[] words = spaced.toString().trim().split("\\s+");
        StringBuilder out = new StringBuilder(raw.length() + 6);
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.length() == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            // A deliberate acronym (SQFT, OSB) shouldn't be lower-cased.
            if (isAllUpper(word)) {
                out.append(word);
            } else if (i == 0) {
                out.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase(Locale.US));
            } else {
                out.append(word.toLowerCase(Locale.US));
            }
        }
        // A key made only of separators, such as "__", yields no words, so the raw key is shown as
        // it is.
        return out.length() == 0 ? raw : out.toString();
    }

    /**
     * Only letters are checked, and at least one letter is required. "2X4" counts as all upper;
     * "123" does not and goes through the normal casing, which leaves digits unchanged.
     */
    private static boolean isAllUpper(String word) {
        boolean letter = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isLetter(c)) {
                letter = true;
                if (Character.isLowerCase(c)) {
                    return false;
                }
            }
        }
        return letter;
    }

    /**
     * Turns a leaf value into display text. Null and JSON null give "", booleans give Yes or No,
     * and whole numbers below 1e15 in size drop the ".0". Any other number, or any other object
     * (including a JSON object or array), is shown as String.valueOf.
     */
    private static String scalarText(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "Yes" : "No";
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return String.valueOf(value);
            }
            // 2.0 reads better as "2" than "2.0".
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return String.format(Locale.US, "%d", (long) d);
            }
            return String.valueOf(value);
        }
        return String.valueOf(value).trim();
    }

    /**
     * Returns 1 when a row was added and 0 when the value was null or blank, so the caller can
     * count the rows it added.
     */
    private static int addInfo(AdminUi ui, LinearLayout panel, String label, String value) {
        if (value == null || value.trim().length() == 0) {
            return 0;
        }
        panel.addView(ui.labelledRow(label, value.trim()));
        return 1;
    }

    /**
     * An outline button that navigates to the given route when tapped.
     */
    private static View backButton(AdminUi ui, String label, final String route) {
        Button back = ui.outlineButton(label);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ui.navigate(route);
            }
        });
        return back;
    }

    /** A detail response may wrap the record one level deep. */
    private static JSONObject unwrap(JSONObject data) {
        // "item" is tried before "customOrder". If neither holds an object, the response itself is
        // treated as the record.
        JSONObject nested = data.optJSONObject("item");
        if (nested == null) {
            nested = data.optJSONObject("customOrder");
        }
        return nested != null ? nested : data;
    }

    /** The first of several keys that holds a non-empty JSON object, else an empty one. */
    private static JSONObject firstObject(JSONObject o, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            JSONObject child = AdminUi.obj(o, keys[i]);
            if (child.length() > 0) {
                return child;
            }
        }
        return new JSONObject();
    }

    /**
     * The first non-empty value among these keys, used both for the row headline and for the
     * detail route.
     */
    private static String recordId(JSONObject o) {
        return AdminUi.first(o, "id", "reference", "customOrderId");
    }

    /**
     * A stamp as a date people read, from either an ISO string or an epoch
     * number. Values below 100000000000 are taken as seconds and scaled to
     * millis first, so they are not dated to January 1970.
     */
    private static String when(JSONObject o, String isoKey, String epochKey, boolean withTime) {
        // An ISO string wins when present, and its formatting is left to AdminUi. The epoch field
        // is read only when the string is empty.
        String iso = AdminUi.str(o, isoKey);
        if (iso.length() > 0) {
            return withTime ? AdminUi.dateTimeText(iso) : AdminUi.dateText(iso);
        }
        long epoch = AdminUi.lng(o, epochKey);
        if (epoch <= 0) {
            return "";
        }
        // For example, 1700000000 is below the threshold and is scaled to 1700000000000 ms, while
        // a value already in millis passes through unchanged.
        if (epoch < 100000000000L) {
            epoch *= 1000L;
        }
        // A new formatter is made on each call, with English month names and the device's default
        // time zone.
        SimpleDateFormat fmt = (withTime ? new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US)
                : new SimpleDateFormat("MMM d, yyyy", Locale.US));
        return fmt.format(new Date(epoch));
    }

    /**
     * Skips null and empty parts and only adds the separator between two real parts, so the result
     * never begins or ends with one.
     */
    private static void append(StringBuilder out, String part) {
        if (part == null || part.length() == 0) {
            return;
        }
        if (out.length() > 0) {
            out.append("  ·  ");
        }
        out.append(part);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Only the first character is upper-cased and the rest keep their case: "in_production" gives
     * "In production" and "ABC-def" gives "ABC def".
     */
    private static String prettify(String value) {
        String out = trim(value);
        if (out.length() == 0) {
            return "";
        }
        out = out.replace('_', ' ').replace('-', ' ');
        return Character.toUpperCase(out.charAt(0)) + out.substring(1);
    }

    /**
     * Keeps only digits and dots, so currency signs, commas, spaces and any minus sign are dropped
     * before parsing. Text such as "." or "1.2.3" fails to parse and returns -1, which callers
     * treat as unreadable.
     */
    private static double parseMoney(String value) {
        String trimmed = trim(value);
        StringBuilder cleaned = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.') {
                cleaned.append(c);
            }
        }
        if (cleaned.length() == 0) {
            return -1;
        }
        try {
            double amount = Double.parseDouble(cleaned.toString());
            if (Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0) {
                return -1;
            }
            return amount;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Form-encodes a query-string value, so spaces become "+". If encoding throws, the trimmed
     * text is used as it is.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(trim(value), "UTF-8");
        } catch (Exception e) {
            return trim(value);
        }
    }

    /**
     * Keeps the unreserved characters (letters, digits, - . _ ~) and percent-encodes everything
     * else as UTF-8 bytes, one char at a time. For example, "A/1" gives "A%2F1" and "é" gives
     * "%C3%A9".
     */
    private static String encodeSegment(String value) {
        String trimmed = trim(value);
        StringBuilder out = new StringBuilder(trimmed.length() + 8);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append(c);
                continue;
            }
            byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            for (int j = 0; j < bytes.length; j++) {
                out.append('%').append(String.format(Locale.US, "%02X", bytes[j] & 0xFF));
            }
        }
        return out.toString();
    }
}
