/*
 * Builds an admin screen that lists abandoned carts page by page and opens one cart in a detail
 * view, where a recovery email can be sent after a confirm dialog. Entry goes through build into a
 * Screen, whose mount shows either the list or a detail opened by id; tapping a row opens the
 * detail, and the send button runs confirmRecovery, then sendRecovery, then a repaint. Screen
 * keeps mutable state that the list, detail and send paths share, above all a generation counter
 * that each view change and the window detach bump; every async callback compares it, together
 * with alive(), and drops stale replies. Static helpers turn JSON replies into Cart and Line
 * models, passing several candidate key names to the AdminUi lookups.
 */
package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ca.prilarex.mobile.account.AccountApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abandoned carts: a paged list of carts that were filled and never checked out, and a detail
 * view that sends ONE recovery email on an explicit tap, after a confirm dialog that names the
 * address and says plainly that it cannot be undone.
 *
 * <p>The row leads with the shopper's name and email, or "Guest cart &lt;id&gt;" when neither
 * was captured. The contact comes straight off the server row, with no extra call per row.
 *
 * <p>Some carts get a stated reason instead of a send button:
 * <ul>
 *   <li>a buyer who has already recovered - we say "already recovered"; </li>
 *   <li>an opted-out shopper - we show that state and offer no send; and</li>
 *   <li>a cart with no email address - there is nobody to send to.</li>
 * </ul>
 *
 * <p>A cart the server carries no lines for says so instead of rendering an empty cart, and a
 * detail fetch that fails keeps the contact visible and explains only the lines.
 */
public final class AdminCartsScreen {

    /**
     * Also the base of the detail path: the list call appends a limit/offset query, and
     * fetchDetail appends "/" plus the percent-encoded cart id.
     */
    private static final String LIST_PATH = "/api/app/admin/carts";
    /**
     * Receives a POST whose JSON body is {"id": cartId}, built by the static body helper.
     */
    private static final String RECOVER_PATH = "/api/app/admin/carts/recover";
    /**
     * Handed to the list panel through pageSize; the limit and offset that fetch receives come
     * back from that panel.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Not instantiable; the two static build methods are the only way in.
     */
    private AdminCartsScreen() {
    }

    /**
     * With no cart id, mount opens the list.
     */
    public static View build(MainActivity host, AdminUi ui) {
        return build(host, ui, "");
    }

    /**
     * @param cartId when non-empty, opens straight to that cart's detail, which is then fetched
     *               from the server; if the fetch fails, the lines section shows an error.
     */
    public static View build(MainActivity host, AdminUi ui, String cartId) {
        // Each call makes a new Screen, so no state carries over from an earlier build.
        return new Screen(host, ui).mount(cartId);
    }

    // --------------------------------------------------------- screen state

    private static final class Screen {
        private final AdminUi ui;
        private final AccountApi api;
        /**
         * Captured once here; alive() asks AdminUi whether this route is still mounted, so replies
         * that arrive after navigating away are ignored.
         */
        private final int routeToken;
        private final LinearLayout root;

        /**
         * Null until the first showList; it is detached on every switch to a detail and on window
         * detach, so it stops loading pages in the background.
         */
        private AdminUi.ListPanel<Cart> list;
        /**
         * Set once, on window detach, and never cleared; a detached screen stays dead.
         */
        private boolean detached;

        /** Bumped whenever the visible view changes, so a late callback cannot paint over it. */
        private int generation;

        /** The detail's send button, so it can be disabled mid-flight. */
        private Button sendButton;
        /**
         * True from the start of sendRecovery until its reply arrives; while set, confirmRecovery
         * and sendRecovery return at once, so one tap cannot queue two sends.
         */
        private boolean sending;
        /**
         * True while a detail fetch is in flight; sendRecovery's repaint reads it to keep the
         * "Loading" text when the held cart has no lines yet.
         */
        private boolean detailPending;
        /** The cart the detail shows now, which a landed detail fetch replaces with a fuller copy. */
        private Cart shownCart;

