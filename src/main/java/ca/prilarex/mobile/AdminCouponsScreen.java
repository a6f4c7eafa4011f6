package ca.prilarex.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupons — the discount codes the storefront will accept.
 *
 *   LIST   GET   /api/app/admin/coupons?limit=&offset=&status=&q=
 *              -> { items:[Coupon], total, hasMore }
 *   READ   GET   /api/app/admin/coupons/{code}
 *              -> { coupon:Coupon } or { item:Coupon } or the bare Coupon
 *   WRITE  POST  /api/app/admin/coupons   (create)
 *          PATCH /api/app/admin/coupons   (edit, enable / disable)
 *              The code travels in the body, not the path.
 *              A reply may list ignored fields under "unsupported".
 */
public final class AdminCouponsScreen {

    /* ---------------------------------------------------------------------- */
    /* Wire — everything the request is built from, in one place.             */
    /* ---------------------------------------------------------------------- */

    private static final String LIST_PATH = "/api/app/admin/coupons";

    // The two discount types this screen reads and writes.
    private static final String TYPE_PERCENT = "percent";
    private static final String TYPE_FIXED = "fixed";

    /* ---------------------------------------------------------------------- */
    /*                                 CONSTANTS                               */
    /* ---------------------------------------------------------------------- */

    private static final int PAGE_SIZE = 20;

    /**
     * The first column is the value sent as &status=, the second the chip label. The blank value
     * sends no status.
     */
    private static final String[][] STATUS_FILTERS = {
            {"",         "All"},
            {"active",   "Active"},
            {"expired",  "Expired"},
            {"disabled", "Disabled"}
    };

    /**
     * The first column is the type value sent on the wire, the second the pill label.
     */
    private static final String[][] TYPE_OPTIONS = {
            {TYPE_PERCENT, "Percent off"},
            {TYPE_FIXED,   "Amount off"}
    };

    private AdminCouponsScreen() {}

    /* ====================================================================== */
    /*                                  ENTRY                                  */
    /* ====================================================================== */

    public static View build(final MainActivity activity, final AdminUi ui) {
        return build(activity, ui, "");
    }

    /**
     * A non-empty code loads that coupon into the edit form. "" opens the queue.
     */
    public static View build(final MainActivity activity, final AdminUi ui, final String identifier) {
        final Coupons state = new Coupons();
        state.ui = ui;
        state.root = ui.vertical();

        // A null or whitespace-only identifier opens the queue.
        final String code = trim(identifier);
        if (code.length() > 0) {
            loadForEdit(state, code);
        } else {
            renderQueue(state);
        }
        return state.root;
    }

    /* ====================================================================== */
    /*                                 THE QUEUE                               */
    /* ====================================================================== */

