/*
 * Runs the staff back office in one activity. The launch and each new intent pick a route, and
 * `navigate` decides where it goes: full URLs and customer paths open externally, a session
 * without admin rights gets the sign-in form, and an admin path is split into a section and a tail
 * that choose a screen builder. `mount` then redraws the bar of section pills and actions before
 * `show` swaps the built screen into the scroll area. Sign-in replaces both the bar and the
 * screen, and a successful verify routes back through `navigate`.
 */
package ca.prilarex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.ChatMessage;
import ca.prilarex.mobile.account.OrderSummary;
import ca.prilarex.mobile.account.QuoteItem;
import ca.prilarex.mobile.net.PushService;
import ca.prilarex.mobile.net.UpdateChecker;

/**
 * The app's single activity: staff sign-in, then the host of every back-office screen.
 *
 * Screens are static build(...) functions; the host hands them this activity and the
 * AdminUi, keeps the filters they store between rebuilds, and owns the route token that
 * their async loads capture. Every navigation takes a new token, so a load that lands
 * after its screen is gone is dropped.
 */
public class MainActivity extends Activity implements AdminUi.Host {

    /** Storefront web host for customer routes that have no screen in this app. */
    private static final String STOREFRONT = "https://storefront.example";
    /**
     * Prefix that marks an in-app route. `navigate` strips it plus the following slash to find the
     * section, and `renderBar` selects the Overview pill only on an exact match with it.
     */
    private static final String HOME_ROUTE = "/admin";

    /** Section rail: label, route. */
    private static final String[][] SECTIONS = {
            {"Overview", "/admin"},
            {"Orders", "/admin/orders"},
            {"Quotes", "/admin/quotes"},
            {"Chats", "/admin/chats"},
            {"Custom orders", "/admin/custom-orders"},
            {"Customers", "/admin/customers"},
            {"Coupons", "/admin/coupons"},
            {"Products", "/admin/products"},
            {"Stock", "/admin/stock"},
            {"Catalog health", "/admin/catalog-health"},
            {"Suppliers", "/admin/suppliers"},
            {"Carts", "/admin/carts"},
            {"Reviews", "/admin/reviews"},
            {"Payments", "/admin/payments"},
            {"Live", "/admin/live"},
    };

    // Filters and edit state the screens keep on the host across rebuilds.
    public String adminOrderQuery = "";
    /**
     * Order scope starts on `AccountApi`'s automatic scope, while the other filters start empty;
     * screens overwrite these fields, and the values outlive each rebuild because the activity
     * holds them.
     */
    public String adminOrderScope = AccountApi.SCOPE_AUTOMATIC;
    public String adminOrderStatusFilter = "";
    public String adminEditStatus = "";
    public String adminQuoteStatusFilter = "";
    public String adminQuoteEditStatus = "";

    private AccountApi api;
    private AdminUi ui;
    /**
     * Incremented by each `mount`; callbacks capture the value and later compare it through
     * `routeStillMounted`.
     */
    private int routeToken;
    /**
     * Route currently mounted, or empty while sign-in shows; `renderBar` derives which pill is
     * selected from it.
     */
    private String route = "";
    /**
     * Refresh action the current screen registered; null hides the Refresh button, and every
     * `mount` resets it to null.
     */
    private Runnable adminRefresh;
    /**
     * Holds the section rail and action row; `renderBar` rebuilds it and sign-in empties it.
     */
    private LinearLayout bar;
    /**
     * Holds one screen at a time because `show` removes the old one first; `openFromIntent` reads
     * an empty scroll as nothing mounted yet.
     */
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `api` and `ui` must exist before any view is built, since `renderBar`, the screens and
        // sign-in all use both.
        api = AccountApi.get(this);
        ui = new AdminUi(this);

