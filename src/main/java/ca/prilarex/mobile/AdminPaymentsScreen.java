/*
 * Builds the read-only admin Payments screen. The screen has a header carrying the read-only note,
 * a tab strip, and a body. The body shows either the account summary or one pageable list per tab,
 * plus a charge detail reached from the Charges tab. build makes one Payments state object that
 * every render method and callback shares. renderScreen rebuilds the whole screen, renderTab
 * rebuilds only the body, and renderList with fetchListPage pages through AdminUi.ListPanel, with
 * a row builder turning each JSON item into a View. Every async reply first checks that the route,
 * body or panel it started for is still current before touching views.
 */
package ca.prilarex.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ca.prilarex.mobile.account.AccountApi;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin tool: PAYMENTS.
 *
 * Read-only views of the Stripe account served by the
 * {@code /api/app/admin/payments/*} endpoints, in seven tabs: Summary, Charges,
 * Payments, Refunds, Disputes, Holds and History.
 *
 * A refund is NOT issued from the app. The charge detail shows the charge's
 * figures and one button that opens it in the web CMS, where refunds are issued;
 * the read-only note saying so is shown at the top of the screen.
 *
 * Reads only: every request this file makes is a GET.
 */
public final class AdminPaymentsScreen {
    /**
     * Every member is static, so no instance is ever made.
     */
    private AdminPaymentsScreen() {
    }

    private static final String BASE_PATH = "/api/app/admin/payments";
    private static final String ACCOUNT_PATH = "/api/app/admin/payments/account";
    private static final String CHARGES_PATH = "/api/app/admin/payments/charges";
    /**
     * The Payments tab lists from the base payments path itself, with no further segment.
     */
    private static final String INTENTS_PATH = "/api/app/admin/payments";
    private static final String REFUNDS_PATH = "/api/app/admin/payments/refunds";
    private static final String DISPUTES_PATH = "/api/app/admin/payments/disputes";
    private static final String HOLDS_PATH = "/api/app/admin/payments/holds";
    private static final String LIFETIME_PATH = "/api/app/admin/payments/lifetime";

    /**
     * Sent as limit on every list request. Which page comes next is decided by the reply's
     * nextCursor or nextPage, and only when neither came back by the panel's offset.
     */
    private static final int PAGE_SIZE = 20;

    // Shown in place of a figure the worker did not state.
    private static final String NOT_STATED = "\u2014";

    /**
     * Shown on the screen header, the Refunds tab and the charge detail. One
     * source, so the sentence cannot drift between them.
     */
    static final String READ_ONLY_NOTE =
            "Payments are read-only in the app. A refund is issued in the web CMS, "
                    + "where the refund ledger and its idempotency index live \u2014 a second copy "
                    + "of them here would be a second chance to refund the same charge twice.";

    static final String TAB_SUMMARY = "summary";
    static final String TAB_CHARGES = "charges";
    static final String TAB_INTENTS = "intents";
    static final String TAB_REFUNDS = "refunds";
    static final String TAB_DISPUTES = "disputes";
    static final String TAB_HOLDS = "holds";
    static final String TAB_LIFETIME = "lifetime";

    /**
     * Each pair is {id, label}. The id is what normalizeTab accepts and renderTab matches on, and
     * the label is the chip text. The array order is the chip order.
     */
    private static final String[][] TABS = new String[][]{
            {TAB_SUMMARY, "Summary"},
            {TAB_CHARGES, "Charges"},
            {TAB_INTENTS, "Payments"},
            {TAB_REFUNDS, "Refunds"},
            {TAB_DISPUTES, "Disputes"},
            {TAB_HOLDS, "Holds"},
            {TAB_LIFETIME, "History"},
    };

    // Keys the Summary tab renders by name. Any other scalar in the account
    // object is rendered generically under "Also reported" rather than hidden.
    private static final String[] SUMMARY_KNOWN_KEYS = new String[]{
            "balance", "payouts", "payoutBreakdown",
            "availableBalance", "available", "pendingBalance", "pending",
            "currency", "chargesEnabled", "payoutsEnabled", "livemode",
            "volume30d", "volume30Days", "refunded30d", "refunded30Days",
            "lifetimeRevenue", "lifetimeValue",
            "openDisputes", "disputes", "openHolds", "customers",
            "nextPayoutAmount", "nextPayoutAt", "nextPayoutAtMs",
            "lastPayoutAmount", "lastPayoutAt", "lastPayoutAtMs",
            "accountId", "error", "code", "ok"
    };

    // -- Screen state ----------------------------------------------------------

    private static final class Payments {
        /**
         * Passed in by the caller. Every render and callback reaches views, formatting, navigation
         * and requests through it.
         */
        AdminUi ui;
        /**
         * Captured once in build. The summary reply checks it with ui.stillMounted, so a reply
         * that lands after the route changed does nothing.
         */
        int routeToken;
        /**
         * The outer layout handed back from build. renderScreen clears and refills it on every
         * redraw.
         */
        LinearLayout root;
        /**
         * Replaced by a fresh layout on every renderScreen, and cleared in place by renderTab and
         * showChargeDetail. The summary reply compares against it to spot a redraw that happened
         * while it was loading.
         */
        LinearLayout body;
        /**
         * Always one of the TABS ids, because every write goes through normalizeTab or assigns a
         * TAB_ constant.
         */
        String tab = TAB_SUMMARY;
        /**
         * Trimmed search text. It survives a search re-render and the Back to charges button, and
         * is cleared only when a chip switches tabs.
         */
        String query = "";
        /**
         * The panel currently attached to body, or null. Page replies compare against it, and
         * dropList detaches and clears it before anything new is drawn.
         */
        AdminUi.ListPanel<View> list;
    }

    /**
     * Turns one list item into one row View. fetchListPage calls it once for each JSON object in a
     * page's items array.
     */
    private interface RowBuilder {
        View build(JSONObject item);
    }

    /** Called with the payload of the first page a list loads. */
    private interface PageHook {
        void onFirstPage(JSONObject page);
    }

    /**
     * Opens on the Summary tab.
     */
    public static View build(MainActivity activity, AdminUi ui) {
        return build(activity, ui, TAB_SUMMARY);
    }

    /**
     * tab may be null or in any case, because normalizeTab maps it to a known id and falls back to
     * Summary. The whole screen is drawn synchronously, and then the body's request goes out.
     */
    public static View build(MainActivity activity, AdminUi ui, String tab) {
        final Payments state = new Payments();
        state.ui = ui;
        state.routeToken = ui.routeToken();
        state.tab = normalizeTab(tab);
        state.root = ui.vertical();
        renderScreen(state);
        return state.root;
    }

    /**
     * Example: " Refunds " trims and lower-cases to "refunds", which matches a TABS id and is
     * returned. Null, "" or an unknown word returns TAB_SUMMARY.
     */
    private static String normalizeTab(String tab) {
        String normalized = trim(tab).toLowerCase(Locale.US);
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i][0].equals(normalized)) {
                return normalized;
            }
        }
        return TAB_SUMMARY;
    }

    /** The header, the read-only note, the tab strip, then the active body. */
    private static void renderScreen(final Payments state) {
        final AdminUi ui = state.ui;
        LinearLayout screen = state.root;

        // The old panel is detached first, so any page reply still in flight sees state.list
        // changed and drops itself.
        dropList(state);
        screen.removeAllViews();

        screen.addView(ui.text("Payments", AdminUi.COLOR_INK, 26, Typeface.BOLD));
        screen.addView(ui.space(6));
        screen.addView(ui.text("Live Stripe money. " + READ_ONLY_NOTE, AdminUi.COLOR_MUTED, 13,
                Typeface.NORMAL));
        screen.addView(ui.space(10));

        // Switching tabs clears the search, so a charge query is not carried into History. It then
        // rebuilds the whole screen, which also makes a new body.
        screen.addView(ui.filterChips(TABS, state.tab, new AdminUi.OnFilter() {
            @Override
            public void onFilter(String id) {
                state.tab = normalizeTab(id);
                state.query = "";
                renderScreen(state);
            }
        }));
        screen.addView(ui.space(10));

        // A new body object per redraw is what lets renderSummary's reply tell that the screen was
        // rebuilt under it.
        state.body = ui.vertical();
        screen.addView(state.body);

        screen.addView(ui.space(12));
        screen.addView(backButton(ui, "Back to back office", "/admin"));

        // The body is filled last, after it is attached, so the list panel or summary has a place
        // to land.
        renderTab(state);
    }

    /** Detach the current list panel, if there is one. */
    private static void dropList(Payments state) {
        if (state.list != null) {
            state.list.detach();
            state.list = null;
        }
    }

    /**
     * Rebuilds only the body, so the header and chips survive a search. Every list tab hands
     * renderList a path, a noun for the panel, loading and empty texts, and a RowBuilder. Only
     * History also passes a first-page hook and asks for a real total.
     */
    private static void renderTab(final Payments state) {
        final AdminUi ui = state.ui;
        dropList(state);
        state.body.removeAllViews();

        if (TAB_SUMMARY.equals(state.tab)) {
            renderSummary(state);
        } else if (TAB_CHARGES.equals(state.tab)) {
            state.body.addView(searchRow(state, "Search email, name, order or charge id"));
            state.body.addView(hint(ui, "Tap a charge to see it in full."));
            // The query rides on the path as q=, so each search starts a fresh list from the first
            // page. The empty text changes to a no-match sentence while a search is active.
            renderList(state, withQuery(CHARGES_PATH, state.query), "charge",
                    "Loading charges...", "No charges yet",
                    state.query.length() > 0
                            ? "No charge matches that search."
                            : "Successful card payments appear here as Stripe settles them.",
                    new RowBuilder() {
                        @Override
                        public View build(JSONObject item) {
                            return chargeRow(state, item);
                        }
                    }, null, false);
        } else if (TAB_INTENTS.equals(state.tab)) {
            state.body.addView(hint(ui,
                    "Every payment attempt Stripe has seen, settled or not."));
            // This tab has no search row, so its path never carries q=.
            renderList(state, INTENTS_PATH, "payment",
                    "Loading payments...", "No payments yet",
                    "Checkout attempts appear here the moment Stripe records them.",
                    new RowBuilder() {
                        @Override
                        public View build(JSONObject item) {
                            return intentRow(state, item);
                        }
                    }, null, false);
        } else if (TAB_REFUNDS.equals(state.tab)) {
            state.body.addView(hint(ui,
                    "Refunds already issued, newest first. " + READ_ONLY_NOTE));
            renderList(state, REFUNDS_PATH, "refund",
                    "Loading refunds...", "No refunds issued",
                    "Nothing has been refunded from this account yet.",
                    new RowBuilder() {
                        @Override
                        public View build(JSONObject item) {
                            return refundRow(state, item);
                        }
                    }, null, false);
        } else if (TAB_DISPUTES.equals(state.tab)) {
            state.body.addView(hint(ui,
                    "Read-only in the app \u2014 evidence is submitted in Stripe."));
            renderList(state, DISPUTES_PATH, "dispute",
                    "Loading disputes...", "No disputes",
                    "No cardholder has disputed a Brightline charge.",
                    new RowBuilder() {
                        @Override
                        public View build(JSONObject item) {
                            return disputeRow(state, item);
                        }
                    }, null, false);
        } else if (TAB_HOLDS.equals(state.tab)) {
            state.body.addView(hint(ui,
                    "Payments Stripe is holding \u2014 uncaptured, under review or "
                            + "pending a payout. Read-only in the app."));
            renderList(state, HOLDS_PATH, "hold",
                    "Loading holds...", "Nothing on hold",
                    "No payment is currently being held.",
                    new RowBuilder() {
                        @Override
                        public View build(JSONObject item) {
                            return holdRow(state, item);
                        }
                    }, null, false);
        } else {
            state.body.addView(searchRow(state,
                    "Search an email, name, order or payment id"));
            state.body.addView(hint(ui,
                    "Every payment the mirror holds, newest first. The mirror is a "
                            + "snapshot: anything taken since the last sync is not here yet."));

            // The lifetime block rides on the FIRST page and is read out of the
            // list handler, so the tab costs one request, not two.
            final LinearLayout rollup = ui.vertical();
            // Added above the list so the totals sit before the rows. It stays empty until the
            // first page's hook fills it.
            state.body.addView(rollup);

            // This is the only list that passes true for hasRealTotal, so only its panel shows the
            // envelope's total as a count.
            renderList(state, withQuery(LIFETIME_PATH, state.query), "payment",
                    "Loading the payment history...", "No payments in the mirror",
                    state.query.length() > 0
                            ? "No payment matches that search."
                            : "Once the Stripe mirror has been built, every payment on "
                            + "the account appears here.",
                    new RowBuilder() {
                        @Override
                        public View build(JSONObject item) {
                            return lifetimeRow(state, item);
                        }
                    }, new PageHook() {
                        @Override
                        public void onFirstPage(JSONObject page) {
                            renderLifetimeRollup(state, rollup, page);
                        }
                    }, true);
        }
    }

    private static View searchRow(final Payments state, String hint) {
        final AdminUi ui = state.ui;
        return ui.searchRow(hint, state.query, new AdminUi.OnSearch() {
            @Override
            public void onSearch(String query) {
                // The trimmed text replaces the query, and only the body is redrawn. The new list
                // is built with the query in its path and loads from its first page.
                state.query = trim(query);
                renderTab(state);
            }
        });
    }

    /**
     * Example: a path ending in /charges with query " ann smith " becomes /charges?q=ann+smith. A
     * blank query returns the path unchanged, and a path that already has '?' gets '&' instead.
     */
    private static String withQuery(String path, String query) {
        String cleaned = trim(query);
        if (cleaned.length() == 0) {
            return path;
        }
        return path + (path.indexOf('?') >= 0 ? "&" : "?") + "q=" + encode(cleaned);
    }

    /**
     * The hint text sits in its own box with bottom padding, so the gap below it is set in one
     * place.
     */
    private static View hint(AdminUi ui, String text) {
        LinearLayout box = ui.vertical();
        box.setPadding(0, 0, 0, ui.dp(8));
        box.addView(ui.text(text, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        return box;
    }

    // -- Summary ---------------------------------------------------------------

    /** Fetch the account, then render balance, totals, payouts and the rest from it. */
    private static void renderSummary(final Payments state) {
        final AdminUi ui = state.ui;
        final LinearLayout layout = state.body;
        // The token and body are captured now. The reply is dropped if the route changed, the body
        // was replaced by a redraw, or the tab moved off Summary.
        final int token = state.routeToken;

        // A placeholder that the reply removes with removeAllViews before drawing anything.
        layout.addView(ui.text("Loading the Stripe account...", AdminUi.COLOR_MUTED, 13,
                Typeface.NORMAL));

        AccountApi.get(ui.activity()).adminGet(ACCOUNT_PATH,
                new AccountApi.Callback<JSONObject>() {
                    public void onResult(final JSONObject payload, Exception error) {
                        if (!ui.stillMounted(token) || state.body != layout) {
                            return;
                        }
                        // A tab switch always replaces body too, so this is a second guard on the
                        // same stale case.
                        if (!TAB_SUMMARY.equals(state.tab)) {
                            return;
                        }
                        layout.removeAllViews();

                        if (payload == null) {
                            // One failure does not take the other six tabs down
                            // with it: the rest of the screen is already usable.
                            layout.addView(ui.text(AdminUi.isNotAdmin(error)
                                            ? "This account is not a Brightline staff account."
                                            : ui.errorText(error,
                                            "We could not read the Stripe account just now."),
                                    AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                            return;
                        }

                        // The figures may be nested under "account" or "summary";
                        // otherwise they are on the object itself.
                        JSONObject account = unwrap(payload, "account", "summary");

                        // A section that came back ok:false is a SECTION error:
                        // it is shown as one, beside the figures that did load.
                        renderBalance(ui, layout, account);
                        // Draws tiles only for figures the server sent. Figures it omitted get no
                        // tile at all.
                        renderAccountTotals(ui, layout, account);
                        // A payouts section is drawn only when it failed. A loaded one adds
                        // nothing here, and the payout figures come from the next-payout and
                        // last-payout rows below.
                        addSectionError(ui, layout, "Payouts", AdminUi.obj(account, "payouts"));
                        addSectionError(ui, layout, "Payout breakdown",
                                AdminUi.obj(account, "payoutBreakdown"));

                        // The facts panel is built off-screen and attached only if a row landed in
                        // it.
                        LinearLayout facts = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
                        facts.addView(ui.text("Account", AdminUi.COLOR_INK, 18, Typeface.BOLD));
                        facts.addView(ui.space(4));
                        // Every field guards its own presence; the panel is only
                        // added when at least one of them was shown.
                        int shown = 0;
                        // addInfo returns 1 when it drew a row and 0 for a blank value, so shown
                        // counts the drawn rows. Currency is upper-cased, so usd shows as USD.
                        shown += addInfo(ui, facts, "Currency",
                                AdminUi.str(account, "currency").toUpperCase(Locale.US));
                        shown += addInfo(ui, facts, "Charges enabled",
                                yesNo(account, "chargesEnabled"));
                        shown += addInfo(ui, facts, "Payouts enabled",
                                yesNo(account, "payoutsEnabled"));
                        // Mode is blank when livemode is absent, and addInfo then skips the row.
                        // Otherwise it reads Live or Test.
                        shown += addInfo(ui, facts, "Mode",
                                account.has("livemode")
                                        ? (AdminUi.bool(account, "livemode") ? "Live" : "Test") : "");
                        shown += addInfo(ui, facts, "Next payout",
                                payoutLine(ui, account, "nextPayoutAmount", "nextPayoutAt",
                                        "nextPayoutAtMs"));
                        shown += addInfo(ui, facts, "Last payout",
                                payoutLine(ui, account, "lastPayoutAmount", "lastPayoutAt",
                                        "lastPayoutAtMs"));
                        if (shown > 0) {
                            layout.addView(facts);
                        }

                        // Whatever the worker sends and this build has no tile for
                        // is still shown.
                        LinearLayout extra = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
                        extra.addView(ui.text("Also reported", AdminUi.COLOR_INK, 18,
                                Typeface.BOLD));
                        extra.addView(ui.space(4));
                        // The Also reported panel and its gap are added only when at least one
                        // unlisted scalar was drawn into it.
                        if (renderRemaining(ui, extra, account, SUMMARY_KNOWN_KEYS) > 0) {
                            layout.addView(ui.space(12));
                            layout.addView(extra);
                        }
                    }
                });
    }

    /**
     * Stripe's balance, in whatever currencies it reports. Each currency gets its
     * own pair of tiles rather than being collapsed into one number.
     */
    private static void renderBalance(AdminUi ui, LinearLayout layout, JSONObject account) {
        // AdminUi.obj gives an object of length 0 when balance is missing, and that case takes the
        // flat branch below.
        JSONObject section = AdminUi.obj(account, "balance");
        if (section.length() == 0) {
            // A flat shape: available and pending on the account object itself.
            List<View> tiles = new ArrayList<>();
            // Each tile is added only when one of its two keys carries money. A flat account with
            // neither key gets no balance row at all.
            if (AdminUi.hasMoney(account, "availableBalance", "available")) {
                tiles.add(ui.kpiTile("Available", ui.moneyText(account,
                        "availableBalance", "available")));
            }
            if (AdminUi.hasMoney(account, "pendingBalance", "pending")) {
                tiles.add(ui.kpiTile("Pending", ui.moneyText(account,
                        "pendingBalance", "pending")));
            }
            addTileRows(ui, layout, tiles);
            return;
        }

        // A balance section with ok false is replaced by an error panel, and no balance tiles are
        // drawn.
        if (!sectionOk(section)) {
            layout.addView(sectionErrorPanel(ui, "Balance", section));
            layout.addView(ui.space(12));
            return;
        }

        // The section may wrap the balance as {ok, value:{currencies:[…]}}, one
        // entry per currency; without "value" the section itself is read.
        JSONObject value = sectionValue(section);
        List<JSONObject> currencies = AdminUi.objects(value, "currencies");
        // An empty currency list gets a plain sentence, so a missing balance is not mistaken for
        // zero.
        if (currencies.isEmpty()) {
            layout.addView(ui.text("Stripe reported no balance for this account.",
                    AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            layout.addView(ui.space(12));
            return;
        }

        for (int i = 0; i < currencies.size(); i++) {
            JSONObject entry = currencies.get(i);
            // The code is read off the entry and nowhere else.
            String code = AdminUi.currencyFrom(entry, "available", "pending");
            // Example: code USD gives the labels "Available (USD)" and "Pending (USD)". An empty
            // code leaves the plain labels.
            String label = code.length() > 0 ? " (" + code + ")" : "";

            View available = ui.kpiTile("Available" + label,
                    ui.money(AdminUi.moneyFrom(entry, "available")),
                    // A negative available balance is what the store owes, drawn
                    // against funds that had not settled. Shown plainly, and named.
                    AdminUi.bool(entry, "negativeAvailable")
                            ? "Owed: drawn against funds that had not settled." : "");
            View pending = ui.kpiTile("Pending" + label,
                    ui.money(AdminUi.moneyFrom(entry, "pending")));
            layout.addView(ui.kpiRow(available, pending));

            // The instant line appears only when the entry states that figure.
            if (AdminUi.hasMoney(entry, "instantAvailable")) {
                layout.addView(ui.text("Instantly available: "
                                + ui.money(AdminUi.moneyFrom(entry, "instantAvailable")),
                        AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            }
            layout.addView(ui.space(8));
        }
        // One extra gap closes the balance block after the per-currency rows.
        layout.addView(ui.space(4));
    }

    /**
     * The worker's own account totals. A figure the worker did not send gets no
     * tile at all, rather than a zero.
     */
    private static void renderAccountTotals(AdminUi ui, LinearLayout layout,
                                            JSONObject account) {
        List<View> money = new ArrayList<>();
        if (AdminUi.hasMoney(account, "volume30d", "volume30Days")) {
            money.add(ui.kpiTile("30-day volume",
                    ui.moneyText(account, "volume30d", "volume30Days")));
        }
        if (AdminUi.hasMoney(account, "refunded30d", "refunded30Days")) {
            money.add(ui.kpiTile("30-day refunds",
                    ui.moneyText(account, "refunded30d", "refunded30Days")));
        }
        if (AdminUi.hasMoney(account, "lifetimeRevenue", "lifetimeValue")) {
            money.add(ui.kpiTile("Lifetime revenue",
                    ui.moneyText(account, "lifetimeRevenue", "lifetimeValue")));
        }
        // This check uses isNull, so a stated 0 still gets a tile reading 0, and only an absent or
        // null count is skipped. firstInt reads openDisputes before disputes.
        if (!account.isNull("openDisputes") || !account.isNull("disputes")) {
            money.add(ui.kpiTile("Open disputes", String.format(Locale.US, "%d",
                    AdminUi.firstInt(account, "openDisputes", "disputes"))));
        }
        addTileRows(ui, layout, money);
    }

    /** Lay an arbitrary number of tiles out two to a row, padding an odd one. */
    private static void addTileRows(AdminUi ui, LinearLayout layout, List<View> tiles) {
        // Example: three tiles give one row of tiles 0 and 1, then tile 2 alone. Five tiles give
        // two pairs and then a single.
        for (int i = 0; i < tiles.size(); i += 2) {
            if (i + 1 < tiles.size()) {
                layout.addView(ui.kpiRow(tiles.get(i), tiles.get(i + 1)));
            } else {
                // The lone tile shares its row with an empty weighted layout, so it keeps half the
                // width instead of stretching across.
                LinearLayout row = ui.horizontal();
                row.addView(tiles.get(i), ui.weight());
                row.addView(ui.space(8));
                row.addView(ui.vertical(), ui.weight());
                layout.addView(row);
            }
            layout.addView(ui.space(8));
        }
        // The trailing gap is added only when a row was drawn, so an empty list leaves the layout
        // untouched.
        if (!tiles.isEmpty()) {
            layout.addView(ui.space(4));
        }
    }

    private static boolean sectionOk(JSONObject section) {
        // An absent or null ok counts as passing, because org.json's isNull is true for a missing
        // key too. An ok that is present and not true marks the section failed.
        return section.isNull("ok") || AdminUi.bool(section, "ok");
    }

    private static JSONObject sectionValue(JSONObject section) {
        // Example: {ok:true, value:{currencies:[...]}} returns the inner value, while
        // {currencies:[...]} returns the section itself.
        JSONObject value = AdminUi.obj(section, "value");
        return value.length() > 0 ? value : section;
    }

    /** Nothing is rendered for a section that loaded; only a failed one speaks. */
    private static void addSectionError(AdminUi ui, LinearLayout layout, String title,
                                        JSONObject section) {
        // A section of length 0 means the server sent none, which is not treated as an error
        // either.
        if (section.length() == 0 || sectionOk(section)) {
            return;
        }
        layout.addView(sectionErrorPanel(ui, title, section));
        layout.addView(ui.space(12));
    }

    private static View sectionErrorPanel(AdminUi ui, String title, JSONObject section) {
        LinearLayout panel = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
        panel.addView(ui.text(title, AdminUi.COLOR_INK, 18, Typeface.BOLD));
        panel.addView(ui.space(4));
        // The worker's own reason, shown as it came.
        String reason = AdminUi.first(section, "error", "message");
        // The server's reason is shown as it came, and a fixed sentence is used only when both
        // error and message are blank.
        panel.addView(ui.text(reason.length() > 0
                        ? reason
                        : "Stripe did not answer for this, so nothing is shown in its place.",
                AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        return panel;
    }

    private static String yesNo(JSONObject account, String key) {
        // Blank for an absent or null key, so addInfo skips the row instead of showing No.
        if (!account.has(key) || account.isNull(key)) {
            return "";
        }
        return AdminUi.bool(account, key) ? "Yes" : "No";
    }

    /** "Amount on date", with each part present only when it is there. */
    private static String payoutLine(AdminUi ui, JSONObject account, String amountKey,
                                     String dateKey, String msKey) {
        // Example: a positive amount with a date gives "figure on date". An amount of 0 with a
        // date gives just the date, and neither gives "", which addInfo drops.
        double amount = AdminUi.moneyFrom(account, amountKey);
        String when = when(account, dateKey, msKey, false);
        if (amount <= 0 && when.length() == 0) {
            return "";
        }
        if (amount <= 0) {
            return when;
        }
        // The figure text comes from moneyText on the same key the amount was read from.
        String figure = ui.moneyText(account, amountKey);
        return when.length() > 0 ? figure + " on " + when : figure;
    }

    /** Render any scalar field this build does not know the name of. Returns how many. */
    private static int renderRemaining(AdminUi ui, LinearLayout layout, JSONObject object,
                                       String[] known) {
        int shown = 0;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Skips null values and every name in known, so a key already drawn as a tile or row
            // is not shown twice.
            if (key == null || object.isNull(key) || contains(known, key)) {
                continue;
            }
            Object value = object.opt(key);
            // Nested objects and arrays are skipped, because only scalars have a one-line form
            // here.
            if (value instanceof JSONObject || value instanceof JSONArray) {
                continue;
            }
            // Example: a key "stripe_fee" holding 2.0 is drawn as the row "Stripe fee" with the
            // value 2.
            shown += addInfo(ui, layout, humanize(key), scalarText(value));
        }
        return shown;
    }

    /**
     * A plain linear scan with exact, case-sensitive matching.
     */
    private static boolean contains(String[] values, String wanted) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    // -- List driver -----------------------------------------------------------

    /**
     * Pin a pageable list to the body and load it. Each page request checks, in
     * its own callback, that its panel is still the current one and that its
     * token is still alive, so a superseded request never touches the panel.
     *
     * @param hasRealTotal true when the envelope's {@code total} is shown as the
     *                     list's count; otherwise the panel shows no total.
     */
    private static void renderList(final Payments state, final String path,
                                   final String noun, final String firstLabel,
                                   final String emptyTitle, final String emptyBody,
                                   final RowBuilder builder, final PageHook onFirstPage,
                                   final boolean hasRealTotal) {
        final AdminUi ui = state.ui;
        // The one-slot array lets the loader, which is built before the panel exists, reach the
        // panel once it is assigned below.
        final AdminUi.ListPanel<View>[] holder = newHolder();
        // [cursor, page, queryIndex] — the next-page cursor the worker returned.
        final String[] cursor = new String[]{"", "", ""};

        AdminUi.ListPanel<View> panel = ui.listPanel(firstLabel, noun,
                new AdminUi.PageLoader() {
                    // offset comes from the panel. fetchListPage sends it only when the last reply
                    // gave neither a cursor nor a page.
                    public void loadPage(int offset) {
                        fetchListPage(state, holder[0], path, emptyTitle, emptyBody, builder,
                                onFirstPage, offset, cursor, hasRealTotal);
                    }
                });

        // Both are set before load, so the first reply finds state.list equal to its own panel.
        holder[0] = panel;
        state.list = panel;
        state.body.addView(panel.view());
        panel.load();
    }

    @SuppressWarnings("unchecked")
    private static AdminUi.ListPanel<View>[] newHolder() {
        return new AdminUi.ListPanel[1];
    }

    private static void fetchListPage(final Payments state, final AdminUi.ListPanel<View> list,
                                      String path, final String emptyTitle,
                                      final String emptyBody, final RowBuilder builder,
                                      final PageHook onFirstPage, int offset,
                                      final String[] cursor, final boolean hasRealTotal) {
        final AdminUi ui = state.ui;
        // A load that runs before holder[0] is filled passes null and is ignored.
        if (list == null) {
            return;
        }
        // The token and the emptiness read now decide, when the reply lands, whether it still
        // applies and whether it counts as the first page.
        final int token = list.beginPage();
        // first is true whenever the panel had no rows when this request started. That includes a
        // retry after the first page failed, so the hook can run again then.
        final boolean first = list.isEmpty();

        StringBuilder url = new StringBuilder(path);
        // Precedence: after= from nextCursor, else page= with an optional qi=, else offset=.
        // Example: History with no search first sends path?limit=20&offset=0. If that reply had
        // nextCursor abc, the next request is path?limit=20&after=abc.
        url.append(path.indexOf('?') >= 0 ? "&" : "?").append("limit=").append(PAGE_SIZE);
        if (cursor[0].length() > 0) {
            url.append("&after=").append(encode(cursor[0]));
        } else if (cursor[1].length() > 0) {
            url.append("&page=").append(encode(cursor[1]));
            if (cursor[2].length() > 0) {
                url.append("&qi=").append(encode(cursor[2]));
            }
        } else {
            url.append("&offset=").append(Math.max(0, offset));
        }

        AccountApi.get(ui.activity()).adminGet(url.toString(),
                new AccountApi.Callback<JSONObject>() {
                    public void onResult(final JSONObject payload, Exception error) {
                        // Dropped when a tab switch, a search or the charge detail replaced this
                        // panel, or when the panel no longer accepts this token.
                        if (state.list != list || !list.alive(token)) {
                            return;
                        }
                        if (payload == null) {
                            // With no rows yet, the whole panel becomes the error, and a not-admin
                            // error gets its own sentence. With rows already drawn, the page is
                            // closed with the row count and hasMore true, so the list is not
                            // marked finished, and a toast reports the failure.
                            if (list.isEmpty()) {
                                list.showError(AdminUi.isNotAdmin(error)
                                        ? "This account is not a Brightline staff account."
                                        : ui.errorText(error, "We could not load that just now."));
                            } else {
                                // Rows are already up: keep them, close the page
                                // and report the failure.
                                closePage(list, hasRealTotal, list.rowCount(), true);
                                ui.toast(ui.errorText(error, "We could not load more just now."));
                            }
                            return;
                        }

                        // Runs before the empty check, so History still shows its not-built panel
                        // or totals when the mirror has no rows.
                        if (first && onFirstPage != null) {
                            onFirstPage.onFirstPage(payload);
                        }

                        JSONArray items = AdminUi.arr(payload, "items");
                        // Only an empty first result becomes the empty state. An empty later page
                        // falls through, and the hasMore rule below ends the list.
                        if (list.isEmpty() && items.length() == 0) {
                            list.showEmpty(emptyTitle, emptyBody);
                            return;
                        }
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            // Non-object entries in items are skipped rather than drawn.
                            if (item != null) {
                                list.addRow(builder.build(item));
                            }
                        }

                        // The worker's next-page cursor, verbatim.
                        cursor[0] = AdminUi.str(payload, "nextCursor");
                        // All three cursor slots are overwritten from every reply. A reply that
                        // omits them sends the next request back to offset paging.
                        cursor[1] = AdminUi.str(payload, "nextPage");
                        JSONObject query = AdminUi.obj(payload, "query");
                        // A missing query object or key reads as null, so qi is left off the next
                        // URL.
                        cursor[2] = query.isNull("queryIndex") ? ""
                                : String.format(Locale.US, "%d", AdminUi.i(query, "queryIndex"));

                        // An absent hasMore reads false; an empty page ends the list.
                        boolean hasMore = AdminUi.bool(payload, "hasMore") && items.length() > 0;
                        // Example: hasMore true with zero items still closes the list, so an empty
                        // page cannot be requested forever.
                        closePage(list, hasRealTotal, AdminUi.i(payload, "total"), hasMore);
                    }
                });
    }

    // envelope total — clamp to rowCount so the total never undercounts the rows we render.
    private static void closePage(AdminUi.ListPanel<View> list, boolean hasRealTotal,
                                  int total, boolean hasMore) {
        // Example: an envelope total of 0 with 20 rows drawn shows 20. Lists without a real total
        // show no count at all.
        if (hasRealTotal) {
            list.endPage(Math.max(total, list.rowCount()), hasMore);
        } else {
            list.endPageWithoutTotal(hasMore);
        }
    }

    // -- Rows ------------------------------------------------------------------

    /** One row per Stripe charge. */
    private static View chargeRow(final Payments state, final JSONObject item) {
        final AdminUi ui = state.ui;
        // The item is flattened once here, and the same Charge is reused by the click handler for
        // the detail view.
        final Charge charge = Charge.fromJson(item);

        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        LinearLayout left = ui.vertical();
        // The title is the authorised amount in the charge's currency, followed by the card text
        // when there is any.
        StringBuilder title = new StringBuilder(ui.money(charge.amount, charge.currency));
        if (charge.card.length() > 0) {
            title.append("  \u00b7  ").append(charge.card);
        }
        left.addView(ui.text(title.toString(), AdminUi.COLOR_INK, 14, Typeface.BOLD));

        StringBuilder line = new StringBuilder();
        append(line, charge.createdAt);
        append(line, charge.who());
        if (charge.orderId.length() > 0) {
            append(line, "Order " + charge.orderId);
        }
        // When the date, customer and order are all blank, the charge id stands in for the line.
        left.addView(ui.text(line.length() == 0 ? charge.id : line.toString(),
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));

        // The refunded line appears only for a positive refunded figure.
        if (charge.refunded > 0) {
            left.addView(ui.text(ui.money(charge.refunded, charge.currency)
                            + " already refunded", AdminUi.COLOR_BRAND_DARK, 12,
                    Typeface.BOLD));
        }
        row.addView(left, ui.weight());
        row.addView(ui.statusPill(charge.status, charge.statusLabel));

        // Tapping opens the charge detail.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The charge already parsed for this row is reused, so opening the detail makes no
                // request.
                showChargeDetail(state, charge);
            }
        });
        return row;
    }

    /** One row per payment attempt. */
    private static View intentRow(final Payments state, JSONObject item) {
        AdminUi ui = state.ui;
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        LinearLayout left = ui.vertical();
        // Both keys go to moneyText, with amount first and amountReceived after it.
        left.addView(ui.text(ui.moneyText(item, "amount", "amountReceived"),
                AdminUi.COLOR_INK, 14, Typeface.BOLD));

        StringBuilder line = new StringBuilder();
        append(line, whenAny(item, false, "created", "createdAt", "createdAtMs"));
        append(line, AdminUi.first(item, "email", "customerEmail"));
        String order = AdminUi.first(item, "orderId", "order_id");
        if (order.length() > 0) {
            append(line, "Order " + order);
        }
        String id = AdminUi.first(item, "id", "paymentIntent");
        left.addView(ui.text(line.length() == 0 ? id : line.toString(),
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        // The id gets its own small line only when the detail line has content. When the line is
        // blank, the id already fills that slot.
        if (id.length() > 0 && line.length() > 0) {
            left.addView(ui.text(id, AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        }

        row.addView(left, ui.weight());
        row.addView(ui.statusPill(AdminUi.str(item, "status"), AdminUi.str(item, "statusLabel")));
        return row;
    }

    /** One row per refund, shown with a leading minus sign. */
    private static View refundRow(final Payments state, JSONObject item) {
        AdminUi ui = state.ui;
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        LinearLayout left = ui.vertical();
        // The minus sign keeps a refund from reading as money coming in.
        left.addView(ui.text("-" + ui.moneyText(item, "amount"),
                AdminUi.COLOR_INK, 14, Typeface.BOLD));

        // Date, email and prettified reason are joined with a middle dot, and blanks are skipped.
        StringBuilder line = new StringBuilder();
        append(line, whenAny(item, false, "created", "createdAt", "createdAtMs"));
        append(line, AdminUi.first(item, "email", "customerEmail"));
        append(line, ui.prettyStatus(AdminUi.str(item, "reason")));
        String id = AdminUi.str(item, "id");
        left.addView(ui.text(line.length() == 0 ? id : line.toString(),
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));

        // The first non-blank of charge, chargeId, paymentIntent or orderId names what the refund
        // was against.
        String charge = AdminUi.first(item, "charge", "chargeId", "paymentIntent", "orderId");
        if (charge.length() > 0) {
            left.addView(ui.text("Against " + charge,
                    AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        }
        // The issuer line appears only when issuedBy or actor is set.
        String actor = AdminUi.first(item, "issuedBy", "actor");
        if (actor.length() > 0) {
            left.addView(ui.text("Issued by " + actor,
                    AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        }

        row.addView(left, ui.weight());
        row.addView(ui.statusPill(AdminUi.str(item, "status"), AdminUi.str(item, "statusLabel")));
        return row;
    }

    /** One row per dispute, with its evidence deadline when there is one. */
    private static View disputeRow(final Payments state, JSONObject item) {
        AdminUi ui = state.ui;
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        LinearLayout left = ui.vertical();
        left.addView(ui.text(ui.moneyText(item, "amount") + " disputed",
                AdminUi.COLOR_INK, 14, Typeface.BOLD));

        StringBuilder line = new StringBuilder();
        append(line, whenAny(item, false, "created", "createdAt", "createdAtMs"));
        append(line, ui.prettyStatus(AdminUi.str(item, "reason")));
        append(line, AdminUi.first(item, "email", "customerEmail"));
        String id = AdminUi.str(item, "id");
        left.addView(ui.text(line.length() == 0 ? id : line.toString(),
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));

        // Evidence is submitted in Stripe; the row shows only the deadline.
        String dueBy = whenAny(item, false, "dueBy", "evidenceDueBy", "evidenceDueByMs");
        // The deadline line is drawn only when one of the three keys yields a date.
        if (dueBy.length() > 0) {
            left.addView(ui.text("Evidence due " + dueBy,
                    AdminUi.COLOR_BRAND_DARK, 12, Typeface.BOLD));
        }

        row.addView(left, ui.weight());
        row.addView(ui.statusPill(AdminUi.str(item, "status"), AdminUi.str(item, "statusLabel")));
        return row;
    }

    /**
     * One row per held payment. The figure is the capturable amount, else the
     * authorised amount, else the plain amount.
     */
    private static View holdRow(final Payments state, JSONObject item) {
        AdminUi ui = state.ui;
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        LinearLayout left = ui.vertical();
        // moneyText is given capturable, authorised and amount, in that order.
        left.addView(ui.text(ui.moneyText(item, "capturable", "authorised", "amount")
                        + " on hold", AdminUi.COLOR_INK, 14, Typeface.BOLD));

        StringBuilder line = new StringBuilder();
        append(line, whenAny(item, false, "created", "createdAt", "createdAtMs"));
        append(line, ui.prettyStatus(AdminUi.str(item, "reason")));
        append(line, AdminUi.first(item, "email", "customerEmail"));
        String id = AdminUi.str(item, "id");
        left.addView(ui.text(line.length() == 0 ? id : line.toString(),
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));

        // The capture deadline or release date, shown as a date.
        String captureBefore = whenAny(item, false, "captureBefore", "releaseAt", "releaseAtMs");
        // The line appears only when captureBefore, releaseAt or releaseAtMs yields a date.
        if (captureBefore.length() > 0) {
            left.addView(ui.text("Expected to release " + captureBefore,
                    AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        }

        row.addView(left, ui.weight());
        row.addView(ui.statusPill(AdminUi.str(item, "status"), AdminUi.str(item, "statusLabel")));
        return row;
    }

    /**
     * One row per payment in the history mirror. The customer is the row's
     * subject; when the row has an email, tapping it opens that customer.
     */
    private static View lifetimeRow(final Payments state, JSONObject item) {
        final AdminUi ui = state.ui;
        // The email is read up front because both the subject choice and the click handler below
        // need it.
        final String email = AdminUi.first(item, "email", "customerEmail");

        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(10), 0, ui.dp(10));

        LinearLayout left = ui.vertical();
        String name = AdminUi.first(item, "customer", "name", "customerName");
        // Example: with no name but an email set, the email becomes the subject. With neither, the
        // subject is Guest.
        String subject = name.length() > 0 ? name : email.length() > 0 ? email : "Guest";
        left.addView(ui.text(ui.moneyText(item, "captured", "kept", "amount")
                        + "  \u00b7  " + subject, AdminUi.COLOR_INK, 14, Typeface.BOLD));

        StringBuilder line = new StringBuilder();
        append(line, whenAny(item, false, "created", "createdAt", "createdAtMs"));
        append(line, AdminUi.str(item, "method"));
        String order = AdminUi.first(item, "orderId", "order_id");
        if (order.length() > 0) {
            append(line, "Order " + order);
        }
        left.addView(ui.text(line.length() == 0 ? AdminUi.str(item, "id") : line.toString(),
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));

        // The email gets its own line only when a name took the subject slot. Otherwise it is
        // already in the title.
        if (name.length() > 0 && email.length() > 0) {
            left.addView(ui.text(email, AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        }
        // The refunded line shows only for a positive refunded figure.
        if (AdminUi.moneyFrom(item, "refunded") > 0) {
            left.addView(ui.text(ui.moneyText(item, "refunded") + " refunded",
                    AdminUi.COLOR_BRAND_DARK, 11, Typeface.BOLD));
        }

        row.addView(left, ui.weight());
        row.addView(ui.statusPill(AdminUi.str(item, "status"), AdminUi.str(item, "statusLabel")));

        // Rows without an email take no click.
        if (email.length() > 0) {
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ui.navigate("/admin/customers/" + email);
                }
            });
        }
        return row;
    }

    /**
     * The mirror's own totals, rendered from the first page of the History tab.
     * An unbuilt mirror is shown as "not built" with the worker's note; otherwise
     * the totals render one block per currency, or flat when there is no
     * per-currency list.
     */
    private static void renderLifetimeRollup(Payments state, LinearLayout layout,
                                             JSONObject page) {
        AdminUi ui = state.ui;
        // Cleared first, so a later first page, such as a retry, does not stack a second copy of
        // the totals.
        layout.removeAllViews();

        // An absent or null built is read as built. Only a built value that is present and not
        // true shows this panel and skips the totals.
        if (!page.isNull("built") && !AdminUi.bool(page, "built")) {
            LinearLayout panel = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
            panel.addView(ui.text("The payment mirror has not been built",
                    AdminUi.COLOR_INK, 18, Typeface.BOLD));
            panel.addView(ui.space(4));
            // The worker's own note, verbatim.
            String note = AdminUi.first(page, "note", "error");
            panel.addView(ui.text(note.length() > 0
                            ? note
                            : "Nothing is substituted for the history this tab cannot read.",
                    AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            layout.addView(panel);
            layout.addView(ui.space(12));
            return;
        }

        // unwrap returns the page itself when neither summary nor totals is a non-empty object.
        JSONObject summary = unwrap(page, "summary", "totals");
        // That case counts as no totals, so page fields such as items are never drawn as figures.
        if (summary == page || summary.length() == 0) {
            return;
        }

        // Per currency, because one number summed across currencies is a guess.
        List<JSONObject> currencies = AdminUi.objects(summary, "currencies");
        for (int i = 0; i < currencies.size(); i++) {
            JSONObject block = currencies.get(i);
            String code = AdminUi.currencyFrom(block, "settled", "kept", "returned");
            String label = code.length() > 0 ? " (" + code + ")" : "";

            List<View> tiles = new ArrayList<>();
            // Four tiles per currency, laid out in two rows. A figure the server left out shows
            // the dash rather than zero.
            tiles.add(ui.kpiTile("Settled" + label, moneyOrDash(ui, block, "settled")));
            tiles.add(ui.kpiTile("Kept" + label, moneyOrDash(ui, block, "kept")));
            tiles.add(ui.kpiTile("Returned" + label, moneyOrDash(ui, block, "returned")));
            // charges is checked with isNull, so a stated 0 reads 0 and a missing count reads as
            // the dash.
            tiles.add(ui.kpiTile("Payments" + label,
                    block.isNull("charges") ? NOT_STATED
                            : String.format(Locale.US, "%d", AdminUi.i(block, "charges"))));
            addTileRows(ui, layout, tiles);
        }

        // When the server sent per-currency blocks, the flat figures below are not drawn.
        if (!currencies.isEmpty()) {
            layout.addView(ui.space(4));
            return;
        }

        // Without a per-currency list, the totals are read flat off the summary.
        List<View> flat = new ArrayList<>();
        // Counts use isNull, so a stated 0 still gets a tile. Money tiles use hasMoney, so an
        // omitted figure gets none.
        if (!summary.isNull("customers") || !summary.isNull("count")) {
            flat.add(ui.kpiTile("Customers",
                    String.format(Locale.US, "%d", AdminUi.firstInt(summary, "customers", "count"))));
        }
        if (AdminUi.hasMoney(summary, "revenue", "totalSpent")) {
            flat.add(ui.kpiTile("Lifetime revenue",
                    ui.moneyText(summary, "revenue", "totalSpent")));
        }
        if (AdminUi.hasMoney(summary, "averageLifetime", "average")) {
            flat.add(ui.kpiTile("Average lifetime",
                    ui.moneyText(summary, "averageLifetime", "average")));
        }
        if (!summary.isNull("repeatCustomers") || !summary.isNull("repeat")) {
            flat.add(ui.kpiTile("Repeat buyers",
                    String.format(Locale.US, "%d",
                            AdminUi.firstInt(summary, "repeatCustomers", "repeat"))));
        }
        addTileRows(ui, layout, flat);
        layout.addView(ui.space(4));
    }

    private static String moneyOrDash(AdminUi ui, JSONObject object, String... keys) {
        // Used where a tile is always drawn, so a missing figure reads as the dash and not as
        // zero.
        return AdminUi.hasMoney(object, keys) ? ui.moneyText(object, keys) : NOT_STATED;
    }

    // -- Charge detail ---------------------------------------------------------

    /**
     * A charge in full: the figures, the card, the order and the dates. No refund
     * is offered here — see the class header. Navigation only.
     */
    private static void showChargeDetail(final Payments state, final Charge charge) {
        final AdminUi ui = state.ui;
        final LinearLayout body = state.body;
        // Dropping the list makes any page reply still in flight discard itself, since state.list
        // no longer matches its panel.
        dropList(state);
        body.removeAllViews();

        body.addView(ui.text("Charge", AdminUi.COLOR_INK, 22, Typeface.BOLD));
        body.addView(ui.space(6));
        body.addView(ui.text(READ_ONLY_NOTE, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        body.addView(ui.space(10));

        LinearLayout what = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout headText = ui.vertical();
        // Example: a formatted date gives "Paid" followed by that date. A blank date gives just
        // "Paid".
        String headline = charge.createdAt.length() > 0 ? "Paid " + charge.createdAt : "Paid";
        headText.addView(ui.text(headline, AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
        headText.addView(ui.text(ui.money(charge.amount, charge.currency),
                AdminUi.COLOR_INK, 20, Typeface.BOLD));
        head.addView(headText, ui.weight());
        head.addView(ui.statusPill(charge.status, charge.statusLabel));
        what.addView(head);
        what.addView(ui.space(6));

        // Each of these rows is drawn only when its value is non-blank.
        addInfo(ui, what, "Customer", charge.who());
        addInfo(ui, what, "Card", charge.card);
        addInfo(ui, what, "Order", charge.orderId);
        addInfo(ui, what, "Charge", charge.id);
        addInfo(ui, what, "Payment", charge.paymentIntent);
        addInfo(ui, what, "Capture before", charge.captureBefore);
        addInfo(ui, what, "Description", charge.description);
        body.addView(what);

        // Every figure here is the charge's own field, with the charge's code.
        body.addView(ui.space(12));
        // Still refundable comes from refundable(): the server's own figure when it stated one,
        // otherwise settled (or amount when settled is 0) minus refunded, floored at zero.
        body.addView(ui.kpiRow(
                ui.kpiTile("Settled", ui.money(charge.settled, charge.currency)),
                ui.kpiTile("Still refundable", ui.money(charge.refundable(), charge.currency))));
        body.addView(ui.space(8));
        body.addView(ui.kpiRow(
                ui.kpiTile("Authorised", ui.money(charge.amount, charge.currency)),
                ui.kpiTile("Already refunded", ui.money(charge.refunded, charge.currency))));

        // The warning panel appears only when the item carried a settlementNote.
        if (charge.settlementNote.length() > 0) {
            body.addView(ui.space(8));
            // The worker's own note, verbatim.
            LinearLayout note = ui.panel(AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN_SOFT);
            note.addView(ui.text(charge.settlementNote, AdminUi.COLOR_WARN, 12,
                    Typeface.BOLD));
            body.addView(note);
        }

        // The one action on this screen, and it leaves the app.
        body.addView(ui.space(12));
        Button open = ui.primaryButton("Open this charge in the web CMS");
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ui.openWebCms(charge.captureAt);
            }
        });
        body.addView(open);

        body.addView(ui.space(10));
        // The order button appears only when the charge names an order.
        if (charge.orderId.length() > 0) {
            Button order = ui.outlineButton("Open order " + charge.orderId);
            order.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ui.navigate("/admin/orders/" + charge.orderId);
                }
            });
            body.addView(order);
            body.addView(ui.space(10));
        }

        Button back = ui.outlineButton("Back to charges");
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returning goes through renderScreen, which builds a new Charges list. The search
                // text is kept, because only the chip handler clears it.
                state.tab = TAB_CHARGES;
                renderScreen(state);
            }
        });
        body.addView(back);
    }

    // -- Shared UI -------------------------------------------------------------

    /** A label/value row that renders nothing for an absent value. Returns 1 or 0. */
    private static int addInfo(AdminUi ui, LinearLayout host, String label, String value) {
        // A null or whitespace-only value counts as absent, and a value that is shown is trimmed
        // first.
        if (value == null || value.trim().length() == 0) {
            return 0;
        }
        host.addView(ui.labelledRow(label, value.trim()));
        return 1;
    }

    /**
     * The path is captured at creation and handed to ui.navigate on each tap.
     */
    private static View backButton(AdminUi ui, String label, final String path) {
        Button button = ui.outlineButton(label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ui.navigate(path);
            }
        });
        return button;
    }

    /**
     * Example: appending "", "a" and "b" gives "a · b". A blank piece adds neither text nor a
     * separator.
     */
    private static void append(StringBuilder line, String piece) {
        if (piece == null || piece.length() == 0) {
            return;
        }
        if (line.length() > 0) {
            line.append("  \u00b7  ");
        }
        line.append(piece);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Example: " visa" gives "Visa". Only the first letter changes, and the rest keep their case.
     */
    private static String capitalize(String value) {
        String cleaned = trim(value);
        if (cleaned.length() == 0) {
            return "";
        }
        return Character.toUpperCase(cleaned.charAt(0)) + cleaned.substring(1);
    }

    /**
     * Example: "nextPayoutAt" splits at each lower-to-upper change into "next Payout At" and
     * becomes "Next payout at". "account_ID" becomes "Account ID".
     */
    private static String humanize(String key) {
        String cleaned = trim(key);
        if (cleaned.length() == 0) {
            return "";
        }
        StringBuilder spaced = new StringBuilder(cleaned.length() + 6);
        for (int i = 0; i < cleaned.length(); i++) {
            char ch = cleaned.charAt(i);
            if (ch == '_' || ch == '-' || ch == '.') {
                spaced.append(' ');
                continue;
            }
            // Only a change from lower to upper case splits, so a run of capitals such as ID stays
            // one word.
            if (i > 0 && Character.isUpperCase(ch)
                    && Character.isLowerCase(cleaned.charAt(i - 1))) {
                spaced.append(' ');
            }
            spaced.append(ch);
        }

        String[] words = spaced.toString().trim().split("\\s+");
        StringBuilder out = new StringBuilder(cleaned.length() + 6);
        boolean first = true;
        // An acronym keeps its caps; otherwise the first word is capitalised and
        // the rest are lower case.
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.length() == 0) {
                continue;
            }
            if (!first) {
                out.append(' ');
            }
            if (isAllUpper(word)) {
                out.append(word);
            } else if (first) {
                out.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase(Locale.US));
            } else {
                out.append(word.toLowerCase(Locale.US));
            }
            first = false;
        }
        // If no word survives, as with a key made only of underscores, the trimmed key is returned
        // as it is.
        return out.length() == 0 ? cleaned : out.toString();
    }

    /**
     * At least one letter is needed: "30" returns false and is lower-cased like any word, which
     * leaves it unchanged.
     */
    private static boolean isAllUpper(String value) {
        boolean letter = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isLetter(ch)) {
                letter = true;
                if (Character.isLowerCase(ch)) {
                    return false;
                }
            }
        }
        return letter;
    }

    /** A scalar rendered faithfully — booleans as words, not as {@code true}. */
    private static String scalarText(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "Yes" : "No";
        }
        // Example: 3.0 renders as 3 and 2.5 stays 2.5. NaN, infinities and whole numbers of
        // magnitude 1e15 or more use String.valueOf.
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (!Double.isNaN(number) && !Double.isInfinite(number)
                    && number == Math.rint(number) && Math.abs(number) < 1e15) {
                return String.format(Locale.US, "%d", (long) number);
            }
            return String.valueOf(value);
        }
        return String.valueOf(value).trim();
    }

    /**
     * Example: with keys account and summary, a payload {account:{...}} returns the inner object.
     * A payload with neither as a non-empty object returns itself, which renderLifetimeRollup
     * checks by identity.
     */
    private static JSONObject unwrap(JSONObject payload, String... keys) {
        if (payload == null) {
            return new JSONObject();
        }
        for (int i = 0; i < keys.length; i++) {
            JSONObject nested = AdminUi.obj(payload, keys[i]);
            if (nested.length() > 0) {
                return nested;
            }
        }
        return payload;
    }

    /** {@link #whenAny} over a date key and a timestamp key. */
    private static String when(JSONObject object, String dateKey, String msKey,
                               boolean withTime) {
        // The date key is tried before the timestamp key.
        return whenAny(object, withTime, dateKey, msKey);
    }

    /**
     * The first key with a usable value wins. A string containing '-' or ':' is
     * rendered as a date (or date-time) string; otherwise the value is read as an
     * epoch timestamp, in seconds when it is below 100000000000 and in
     * milliseconds above. Returns "" when no key yields a date.
     */
    private static String whenAny(JSONObject object, boolean withTime, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key == null || object.isNull(key)) {
                continue;
            }
            String raw = AdminUi.str(object, key);
            // indexOf must be above 0, so a separator in the first position does not make the
            // string a date.
            if (raw.indexOf('-') > 0 || raw.indexOf(':') > 0) {
                return withTime ? AdminUi.dateTimeText(raw) : AdminUi.dateText(raw);
            }
            long value = AdminUi.lng(object, key);
            // Zero, negative or unreadable values fall through to the next key.
            if (value <= 0) {
                continue;
            }
            // Example: 1700000000 is below the cutoff, so it is taken as seconds and becomes
            // 1700000000000 ms.
            if (value < 100000000000L) {
                value *= 1000L;
            }
            // A fresh SimpleDateFormat is made per call, with Locale.US month names. No time zone
            // is set, so the device's default applies.
            SimpleDateFormat format = new SimpleDateFormat(
                    withTime ? "MMM d, yyyy, h:mm a" : "MMM d, yyyy", Locale.US);
            return format.format(new Date(value));
        }
        return "";
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java runtime supports. If encoding still throws, the
            // trimmed text is returned unencoded.
            return URLEncoder.encode(trim(value), "UTF-8");
        } catch (Exception exception) {
            return trim(value);
        }
    }

    // -- View models -----------------------------------------------------------

    /** One Stripe charge, flattened from a list item. */
    private static final class Charge {
        String id;
        String paymentIntent;
        String email;
        String name;
        String description;
        String createdAt;
        String status;
        String statusLabel;
        String orderId;
        String card;
        /**
         * Kept raw, unlike the other dates, and handed as it is to the web CMS button in the
         * detail view.
         */
        String captureAt;
        /**
         * Formatted with the time, unlike createdAt, which is the date alone.
         */
        String captureBefore;
        String settlementNote; // the worker's own note, only when it set one
        /**
         * Taken by currencyFrom from the amount keys, so every figure in the row and the detail
         * uses this one code.
         */
        String currency;
        double amount; // authorised amount
        double settled; // captured amount
        double refunded;
        double refundableStated = -1; // the stated refundable amount, only when the row carried one

        /**
         * Each field tries its list of key spellings in order, and the first usable one wins.
         */
        static Charge fromJson(JSONObject item) {
            Charge charge = new Charge();
            charge.id = AdminUi.first(item, "id", "chargeId");
            charge.paymentIntent = AdminUi.first(item, "paymentIntent", "payment_intent",
                    "intentId");
            charge.email = AdminUi.first(item, "email", "customerEmail", "receiptEmail");
            charge.name = AdminUi.first(item, "customer", "name", "customerName");
            charge.description = AdminUi.str(item, "description");
            // Formatted here, once, so the row and the detail show the same date text.
            charge.createdAt = whenAny(item, false, "created", "createdAt", "createdAtMs");
            charge.status = AdminUi.str(item, "status");
            charge.statusLabel = AdminUi.str(item, "statusLabel");
            charge.orderId = AdminUi.first(item, "orderId", "order_id");
            charge.captureAt = AdminUi.str(item, "captureAt");
            charge.captureBefore = whenAny(item, true, "captureBefore");
            charge.settlementNote = AdminUi.str(item, "settlementNote");
            charge.currency = AdminUi.currencyFrom(item, "amount", "captured", "amountCaptured");
            // Settled is the captured figure, so the uncaptured remainder of a
            // charge is never counted as refundable.
            charge.amount = AdminUi.moneyFrom(item, "amount", "amountCaptured");
            // Read apart from amount, so refundable() and the Settled tile use the captured
            // figure.
            charge.settled = AdminUi.moneyFrom(item, "captured", "amountCaptured");
            charge.refunded = AdminUi.moneyFrom(item, "refunded", "amountRefunded");
            // A refundable figure stated by the worker wins over the subtraction
            // in refundable().
            if (AdminUi.hasMoney(item, "refundable")) {
                charge.refundableStated = AdminUi.moneyFrom(item, "refundable");
            }

            String cardMethod = AdminUi.str(item, "method");
            String brand = AdminUi.first(item, "brand", "cardBrand");
            String last4 = AdminUi.first(item, "last4", "cardLast4");
            // Card text preference: the method string as sent, else the brand with the last four,
            // else the last four alone, else the brand. Example: brand "visa" with last4 set gives
            // "Visa", two bullets, then the four digits.
            if (cardMethod.length() > 0) {
                charge.card = cardMethod;
            } else if (brand.length() > 0 && last4.length() > 0) {
                charge.card = capitalize(brand) + " \u2022\u2022" + last4;
            } else if (last4.length() > 0) {
                charge.card = "\u2022\u2022" + last4;
            } else {
                charge.card = capitalize(brand);
            }
            return charge;
        }

        /** The refund allowance: the worker's own figure when it sent one. */
        double refundable() {
            // refundableStated starts at -1, so any stated figure wins, zero included.
            if (refundableStated >= 0) {
                return refundableStated;
            }
            // Otherwise: settled, else the charged amount, minus what was
            // already refunded, never below zero.
            double ceiling = settled > 0 ? settled : amount;
            // Example: settled 50, amount 60 and refunded 20 give 30. Settled 0, amount 60 and
            // refunded 70 give -10, which is returned as 0.
            double fallback = ceiling - refunded;
            return fallback > 0 ? fallback : 0;
        }

        /**
         * Joins name and email with a middle dot when both are set, otherwise returns whichever is
         * set. With both blank it returns "", which append and addInfo skip.
         */
        String who() {
            if (name.length() > 0 && email.length() > 0) {
                return name + "  \u00b7  " + email;
            }
            return name.length() > 0 ? name : email;
        }
    }
}
