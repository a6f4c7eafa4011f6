/*
 * Builds the admin dashboard's views in code: sizes pass through dp() and colours come from the
 * shared palette, so the builders share one look. Dialog helpers stack content on a rounded sheet
 * and show it in a full-width window with a transparent background. ListPanel pages data into a
 * panel and drops answers that arrive after a reload, a detach or a route change, using a
 * per-fetch generation counter and the host's route token. The static readers turn missing, null
 * or oddly typed JSON fields into zero, empty or false. errorText maps API and network failures to
 * copy an operator can read.
 */
package ca.prilarex.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.Money;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared view builders, dialogs, error copy, null-safe JSON readers and money
 * formatting for the admin dashboard.
 *
 * A host Activity that implements {@link Host} supplies route tokens and
 * navigation.
 */
public final class AdminUi {

    /**
     * Amounts in this currency, or with no currency, print without a code suffix in money(double,
     * String). Codes are compared after trimming and upper-casing.
     */
    public static final String HOME_CURRENCY = "CAD";
    public static final int COLOR_CANVAS = Color.rgb(250, 247, 242);
    public static final int COLOR_INK = Color.rgb(28, 26, 23);
    public static final int COLOR_MUTED = Color.rgb(87, 81, 74);
    public static final int COLOR_BRAND = Color.rgb(255, 90, 95);
    public static final int COLOR_BRAND_DARK = Color.rgb(226, 59, 65);
    public static final int COLOR_BRAND_SOFT = Color.rgb(255, 231, 232);
    public static final int COLOR_SAND_2 = Color.rgb(242, 236, 227);
    public static final int COLOR_SAVINGS = Color.rgb(47, 122, 77);
    public static final int COLOR_SAVINGS_SOFT = Color.rgb(228, 241, 233);
    public static final int COLOR_ACCENT = Color.rgb(251, 156, 0);
    public static final int COLOR_LINE = Color.rgb(231, 224, 214);
    public static final int COLOR_TILE = Color.rgb(238, 243, 239);
    public static final int COLOR_WARN_SOFT = Color.rgb(255, 244, 219);
    public static final int COLOR_WARN = Color.rgb(150, 90, 0);
    public static final int COLOR_CLOSED_SOFT = Color.rgb(240, 236, 231);
    public static final int COLOR_WHITE = Color.WHITE;

    /**
     * Default number of rows per fetch for ListSpec. It is also the value pageSize() falls back to
     * for zero or negative sizes.
     */
    public static final int PAGE_SIZE = 30;

    /**
     * errorText returns this fixed copy and the two below: this one for an IOException, the next
     * for status 429, and the last for statuses of 500 and above when the server message is empty
     * or a raw code.
     */
    public static final String COPY_OFFLINE =
            "Can't reach Plankline right now. Check your connection and try again.";
    public static final String COPY_RATE_LIMITED =
            "Too many attempts. Please wait a few minutes and try again.";
    public static final String COPY_UNAVAILABLE =
            "Plankline is temporarily unavailable. Please try again shortly.";

    /**
     * Optional Activity surface: route tokens and navigation. Without it,
     * navigate opens the value as an external URI.
     */
    public interface Host {
        /** Token each async load captures. */
        int routeToken();

        /** True while the route that issued the token is still on screen. */
        boolean routeStillMounted(int routeToken);

        /** Jumps to an internal key or route id. */
        void navigate(String keyOrRoute);
    }

    /** Fetches one page: limit rows starting at offset, reporting the full total. */
    public interface PageSource<T> {
        /**
         * Implementations answer through the callback, possibly later. ListPanel passes
         * loaded.size() as the offset, so the second page of 30-row pages asks for offset 30.
         */
        void fetch(int limit, int offset, PageCallback<T> callback);
    }

    /**
     * ListPanel treats a non-null error or null rows as a failed page. Otherwise rows are appended
     * in order, total feeds the count label, and hasMore is ignored once a page comes back empty.
     */
    public interface PageCallback<T> {
        void onPage(List<T> rows, int total, boolean hasMore, Exception error);
    }

    /** Draws one loaded row. */
    public interface RowBinder<T> {
        /**
         * index is the item's position across all loaded pages, not within its page, so the first
         * row of the second 30-row page gets 30.
         */
        View bind(T item, int index);
    }

    /** Called with the offset of the next page for lists that build their own rows. */
    public interface PageLoader {
        /**
         * Used when a ListPanel has no PageSource. The offset is the number of rows added so far.
         */
        void loadPage(int offset);
    }

    public interface OnPick {
        /**
         * Receives both the option's value and its shown label; filterChips and pick call it.
         */
        void onPick(String value, String label);
    }

    public interface OnFilter {
        void onFilter(String value);
    }

    public interface OnSearch {
        void onSearch(String query);
    }

    public interface OnSubmit {
        void onSubmit(String value);
    }

    /**
     * All views, dialogs, toasts and intents are created from this Activity.
     */
    private final Activity activity;
    /**
     * Null when the Activity does not implement Host; the Host methods below then fall back to
     * defaults.
     */
    private final Host host;