        // Bar on top, scroll below; the scroll's zero height with weight 1 makes it take all
        // remaining height.
        LinearLayout root = ui.vertical();
        root.setBackgroundColor(AdminUi.COLOR_CANVAS);
        bar = ui.vertical();
        root.addView(bar);
        scroll = new ScrollView(this);
        scroll.setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(12));
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Push setup and an update check start before the first route opens; the check here passes
        // false, where the bar's button passes true.
        PushService.ensureChannel(this);
        PushService.syncTokenIfAvailable(this);
        UpdateChecker.checkAsync(this, false);
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` keeps `getIntent` current, so later reads see this intent rather than the
        // launch one.
        setIntent(intent);
        openFromIntent(intent);
    }

    private void openFromIntent(Intent intent) {
        String wanted = intent == null ? null : intent.getStringExtra(PushService.EXTRA_ROUTE);
        // A missing or blank extra falls back to `HOME_ROUTE`; a padded value such as "
        // /admin/orders " is trimmed to "/admin/orders".
        String target = wanted == null || wanted.trim().length() == 0 ? HOME_ROUTE : wanted.trim();
        // A customer route opens on the web; the host still shows its own start behind it.
        if (!target.startsWith(HOME_ROUTE) && scroll.getChildCount() == 0) navigate(HOME_ROUTE);
        // On a fresh launch with a customer route, `navigate` runs twice: first `HOME_ROUTE` so
        // the app has a screen of its own, then the target, which opens outside the app.
        navigate(target);
    }

    /**
     * Screens reach the shared `AccountApi` through this accessor.
     */
    public AccountApi api() {
        return api;
    }

    // ---------------------------------------------------------------- AdminUi.Host

    @Override
    public int routeToken() {
        return routeToken;
    }

    @Override
    public boolean routeStillMounted(int token) {
        // A token matches only until the next `mount`; a finishing or destroyed activity also
        // counts as unmounted, so late callbacks leave dead views alone.
        return token == routeToken && !isFinishing() && !isDestroyed();
    }

    @Override
    public void navigate(String keyOrRoute) {
        // Null becomes empty, which is not an admin route and so opens the storefront at "/".
        String target = keyOrRoute == null ? "" : keyOrRoute.trim();
        if (target.startsWith("http://") || target.startsWith("https://")) {
            ui.openExternalUri(target);
            return;
        }
        if (!target.startsWith(HOME_ROUTE)) {
            // Customer routes live on the storefront web.
            ui.openExternalUri(STOREFRONT + (target.startsWith("/") ? target : "/" + target));
            return;
        }
        // The admin check runs before `mount`, so sign-in keeps the wanted route and returns to it
        // afterwards.
        if (!api.session().isAdmin()) {
            showSignIn(target, "");
            return;
        }
        // Worked example: "/admin/orders/1042" gives rest "orders/1042", section "orders" and tail
        // "1042"; "/admin" gives an empty rest and so the overview. The +1 skips the slash after
        // the prefix.
        String rest = target.length() > HOME_ROUTE.length() ? target.substring(HOME_ROUTE.length() + 1) : "";
        int slash = rest.indexOf('/');
        String section = slash < 0 ? rest : rest.substring(0, slash);
        String tail = slash < 0 ? "" : rest.substring(slash + 1);
        // `mount` runs before `build`, so a screen already sees the new token when it builds; a
        // `setAdminRefresh` call made during the build also survives, because `mount` is what
        // clears the refresh.
        mount(target);
        show(build(section, tail));
    }

    private View build(String section, String tail) {
        // An empty or unknown section, such as "" for "/admin", falls to the overview with the
        // tail passed on; catalog health, reviews and live receive no tail.
        switch (section) {
            case "orders": return AdminOrdersScreen.build(this, ui, tail);
            case "quotes": return AdminQuotesScreen.build(this, ui, tail);
            case "chats": return AdminChatsScreen.build(this, ui, tail);
            case "custom-orders": return AdminCustomOrdersScreen.build(this, ui, tail);
            case "customers": return AdminCustomersScreen.build(this, ui, tail);
            case "coupons": return AdminCouponsScreen.build(this, ui, tail);
            case "products": return AdminProductsScreen.build(this, ui, tail);
            case "stock": return AdminStockScreen.build(this, ui, tail);
            case "catalog-health": return AdminCatalogHealthScreen.build(this, ui);
            case "suppliers": return AdminSuppliersScreen.build(this, ui, tail);
            case "carts": return AdminCartsScreen.build(this, ui, tail);
            case "reviews": return AdminReviewsScreen.build(this, ui);
            case "payments": return AdminPaymentsScreen.build(this, ui, tail);
            case "live": return AdminLiveViewScreen.build(this, ui);
            default: return AdminOverviewScreen.build(this, ui, tail);
        }
    }

    /** A new route token and no refresh: whatever the previous screen started is now stale. */
    private void mount(String newRoute) {
        // Incrementing makes every token captured before this call fail `routeStillMounted`.
        routeToken++;
        route = newRoute;
        // Cleared so the old screen's refresh cannot run against the new one; the new screen may
        // register its own afterwards.
        adminRefresh = null;
        renderBar();
    }

    private void show(View screen) {
        // `show` leaves the token alone; callers `mount` first so loads from the removed screen
        // are already stale.
        scroll.removeAllViews();
        scroll.addView(screen);
        // Resets to the top so a new screen does not open at the previous screen's offset.
        scroll.scrollTo(0, 0);
    }

    public void setAdminRefresh(Runnable refresh) {
        adminRefresh = refresh;
        // Redrawing adds or removes the Refresh button to match.
        renderBar();
    }

    public void openAdminOrderDetail(OrderSummary order) {
        // Detail opens without going through `navigate`, but mounts the same route shape,
        // "/admin/orders/<id>"; the Orders pill stays selected because that route starts with its
        // path.
        mount(HOME_ROUTE + "/orders/" + order.id);
        show(AdminOrdersScreen.buildDetail(this, ui, order));
    }

    public void openAdminQuoteDetail(QuoteItem quote) {
        mount(HOME_ROUTE + "/quotes/" + quote.id);
        // Same pattern as order detail, under the quotes route.
        show(AdminQuotesScreen.buildDetail(this, ui, quote));
    }

    // ---------------------------------------------------------------- shared rows

    /** One order line: id, date, status, total and, for staff, the customer. A tap opens it. */
    public View orderRow(final OrderSummary order, boolean showCustomer) {
        LinearLayout row = ui.panel();
        LinearLayout head = ui.row();
        TextView id = ui.text("Order " + order.id, AdminUi.COLOR_INK, 15f, Typeface.BOLD);
        head.addView(id, ui.weight());
        head.addView(ui.statusPill(order.status, order.statusText()));
        row.addView(head);
        if (showCustomer) {
            // Falls back to the email when the name is empty; if both are empty, no customer line
            // is added.
            String who = order.customerName.length() > 0 ? order.customerName : order.email;
            if (who.length() > 0) row.addView(ui.text(who, AdminUi.COLOR_INK, 13f, Typeface.NORMAL));
        }
        // Item count picks singular or plural: 1 gives "1 item" and 3 gives "3 items"; date, count
        // and total are joined by middle dots.
        row.addView(ui.text(order.createdAtDisplay() + " \u00b7 " + order.itemCount
                + (order.itemCount == 1 ? " item" : " items") + " \u00b7 " + order.totalDisplay(),
                AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
        // A tap mounts the order's detail route, which gives a new token and drops the list's
        // pending loads.
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                openAdminOrderDetail(order);
            }
        });
        return row;
    }

    /** One chat message: the customer's on the left, the AI's and the team's on the right. */
    public View chatBubble(String role, String content, String time) {
        boolean customer = ChatMessage.ROLE_CUSTOMER.equals(role);
        LinearLayout bubble = ui.vertical();
        bubble.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        bubble.setBackground(ui.round(customer ? AdminUi.COLOR_SAND_2 : AdminUi.COLOR_BRAND_SOFT, ui.dp(12)));
        // Any role other than customer or AI is labelled Team.
        String who = customer ? "Customer" : ChatMessage.ROLE_AI.equals(role) ? "Assistant" : "Team";
        // With a null or empty time the header shows only the sender label.
        bubble.addView(ui.text(time == null || time.length() == 0 ? who : who + " \u00b7 " + time,
                AdminUi.COLOR_MUTED, 11f, Typeface.BOLD));
        bubble.addView(ui.text(content, AdminUi.COLOR_INK, 14f, Typeface.NORMAL));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Customer bubbles sit on the start side and all others on the end side, through gravity
        // on the bubble's own layout params.
        params.gravity = customer ? android.view.Gravity.START : android.view.Gravity.END;
        params.setMargins(0, ui.dp(4), 0, ui.dp(4));
        bubble.setLayoutParams(params);
        return bubble;
    }

    public void scrollChatToNewest() {
        // Posted so the scroll runs after newly added bubbles are laid out; scrolling at once
        // would stop at the old bottom.
        scroll.post(new Runnable() {
            @Override public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    // ---------------------------------------------------------------- host bar

    private void renderBar() {
        // Rebuilt from scratch each time, so pill selection and the Refresh button always reflect
        // the current `route` and `adminRefresh`.
        bar.removeAllViews();
        bar.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(4));
        LinearLayout pills = ui.horizontal();
        for (final String[] section : SECTIONS) {
            // Overview matches only exactly, because every admin route starts with "/admin"; the
            // other sections match by prefix, so "/admin/orders/1042" selects Orders.
            boolean selected = section[1].equals(HOME_ROUTE) ? route.equals(HOME_ROUTE)
                    : route.startsWith(section[1]);
            Button pill = ui.pill(section[0], selected);
            pill.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Each pill calls `navigate` with its own route, which also re-checks admin
                    // rights.
                    navigate(section[1]);
                }
            });
            pills.addView(pill, ui.railItem());
        }
        bar.addView(ui.rail(pills));
        bar.addView(ui.space(6));

        LinearLayout actions = ui.row();
        if (adminRefresh != null) actions.addView(action("Refresh", adminRefresh));
        actions.addView(action("Check for updates", new Runnable() {
            @Override public void run() {
                UpdateChecker.checkAsync(MainActivity.this, true);
            }
        }));
        actions.addView(action("Sign out", new Runnable() {
            @Override public void run() {
                signOut();
            }
        }));
        bar.addView(actions);
    }

    private Button action(String label, final Runnable onClick) {
        Button button = ui.outlineButton(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onClick.run();
            }
        });
        return button;
    }

    private void signOut() {
        // The sign-in form follows whatever the outcome, since the callback reads neither `done`
        // nor `error`.
        api.signOut(new AccountApi.Callback<Boolean>() {
            @Override public void onResult(Boolean done, Exception error) {
                showSignIn(HOME_ROUTE, "");
            }
        });
    }

    // ---------------------------------------------------------------- sign-in

    /** Email, then the emailed 6-digit code; on success the wanted route opens. */
    private void showSignIn(final String wantedRoute, String notice) {
        // `mount("")` invalidates older callbacks and deselects every pill, then the bar
        // `renderBar` just filled is emptied so sign-in shows alone.
        mount("");
        bar.removeAllViews();
        // Captured so replies that arrive after the form is gone are ignored.
        final int token = routeToken;
        LinearLayout form = ui.vertical();
        form.setPadding(ui.dp(20), ui.dp(24), ui.dp(20), ui.dp(24));
        form.addView(ui.text("Staff sign-in", AdminUi.COLOR_INK, 26f, Typeface.BOLD));
        form.addView(ui.space(12));
        final TextView status = ui.text(notice, AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL);
        // The email field is prefilled from the stored session.
        final EditText email = ui.textInput("Email", api.session().email());
        form.addView(email);
        form.addView(ui.space(8));
        Button send = ui.primaryButton("Send code");
        form.addView(send);
        form.addView(ui.space(16));
        final EditText code = ui.numberInput("6-digit code", "");
        form.addView(code);
        form.addView(ui.space(8));
        Button signIn = ui.primaryButton("Sign in");
        form.addView(signIn);
        form.addView(ui.space(12));
        form.addView(status);

        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                api.requestCode(email.getText().toString(), new AccountApi.Callback<Boolean>() {
                    @Override public void onResult(Boolean sent, Exception error) {
                        if (!routeStillMounted(token)) return;
                        // AccountApi's own checks (an empty email) come as plain messages.
                        status.setText(sent != null ? "We emailed you a 6-digit code."
                                : ui.errorText(error, error.getMessage()));
                    }
                });
            }
        });
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                api.verifyCode(email.getText().toString(), code.getText().toString(),
                        new AccountApi.Callback<Boolean>() {
                            @Override public void onResult(Boolean ok, Exception error) {
                                if (!routeStillMounted(token)) return;
                                // Three outcomes: a failed verify shows the error, a signed-in
                                // account without admin rights stays on the form with a notice,
                                // and an admin goes on to the wanted route.
                                if (ok == null) {
                                    status.setText(ui.errorText(error, error.getMessage()));
                                } else if (!api.session().isAdmin()) {
                                    status.setText("This account is not a Plankline staff account.");
                                } else {
                                    // `navigate` checks admin rights again and mounts a new token,
                                    // so this form's own token goes stale.
                                    navigate(wantedRoute);
                                }
                            }
                        });
            }
        });
        show(form);
    }
}