        Screen(MainActivity host, AdminUi ui) {
            this.ui = ui;
            this.api = AccountApi.get(host);
            this.routeToken = ui.routeToken();
            this.root = ui.vertical();
            // On detach the flag and the generation bump make every pending fetch or send callback
            // return without touching views.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { }
                @Override public void onViewDetachedFromWindow(View v) {
                    detached = true;
                    generation++;
                    if (list != null) {
                        list.detach();
                    }
                }
            });
        }

        View mount(String cartId) {
            // A null or blank id opens the list; an id such as " 42 " is trimmed to "42" and opens
            // that cart's detail.
            String start = cartId == null ? "" : cartId.trim();
            if (start.length() > 0) {
                showDetailById(start);
            } else {
                showList();
            }
            return root;
        }

        private boolean alive() {
            return !detached && ui.routeStillMounted(routeToken);
        }

        // --------------------------------------------------------- list

        private void showList() {
            // Bumping generation drops any detail fetch or send reply still in flight, because
            // their callbacks compare the number they captured.
            generation++;
            // With the button cleared, updateSendButton does nothing until a detail builds a new
            // one.
            sendButton = null;
            sending = false;
            detailPending = false;
            // The old panel is detached before a new one replaces it, so its late pages go
            // nowhere.
            if (list != null) {
                list.detach();
            }
            root.removeAllViews();

            root.addView(ui.text("Abandoned carts", AdminUi.COLOR_INK, 26, Typeface.BOLD));
            root.addView(ui.space(6));
            root.addView(ui.text("Carts that were filled and never checked out. "
                    + "Tap one to see the lines and email the shopper.",
                    AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            root.addView(ui.space(12));

            list = ui.listPanel(
                    AdminUi.list()
                            .loading("Loading abandoned carts...")
                            .empty("No abandoned carts right now.")
                            .error("We could not load the abandoned carts just now.")
                            .moreError("We could not load more carts just now.")
                            .more("Show more carts", "Loading more carts...")
                            .noun("cart")
                            .pageSize(PAGE_SIZE),
                    new AdminUi.PageSource<Cart>() {
                        @Override
                        public void fetch(int limit, int offset,
                                AdminUi.PageCallback<Cart> callback) {
                            // For example limit 20 and offset 40 give
                            // "/api/app/admin/carts?limit=20&offset=40".
                            String path = LIST_PATH + "?limit=" + limit + "&offset=" + offset;
                            api.adminGet(path, new AccountApi.Callback<JSONObject>() {
                                @Override public void onResult(JSONObject body, Exception failure) {
                                    // A null body is reported as a failed page with no items, a
                                    // total of 0 and no more pages, carrying the call's exception
                                    // or a generic one.
                                    if (body == null) {
                                        callback.onPage(null, 0, false, failure != null ? failure
                                                : new Exception("carts_unavailable"));
                                        return;
                                    }
                                    // Page items come from "items" or "carts", and the total and
                                    // hasMore flag come from the same reply.
                                    callback.onPage(cartsFrom(body), AdminUi.i(body, "total"),
                                            AdminUi.bool(body, "hasMore"), null);
                                }
                            });
                        }
                    },
                    new AdminUi.RowBinder<Cart>() {
                        @Override
                        public View bind(final Cart cart, int index) {
                            return cartRow(cart);
                        }
                    });
            root.addView(list.view());
            // Starts the first page fetch; later pages load through the panel's "Show more"
            // control.
            list.load();
        }

        private View cartRow(final Cart cart) {
            LinearLayout row = ui.row();

            LinearLayout text = ui.vertical();
            text.addView(ui.text(cart.contactLine(), AdminUi.COLOR_INK, 14, Typeface.BOLD));
            // The second line reads value, count and age, e.g. itemCount 1 gives "1 item" and 3
            // gives "3 items".
            text.addView(ui.text(ui.money(cart.value) + "  ·  " + cart.itemCount
                            + " item" + (cart.itemCount == 1 ? "" : "s")
                            + "  ·  " + cart.ageText(),
                    AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            // The phone appears only when the row has one.
            if (cart.phone.length() > 0) {
                text.addView(ui.text(cart.phone, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            }
            row.addView(text, ui.weight());

            row.addView(stateChip(cart));
            // The row's own Cart object goes to showDetail, so lines the list reply already
            // carried show without a second fetch.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showDetail(cart);
                }
            });
            return row;
        }

        /** The chip shows the cart's recovery state at a glance. */
        private View stateChip(Cart cart) {
            // Checks run in order, so a cart that is both recovered and emailed shows "Recovered",
            // and an opted-out cart that was emailed shows "Opted out".
            if (cart.recovered()) {
                return ui.chip("Recovered", AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS);
            }
            if (cart.optedOut) {
                return ui.chip("Opted out", AdminUi.COLOR_CLOSED_SOFT, AdminUi.COLOR_MUTED);
            }
            if (cart.emailed()) {
                return ui.chip("Email sent", AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK);
            }
            // Open and recoverable is the default state.
            return ui.statusPill("open", "Open");
        }

        // --------------------------------------------------------- detail

        private void showDetailById(String cartId) {
            // Same reset as showDetail; renderDetail clears the old send button itself.
            generation++;
            sending = false;
            detailPending = false;
            if (list != null) {
                list.detach();
            }
            // A cart holding only its id renders as "Guest cart <id>" with zero value and a
            // loading lines section until the fetch lands.
            Cart thin = new Cart();
            thin.id = cartId;
            renderDetail(thin, true, "");
            fetchDetail(thin);
        }

        private void showDetail(final Cart cart) {
            generation++;
            sending = false;
            detailPending = false;
            if (list != null) {
                list.detach();
            }
            // A row that already carries its lines opens populated; otherwise the lines are fetched.
            boolean knowsLines = !cart.lines.isEmpty();
            // A cart whose list row had no lines is treated the same as one not yet loaded, so its
            // lines are always fetched.
            renderDetail(cart, !knowsLines, "");
            if (!knowsLines) {
                fetchDetail(cart);
            }
        }

        private void fetchDetail(final Cart cart) {
            // Snapshot for the staleness check; any later view change bumps generation past it.
            final int myGeneration = generation;
            detailPending = true;
            api.adminGet(LIST_PATH + "/" + encodeSegment(cart.id),
                    new AccountApi.Callback<JSONObject>() {
                @Override public void onResult(JSONObject body, Exception failure) {
                    // The reply is dropped if the screen is gone or the user has since gone back
                    // or opened another cart.
                    if (!alive() || myGeneration != generation) {
                        return;
                    }
                    detailPending = false;
                    // On failure the cart already held stays on screen with its contact, and only
                    // the lines section shows the error text.
                    if (body == null) {
                        renderDetail(cart, false, ui.notAdminText(failure,
                                "We could not load this cart's lines just now."));
                        return;
                    }
                    // The reply may wrap the cart in a "cart" object or be the cart itself; an
                    // empty "cart" object falls back to reading the whole body.
                    JSONObject raw = AdminUi.obj(body, "cart");
                    Cart fresh = Cart.from(raw.length() > 0 ? raw : body);
                    // A detail reply without an id keeps the id the screen already used, so later
                    // sends still target the right cart.
                    if (fresh.id.length() == 0) {
                        fresh.id = cart.id;
                    }
                    if (fresh.lines.isEmpty()) {
                        // Lines may sit at the top level of the reply beside the "cart" object.
                        fresh.lines = linesFrom(AdminUi.firstObjects(body, "lines", "cartLines"));
                    }
                    // Anything the detail read reports empty must not wipe what is already known.
                    if (fresh.recoverySentAt.length() == 0) {
                        fresh.recoverySentAt = cart.recoverySentAt;
                    }
                    // The count keeps the larger value, e.g. a list row with 2 sends and a detail
                    // with 0 still shows 2; opt-out stays set if either copy has it.
                    if (fresh.recoverySentCount < cart.recoverySentCount) {
                        fresh.recoverySentCount = cart.recoverySentCount;
                    }
                    if (!fresh.optedOut) {
                        fresh.optedOut = cart.optedOut;
                    }
                    renderDetail(fresh, false, "");
                }
            });
        }

        /**
         * Rebuilds the whole detail from scratch and records the cart as shownCart, so a later
         * send reply updates the copy actually on screen.
         */
        private void renderDetail(final Cart cart, boolean linesLoading, String linesError) {
            // Only recoveryPanel sets it again, and only when a send is offered, so a recovered,
            // opted-out or no-email cart has no button to update.
            sendButton = null;
            shownCart = cart;
            root.removeAllViews();

            Button back = ui.outlineButton("Back to abandoned carts");
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showList();
                }
            });
            root.addView(back);
            root.addView(ui.space(12));

            root.addView(ui.text("Abandoned cart", AdminUi.COLOR_BRAND, 13, Typeface.BOLD));
            root.addView(ui.text(cart.contactLine(), AdminUi.COLOR_INK, 24, Typeface.BOLD));
            root.addView(ui.space(10));

            LinearLayout summary = ui.panel();
            LinearLayout summaryRow = ui.row();
            LinearLayout summaryText = ui.vertical();
            summaryText.addView(ui.text("Abandoned " + cart.ageText(),
                    AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
            summaryText.addView(ui.text(ui.money(cart.value) + "  ·  " + cart.itemCount
                            + " item" + (cart.itemCount == 1 ? "" : "s"),
                    AdminUi.COLOR_INK, 20, Typeface.BOLD));
            summaryRow.addView(summaryText, ui.weight());
            summaryRow.addView(stateChip(cart));
            summary.addView(summaryRow);
            root.addView(summary);
            root.addView(ui.space(12));

            root.addView(ui.sectionLabel("Contact"));
            root.addView(ui.space(8));
            LinearLayout contact = ui.panel();
            // Missing name and email fall back to fixed text, while phone and the two timestamps
            // are simply left out when empty.
            contact.addView(ui.labelledRow("Name", cart.name.length() > 0 ? cart.name : "Not given"));
            contact.addView(ui.labelledRow("Email",
                    cart.email.length() > 0 ? cart.email : "No email on file"));
            if (cart.phone.length() > 0) {
                contact.addView(ui.labelledRow("Phone", cart.phone));
            }
            if (cart.createdAt.length() > 0) {
                contact.addView(ui.labelledRow("Cart started", AdminUi.dateTimeText(cart.createdAt)));
            }
            if (cart.updatedAt.length() > 0) {
                contact.addView(ui.labelledRow("Last activity", AdminUi.dateTimeText(cart.updatedAt)));
            }
            root.addView(contact);
            root.addView(ui.space(12));

            root.addView(ui.sectionLabel("In the cart"));
            root.addView(ui.space(8));
            LinearLayout lines = ui.panel();
            // An error beats loading, and loading beats the "no longer stored" text, so a failed
            // fetch never looks like an empty cart.
            if (linesError.length() > 0) {
                lines.addView(ui.text(linesError, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            } else if (linesLoading) {
                lines.addView(ui.text("Loading the cart lines...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            } else if (cart.lines.isEmpty()) {
                lines.addView(ui.text("This cart's lines are no longer stored.",
                        AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            } else {
                for (int i = 0; i < cart.lines.size(); i++) {
                    lines.addView(lineRow(cart.lines.get(i)));
                }
            }
            root.addView(lines);
            root.addView(ui.space(12));

            root.addView(ui.sectionLabel("Recovery"));
            root.addView(ui.space(8));
            root.addView(recoveryPanel(cart));
        }

        /**
         * Meta parts join with a dot separator, e.g. sku "AB", quantity 3 and unit price 10 give
         * "AB  ·  Qty 3  ·  <money> each"; zero values are left out.
         */
        private View lineRow(Line line) {
            LinearLayout row = ui.row();

            LinearLayout text = ui.vertical();
            text.addView(ui.text(line.name.length() > 0 ? line.name : "Item",
                    AdminUi.COLOR_INK, 14, Typeface.BOLD));
            StringBuilder meta = new StringBuilder();
            if (line.sku.length() > 0) {
                meta.append(line.sku);
            }
            if (line.quantity > 0) {
                appendMeta(meta, "Qty " + line.quantity);
            }
            if (line.unitPrice > 0) {
                appendMeta(meta, ui.money(line.unitPrice) + " each");
            }
            if (line.coverageSqFt > 0) {
                // Coverage rounds to a whole number, e.g. 125.6 becomes "126 sq ft".
                appendMeta(meta, String.format(Locale.US, "%.0f sq ft", line.coverageSqFt));
            }
            if (meta.length() > 0) {
                text.addView(ui.text(meta.toString(), AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            }
            row.addView(text, ui.weight());

            // Without a line total the price times quantity is used, with at least one unit: price
            // 12.5 and quantity 4 give 50, and quantity 0 gives 12.5.
            double total = line.lineTotal > 0 ? line.lineTotal
                    : line.unitPrice * Math.max(1, line.quantity);
            row.addView(ui.text(ui.money(total), AdminUi.COLOR_INK, 14, Typeface.BOLD));
            return row;
        }

        // --------------------------------------------------------- recovery

        private View recoveryPanel(final Cart cart) {
            // Checks run in order: recovered, opted out and no email each end the panel with a
            // stated reason, and only the remaining carts get a send button.
            LinearLayout panel = ui.panel();

            // The buyer came back and finished the order, so nothing is offered.
            if (cart.recovered()) {
                panel.addView(ui.text("Already recovered", AdminUi.COLOR_SAVINGS, 16, Typeface.BOLD));
                panel.addView(ui.space(4));
                String when = cart.recoveredAt.length() > 0
                        ? " on " + AdminUi.dateTimeText(cart.recoveredAt) : "";
                panel.addView(ui.text("This shopper came back and checked out" + when
                        + ". No recovery email is needed.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                return panel;
            }

            if (cart.optedOut) {
                panel.addView(ui.text("Opted out of marketing email", AdminUi.COLOR_INK, 16, Typeface.BOLD));
                panel.addView(ui.space(4));
                String when = cart.optedOutAt.length() > 0
                        ? " on " + AdminUi.dateTimeText(cart.optedOutAt) : "";
                panel.addView(ui.text("This shopper unsubscribed" + when
                        + ", so the app will not email them a recovery link. "
                        + "Reach out another way if the order is worth a call.",
                        AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                return panel;
            }

            if (cart.email.length() == 0) {
                panel.addView(ui.text("No email address", AdminUi.COLOR_INK, 16, Typeface.BOLD));
                panel.addView(ui.space(4));
                panel.addView(ui.text("This cart was never tied to an email address, "
                        + "so there is nobody to send to.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                return panel;
            }

            // An emailed cart still gets the button, now labelled "Send another recovery email",
            // with the past sends summed up above it.
            if (cart.emailed()) {
                panel.addView(ui.text("Recovery email already sent", AdminUi.COLOR_BRAND_DARK, 16, Typeface.BOLD));
                panel.addView(ui.space(4));
                panel.addView(ui.text(cart.sentSummary() + " No order yet - sending again "
                        + "is your call.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            } else {
                panel.addView(ui.text("Not contacted yet", AdminUi.COLOR_INK, 16, Typeface.BOLD));
                panel.addView(ui.space(4));
                panel.addView(ui.text("One email goes to " + cart.email
                        + " with a link back to this cart.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            }

            panel.addView(ui.space(10));
            // Kept in a field so updateSendButton can disable it and change its text while a send
            // is in flight.
            sendButton = ui.primaryButton(sendLabel(cart));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    confirmRecovery(cart);
                }
            });
            panel.addView(sendButton);
            panel.addView(ui.space(6));
            panel.addView(ui.text("This sends immediately. There is no undo and no draft step.",
                    AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            // A repaint while a send is running, such as a detail fetch landing, shows the new
            // button as disabled and "Sending...".
            updateSendButton(cart);
            return panel;
        }

        private static String sendLabel(Cart cart) {
            return cart.emailed() ? "Send another recovery email" : "Send recovery email";
        }

        /**
         * The opt-out and email checks repeat the panel's rules at tap time; they return with a
         * toast and no dialog.
         */
        private void confirmRecovery(final Cart cart) {
            if (sending) {
                return;
            }
            if (cart.optedOut) {
                ui.toast("This shopper opted out of marketing email.");
                return;
            }
            if (cart.email.length() == 0) {
                ui.toast("This cart has no email address on file.");
                return;
            }
            String body = "This emails " + cart.email + " right now, about a "
                    + ui.money(cart.value) + " cart."
                    + (cart.emailed() ? " " + cart.sentSummary() : "")
                    + " There is no undo.";
            // The send only starts from the dialog's confirm action.
            ui.confirm("Send recovery email?", body, "Send it", new Runnable() {
                @Override public void run() {
                    sendRecovery(cart);
                }
            });
        }

        private void sendRecovery(final Cart cart) {
            // Checked again because the dialog can be answered after navigating away or after
            // another send began.
            if (sending || !alive()) {
                return;
            }
            // The flag and the disabled button go up before the request, so repeated taps during
            // the call do nothing.
            sending = true;
            updateSendButton(cart);
            final int myGeneration = generation;

            api.adminSend("POST", RECOVER_PATH, body("id", cart.id),
                    new AccountApi.Callback<JSONObject>() {
                @Override public void onResult(JSONObject body, Exception failure) {
                    // Cleared before the staleness check, so a reply that arrives after leaving
                    // the detail still frees the flag.
                    sending = false;
                    if (!alive() || myGeneration != generation) {
                        return;
                    }
                    // The cart on screen: this one, or the fuller copy a detail fetch that landed
                    // during the send has painted.
                    Cart held = shownCart;
                    if (body == null) {
                        // On failure only the button is restored and a toast explains; the cart's
                        // fields stay as they were.
                        updateSendButton(held);
                        ui.toast(ui.notAdminText(failure, "We could not send that recovery email."));
                        return;
                    }
                    String sentAt = AdminUi.first(body, "sentAt", "sentAtIso", "at");
                    if (sentAt.length() > 0) {
                        held.recoverySentAt = sentAt;
                    }
                    // The local count always goes up by one, e.g. 0 becomes 1, so emailed() turns
                    // true and the button reads "Send another".
                    held.recoverySentCount++;
                    // If the server reports the shopper as opted out, the repaint shows the
                    // opted-out panel with no send button.
                    if (AdminUi.bool(body, "optedOut")) {
                        held.optedOut = true;
                    }
                    String message = AdminUi.str(body, "message");
                    ui.toast(message.length() > 0 ? message
                            : "Recovery email sent to " + held.email + ".");
                    // Repaint from the cart already held.
                    renderDetail(held, detailPending && held.lines.isEmpty(), "");
                }
            });
        }

        private void updateSendButton(Cart cart) {
            if (sendButton == null) {
                return;
            }
            // While sending, the button is disabled and reads "Sending..."; afterwards it takes
            // the label that fits the cart's emailed state.
            sendButton.setEnabled(!sending);
            sendButton.setText(sending ? "Sending..." : sendLabel(cart));
        }
    }

    // --------------------------------------------------------- parsing

    private static List<Cart> cartsFrom(JSONObject body) {
        // Each list item becomes a Cart through Cart.from, in reply order.
        List<JSONObject> raw = AdminUi.firstObjects(body, "items", "carts");
        List<Cart> out = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            out.add(Cart.from(raw.get(i)));
        }
        return out;
    }

    private static List<Line> linesFrom(List<JSONObject> raw) {
        List<Line> out = new ArrayList<>();
        // A null list yields an empty list, which the detail shows as lines no longer stored.
        if (raw == null) {
            return out;
        }
        for (int i = 0; i < raw.size(); i++) {
            JSONObject o = raw.get(i);
            Line line = new Line();
            line.name = AdminUi.first(o, "name", "productName", "title");
            line.sku = AdminUi.first(o, "sku", "productSku", "slug");
            line.quantity = AdminUi.firstInt(o, "quantity", "qty", "count");
            line.unitPrice = AdminUi.firstDbl(o, "unitPrice", "price", "unit_price");
            line.lineTotal = AdminUi.firstDbl(o, "lineTotal", "total", "line_total");
            line.coverageSqFt = AdminUi.firstDbl(o, "coverageSqFt", "sqft", "totalSqFt");
            out.add(line);
        }
        return out;
    }

    private static void appendMeta(StringBuilder into, String part) {
        // The separator goes only between parts, never before the first.
        if (into.length() > 0) {
            into.append("  ·  ");
        }
        into.append(part);
    }

    private static JSONObject body(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            // A null value is sent as an empty string; the exception is swallowed and the object
            // is returned as built so far.
            json.put(key, value == null ? "" : value);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static String encodeSegment(String segment) {
        // The id is trimmed, then letters, digits and "-._~" pass through while every other
        // character is percent-encoded from its UTF-8 bytes, e.g. "a b/c" becomes "a%20b%2Fc" and
        // "é" becomes "%C3%A9".
        String raw = segment == null ? "" : segment.trim();
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append(c);
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                for (int b = 0; b < bytes.length; b++) {
                    // Masking with 0xFF turns the signed byte into 0 to 255, so 0xC3 prints as
                    // "C3" instead of a negative number.
                    out.append('%').append(String.format(Locale.US, "%02X", bytes[b] & 0xFF));
                }
            }
        }
        return out.toString();
    }

    // --------------------------------------------------------- models

    /** One abandoned cart and its lines. */
    private static final class Cart {
        /**
         * String fields start empty, so every check in this screen tests length instead of null.
         */
        String id = "";
        String email = "";
        String name = "";
        String phone = "";
        String status = "";
        double value;
        int itemCount;
        String createdAt = "";
        String updatedAt = "";
        /**
         * Zero means no epoch time was found; ageText then falls back to the text timestamps.
         */
        long lastActivityMs;
        String recoveredAt = "";
        String recoverySentAt = "";
        int recoverySentCount;
        boolean optedOut;
        String optedOutAt = "";
        List<Line> lines = new ArrayList<>();

        static Cart from(JSONObject o) {
            Cart cart = new Cart();
            // A null object gives a cart with every field empty or zero.
            if (o == null) {
                return cart;
            }
            cart.id = AdminUi.first(o, "id", "cartId", "token", "sessionId");
            cart.email = AdminUi.first(o, "email", "customerEmail");
            cart.name = AdminUi.first(o, "name", "customerName", "firstName");
            cart.phone = AdminUi.first(o, "phone", "customerPhone");
            cart.status = AdminUi.str(o, "status");
            cart.value = AdminUi.firstDbl(o, "value", "cartValue", "total", "subtotal");
            cart.itemCount = AdminUi.firstInt(o, "itemCount", "itemsCount", "lineCount");
            cart.createdAt = AdminUi.first(o, "createdAt", "created_at", "abandonedAt");
            cart.updatedAt = AdminUi.first(o, "updatedAt", "updated_at", "lastActivityAt");
            cart.lastActivityMs = epoch(o, "updatedAtMs", "lastActivityAtMs",
                    "abandonedAtMs", "createdAtMs");
            cart.recoveredAt = AdminUi.first(o, "recoveredAt", "convertedAt");
            cart.recoverySentAt = AdminUi.first(o, "recoveryEmailSentAt", "recoverySentAt");
            cart.recoverySentCount = AdminUi.firstInt(o, "recoveryEmailsSent", "recoverySentCount",
                    "recoveryEmailCount");
            // Any one of the four flags marks the shopper as opted out.
            cart.optedOut = AdminUi.bool(o, "optedOut") || AdminUi.bool(o, "unsubscribed")
                    || AdminUi.bool(o, "emailOptOut") || AdminUi.bool(o, "marketingOptOut");
            cart.optedOutAt = AdminUi.first(o, "optedOutAt", "unsubscribedAt");
            cart.lines = linesFrom(AdminUi.firstObjects(o, "lines", "cartLines"));
            // A row that ships no itemCount still gets an honest one when its lines are present.
            if (cart.itemCount == 0 && !cart.lines.isEmpty()) {
                int items = 0;
                for (int i = 0; i < cart.lines.size(); i++) {
                    items += Math.max(1, cart.lines.get(i).quantity);
                }
                cart.itemCount = items;
            }
            return cart;
        }

        boolean recovered() {
            // A cart counts as recovered when it has a recovery time or its status is "recovered",
            // "converted" or "completed", in any case.
            return recoveredAt.length() > 0
                    || "recovered".equalsIgnoreCase(status)
                    || "converted".equalsIgnoreCase(status)
                    || "completed".equalsIgnoreCase(status);
        }

        boolean emailed() {
            // Either a send time or a positive count is enough.
            return recoverySentAt.length() > 0 || recoverySentCount > 0;
        }

        /** Name and email when known; a guest with neither is named by cart id. */
        String contactLine() {
            if (name.length() > 0 && email.length() > 0) {
                return name + "  ·  " + email;
            }
            if (name.length() > 0) {
                return name;
            }
            if (email.length() > 0) {
                return email;
            }
            return id.length() > 0 ? "Guest cart " + id : "Guest cart";
        }

        String ageText() {
            // Shown after "Abandoned ", so an epoch time gives e.g. "Abandoned 3 hours ago", and
            // otherwise the text date of the last update or creation is used.
            if (lastActivityMs > 0) {
                return relativeAge(lastActivityMs);
            }
            String started = AdminUi.dateTimeText(updatedAt.length() > 0 ? updatedAt : createdAt);
            // When the chosen timestamp formats to nothing, the age reads "at an unknown time".
            return started.length() > 0 ? "on " + started : "at an unknown time";
        }

        String sentSummary() {
            String when = recoverySentAt.length() > 0 ? AdminUi.dateTimeText(recoverySentAt)
                    : "earlier";
            // A count of 3 gives "3 recovery emails have gone out, the last on <date>."; a count
            // of 0 or 1 gives the single-email sentence.
            if (recoverySentCount > 1) {
                return recoverySentCount + " recovery emails have gone out, the last on " + when + ".";
            }
            return "A recovery email went out on " + when + ".";
        }
    }

    /**
     * A zero in any number field counts as absent: lineRow leaves it out of the meta line and
     * falls back for the total.
     */
    private static final class Line {
        String name = "";
        String sku = "";
        int quantity;
        double unitPrice;
        double lineTotal;
        double coverageSqFt;
    }

    /** Epoch ms from the first key with a positive value, seconds or millis; 0 when none. */
    private static long epoch(JSONObject o, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            long value = AdminUi.lng(o, keys[i]);
            if (value > 0) {
                // Values below 100,000,000,000 are taken as seconds, e.g. 1,700,000,000 becomes
                // 1,700,000,000,000 ms, while larger values pass as milliseconds.
                return value < 100_000_000_000L ? value * 1000L : value;
            }
        }
        return 0L;
    }

    private static String relativeAge(long epochMs) {
        // A time in the future gives a negative age, which reads "just now".
        long age = System.currentTimeMillis() - epochMs;
        if (age < 60_000L) {
            return "just now";
        }
        // Each unit is floor-divided, e.g. 90 minutes reads "1 hour ago" and 20 days reads "2
        // weeks ago"; days stay in use below 14.
        long minutes = age / 60_000L;
        if (minutes < 60L) {
            return minutes + " minute" + (minutes == 1L ? "" : "s") + " ago";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + " hour" + (hours == 1L ? "" : "s") + " ago";
        }
        long days = hours / 24L;
        if (days < 14L) {
            return days + " day" + (days == 1L ? "" : "s") + " ago";
        }
        long weeks = days / 7L;
        return weeks + " week" + (weeks == 1L ? "" : "s") + " ago";
    }
}