    public AdminUi(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("AdminUi needs an Activity");
        }
        this.activity = activity;
        this.host = activity instanceof Host ? (Host) activity : null;
    }

    public Activity activity() {
        return activity;
    }

    // ---------------------------------------------------------------- Host

    public int routeToken() {
        // Without a Host every token is 0 and routeStillMounted reports true, so a load is never
        // treated as stale because of a route change.
        return host == null ? 0 : host.routeToken();
    }

    public boolean routeStillMounted(int token) {
        return host == null || host.routeStillMounted(token);
    }

    public boolean stillMounted(int token) {
        // Returns the same answer as routeStillMounted.
        return routeStillMounted(token);
    }

    public void navigate(String keyOrRoute) {
        if (host != null) {
            host.navigate(keyOrRoute);
            return;
        }
        // With no Host, the value is treated as a URI and handed to an ACTION_VIEW intent.
        openExternalUri(keyOrRoute);
    }

    // ------------------------------------------------------- layout builders

    public int dp(float value) {
        // The result is cast to int, so fractions truncate: 10 dp at a density of 2.625 gives
        // 26.25 and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    public LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public LinearLayout row() {
        // A vertically centred horizontal row with 10 dp above and below, used for list entries.
        LinearLayout layout = horizontal();
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(0, dp(10), 0, dp(10));
        return layout;
    }

    public LinearLayout panel(int fill, int stroke) {
        LinearLayout layout = vertical();
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        // A stroke colour of 0 means no border. Because 0 is also fully transparent black, it
        // cannot be requested as a border colour.
        layout.setBackground(stroke == 0 ? round(fill, dp(16)) : strokeRound(fill, stroke, dp(16)));
        return layout;
    }

    public LinearLayout panel() {
        return panel(COLOR_WHITE, COLOR_LINE);
    }

    public TextView text(String value, int color, float size, int style) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        // Size is in DIP units, so this text ignores the system font-scale setting. style is a
        // Typeface style constant such as Typeface.BOLD.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setLineSpacing(0, 0.98f);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setIncludeFontPadding(true);
        return view;
    }

    public TextView sectionLabel(String title) {
        TextView view = text(title, COLOR_INK, 22, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }

    public Button button(String label, int fill, int ink) {
        Button button = new Button(activity);
        // Keeps labels in the case they were given instead of the platform's default capitals.
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(ink);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(9), dp(12), dp(9));
        button.setMinHeight(dp(44));
        button.setBackground(round(fill, dp(12)));
        return button;
    }

    public Button outlineButton(String label) {
        Button button = button(label, COLOR_WHITE, COLOR_INK);
        button.setBackground(strokeRound(COLOR_WHITE, COLOR_LINE, dp(12)));
        return button;
    }

    public Button primaryButton(String label) {
        return button(label, COLOR_BRAND, COLOR_WHITE);
    }

    public Button pill(String label, boolean selected) {
        // A radius of 20 on a 40 dp minimum height gives capsule ends. The selected pill is filled
        // with the brand colour; the unselected one is outlined.
        Button pill = button(label, selected ? COLOR_BRAND : COLOR_WHITE, selected ? COLOR_WHITE : COLOR_INK);
        pill.setMinHeight(dp(40));
        pill.setBackground(selected ? round(COLOR_BRAND, dp(20)) : strokeRound(COLOR_WHITE, COLOR_LINE, dp(20)));
        return pill;
    }

    /** Small status-coloured word tag. */
    public TextView chip(String label, int fill, int ink) {
        TextView chip = text(label, ink, 11, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(9), dp(5), dp(9), dp(5));
        chip.setBackground(round(fill, dp(10)));
        return chip;
    }

    public EditText textInput(String hint, String value) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(hint);
        // A null value becomes an empty field. The input stays single-line unless multilineInput
        // undoes it.
        input.setText(value == null ? "" : value);
        input.setTextColor(COLOR_INK);
        input.setHintTextColor(COLOR_MUTED);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setBackground(strokeRound(COLOR_WHITE, COLOR_LINE, dp(12)));
        return input;
    }

    public EditText numberInput(String hint, String value) {
        EditText input = textInput(hint, value);
        // Gives a decimal number keyboard. TYPE_NUMBER_FLAG_SIGNED is not set, so the input type
        // does not ask for a minus sign.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return input;
    }

    public EditText multilineInput(String hint, String value) {
        EditText input = textInput(hint, value);
        // Reverses the single-line mode that textInput set, then keeps at least three lines with
        // text starting at the top-left.
        input.setSingleLine(false);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP | Gravity.START);
        return input;
    }

    public Space space(int dp) {
        Space space = new Space(activity);
        // The same size is used for width and height, so the gap works in both vertical and
        // horizontal layouts.
        space.setLayoutParams(new LinearLayout.LayoutParams(dp(dp), dp(dp)));
        return space;
    }

    public GradientDrawable round(int fill, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(radius);
        return shape;
    }

    public GradientDrawable strokeRound(int fill, int stroke, int radius) {
        GradientDrawable shape = round(fill, radius);
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    public LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 makes siblings that use these params split the free width
        // equally, as in kpiRow and the dialog action rows.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    public LinearLayout.LayoutParams railItem() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, dp(8), 0);
        return params;
    }

    public LinearLayout.LayoutParams moreButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, 0);
        return params;
    }

    public HorizontalScrollView rail(View content) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        // The scroll bar is hidden, and content is the single child a HorizontalScrollView allows.
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(content);
        return scroller;
    }

    // ------------------------------------------------------- status pills

    /**
     * "cod_pending_payment" -> "Cod pending payment". Statuses render as words,
     * never as abbreviations.
     */
    public String prettyStatus(String status) {
        if (status == null || status.length() == 0) {
            return "";
        }
        // Lower-cases the text and turns underscores and hyphens into spaces: "on-hold" becomes
        // "on hold" and is returned as "On hold".
        String text = status.toLowerCase(Locale.US).replace('_', ' ').replace('-', ' ');
        if (text.length() == 0) {
            return "";
        }
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    public View statusPill(String rawStatus, String label) {
        // Matching below is exact against the lower-cased value, so separators must match:
        // "pending_payment" gets the warn colours, while "pending-payment" keeps the default sand
        // colours.
        String status = rawStatus == null ? "" : rawStatus.toLowerCase(Locale.US);
        int fill = COLOR_SAND_2;
        int ink = COLOR_INK;
        // There are four colour groups: done states use the savings colours, shipped and quoted
        // use the brand colours, in-progress states use the warn colours, and ended states use the
        // closed colours. Anything else keeps sand and ink.
        if ("delivered".equals(status) || "completed".equals(status) || "paid".equals(status)
                || "active".equals(status) || "resolved".equals(status) || "approved".equals(status)) {
            fill = COLOR_SAVINGS_SOFT;
            ink = COLOR_SAVINGS;
        } else if ("shipped".equals(status) || "quoted".equals(status)) {
            fill = COLOR_BRAND_SOFT;
            ink = COLOR_BRAND_DARK;
        } else if ("processing".equals(status) || "confirmed".equals(status) || "on-hold".equals(status)
                || "pending_payment".equals(status) || "pending".equals(status) || "new".equals(status)
                || "open".equals(status) || "flagged".equals(status)) {
            fill = COLOR_WARN_SOFT;
            ink = COLOR_WARN;
        } else if ("cancelled".equals(status) || "failed".equals(status) || "refunded".equals(status)
                || "payment_abandoned".equals(status) || "disabled".equals(status) || "discontinued".equals(status)
                || "closed".equals(status)) {
            fill = COLOR_CLOSED_SOFT;
            ink = COLOR_MUTED;
        }
        // An empty label shows the prettified status instead. If both are empty, for example a
        // null status with a null label, the chip reads "Pending".
        String shown = label == null || label.length() == 0 ? prettyStatus(status) : label;
        return chip(shown.length() == 0 ? "Pending" : shown, fill, ink);
    }

    // ------------------------------------------------------------- money

    public String money(double dollars) {
        return Money.format(dollars);
    }

    /** Non-CAD amounts carry their code so a foreign total is never mistaken for CAD. */
    public String money(double dollars, String currency) {
        // Example: " usd " becomes "USD" and prints as the formatted amount followed by " USD".
        // "cad", null or blank print with no code.
        String code = currency == null ? "" : currency.trim().toUpperCase(Locale.US);
        if (code.length() == 0 || HOME_CURRENCY.equals(code)) {
            return money(dollars);
        }
        return money(dollars) + " " + code;
    }

    public String moneyText(double dollars) {
        return money(dollars);
    }

    public String moneyText(JSONObject object, String... names) {
        // The same names are used to find both the amount and its currency, so a nested money
        // object's own currency wins over the row's.
        return money(moneyFrom(object, names), currencyFrom(object, names));
    }

    public TextView moneyView(double dollars) {
        // Negative amounts are drawn in the muted colour.
        return text(money(dollars), dollars < 0 ? COLOR_MUTED : COLOR_INK, 18, Typeface.BOLD);
    }

    // ----------------------------------------------------------- KPI boxes

    public View stat(String label, String value) {
        // Same tile look as kpiTile, without a caption.
        LinearLayout box = vertical();
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackground(round(COLOR_TILE, dp(12)));
        box.addView(text(label, COLOR_MUTED, 12, Typeface.BOLD));
        box.addView(text(value, COLOR_INK, 18, Typeface.BOLD));
        return box;
    }

    public View kpiTile(String label, String value) {
        // An empty caption adds no third line.
        return kpiTile(label, value, "");
    }

    public View kpiTile(String label, String value, int valueInk) {
        LinearLayout box = vertical();
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackground(round(COLOR_TILE, dp(12)));
        box.addView(text(label, COLOR_MUTED, 12, Typeface.BOLD));
        box.addView(text(value, valueInk, 18, Typeface.BOLD));
        return box;
    }

    public View kpiTile(String label, String value, String caption) {
        LinearLayout box = vertical();
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackground(round(COLOR_TILE, dp(12)));
        box.addView(text(label, COLOR_MUTED, 12, Typeface.BOLD));
        box.addView(text(value, COLOR_INK, 18, Typeface.BOLD));
        if (caption != null && caption.length() > 0) {
            box.addView(text(caption, COLOR_MUTED, 11, Typeface.NORMAL));
        }
        return box;
    }

    public View kpiRow(View first, View second) {
        LinearLayout row = horizontal();
        // Both tiles get weight(), so each takes half of the width left after the 8 dp gap.
        row.addView(first, weight());
        row.addView(space(8));
        row.addView(second, weight());
        return row;
    }

    public View labelledRow(String label, String value) {
        LinearLayout row = horizontal();
        row.setPadding(0, dp(5), 0, dp(5));
        // The label takes the free width, which pushes the value to the right end; a null value
        // shows as empty.
        row.addView(text(label, COLOR_MUTED, 13, Typeface.NORMAL), weight());
        row.addView(text(value == null ? "" : value, COLOR_INK, 13, Typeface.BOLD));
        return row;
    }

    // ---------------------------------------------------------- filter UI

    public View searchRow(String hint, String initial, final OnSubmit onSubmit) {
        LinearLayout box = vertical();
        final EditText input = textInput(hint, initial);
        box.addView(input);
        box.addView(space(8));
        Button search = primaryButton("Search");
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (onSubmit != null) {
                    // Sends the trimmed text, so a query of only spaces arrives as an empty
                    // string.
                    onSubmit.onSubmit(input.getText().toString().trim());
                }
            }
        });
        box.addView(search);
        return box;
    }

    public View searchRow(String hint, OnSubmit onSubmit) {
        return searchRow(hint, "", onSubmit);
    }

    public View searchRow(String hint, String initial, final OnSearch onSearch) {
        // Adapts OnSearch to OnSubmit so both overloads share one layout.
        return searchRow(hint, initial, new OnSubmit() {
            public void onSubmit(String value) {
                if (onSearch != null) {
                    onSearch.onSearch(value);
                }
            }
        });
    }

    /** Horizontal rail of status pills. Options are [value, label]; label falls back to a pretty value. */
    public View filterChips(String[][] options, String selected, final OnPick onPick) {
        LinearLayout rail = horizontal();
        if (options != null) {
            for (String[] option : options) {
                // Null or empty option arrays are skipped rather than drawn.
                if (option == null || option.length == 0) {
                    continue;
                }
                final String value = option[0] == null ? "" : option[0];
                // Without a label the value is prettified, so "payment_abandoned" shows as
                // "Payment abandoned".
                final String label = option.length > 1 && option[1] != null ? option[1] : prettyStatus(value);
                // A null selection counts as "", so an option whose value is empty or null shows
                // as selected when nothing is selected.
                Button pill = pill(label, value.equals(selected == null ? "" : selected));
                pill.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (onPick != null) {
                            onPick.onPick(value, label);
                        }
                    }
                });
                // Each pill gets railItem() params, an 8 dp right margin, before it goes into the
                // scrolling rail.
                pill.setLayoutParams(railItem());
                rail.addView(pill);
            }
        }
        return rail(rail);
    }

    public View filterChips(String[][] options, String selected, final OnFilter onFilter) {
        // Drops the label, so callers that need only the value can pass an OnFilter.
        return filterChips(options, selected, new OnPick() {
            public void onPick(String value, String label) {
                if (onFilter != null) {
                    onFilter.onFilter(value);
                }
            }
        });
    }

    public View segmented(String title, String[][] options, String selected, OnPick onPick) {
        LinearLayout box = vertical();
        // The title and its 6 dp gap are left out when the title is empty.
        if (title != null && title.length() > 0) {
            box.addView(text(title, COLOR_MUTED, 12, Typeface.BOLD));
            box.addView(space(6));
        }
        box.addView(filterChips(options, selected, onPick));
        return box;
    }

    // ------------------------------------------------ incremental list panel

    /**
     * Declarative spec for ListPanel. Every string a loading list, an empty
     * state, an error or the pager button can show is overridable here.
     */
    public static final class ListSpec {
        /**
         * These are the defaults. The fluent setters below replace them, and pageSize() is the
         * only setter that checks its input.
         */
        String loadingText = "Loading...";
        String emptyText = "Nothing here yet.";
        String errorText = "We could not load this just now.";
        String moreErrorText = "We could not load more just now.";
        String moreLabel = "Show more";
        String moreLoadingLabel = "Loading more...";
        String countNoun = "row";
        int pageSize = PAGE_SIZE;
        /**
         * When true, the list sits in the white bordered panel(). When false, it sits in a bare
         * vertical layout and has no card of its own.
         */
        boolean chrome = true;

        public ListSpec loading(String text) {
            loadingText = text;
            return this;
        }

        public ListSpec empty(String text) {
            emptyText = text;
            return this;
        }

        public ListSpec error(String text) {
            errorText = text;
            return this;
        }

        public ListSpec moreError(String text) {
            moreErrorText = text;
            return this;
        }

        public ListSpec more(String label, String loadingLabel) {
            moreLabel = label;
            moreLoadingLabel = loadingLabel;
            return this;
        }

        public ListSpec noun(String singular) {
            countNoun = singular;
            return this;
        }

        public ListSpec pageSize(int size) {
            // Zero or negative sizes fall back to PAGE_SIZE, so a fetch never asks for a limit
            // below 1.
            pageSize = size <= 0 ? PAGE_SIZE : size;
            return this;
        }

        public ListSpec chrome(boolean withChrome) {
            chrome = withChrome;
            return this;
        }
    }

    public static ListSpec list() {
        return new ListSpec();
    }

    /** Data-loading list: paging, stale-response protection, the "Showing x of y" count label and the pager button. */
    public static final class ListPanel<T> {
        private final AdminUi ui;
        private final ListSpec spec;
        private final PageSource<T> source;
        private final RowBinder<T> binder;
        private final PageLoader loader;
        private final LinearLayout panel;
        /**
         * Captured at construction. Every later load and callback checks it against the Host, so
         * work for a route that has left the screen is dropped.
         */
        private final int routeToken;
        /**
         * Holds items from PageSource pages in arrival order, and its size is the next fetch
         * offset. Rows added through addRow in manual mode are not stored here.
         */
        private final List<T> loaded = new ArrayList<T>();
        /**
         * total is the number the count label shows. totalKnown picks between countText and
         * showingText, hasMore decides whether the pager button shows, and loading disables that
         * button.
         */
        private int total;
        private boolean totalKnown = true;
        private boolean hasMore;
        private boolean loading;
        /**
         * Set by detach() and never cleared, so a detached panel ignores every later load and
         * callback.
         */
        private boolean detached;
        /**
         * A generation counter. Each fetch, reload and detach increments it, and a response is
         * applied only while it still carries the latest value.
         */
        private int fetchToken;
        /**
         * Counts rows actually added to the view since the last reset. It differs from
         * loaded.size() in manual mode and after resetChrome.
         */
        private int rowsAdded;
        /**
         * countLabel, rows and more exist only after the first row is added. They are null while
         * the loading, empty or error text fills the panel.
         */
        private TextView countLabel;
        private LinearLayout rows;
        private Button more;

        ListPanel(AdminUi ui, ListSpec spec, PageSource<T> source, RowBinder<T> binder, PageLoader loader) {
            this.ui = ui;
            this.spec = spec;
            this.source = source;
            this.binder = binder;
            this.loader = loader;
            this.routeToken = ui.routeToken();
            this.panel = spec.chrome ? ui.panel() : ui.vertical();
            // The loading text is the panel's first content; buildChrome removes it when the first
            // row arrives.
            panel.addView(ui.text(spec.loadingText, COLOR_MUTED, 13, Typeface.NORMAL));
        }

        public View view() {
            return panel;
        }

        public List<T> items() {
            // Returns the internal list itself, so changes made by callers also change the offset
            // of later fetches.
            return loaded;
        }

        public int total() {
            return total;
        }

        public int rowCount() {
            return rowsAdded;
        }

        public boolean isEmpty() {
            return rowsAdded == 0;
        }

        /**
         * Manual page mode: call beginPage() before issuing a fetch and alive(token)
         * before adding a fetched row.
         */
        public int beginPage() {
            // Marks the panel as loading and disables the pager button before the fetch starts. It
            // then returns a new token; incrementing it invalidates any token handed out earlier.
            loading = true;
            updatePagingControls();
            return ++fetchToken;
        }

        public boolean alive(int token) {
            // A token is alive only for the newest fetch, and only while the panel is attached and
            // its route is still on screen.
            return !detached && token == fetchToken && ui.routeStillMounted(routeToken);
        }

        public void addRow(View row) {
            if (row == null) {
                return;
            }
            // The first row swaps the loading text for the count label, the row container and the
            // pager button.
            if (rows == null) {
                buildChrome();
            }
            rows.addView(row);
            rowsAdded++;
        }

        public void showError(String message) {
            loading = false;
            // resetChrome sets the row count to zero, so isEmpty() reports true after an error.
            resetChrome();
            panel.addView(ui.text(message, COLOR_MUTED, 13, Typeface.NORMAL));
        }

        public void showEmpty(String title, String hint) {
            loading = false;
            resetChrome();
            panel.addView(ui.text(title, COLOR_INK, 18, Typeface.BOLD));
            if (hint != null && hint.length() > 0) {
                panel.addView(ui.space(6));
                panel.addView(ui.text(hint, COLOR_MUTED, 13, Typeface.NORMAL));
            }
        }

        public void endPage(int returnedTotal, boolean hasMorePages) {
            loading = false;
            totalKnown = true;
            // Worked example: a server total of 25 with 30 rows shown gives a total of 30, since
            // the total is never below the rows on screen. With no rows, hasMore is forced to
            // false, so the pager cannot show on an empty list.
            total = Math.max(returnedTotal, rowsAdded);
            hasMore = hasMorePages && rowsAdded > 0;
            updatePagingControls();
        }

        /** Closes a batch whose server does not send a total. */
        public void endPageWithoutTotal(boolean hasMorePages) {
            loading = false;
            totalKnown = false;
            // The count falls back to the rows shown, and the label switches to the "Showing n
            // rows" form.
            total = rowsAdded;
            hasMore = hasMorePages && rowsAdded > 0;
            updatePagingControls();
        }

        private void resetChrome() {
            // Drops the view references so the next addRow rebuilds the chrome. fetchToken and
            // loaded are left as they are.
            panel.removeAllViews();
            countLabel = null;
            rows = null;
            more = null;
            rowsAdded = 0;
        }

        public void detach() {
            detached = true;
            // Incrementing the token also makes any in-flight response stale.
            fetchToken++;
        }

        public void reload() {
            // Empties the state and increments the token, so a response still in flight for the
            // old list is ignored. It then shows the loading text and starts again from offset 0.
            loaded.clear();
            total = 0;
            hasMore = false;
            loading = false;
            fetchToken++;
            resetChrome();
            panel.addView(ui.text(spec.loadingText, COLOR_MUTED, 13, Typeface.NORMAL));
            load();
        }

        /** Loads the next page: the initial one when nothing has loaded, Show more otherwise. */
        public void load() {
            // Ignored while a fetch is running, so repeated taps on Show more cannot request the
            // same page twice.
            if (loading || detached || !ui.routeStillMounted(routeToken)) {
                return;
            }
            // Without a PageSource, the panel only reports the next offset. The loader then drives
            // beginPage, addRow and endPage itself.
            if (source == null) {
                if (loader != null) {
                    loader.loadPage(rowsAdded);
                }
                return;
            }
            loading = true;
            // generation is captured for the callback. A reload or detach increments fetchToken
            // and makes this answer stale.
            final int generation = ++fetchToken;
            // Before the request goes out, the pager button is disabled and shows the loading
            // label.
            updatePagingControls();
            source.fetch(spec.pageSize, loaded.size(), new PageCallback<T>() {
                public void onPage(List<T> pageRows, int pageTotal, boolean pageHasMore, Exception error) {
                    // Stale answers return without touching loading, because the newer fetch or
                    // reload now owns that flag.
                    if (detached || generation != fetchToken || !ui.routeStillMounted(routeToken)) {
                        return;
                    }
                    loading = false;
                    if (error != null || pageRows == null) {
                        // A failed first page replaces the loading text with the error. A failed
                        // later page keeps the rows, re-enables Show more so the user can retry,
                        // and reports the error in a toast.
                        if (loaded.isEmpty()) {
                            panel.removeAllViews();
                            panel.addView(ui.text(ui.errorText(error, spec.errorText), COLOR_MUTED, 13, Typeface.NORMAL));
                        } else {
                            updatePagingControls();
                            ui.toast(ui.errorText(error, spec.moreErrorText));
                        }
                        return;
                    }
                    // An empty first page shows the empty text. An empty later page falls through
                    // and ends paging below.
                    if (loaded.isEmpty() && pageRows.isEmpty()) {
                        panel.removeAllViews();
                        panel.addView(ui.text(spec.emptyText, COLOR_MUTED, 13, Typeface.NORMAL));
                        return;
                    }
                    for (T item : pageRows) {
                        // index is read before the add, so it is zero-based across all pages.
                        int index = loaded.size();
                        loaded.add(item);
                        addRow(binder.bind(item, index));
                    }
                    // An empty page forces hasMore to false even if the server reported more, so
                    // Show more cannot loop on pages with no rows.
                    endPage(pageTotal, pageHasMore && !pageRows.isEmpty());
                }
            });
        }

        private void buildChrome() {
            // Removes the loading text. The pager button starts hidden until endPage reports more
            // pages.
            panel.removeAllViews();
            countLabel = ui.text("", COLOR_MUTED, 12, Typeface.BOLD);
            panel.addView(countLabel);
            rows = ui.vertical();
            panel.addView(rows);
            more = ui.outlineButton(spec.moreLabel);
            more.setVisibility(View.GONE);
            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Show more calls load() again, which fetches from the current loaded.size()
                    // offset.
                    load();
                }
            });
            panel.addView(more, ui.moreButtonParams());
        }

        private void updatePagingControls() {
            // Does nothing before buildChrome has run. While a fetch is loading, the button keeps
            // its visibility but is disabled and relabelled.
            if (countLabel != null) {
                countLabel.setText(totalKnown ? countText(rowsAdded, total, hasMore, spec.countNoun)
                        : showingText(rowsAdded, spec.countNoun));
            }
            if (more != null) {
                more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                more.setEnabled(!loading);
                more.setText(loading ? spec.moreLoadingLabel : spec.moreLabel);
            }
        }
    }

    public <T> ListPanel<T> listPanel(ListSpec spec, PageSource<T> source, RowBinder<T> binder) {
        // A null spec uses the defaults.
        return new ListPanel<T>(this, spec == null ? list() : spec, source, binder, null);
    }

    /** The common variant for paged sections whose rows are built by their own loader callback. */
    public ListPanel<View> listPanel(String loadingText, String countNoun, PageLoader loader) {
        ListSpec spec = list().noun(countNoun);
        if (loadingText != null && loadingText.length() > 0) {
            spec.loading(loadingText);
        }
        // The plural is the noun plus "s": "order" gives "Show more orders" and "Loading more
        // orders...". A null or empty noun gives "rows".
        String plural = countNoun == null || countNoun.length() == 0 ? "rows" : countNoun + "s";
        spec.more("Show more " + plural, "Loading more " + plural + "...");
        // Passing no source and no binder means load() only calls loader.loadPage(rowsAdded).
        return new ListPanel<View>(this, spec, null, null, loader);
    }

    /** "Showing 30 of 187" while more pages remain short of the total, else "187 rows". */
    public static String countText(int shown, int total, boolean hasMore, String noun) {
        String unit = noun == null || noun.length() == 0 ? "row" : noun;
        // When hasMore is true but shown equals total, the plain form is used. Examples: 30 of 187
        // with more pages gives "Showing 30 of 187", 187 shown gives "187 rows", and a total of 1
        // gives "1 row".
        if (hasMore && shown < total) {
            return String.format(Locale.US, "Showing %d of %d", shown, total);
        }
        return String.format(Locale.US, "%d %s%s", total, unit, total == 1 ? "" : "s");
    }

    public static String showingText(int shown, String noun) {
        String unit = noun == null || noun.length() == 0 ? "row" : noun;
        // Example: 1 gives "Showing 1 row", and 0 gives "Showing 0 rows".
        return String.format(Locale.US, "Showing %d %s%s", shown, unit, shown == 1 ? "" : "s");
    }

    // -------------------------------------------------------------- dialogs

    /** Asks for confirmation before running onConfirm. */
    public void confirm(String title, String prompt, Runnable onConfirm) {
        // Uses "Yes, continue" as the button label.
        confirm(title, prompt, "Yes, continue", onConfirm);
    }

    public void confirm(String title, String prompt, String confirmLabel, final Runnable onConfirm) {
        final Dialog dialog = sheetDialog();
        LinearLayout sheet = sheet();
        sheet.addView(text(title, COLOR_INK, 20, Typeface.BOLD));
        sheet.addView(space(8));
        sheet.addView(text(prompt, COLOR_MUTED, 14, Typeface.NORMAL));
        sheet.addView(space(14));
        LinearLayout actions = horizontal();
        Button cancel = outlineButton("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        actions.addView(cancel, weight());
        actions.addView(space(8));
        Button confirmButton = primaryButton(confirmLabel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The sheet closes before the action runs; a null action only closes it.
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });
        actions.addView(confirmButton, weight());
        sheet.addView(actions);
        showSheet(dialog, sheet);
    }

    /** The action runs only after the phrase is typed (case-insensitive). */
    public void confirmTyped(String title, String prompt, final String phrase, final Runnable onConfirm) {
        final Dialog dialog = sheetDialog();
        LinearLayout sheet = sheet();
        sheet.addView(text(title, COLOR_INK, 20, Typeface.BOLD));
        sheet.addView(space(8));
        sheet.addView(text(prompt, COLOR_MUTED, 14, Typeface.NORMAL));
        sheet.addView(space(10));
        sheet.addView(text("Type " + phrase + " to confirm.", COLOR_INK, 13, Typeface.BOLD));
        sheet.addView(space(6));
        final EditText input = textInput(phrase, "");
        sheet.addView(input);
        sheet.addView(space(14));
        LinearLayout actions = horizontal();
        Button cancel = outlineButton("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        actions.addView(cancel, weight());
        actions.addView(space(8));
        Button confirmButton = primaryButton("Confirm");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both sides are trimmed and compared ignoring case, and a null phrase is compared
                // against an empty string. On a mismatch the sheet stays open and a toast is
                // shown.
                if (!input.getText().toString().trim().equalsIgnoreCase(phrase == null ? "" : phrase.trim())) {
                    toast("Type " + phrase + " exactly to confirm.");
                    return;
                }
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });
        actions.addView(confirmButton, weight());
        sheet.addView(actions);
        showSheet(dialog, sheet);
    }

    /** Options are [value], [value, label] or [value, label, detail]. */
    public void pick(String title, String[][] options, final OnPick onPick) {
        final Dialog dialog = sheetDialog();
        LinearLayout sheet = sheet();
        sheet.addView(text(title, COLOR_INK, 20, Typeface.BOLD));
        sheet.addView(space(10));
        if (options == null || options.length == 0) {
            sheet.addView(text("Nothing to choose from right now.", COLOR_MUTED, 14, Typeface.NORMAL));
        } else {
            LinearLayout list = vertical();
            for (String[] option : options) {
                if (option == null || option.length == 0) {
                    continue;
                }
                final String value = option[0] == null ? "" : option[0];
                // Without a label the raw value is shown here, not a prettified one.
                final String label = option.length > 1 && option[1] != null ? option[1] : value;
                final String detail = option.length > 2 && option[2] != null ? option[2] : "";
                LinearLayout row = vertical();
                row.setPadding(dp(6), dp(10), dp(6), dp(10));
                row.addView(text(label, COLOR_INK, 15, Typeface.BOLD));
                if (detail.length() > 0) {
                    row.addView(text(detail, COLOR_MUTED, 12, Typeface.NORMAL));
                }
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (onPick != null) {
                            onPick.onPick(value, label);
                        }
                    }
                });
                list.addView(row);
            }
            ScrollView scroller = new ScrollView(activity);
            scroller.addView(list);
            // The option list scrolls inside a fixed height of 320 dp.
            sheet.addView(scroller, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(320)));
        }
        showSheet(dialog, sheet);
    }

    /** Shows any already-built content in a sheet, optionally with one action. */
    public void detailSheet(String title, View content, String actionLabel, final Runnable onAction) {
        final Dialog dialog = sheetDialog();
        LinearLayout sheet = sheet();
        sheet.addView(text(title, COLOR_INK, 20, Typeface.BOLD));
        sheet.addView(space(10));
        // A null content view shows only the title and the Close button.
        if (content != null) {
            ScrollView scroller = new ScrollView(activity);
            scroller.addView(content);
            sheet.addView(scroller, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(360)));
            sheet.addView(space(12));
        }
        LinearLayout actions = horizontal();
        Button close = outlineButton("Close");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        actions.addView(close, weight());
        // The action button is added only when there is both a non-empty label and an action.
        if (actionLabel != null && actionLabel.length() > 0 && onAction != null) {
            actions.addView(space(8));
            Button action = primaryButton(actionLabel);
            action.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                    onAction.run();
                }
            });
            actions.addView(action, weight());
        }
        sheet.addView(actions);
        showSheet(dialog, sheet);
    }

    /** Single-input prompt (a note, a message, a price). Submits without confirming - confirm first if it acts. */
    public void promptText(String title, String hint, String initial, boolean multiline, final OnSubmit onSubmit) {
        final Dialog dialog = sheetDialog();
        LinearLayout sheet = sheet();
        sheet.addView(text(title, COLOR_INK, 20, Typeface.BOLD));
        sheet.addView(space(10));
        // multiline picks a three-line input; otherwise the input is single-line.
        final EditText input = multiline ? multilineInput(hint, initial) : textInput(hint, initial);
        sheet.addView(input);
        sheet.addView(space(14));
        LinearLayout actions = horizontal();
        Button cancel = outlineButton("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        actions.addView(cancel, weight());
        actions.addView(space(8));
        Button save = primaryButton("Save");
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Save submits the trimmed text, which may be empty; nothing here validates it.
                dialog.dismiss();
                if (onSubmit != null) {
                    onSubmit.onSubmit(input.getText().toString().trim());
                }
            }
        });
        actions.addView(save, weight());
        sheet.addView(actions);
        showSheet(dialog, sheet);
    }

    private Dialog sheetDialog() {
        Dialog dialog = new Dialog(activity);
        // Drops the default title bar, since each sheet draws its own title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private LinearLayout sheet() {
        LinearLayout sheet = vertical();
        sheet.setPadding(dp(18), dp(18), dp(18), dp(18));
        sheet.setBackground(strokeRound(COLOR_CANVAS, COLOR_LINE, dp(22)));
        return sheet;
    }

    private void showSheet(Dialog dialog, LinearLayout sheet) {
        dialog.setContentView(sheet);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background means only the sheet's own rounded background
            // shows. The window spans the screen width and wraps its height.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // ------------------------------------------------------- toasts / files

    public void toast(String message) {
        // Null or empty messages are skipped, so callers can pass errorText results without
        // checking them.
        if (message == null || message.length() == 0) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void longToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public void openExternalUri(String uri) {
        // A null or empty URI only shows a toast.
        if (uri == null || uri.length() == 0) {
            toast("There is nothing to open yet.");
            return;
        }
        Uri parsed = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            longToast("No app can open " + parsed);
        }
    }

    /**
     * Opens a web CMS link in the browser; a relative path is resolved against
     * the web host, and the operator is told when no link was sent.
     */
    public void openWebCms(String url) {
        String cleaned = url == null ? "" : url.trim();
        if (cleaned.length() == 0) {
            longToast("The server did not send a web CMS link for this. Open the back office on the web to finish it.");
            return;
        }
        // Paths starting with "/" get the fixed web host prefixed; other values pass through
        // unchanged.
        if (cleaned.startsWith("/")) {
            cleaned = "https://plankline.example" + cleaned;
        }
        openExternalUri(cleaned);
    }

    public void shareUri(String subject, String uri) {
        if (uri == null || uri.length() == 0) {
            toast("There is nothing to share yet.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject and the URI become one text extra, separated by a space. An empty subject
        // leaves the URI on its own.
        intent.putExtra(Intent.EXTRA_TEXT, (subject == null || subject.length() == 0 ? "" : subject + " ") + uri);
        try {
            activity.startActivity(Intent.createChooser(intent, "Share"));
        } catch (ActivityNotFoundException error) {
            toast("No app can share this");
        }
    }

    public void openLocalPdf(String title, final File file) {
        if (file == null || !file.exists()) {
            toast("There is nothing to open yet.");
            return;
        }
        Uri uri;
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws when
            // the file is outside the provider's configured paths, and that case shows a toast
            // instead of the sheet.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } catch (Exception error) {
            longToast("This device could not open that document.");
            return;
        }
        final Dialog dialog = sheetDialog();
        LinearLayout sheet = sheet();
        sheet.addView(text(title, COLOR_INK, 20, Typeface.BOLD));
        sheet.addView(space(8));
        sheet.addView(text(file.getName(), COLOR_MUTED, 12, Typeface.NORMAL));
        sheet.addView(space(14));
        LinearLayout actions = horizontal();
        Button open = primaryButton("Open");
        // uri is assigned inside a try, so it is not effectively final; this copy is what the
        // click listeners capture.
        final Uri finalUri = uri;
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(finalUri, "application/pdf");
                // This flag lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException error) {
                    longToast("No app on this device can open a PDF.");
                }
            }
        });
        actions.addView(open, weight());
        actions.addView(space(8));
        Button share = outlineButton("Share");
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_STREAM, finalUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(Intent.createChooser(intent, "Share"));
                } catch (ActivityNotFoundException error) {
                    toast("No app can share this");
                }
            }
        });
        actions.addView(share, weight());
        sheet.addView(actions);
        showSheet(dialog, sheet);
    }

    /** Offers to open or share a link. */
    public void openOrShare(String title, final String uri) {
        if (uri == null || uri.length() == 0) {
            toast("There is nothing to open yet.");
            return;
        }
        final Dialog dialog = sheetDialog();
        LinearLayout sheet = sheet();
        sheet.addView(text(title, COLOR_INK, 20, Typeface.BOLD));
        sheet.addView(space(8));
        // The link itself is shown under the title.
        sheet.addView(text(uri, COLOR_MUTED, 12, Typeface.NORMAL));
        sheet.addView(space(14));
        LinearLayout actions = horizontal();
        Button open = primaryButton("Open");
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                openExternalUri(uri);
            }
        });
        actions.addView(open, weight());
        actions.addView(space(8));
        Button share = outlineButton("Share");
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // Shares with no subject, so the text is just the URI.
                shareUri("", uri);
            }
        });
        actions.addView(share, weight());
        sheet.addView(actions);
        showSheet(dialog, sheet);
    }

    // --------------------------------------------------------------- errors

    /** Readable API messages are shown as-is; raw codes and transport errors map to fixed copy. */
    public String errorText(Exception error, String fallback) {
        if (error instanceof AccountApi.ApiException) {
            AccountApi.ApiException apiError = (AccountApi.ApiException) error;
            String message = apiError.getMessage() == null ? "" : apiError.getMessage().trim();
            // Readable messages are shown as-is. A message such as "not_admin" counts as a raw
            // code and falls through to the status checks.
            if (message.length() > 0 && !isRawErrorCode(message)) {
                return message;
            }
            // Example: with an empty or raw message, status 429 gives the rate-limited copy, 503
            // gives the unavailable copy, and 404 gives the caller's fallback.
            if (apiError.status == 429) {
                return COPY_RATE_LIMITED;
            }
            if (apiError.status >= 500) {
                return COPY_UNAVAILABLE;
            }
            return fallback;
        }
        // Network failures that surface as an IOException get the offline copy. Any other
        // exception, and a null error, get the fallback.
        if (error instanceof IOException) {
            return COPY_OFFLINE;
        }
        return fallback;
    }

    /** A bare machine token like "not_admin" or "server_not_found" is never shown to an operator. */
    public static boolean isRawErrorCode(String message) {
        if (message == null || message.length() == 0) {
            return false;
        }
        // Only lower-case ASCII letters, digits and the underscore count. "server_not_found" is
        // raw, but "Not found" (with a capital and a space) is shown. A single lower-case word
        // such as "forbidden" also counts as raw.
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotAdmin(Exception error) {
        if (!(error instanceof AccountApi.ApiException)) {
            return false;
        }
        AccountApi.ApiException apiError = (AccountApi.ApiException) error;
        // Either the not-admin code or the isForbidden() check qualifies the error.
        return AccountApi.CODE_NOT_ADMIN.equals(apiError.code) || apiError.isForbidden();
    }

    public String notAdminText(Exception error, String fallback) {
        if (isNotAdmin(error)) {
            return "This account is not a Plankline staff account.";
        }
        return errorText(error, fallback);
    }

    // ----------------------------------------------------- JSON readers

    public static String str(JSONObject object, String name) {
        // isNull is true both for a missing key and for a JSON null, so either gives "". optString
        // turns numbers and booleans into their text.
        if (object == null || name == null || object.isNull(name)) {
            return "";
        }
        String value = object.optString(name, "");
        return value == null ? "" : value;
    }

    public static String first(JSONObject object, String... names) {
        if (object == null || names == null) {
            return "";
        }
        // Empty strings count as missing, so the first non-empty field wins.
        for (String name : names) {
            String value = str(object, name);
            if (value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    public static double dbl(JSONObject object, String name) {
        if (object == null || name == null || object.isNull(name)) {
            return 0.0;
        }
        // NaN marks a value that optDouble could not read as a number, such as text with a
        // currency sign; that text goes to parseNumber.
        double value = object.optDouble(name, Double.NaN);
        if (!Double.isNaN(value)) {
            return value;
        }
        return parseNumber(object.optString(name, ""));
    }

    public static double firstDbl(JSONObject object, String... names) {
        if (object == null || names == null) {
            return 0.0;
        }
        for (String name : names) {
            // Missing and null fields are skipped. A zero value also falls through, so a 0 in the
            // first field lets a later field win.
            if (!object.has(name) || object.isNull(name)) {
                continue;
            }
            double value = dbl(object, name);
            if (value != 0.0) {
                return value;
            }
        }
        return 0.0;
    }

    /** Reads an amount from a nested {cents} object or a plain number; the first non-zero one wins. */
    public static double moneyFrom(JSONObject object, String... names) {
        if (object == null || names == null) {
            return 0.0;
        }
        for (String name : names) {
            if (name == null || object.isNull(name)) {
                continue;
            }
            // A nested object is read only through its cents field. Without cents, or with zero
            // cents, it is skipped and never read as a plain number. Example:
            // {"total":{"cents":1999}} gives 19.99.
            JSONObject nested = object.optJSONObject(name);
            if (nested != null) {
                if (!nested.isNull("cents")) {
                    double cents = dbl(nested, "cents");
                    if (cents != 0.0) {
                        return cents / 100.0;
                    }
                }
                continue;
            }
            // Plain values are taken as dollars already: "12.5" and 12.5 both give 12.5.
            double value = dbl(object, name);
            if (value != 0.0) {
                return value;
            }
        }
        return 0.0;
    }

    /** Reads the currency of an amount: its own money object first, then the row carrying it. */
    public static String currencyFrom(JSONObject object, String... names) {
        if (object == null) {
            return "";
        }
        if (names != null) {
            for (String name : names) {
                if (name == null || object.isNull(name)) {
                    continue;
                }
                // Only nested objects can carry a currency here; plain fields are skipped.
                JSONObject nested = object.optJSONObject(name);
                if (nested == null) {
                    continue;
                }
                String code = str(nested, "currency");
                if (code.length() > 0) {
                    return code.trim().toUpperCase(Locale.US);
                }
            }
        }
        // Falls back to the row's own "currency" field, upper-cased, and returns "" when that is
        // absent.
        return str(object, "currency").trim().toUpperCase(Locale.US);
    }

    /** True when any of the named amount fields is actually present on the row. */
    public static boolean hasMoney(JSONObject object, String... names) {
        if (object == null || names == null) {
            return false;
        }
        for (String name : names) {
            if (name == null || object.isNull(name)) {
                continue;
            }
            JSONObject nested = object.optJSONObject(name);
            if (nested != null) {
                // Unlike moneyFrom, a present cents field counts even when it is zero, so a real
                // zero amount can be told apart from a missing one.
                if (!nested.isNull("cents")) {
                    return true;
                }
                continue;
            }
            // A number, or a numeric string that optDouble can read, counts; any other non-blank
            // text also counts.
            if (!Double.isNaN(object.optDouble(name, Double.NaN))) {
                return true;
            }
            if (object.optString(name, "").trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static int i(JSONObject object, String name) {
        // Math.round rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2. Missing fields give
        // 0.
        return (int) Math.round(dbl(object, name));
    }

    public static int firstInt(JSONObject object, String... names) {
        return (int) Math.round(firstDbl(object, names));
    }

    public static long lng(JSONObject object, String name) {
        return Math.round(dbl(object, name));
    }

    public static boolean bool(JSONObject object, String name) {
        if (object == null || name == null || object.isNull(name)) {
            return false;
        }
        if (object.optBoolean(name, false)) {
            return true;
        }
        // The text check also accepts "1", and "yes" in any case, so a numeric 1 reads as true
        // through its string form.
        String raw = object.optString(name, "").trim();
        return "true".equalsIgnoreCase(raw) || "1".equals(raw) || "yes".equalsIgnoreCase(raw);
    }

    public static JSONObject obj(JSONObject object, String name) {
        if (object == null || name == null) {
            // Returns a new empty object rather than null so lookups can be chained. The empty
            // object is not attached to the parent.
            return new JSONObject();
        }
        JSONObject nested = object.optJSONObject(name);
        return nested == null ? new JSONObject() : nested;
    }

    public static JSONArray arr(JSONObject object, String name) {
        if (object == null || name == null) {
            // Like obj, this returns a detached empty array instead of null.
            return new JSONArray();
        }
        JSONArray array = object.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }

    public static List<JSONObject> objects(JSONObject object, String name) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray array = arr(object, name);
        for (int index = 0; index < array.length(); index++) {
            // Elements that are not objects, including nulls, are left out.
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    public static List<JSONObject> firstObjects(JSONObject object, String... names) {
        if (object == null || names == null) {
            return new ArrayList<JSONObject>();
        }
        for (String name : names) {
            // The first name that holds an array wins even if that array is empty, so later names
            // are not tried.
            if (object.optJSONArray(name) != null) {
                return objects(object, name);
            }
        }
        return new ArrayList<JSONObject>();
    }

    private static double parseNumber(String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() == 0) {
            return 0.0;
        }
        StringBuilder number = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            // Keeps only digits, dots and signs: "$1,234.50" becomes "1234.50" and gives 1234.5.
            // Text that is still malformed, such as "1-2", fails to parse and gives 0.
            if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+') {
                number.append(c);
            }
        }
        try {
            return Double.parseDouble(number.toString());
        } catch (NumberFormatException error) {
            return 0.0;
        }
    }

    // ----------------------------------------------------------- dates

    public static String dateText(String value) {
        // Prints only the date part, as abbreviated month, day and year.
        return formatTimestamp(value, "MMM d, yyyy");
    }

    public static String dateTimeText(String value) {
        return formatTimestamp(value, "MMM d, yyyy, h:mm a");
    }

    private static String formatTimestamp(String value, String output) {
        String text = value == null ? "" : value.trim();
        if (text.length() == 0) {
            return "";
        }
        // The order matters because parsing ignores trailing text. The offset pattern must come
        // before the pattern without one, or offsets would be dropped. The day-only pattern comes
        // last, since it would match the start of any full stamp.
        String[] inputs = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd"};
        // A fraction of a second is dropped, so an offset after it is read by the first pattern.
        String stamp = text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
        for (String input : inputs) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(input, Locale.US);
                // Inputs without an offset are read as UTC. The output formatter below prints in
                // the device's default zone, except for a bare day.
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Parsing reads from the start and ignores whatever follows the match.
                Date date = parser.parse(stamp);
                if (date != null) {
                    SimpleDateFormat writer = new SimpleDateFormat(output, Locale.US);
                    // A bare day names a calendar day, not an instant, so it stays that day in
                    // any device zone.
                    if (stamp.length() == 10) {
                        // A length of 10 is exactly the "yyyy-MM-dd" shape. That day is parsed at
                        // midnight UTC, so the writer prints in UTC as well.
                        writer.setTimeZone(parser.getTimeZone());
                    }
                    return writer.format(date);
                }
            } catch (Exception ignored) {
            }
        }
        // Text that no pattern can read is returned unchanged rather than blanked.
        return text;
    }
}