    private static void renderQueue(final Coupons state) {
        final AdminUi ui = state.ui;
        final LinearLayout root = state.root;

        // Leaving an edit form abandons its fetch (see renderForm).
        state.generation++;
        // The old panel is detached before its views go, and fetchQueuePage drops its late
        // replies.
        if (state.list != null) {
            state.list.detach();
            state.list = null;
        }
        root.removeAllViews();

        root.addView(ui.text("Coupons", AdminUi.COLOR_INK, 26f, Typeface.BOLD));
        root.addView(ui.space(6));
        root.addView(ui.text(
                "Every code the storefront will accept, what it takes off "
                        + "and how often it has been used.",
                AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        root.addView(ui.space(10));

        final Button create = ui.primaryButton("New coupon");
        create.setOnClickListener(v -> renderForm(state, new Coupon(), true));
        root.addView(create);
        root.addView(ui.space(10));

        // Each new query or chip rebuilds the whole queue with a fresh panel.
        root.addView(ui.searchRow("Search a code", state.query, (AdminUi.OnSearch) next -> {
            state.query = trim(next);
            renderQueue(state);
        }));
        root.addView(ui.space(10));

        root.addView(ui.filterChips(STATUS_FILTERS, state.status, key -> {
            state.status = trim(key);
            renderQueue(state);
        }));
        root.addView(ui.space(10));

        state.list = ui.listPanel("Loading coupons...", "coupon",
                offset -> fetchQueuePage(state, offset));
        root.addView(state.list.view());

        root.addView(ui.space(12));
        root.addView(backButton(ui, "Back to back office", "/admin"));

        state.list.load();
    }

    private static void fetchQueuePage(final Coupons state, final int offset) {
        final AdminUi ui = state.ui;
        final AdminUi.ListPanel<View> list = state.list;
        if (list == null) {
            return;
        }
        final int token = list.beginPage();

        // A negative offset is sent as 0.
        final StringBuilder path = new StringBuilder(LIST_PATH)
                .append("?limit=").append(PAGE_SIZE)
                .append("&offset=").append(Math.max(0, offset));
        // A blank status or query adds no parameter; the "All" chip maps to blank.
        if (state.status.length() > 0) {
            path.append("&status=").append(encode(state.status));
        }
        if (state.query.length() > 0) {
            path.append("&q=").append(encode(state.query));
        }

        AccountApi.get(ui.activity()).adminGet(path.toString(), new AccountApi.Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject body, Exception error) {
                // Drops a reply when the queue has been rebuilt since (a new panel replaced this
                // one) or when this panel no longer holds this page's token.
                if (state.list != list || !list.alive(token)) {
                    return;
                }
                if (body == null) {
                    // The error replaces the list only while nothing has loaded. With rows on
                    // screen they are kept, and the has-more flag is left true.
                    if (list.isEmpty()) {
                        list.showError(AdminUi.isNotAdmin(error)
                                ? "This account is not a Northfield Tiles staff account."
                                : ui.errorText(error,
                                "We could not load the coupons just now."));
                    } else {
                        // Keep what is on screen; only the next page failed.
                        list.endPage(list.rowCount(), true);
                        ui.toast(ui.errorText(error,
                                "We could not load more coupons just now."));
                    }
                    return;
                }

                final JSONArray items = AdminUi.arr(body, "items");
                // Only a first page can show the empty state. An empty later page falls through
                // and ends paging.
                if (list.isEmpty() && items.length() == 0) {
                    // A search or a status chip can empty the list, and that
                    // is a FILTER result rather than the directory being bare.
                    list.showEmpty("No coupons here",
                            state.query.length() > 0 || state.status.length() > 0
                                    ? "Nothing matches this search and filter."
                                    : "Tap \"New coupon\" to create the first code.");
                    return;
                }

                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        list.addRow(couponRow(state, Coupon.fromJson(item)));
                    }
                }
                // The total never reads below the rows already shown: a total of 18 with 20 rows
                // on screen gives 20. An empty page turns has-more off, whatever the server says.
                list.endPage(
                        Math.max(AdminUi.i(body, "total"), list.rowCount()),
                        AdminUi.bool(body, "hasMore") && items.length() > 0);
            }
        });
    }

    private static View couponRow(final Coupons state, final Coupon coupon) {
        final AdminUi ui = state.ui;

        final LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        final LinearLayout copy = ui.vertical();
        copy.addView(ui.text(coupon.code.length() > 0 ? coupon.code : "(no code)",
                AdminUi.COLOR_INK, 15f, Typeface.BOLD));

        // Discount and usage share a line; validity gets its own.
        final StringBuilder headline = new StringBuilder();
        append(headline, discountText(ui, coupon));
        append(headline, usageText(coupon));
        copy.addView(ui.text(headline.toString(),
                AdminUi.COLOR_MUTED, 12f, Typeface.NORMAL));

        copy.addView(ui.text(validityText(coupon),
                AdminUi.COLOR_MUTED, 12f, Typeface.NORMAL));

        if (coupon.description.length() > 0) {
            copy.addView(ui.text(coupon.description,
                    AdminUi.COLOR_MUTED, 11f, Typeface.NORMAL));
        }
        row.addView(copy, ui.weight());

        row.addView(statePill(ui, coupon));

        row.setOnClickListener(v -> {
            // A coupon read without any code cannot be routed to, so the tap only explains why.
            if (coupon.identifier().length() == 0) {
                ui.toast("That coupon has no code to open.");
                return;
            }
            // The whole row opens the coupon, addressed by its code.
            ui.navigate("/admin/coupons/" + coupon.identifier());
        });
        return row;
    }

    /**
     * The order below is the whole story: an admin-disabled code stays
     * "Disabled" even when it is also expired or used up, and an expired code
     * stays "Expired" after it runs its last use.
     */
    private static View statePill(final AdminUi ui, final Coupon coupon) {
        if (!coupon.active) {
            return ui.chip("Disabled", AdminUi.COLOR_SAND_2, AdminUi.COLOR_MUTED);
        }
        // A bare expiry day parses to midnight UTC at its start, so a code shown as "Until Sep 30,
        // 2026" reads Expired from 00:00 UTC on Sep 30. A zero means no timestamp could be read,
        // and the code is never shown as expired.
        if (coupon.expiresAtMs > 0L && coupon.expiresAtMs < System.currentTimeMillis()) {
            return ui.chip("Expired", AdminUi.COLOR_CLOSED_SOFT, AdminUi.COLOR_MUTED);
        }
        if (coupon.usedUp()) {
            return ui.chip("Used up", AdminUi.COLOR_CLOSED_SOFT, AdminUi.COLOR_MUTED);
        }
        if (!coupon.live) {
            return ui.chip("Not accepted", AdminUi.COLOR_CLOSED_SOFT, AdminUi.COLOR_MUTED);
        }
        return ui.chip("Active", AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS);
    }

    private static String discountText(final AdminUi ui, final Coupon coupon) {
        if (coupon.value <= 0d) {
            return "No discount set";
        }
        final String head = coupon.isPercent()
                ? trimNumber(coupon.value) + "% off"
                : ui.moneyText(coupon.value) + " off";
        return coupon.minSubtotal > 0d
                ? head + " over " + ui.moneyText(coupon.minSubtotal)
                : head;
    }

    private static String usageText(final Coupon coupon) {
        // A limit of 0 means unlimited: "3 of 50 used" against "3 used".
        if (coupon.usageLimit > 0) {
            return String.format(Locale.US, "%d of %d used",
                    coupon.usageCount, coupon.usageLimit);
        }
        return String.format(Locale.US, "%d used", coupon.usageCount);
    }

    private static String validityText(final Coupon coupon) {
        final String date = dayText(coupon.expiresAtMs, coupon.expiresAt);
        return date.length() > 0 ? "Until " + date : "No expiry";
    }

    /* ====================================================================== */
    /*                                 THE FORM                                */
    /* ====================================================================== */

    /**
     * Shows a loading placeholder under the code, then fetches the coupon and
     * opens it in the edit form.
     */
    private static void loadForEdit(final Coupons state, final String code) {
        final AdminUi ui = state.ui;
        final int route = ui.routeToken();
        // The pre-increment makes this load's token the current generation, so any later render
        // outdates it.
        final int token = ++state.generation;

        final LinearLayout root = state.root;
        root.removeAllViews();
        root.addView(ui.text(code, AdminUi.COLOR_INK, 26f, Typeface.BOLD));
        root.addView(ui.space(10));

        final LinearLayout holder = ui.vertical();
        holder.addView(ui.text("Loading this coupon...",
                AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        root.addView(holder);

        root.addView(ui.space(12));
        root.addView(backButton(ui, "Back to coupons", "/admin/coupons"));

        // The code goes into the path, so it is encoded as a segment: a space becomes %20, not +.
        AccountApi.get(ui.activity()).adminGet(
                LIST_PATH + "/" + encodeSegment(code),
                new AccountApi.Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject body, Exception error) {
                        // The route token covers leaving the screen; the generation covers a
                        // re-render within it.
                        if (!ui.stillMounted(route) || token != state.generation) {
                            return;
                        }
                        if (body == null) {
                            holder.removeAllViews();
                            holder.addView(ui.text(AdminUi.isNotAdmin(error)
                                            ? "This account is not a Northfield Tiles staff account."
                                            : ui.errorText(error,
                                    "We could not open that coupon just now."),
                                    AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
                            return;
                        }
                        // The reply may wrap the coupon under "coupon" or "item", or be the coupon
                        // itself.
                        renderForm(state,
                                Coupon.fromJson(unwrap(body)), false);
                    }
                });
    }

    private static void renderForm(final Coupons state, final Coupon existing,
                                   final boolean isNew) {
        final AdminUi ui = state.ui;
        final LinearLayout root = state.root;

        // Bumping here drops any late load or queue reply once the form is up. sendCoupon captures
        // the value after this bump.
        state.generation++;
        if (state.list != null) {
            state.list.detach();
            state.list = null;
        }
        root.removeAllViews();

        final Form form = new Form();
        // A blank Coupon defaults to percent, so the create form opens on percent.
        form.type = existing.isPercent() ? TYPE_PERCENT : TYPE_FIXED;
        // An edit re-sends the coupon's current enabled state with every save, so saving never
        // flips it, and a new code is created enabled. Enabling and disabling go through the
        // separate toggle.
        form.active = isNew || existing.active;

        final String heading = isNew
                ? "New coupon"
                : (existing.code.length() > 0 ? existing.code : "Coupon");
        root.addView(ui.text(heading, AdminUi.COLOR_INK, 26f, Typeface.BOLD));
        root.addView(ui.space(6));
        root.addView(ui.text(isNew
                        ? "This code goes live on the storefront the moment it is created."
                        : "Changes take effect on the storefront immediately.",
                AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        root.addView(ui.space(12));

        // The status tile is for an EXISTING code only: a new one has no use count to read yet.
        if (!isNew) {
            root.addView(ui.kpiRow(
                    ui.kpiTile("Used", usageText(existing)),
                    ui.kpiTile("Discount", discountText(ui, existing))));
            root.addView(ui.space(8));
            root.addView(ui.kpiRow(
                    ui.kpiTile("Expiry", validityText(existing)),
                    ui.kpiTile("State",
                            existing.active ? "Enabled" : "Disabled",
                            existing.liveStated
                                    ? (existing.live
                                    ? "Checkout accepts it"
                                    : "Checkout will not accept it")
                                    : "")));
            root.addView(ui.space(12));
        }

        final LinearLayout panel = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);

        panel.addView(ui.text("Code", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        form.code = ui.textInput("SPRING15", existing.code);
        // The code is the coupon's identifier, so it can only be typed on create.
        form.code.setEnabled(isNew);
        panel.addView(form.code);
        if (!isNew) {
            panel.addView(ui.text(
                    "A code cannot be renamed — create a new one instead.",
                    AdminUi.COLOR_MUTED, 11f, Typeface.NORMAL));
        }
        panel.addView(ui.space(10));

        panel.addView(ui.text("Discount type", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        panel.addView(ui.space(4));
        panel.addView(typePicker(ui, form));
        panel.addView(ui.space(10));

        panel.addView(ui.text("Value", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        form.value = ui.numberInput("15", existing.value > 0d
                ? trimNumber(existing.value) : "");
        panel.addView(form.value);
        // A percentage and a dollar figure share this field, so the hint says
        // the unit follows the type.
        panel.addView(ui.text(
                "A percentage (1–100) or an amount in dollars, matching the type above.",
                AdminUi.COLOR_MUTED, 11f, Typeface.NORMAL));
        panel.addView(ui.space(10));

        panel.addView(ui.text("Minimum subtotal", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        form.minSubtotal = ui.numberInput("Optional", existing.minSubtotal > 0d
                ? trimNumber(existing.minSubtotal) : "");
        panel.addView(form.minSubtotal);
        panel.addView(ui.space(10));

        panel.addView(ui.text("Usage limit", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        form.usageLimit = ui.numberInput(
                "Optional — leave blank for unlimited",
                existing.usageLimit > 0 ? String.format(Locale.US, "%d", existing.usageLimit) : "");
        panel.addView(form.usageLimit);
        panel.addView(ui.space(10));

        panel.addView(ui.text("Expires", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        form.expiresAt = ui.textInput("YYYY-MM-DD (optional)",
                datePart(existing.expiresAt));
        panel.addView(form.expiresAt);
        panel.addView(ui.text("There is no start date: a code is live from the moment "
                        + "it is created until it expires, is used up or is disabled.",
                AdminUi.COLOR_MUTED, 11f, Typeface.NORMAL));
        panel.addView(ui.space(10));

        panel.addView(ui.text("Description", AdminUi.COLOR_MUTED, 12f, Typeface.BOLD));
        form.description = ui.textInput("What this code is for (staff only)",
                existing.description);
        panel.addView(form.description);

        root.addView(panel);
        root.addView(ui.space(12));

        form.problem = ui.text("", AdminUi.COLOR_MUTED, 13f, Typeface.BOLD);
        root.addView(form.problem);
        root.addView(ui.space(8));

        final Button save = ui.primaryButton(isNew ? "Create coupon" : "Save changes");
        save.setOnClickListener(v -> submitForm(state, form, existing, isNew, save));
        root.addView(save);

        root.addView(ui.space(10));
        if (!isNew) {
            final Button toggle = ui.outlineButton(
                    existing.active ? "Disable this coupon" : "Enable this coupon");
            toggle.setOnClickListener(v -> confirmToggle(
                    state, existing, toggle));
            root.addView(toggle);
            root.addView(ui.space(10));
        }

        // A new form was built in place over the queue, so it goes back in place too.
        final Button back = ui.outlineButton("Back to coupons");
        back.setOnClickListener(v -> {
            if (isNew) {
                renderQueue(state);
            } else {
                ui.navigate("/admin/coupons");
            }
        });
        root.addView(back);
    }

    /** The two discount types, as a tap-to-select rail of pills. */
    private static View typePicker(final AdminUi ui, final Form form) {
        final LinearLayout rail = ui.horizontal();
        for (int i = 0; i < TYPE_OPTIONS.length; i++) {
            final String[] option = TYPE_OPTIONS[i];
            final String value = option[0];
            final Button pill = ui.pill(option[1], value.equals(form.type));
            pill.setOnClickListener(v -> {
                form.type = value;
                // Every pill in the rail is restyled, so exactly one shows selected. The value
                // field keeps what was typed when the type changes.
                for (int j = 0; j < rail.getChildCount(); j++) {
                    final View child = rail.getChildAt(j);
                    if (child instanceof Button) {
                        applyPillState(ui, (Button) child, child == pill);
                    }
                }
            });
            rail.addView(pill, ui.railItem());
        }
        return rail;
    }

    private static void applyPillState(final AdminUi ui, final Button pill,
                                       final boolean selected) {
        pill.setBackground(selected
                ? ui.round(AdminUi.COLOR_BRAND, ui.dp(20f))
                : ui.strokeRound(Color.WHITE, AdminUi.COLOR_LINE, ui.dp(20f)));
        pill.setTextColor(selected ? Color.WHITE : AdminUi.COLOR_INK);
    }

    private static void submitForm(final Coupons state, final Form form,
                                   final Coupon existing, final boolean isNew,
                                   final Button save) {
        final AdminUi ui = state.ui;

        // ---- local validation -----------------------------------------------
        final String code = upper(form.code.getText().toString());
        // The code is upper-cased before these checks, so "spring15" is accepted and sent as
        // "SPRING15".
        if (code.length() == 0) {
            reject(form, "Give the coupon a code, for example SPRING15.");
            return;
        }
        if (!isCleanCode(code)) {
            reject(form, "Use letters, numbers, - and _ only — no spaces.");
            return;
        }

        // parseNumber keeps only digits and dots, so "-5" reads as 5 and "$25.00" as 25. A blank
        // or unreadable entry gives -1, which this check rejects along with 0.
        final double value = parseNumber(form.value.getText().toString());
        if (value <= 0d) {
            reject(form, "Enter what this coupon takes off.");
            return;
        }
        final boolean percent = TYPE_PERCENT.equals(form.type);
        // Only a percent code is capped; a fixed amount has no upper bound here.
        if (percent && value > 100d) {
            reject(form, "A percentage cannot be more than 100.");
            return;
        }

        // A blank or unreadable minimum means no minimum.
        double minSubtotal = parseNumber(form.minSubtotal.getText().toString());
        // Only -1 (blank or unreadable) can be negative here, since parseNumber returns no other
        // negative.
        if (minSubtotal < 0d) {
            minSubtotal = 0d;
        }
        final int usageLimit;
        final String usageRaw = form.usageLimit.getText().toString().trim();
        if (usageRaw.length() == 0) {
            usageLimit = 0;
        } else {
            final double parsed = parseNumber(usageRaw);
            if (parsed < 0d) {
                reject(form, "The usage limit has to be a whole number, or blank for unlimited.");
                return;
            }
            // The cast drops any fraction: "2.5" becomes 2, and "0" or "0.5" becomes 0, which is
            // sent as unlimited.
            usageLimit = (int) parsed;
        }

        // The expiry has to name a real calendar day; it is sent as typed.
        final String expiresAt = form.expiresAt.getText().toString().trim();
        // A blank expiry passes and is sent as an empty string.
        if (expiresAt.length() > 0 && !isIsoDay(expiresAt)) {
            reject(form, "Write the expiry date as YYYY-MM-DD, for example 2026-09-30.");
            return;
        }

        final JSONObject payload = new JSONObject();
        try {
            payload.put("code", code);
            payload.put("type", form.type);
            payload.put("value", value);
            payload.put("minSubtotal", minSubtotal);
            payload.put("usageLimit", usageLimit);
            // An edit that leaves the expiry as the form showed it sends none, so a stored
            // timestamp keeps its time of day and one sent only in milliseconds is not cleared.
            if (isNew || !expiresAt.equals(datePart(existing.expiresAt))) {
                payload.put("expiresAt", expiresAt);
            }
            payload.put("description", form.description.getText().toString().trim());
            // Sent on every write, a create included.
            payload.put("active", form.active);
        } catch (JSONException bug) {
            reject(form, "We could not build that coupon. Try again.");
            return;
        }

        form.problem.setText("");

        // An edit saves with no confirmation; only a create asks first.
        if (!isNew) {
            sendCoupon(state, "PATCH", payload, save, form, "Coupon updated.");
            return;
        }

        // Creating a code changes what customers pay with, so the create is
        // confirmed with a plain description of what the code will do.
        final StringBuilder question = new StringBuilder(percent
                ? trimNumber(value) + "% off"
                : ui.moneyText(value) + " off");
        if (minSubtotal > 0d) {
            question.append(" on orders over ").append(ui.moneyText(minSubtotal));
        }
        // Example: value 15 as percent, no minimum, blank limit and blank expiry reads "15% off,
        // with no usage limit. It works from now on, with no expiry date."
        question.append(usageLimit > 0
                ? ", limited to " + usageLimit + " use" + (usageLimit == 1 ? "" : "s")
                : ", with no usage limit");
        question.append(". ").append(validityLine(expiresAt));

        ui.confirm("Create " + code + "?", question.toString()
                        + " Anyone who types this code at checkout gets the discount straight away.",
                "Yes, create it",
                new Runnable() {
                    @Override
                    public void run() {
                        // The payload was built before the dialog opened, so anything typed while
                        // it is showing is not sent.
                        sendCoupon(state, "POST", payload, save, form, "Coupon created.");
                    }
                });
    }

    private static String validityLine(final String expiresAt) {
        if (expiresAt.length() > 0) {
            return "It works from now until " + expiresAt + ".";
        }
        return "It works from now on, with no expiry date.";
    }

    private static void sendCoupon(final Coupons state, final String method, final JSONObject payload,
                                   final Button save, final Form form, final String done) {
        final AdminUi ui = state.ui;
        final int route = ui.routeToken();
        // A reply that arrives after the screen has re-rendered or the route has changed is
        // dropped.
        final int generation = state.generation;

        final String idle = save.getText().toString();
        save.setEnabled(false);
        save.setText("Saving...");

        AccountApi.get(ui.activity()).adminWrite(method, LIST_PATH, payload,
                new AccountApi.Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject body, Exception error) {
                        if (!ui.stillMounted(route) || generation != state.generation) {
                            return;
                        }
                        // The button is restored before any outcome check, so a failed save can be
                        // retried from the same form.
                        save.setEnabled(true);
                        save.setText(idle);

                        // A reply without "ok" counts as success. Only a missing body or an
                        // explicit false fails.
                        if (body == null || !body.optBoolean("ok", true)) {
                            reject(form, ui.errorText(error,
                                    "That coupon did not save. Try again."));
                            return;
                        }

                        // The server can report fields it ignored, so the write
                        // succeeding is not the same as the coupon saving as the
                        // clerk meant it.
                        final String dropped = unsupportedText(body);
                        // With ignored fields the form stays open rather than navigating away, so
                        // the clerk sees which part did not take.
                        if (dropped.length() > 0) {
                            reject(form, "Saved, but the server ignored: "
                                    + dropped + ". That part of the coupon "
                                    + "is not in effect.");
                            ui.longToast("Saved, but " + dropped + " was ignored.");
                            return;
                        }

                        ui.toast(done);
                        ui.navigate("/admin/coupons");
                    }
                });
    }

    private static String unsupportedText(final JSONObject body) {
        final JSONArray keys = AdminUi.arr(body, "unsupported");
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.length(); i++) {
            final String key = trim(keys.optString(i, ""));
            // Blank entries are skipped: ["minSubtotal", " ", "usageLimit"] gives "minSubtotal,
            // usageLimit".
            if (key.length() == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(key);
        }
        return text.toString();
    }

    /* ====================================================================== */
    /*                               THE ACTIONS                               */
    /* ====================================================================== */

    /** Turns a code off or on after a confirmation, in either direction. */
    private static void confirmToggle(final Coupons state, final Coupon coupon,
                                      final Button toggle) {
        final AdminUi ui = state.ui;
        final int route = ui.routeToken();
        // Captured at the tap, before the dialog. If the screen re-renders while the dialog is
        // open, the reply is dropped.
        final int generation = state.generation;
        // The direction is the inverse of the state this form was built from, not a fresh read.
        final boolean enabling = !coupon.active;

        ui.confirm(enabling ? "Enable " + coupon.code + "?" : "Disable " + coupon.code + "?",
                enabling
                        ? "Customers will be able to use " + coupon.code
                        + " at checkout again immediately."
                        : "Customers who type " + coupon.code
                        + " at checkout stop getting the discount immediately. "
                        + "Orders that already used it are untouched.",
                enabling ? "Yes, enable it" : "Yes, disable it",
                new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject payload = new JSONObject();
                        try {
                            // Only the code and the new state are sent; the request names no other
                            // field.
                            payload.put("code", coupon.code);
                            payload.put("active", enabling);
                        } catch (JSONException bug) {
                            ui.toast("We could not build that change. Try again.");
                            return;
                        }

                        final String idle = toggle.getText().toString();
                        toggle.setEnabled(false);
                        toggle.setText(enabling ? "Enabling..." : "Disabling...");

                        AccountApi.get(ui.activity()).adminWrite("PATCH", LIST_PATH, payload,
                                new AccountApi.Callback<JSONObject>() {
                                    @Override
                                    public void onResult(JSONObject body, Exception error) {
                                        if (!ui.stillMounted(route) || generation != state.generation) {
                                            return;
                                        }
                                        toggle.setEnabled(true);
                                        toggle.setText(idle);

                                        if (body == null || !body.optBoolean("ok", true)) {
                                            ui.toast(ui.errorText(error,
                                                    "That change did not save. Try again."));
                                            return;
                                        }
                                        ui.toast(enabling
                                                ? coupon.code + " is live again."
                                                : coupon.code + " is disabled.");
                                        ui.navigate("/admin/coupons");
                                    }
                                });
                    }
                });
    }

    /* ====================================================================== */
    /*                          LOCAL RULES AND SHAPES                          */
    /* ====================================================================== */

    /** Shows a rule violation inline, under the form. */
    private static void reject(final Form form, final String message) {
        form.problem.setText(message);
        form.problem.setTextColor(AdminUi.COLOR_BRAND_DARK);
    }

    /** A coupon code is upper-case ASCII letters, digits, '-' and '_'. */
    private static boolean isCleanCode(final String code) {
        for (int i = 0; i < code.length(); i++) {
            final char c = code.charAt(i);
            // Lower case is rejected here; callers upper-case first.
            final boolean upper = c >= 'A' && c <= 'Z';
            final boolean digit = c >= '0' && c <= '9';
            if (!upper && !digit && c != '-' && c != '_') {
                return false;
            }
        }
        // An empty string passes the loop untouched, so the length check is what makes it false.
        return code.length() > 0;
    }

    /** A calendar day, strictly: ten characters, dashes in place, digits
     elsewhere, and NOTHING the date parser would quietly roll over */
    private static boolean isIsoDay(final String value) {
        if (value.length() != 10 || value.charAt(4) != '-' || value.charAt(7) != '-') {
            return false;
        }
        // Digits are checked here so the parser never sees a sign or a space; month and day ranges
        // are left to parseIso. Because the final check is > 0, 1970-01-01 (which parses to 0) and
        // any earlier day are rejected.
        for (int i = 0; i < value.length(); i++) {
            if (i == 4 || i == 7) {
                continue;
            }
            final char c = value.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        // Lenient parsing would accept 2026-02-30 by rolling it to 2026-03-02,
        // which is the one mistake a date check must never wave through.
        return parseIso(value) > 0L;
    }

    /** The day portion of a stored value, whether the API sent a bare
     YYYY-MM-DD or a full ISO timestamp */
    private static String datePart(final String value) {
        final String text = trim(value);
        // "2026-09-30T23:59:59Z" gives "2026-09-30". Text without dashes in those places is kept
        // whole.
        return text.length() >= 10 && text.charAt(4) == '-' && text.charAt(7) == '-'
                ? text.substring(0, 10)
                : text;
    }

    /** The expiry as a UTC calendar day, or the raw text when there is no timestamp. */
    private static String dayText(final long ms, final String raw) {
        if (ms <= 0L) {
            return trim(raw);
        }
        final SimpleDateFormat writer = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        // UTC keeps the shown day equal to the stored day on any device zone. Midnight UTC on
        // 2026-09-30 reads "Sep 30, 2026" even west of Greenwich.
        writer.setTimeZone(TimeZone.getTimeZone("UTC"));
        return writer.format(new Date(ms));
    }

    /** 15.0 reads as 15, so a whole figure is echoed back without a stray ".0". */
    private static String trimNumber(final double value) {
        // Whole values under 1e15 print as integers, so 15.0 gives "15". 12.5, and any larger
        // whole value, goes through String.valueOf.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.format(Locale.US, "%d", (long) value);
        }
        return String.valueOf(value);
    }

    /** An outline button that navigates to the given route. */
    private static View backButton(final AdminUi ui, final String label, final String route) {
        final Button back = ui.outlineButton(label);
        back.setOnClickListener(v -> ui.navigate(route));
        return back;
    }

    private static void append(final StringBuilder sb, final String part) {
        if (part == null || part.length() == 0) {
            return;
        }
        // The separator goes only between non-empty parts, e.g. "15% off  ·  3 of 50 used".
        if (sb.length() > 0) {
            sb.append("  ·  ");
        }
        sb.append(part);
    }

    private static String trim(final String value) {
        return value == null ? "" : value.trim();
    }

    private static String upper(final String value) {
        // Locale.US so a Turkish default locale cannot recase an 'i' into a dotted capital.
        return trim(value).toUpperCase(Locale.US);
    }

    private static JSONObject unwrap(final JSONObject body) {
        if (body == null) {
            return new JSONObject();
        }
        final JSONObject coupon = AdminUi.obj(body, "coupon");
        // An empty object counts as absent, so {"coupon":{}} falls through to "item" and then to
        // the whole body.
        if (coupon.length() > 0) {
            return coupon;
        }
        final JSONObject item = AdminUi.obj(body, "item");
        return item.length() > 0 ? item : body;
    }

    /** Epoch millis from the first positive timestamp key, else from the ISO text. */
    private static long millisOf(final JSONObject body, final String iso, final String... msKeys) {
        if (msKeys != null) {
            for (int i = 0; i < msKeys.length; i++) {
                final long value = AdminUi.lng(body, msKeys[i]);
                // Values below 100,000,000,000 are read as whole seconds, so 1,700,000,000 becomes
                // 1,700,000,000,000 ms. As milliseconds that cut-off is only about three years
                // after 1970, so a real millisecond stamp is never scaled. A zero or negative
                // value falls through to the next key, and then to the ISO text.
                if (value > 0L) {
                    // A value that small could only be whole seconds.
                    return value < 100_000_000_000L ? value * 1_000L : value;
                }
            }
        }
        return parseIso(iso);
    }

    /** A number the operator typed. Everything but digits and the dot is
     stripped, so a pasted "$25.00" or "15%" reads as 25 and 15. Anything with
     no digit left, or that does not parse, comes back as -1. */
    private static double parseNumber(final String value) {
        final String text = trim(value);
        final StringBuilder digits = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.') {
                digits.append(c);
            }
        }
        if (digits.length() == 0) {
            return -1d;
        }
        // Text that keeps digits but is not one number, such as "1.2.3", fails to parse and
        // returns -1.
        try {
            final double parsed = Double.parseDouble(digits.toString());
            if (Double.isNaN(parsed) || Double.isInfinite(parsed) || parsed < 0d) {
                return -1d;
            }
            return parsed;
        } catch (NumberFormatException e) {
            return -1d;
        }
    }

    /** A timestamp or bare day in one of four strict shapes; 0 when none
     of them match. */
    private static long parseIso(final String value) {
        final String text = trim(value);
        if (text.length() == 0) {
            return 0L;
        }
        final String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd"
        };
        // A fraction of a second is dropped, so an offset after it is read by the first shape.
        final String stamp = text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
        // Shapes are tried longest first. The bare-day shape would also match the head of a
        // timestamp and drop its time, so it has to come last.
        for (int i = 0; i < patterns.length; i++) {
            try {
                final SimpleDateFormat parser = new SimpleDateFormat(patterns[i], Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-lenient, so a month or day out of range throws instead of rolling over, and
                // the next shape is tried.
                parser.setLenient(false);
                // parse(String) reads from the start and ignores anything after a match.
                // "2026-09-30T10:00:00.000-04:00" therefore matches the first shape at 14:00 UTC,
                // and a stamp with no offset the second, taken as UTC. A bare day such as
                // "2026-09-30" resolves to midnight UTC at its start.
                final Date parsed = parser.parse(stamp);
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (Exception ignored) {
                // Try the next shape.
            }
        }
        return 0L;
    }

    private static String encode(final String value) {
        try {
            // For query values only: URLEncoder writes a space as "+", which a query string reads
            // back as a space. On any exception the raw trimmed text is used.
            return URLEncoder.encode(trim(value), "UTF-8");
        } catch (Exception e) {
            return trim(value);
        }
    }

    /** For a PATH SEGMENT, where {@link #encode} is wrong: URLEncoder writes a
     space as "+". Every unreserved character is kept and the rest is
     percent-encoded byte by byte as UTF-8. */
    private static String encodeSegment(final String value) {
        final String text = trim(value);
        final StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Letters, digits and - . _ ~ are the URI unreserved characters and pass through
            // unchanged.
            final boolean safe = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~';
            if (safe) {
                out.append(c);
                continue;
            }
            // Each char is encoded on its own as UTF-8: "É" becomes "%C3%89", and a space "%20".
            final byte[] utf8 = ("" + c).getBytes(StandardCharsets.UTF_8);
            for (int j = 0; j < utf8.length; j++) {
                out.append('%').append(String.format(Locale.US, "%02X", utf8[j] & 0xFF));
            }
        }
        return out.toString();
    }

    /** The form's inputs and choices, handed from the form to the save path. */
    private static final class Form {
        /**
         * These defaults are replaced by renderForm from the coupon being shown.
         */
        String type = TYPE_PERCENT;
        boolean active = true;
        EditText code;
        EditText value;
        EditText minSubtotal;
        EditText usageLimit;
        EditText expiresAt;
        EditText description;
        TextView problem;
    }

    /** Everything one run of the screen keeps between renders and fetches. */
    private static final class Coupons {
        AdminUi ui;
        LinearLayout root;
        AdminUi.ListPanel<View> list;
        String status = "";
        String query = "";
        /** Bumped by every re-render, so a callback from an earlier view is dropped. */
        int generation;
    }

    /** A coupon as read from the API. */
    private static final class Coupon {
        String code = "";
        double value;
        String type = TYPE_PERCENT;
        double minSubtotal;

        int usageCount;
        int usageLimit;
        String expiresAt = "";
        long expiresAtMs;

        String description = "";
        boolean active = true;
        /* What checkout accepts, as the API reported it. `liveStated` is whether
           the record carried the field at all. */
        boolean live = true;
        boolean liveStated;

        static Coupon fromJson(final JSONObject o) {
            final Coupon coupon = new Coupon();
            // Codes are upper-cased on read, so they match the form of what submitForm sends.
            coupon.code = upper(AdminUi.first(o, "code", "couponCode"));

            // The discount can arrive with the unit folded into a second
            // field (amountOff vs percentOff). Keep every spelling.
            coupon.value = AdminUi.firstDbl(o, "value", "percentOff", "amountOff", "discount");
            final String raw = trim(AdminUi.first(o, "type", "discountType"))
                    .toLowerCase(Locale.US);
            if (raw.length() > 0) {
                // Anything that does not start with "percent" reads as a fixed amount.
                coupon.type = raw.startsWith("percent") ? TYPE_PERCENT : TYPE_FIXED;
            } else {
                // With no type field, a positive amountOff means a fixed amount. Anything else,
                // including no discount at all, reads as percent.
                coupon.type = AdminUi.dbl(o, "amountOff") > 0d ? TYPE_FIXED : TYPE_PERCENT;
            }

            coupon.minSubtotal = AdminUi.firstDbl(o, "minSubtotal", "minimumSubtotal", "minSpend");
            coupon.usageCount = AdminUi.firstInt(o, "usedCount", "usageCount", "timesUsed", "uses");
            coupon.usageLimit = AdminUi.firstInt(o, "usageLimit", "maxUses", "limit");

            coupon.expiresAt = AdminUi.first(o, "endsAt", "expiresAt");
            coupon.expiresAtMs = millisOf(o, coupon.expiresAt, "endsAtMs", "expiresAtMs");
            coupon.description = AdminUi.first(o, "description", "label", "note");
            // A present "active" key decides. Without it, the "disabled" key is read inverted.
            coupon.active = o == null || !o.has("active")
                    ? !AdminUi.bool(o, "disabled")
                    : AdminUi.bool(o, "active");

            // A record without the "live" key counts as live.
            coupon.liveStated = o != null && !o.isNull("live");
            // isNull is true both for a missing key and for an explicit JSON null, so "live": null
            // also counts as not stated, and as live.
            coupon.live = !coupon.liveStated || AdminUi.bool(o, "live");
            return coupon;
        }

        /** A coupon is addressed by its code. */
        String identifier() {
            return code;
        }

        boolean isPercent() {
            return TYPE_PERCENT.equals(type);
        }

        /** True once a limited code has been used as often as its limit allows. */
        boolean usedUp() {
            // A limit of 0 is never used up; 50 uses of a 50-use code is.
            return usageLimit > 0 && usageCount >= usageLimit;
        }
    }
}
