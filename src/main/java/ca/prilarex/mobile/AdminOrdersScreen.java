/*
 * Builds the staff order screens from AdminUi widgets and AccountApi calls. build shows a paged,
 * filterable orders queue; when given a deep-linked id, it also looks that id up and opens the
 * order's detail. buildDetail shows one order with its fulfilment actions and a status and
 * tracking form. Search, scope, status-filter and edit-status choices live on the MainActivity
 * host and are read back when the queue fetches or the form saves, so each control writes its host
 * field before navigating. The deep-link lookup and every detail action capture a route token and
 * drop replies once routeStillMounted reports that route gone.
 */
package ca.prilarex.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.OrderPage;
import ca.prilarex.mobile.account.OrderSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The staff order desk: find an order, read it, fulfil it and email the customer.
 *
 * <h3>Scope: fulfilment the app can do</h3>
 * <ul>
 *   <li>View order detail</li>
 *   <li>Change status (processing → paid → shipped → delivered …), with an optional
 *       carrier + tracking number.</li>
 *   <li>Rate a shipment and download its label — <b>read-only</b>. Booking stays in the CMS:
 *       it owns the guards that decide whether the customer gets a shipment email, and a
 *       second copy of those risks double-booking a carrier.</li>
 *   <li>Pick lists, and resending the invoice or shipment email</li>
 * </ul>
 *
 * All network work goes through {@link AccountApi}; callbacks route errors through
 * {@link AdminUi#errorText} so the backend's own message reaches the user, and each
 * result checks {@link AdminUi#routeStillMounted} before touching the screen.
 */
public final class AdminOrdersScreen {

    /**
     * Holds only static builders and option tables, so it is never instantiated.
     */
    private AdminOrdersScreen() {}

    // ------------------------------------------------------------------------------------
    // Option catalogues
    // ------------------------------------------------------------------------------------

    /** View tabs: the automatic desk, everything, test and imported orders. */
    static final String[][] VIEWS = {
            {"active", "Automatic"}, {"all", "All"}, {"test", "Test"}, {"imported", "Imported"},
    };

    /** Status filter chips; "" shows every status. */
    static final String[][] STATUS_FILTERS = {
            {"", "All"}, {"processing", "Processing"}, {"paid", "Paid"}, {"shipped", "Shipped"},
            {"delivered", "Delivered"}, {"on-hold", "On hold"}, {"cancelled", "Cancelled"},
            {"refunded", "Refunded"},
    };

    /** Every status a manager may set. */
    static final String[] EDITABLE_STATUSES = {
            "processing", "paid", "shipped", "delivered", "on-hold", "cancelled", "refunded",
    };

    /** Which email to resend: id, title, description. */
    static final String[][] EMAIL_TEMPLATES = {
            {"invoice", "Invoice / order confirmation", "Totals, lines and the payment receipt"},
            {"shipment", "Shipment notification", "Carrier, tracking number and the tracking link"},
    };

    /** Why booking is left to the web CMS. */
    static final String BOOKING_NOTE =
            "Booking happens in the web CMS: the guards that decide whether the customer "
                    + "gets a shipment email live there, and a second copy of them risks "
                    + "double-booking a carrier.";

    // ====================================================================================
    // Orders desk — deep-link resolution, then the live queue
    // ====================================================================================

    /** Orders queue; a non-empty order id also opens that order once it is found. */
    public static View build(final MainActivity host, final AdminUi ui, String deepLinkOrderId) {
        // A null or whitespace-only id becomes empty, which skips the lookup below; trimming means
        // " 1042 " still matches an order whose id is "1042".
        String wantedId = deepLinkOrderId == null ? "" : deepLinkOrderId.trim();

        // The queue is built and returned first and the lookup runs alongside it, so without a
        // match the user simply stays on the queue.
        View root = buildQueue(host, ui);
        if (wantedId.length() > 0) {
            resolveAndOpen(host, ui, wantedId);
        }
        return root;
    }

    /**
     * Stacks search, scope tabs, status chips and a paged list. Each control stores its choice on
     * the host and navigates to /admin/orders, and the list's fetch reads those same host fields,
     * so the new choice reaches the backend on the next load.
     */
    private static View buildQueue(final MainActivity host, final AdminUi ui) {
        LinearLayout column = ui.vertical();

        // Search order id / email / name — one field; submitting reloads the queue.
        column.addView(ui.searchRow("Search name, email or order id", host.adminOrderQuery,
                new AdminUi.OnSubmit() {
                    @Override public void onSubmit(String terms) {
                        // Stored before navigating because the page source below reads
                        // host.adminOrderQuery on every fetch.
                        host.adminOrderQuery = terms;
                        host.navigate("/admin/orders");
                    }
                }));
        column.addView(ui.space(10));

        // View scope tabs.
        column.addView(ui.segmented("View", VIEWS, host.adminOrderScope, new AdminUi.OnPick() {
            @Override public void onPick(String id, String label) {
                host.adminOrderScope = id;
                host.navigate("/admin/orders");
            }
        }));
        column.addView(ui.space(10));

        // Status filter chips
        column.addView(ui.filterChips(STATUS_FILTERS, host.adminOrderStatusFilter, new AdminUi.OnPick() {
            @Override public void onPick(String status, String label) {
                // The All chip's empty id is passed through unchanged to adminOrders as the status
                // filter.
                host.adminOrderStatusFilter = status;
                host.navigate("/admin/orders");
            }
        }));
        column.addView(ui.space(10));

        // Page size comes from AdminUi.PAGE_SIZE; the panel supplies limit and offset to fetch,
        // and first-load and load-more failures get separate messages.
        AdminUi.ListPanel<OrderSummary> panel = ui.listPanel(
                AdminUi.list().pageSize(AdminUi.PAGE_SIZE).noun("order")
                        .loading("Loading the queue...")
                        .empty("No orders match this filter.")
                        .error("We could not load the orders queue just now.")
                        .moreError("We could not load more of the queue just now.")
                        .more("Show more orders", "Loading more orders..."),
                new AdminUi.PageSource<OrderSummary>() {
                    @Override
                    public void fetch(int limit, int offset, final AdminUi.PageCallback<OrderSummary> done) {
                        // Filter, query and scope are read from the host at fetch time, not
                        // captured when the panel was built.
                        host.api().adminOrders(host.adminOrderStatusFilter, host.adminOrderQuery,
                                host.adminOrderScope, limit, offset,
                                new AccountApi.Callback<OrderPage>() {
                                    @Override public void onResult(OrderPage page, Exception error) {
                                        // A null page is a failure whatever the error is; it is
                                        // reported with zero total and no further pages.
                                        if (page == null) {
                                            done.onPage(null, 0, false, error);
                                            return;
                                        }
                                        // On success the error slot is null and the page's orders,
                                        // total and hasMore are handed to the panel unchanged.
                                        done.onPage(page.orders, page.total, page.hasMore, null);
                                    }
                                });
                    }
                },
                new AdminUi.RowBinder<OrderSummary>() {
                    @Override public View bind(OrderSummary order, int position) {
                        return queueRow(host, ui, order);
                    }
                });
        column.addView(panel.view());
        // Loading starts only after the panel's view has been added to the column.
        panel.load();
        return column;
    }

    /**
     * One queue row: the shared {@link MainActivity#orderRow} plus a shipment line, so the
     * desk can see booked-vs-not-booked without opening each order.
     */
    static View queueRow(MainActivity host, AdminUi ui, OrderSummary order) {
        LinearLayout wrapper = ui.vertical();
        wrapper.addView(host.orderRow(order, /* showCustomer */ true));
        wrapper.addView(shipmentLine(ui, order));
        return wrapper;
    }

    /** The booked/not-booked line under a queue row. */
    private static View shipmentLine(AdminUi ui, OrderSummary order) {
        // A non-empty tracking number is the only test for a booked shipment here. If the shipped
        // date text is empty the line reads "Shipment · booked"; otherwise it reads "Shipment ·
        // shipped " followed by that text.
        if (order.trackingNumber.length() > 0) {
            String when = order.shippedAtDisplay();
            return ui.text(when.length() > 0
                    ? "Shipment \u00b7 shipped " + when : "Shipment \u00b7 booked",
                    AdminUi.COLOR_SAVINGS, 11, Typeface.BOLD);
        }
        return ui.text("Shipment \u00b7 not booked yet", AdminUi.COLOR_MUTED, 11, Typeface.NORMAL);
    }

    /**
     * Resolves a deep-linked order id by searching all orders for it. A match navigates to
     * the detail screen; otherwise the queue stays as it is.
     */
    private static void resolveAndOpen(final MainActivity host, final AdminUi ui, final String wantedId) {
        // The token is taken before the request, so a reply that arrives after the user has left
        // this route is dropped.
        final int token = ui.routeToken();

        // Query all orders for the id, ignoring the local filters.
        host.api().adminOrders("", wantedId, "all", 5, 0, new AccountApi.Callback<OrderPage>() {
            @Override public void onResult(OrderPage page, Exception error) {
                if (!ui.routeStillMounted(token)) return;

                // The query can return other orders, so only an exact id match opens the detail. A
                // failed request or no match leaves the queue as it is and shows nothing.
                if (page != null) {
                    for (OrderSummary order : page.orders) {
                        if (order != null && wantedId.equals(order.id)) {
                            // The first exact match wins and the loop stops there.
                            host.openAdminOrderDetail(order);
                            return;
                        }
                    }
                }
            }
        });
    }

    // ====================================================================================
    // Detail route — the order with everything a manager needs to fulfil it
    // ====================================================================================

    /**
     * Full order detail, reached from the queue. The edit fields are seeded from the
     * order snapshot passed in.
     */
    public static View buildDetail(final MainActivity host, final AdminUi ui, final OrderSummary order) {
        // One token covers every action started from this detail screen; actionGrid and the save
        // callback both receive it.
        final int token = ui.routeToken();
        LinearLayout column = ui.vertical();

        // ---- Who this order is for ----
        if (order.customerName.length() > 0 || order.email.length() > 0) {
            column.addView(ui.text(
                    (order.customerName.length() > 0 ? order.customerName + "  \u00b7  " : "")
                            + order.email, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
            column.addView(ui.space(10));
        }

        // ---- The headline: placed date, total, status ----
        LinearLayout headline = ui.panel();
        LinearLayout topRow = ui.row();
        // Zeroes whatever padding ui.row() applied, so the headline sits flush inside its panel.
        topRow.setPadding(0, 0, 0, 0);
        LinearLayout head = ui.vertical();
        head.addView(ui.text("Placed " + order.createdAtDisplay(),
                AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
        // Plural by exact count: 1 gives "1 item", while 0 or 3 give "0 items" and "3 items".
        head.addView(ui.text(order.totalDisplay() + "  \u00b7  " + order.itemCount + " item"
                        + (order.itemCount == 1 ? "" : "s"),
                AdminUi.COLOR_INK, 20, Typeface.BOLD));
        topRow.addView(head, ui.weight());
        topRow.addView(ui.statusPill(order.status, order.statusText()));
        headline.addView(topRow);
        headline.addView(ui.space(6));
        headline.addView(shipmentDetail(ui, order));
        column.addView(headline);
        column.addView(ui.space(12));

        // ---- Fulfilment actions ----
        column.addView(ui.sectionLabel("Fulfilment"));
        column.addView(ui.space(8));
        column.addView(actionGrid(host, ui, order, token));
        column.addView(ui.space(12));

        // ---- Change status (+ optional tracking) ----
        host.adminEditStatus = order.status;
        column.addView(ui.sectionLabel("Change status"));
        column.addView(ui.space(8));

        final LinearLayout statusRail = ui.horizontal();
        // Each listener captures its own status constant; the rail's children are the only state
        // the chips share.
        for (final String status : EDITABLE_STATUSES) {
            Button chip = ui.pill(ui.prettyStatus(status), status.equals(host.adminEditStatus));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.adminEditStatus = status;
                    // Repaint the chips in place — no need to rebuild the whole screen state.
                    for (int i = 0; i < statusRail.getChildCount(); i++) {
                        View child = statusRail.getChildAt(i);
                        if (!(child instanceof Button)) continue;
                        Button b = (Button) child;
                        boolean on = ui.prettyStatus(host.adminEditStatus).equals(b.getText().toString());
                        b.setBackground(on
                                ? ui.round(AdminUi.COLOR_BRAND, ui.dp(20))
                                : ui.strokeRound(Color.WHITE, AdminUi.COLOR_LINE, ui.dp(20)));
                        b.setTextColor(on ? Color.WHITE : AdminUi.COLOR_INK);
                    }
                }
            });
            statusRail.addView(chip, ui.railItem());
        }
        column.addView(ui.rail(statusRail));
        column.addView(ui.space(12));

        column.addView(ui.sectionLabel("Tracking"));
        column.addView(ui.space(8));
        // Both inputs start from the order's current carrier and tracking number, so saving
        // without edits sends them back as they were.
        final EditText carrier = ui.textInput("Carrier", order.trackingCarrier);
        column.addView(carrier);
        column.addView(ui.space(8));
        final EditText trackingNumber = ui.textInput("Tracking number", order.trackingNumber);
        column.addView(trackingNumber);
        column.addView(ui.space(12));

        final Button save = ui.primaryButton("Save order changes");
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Values are read and trimmed at tap time; a cleared field is sent as an empty
                // string.
                final String carrierText = carrier.getText().toString().trim();
                final String trackingText = trackingNumber.getText().toString().trim();
                // Disabled until the reply arrives so a second tap cannot send a duplicate update.
                // If the route is gone by then, the button stays disabled along with the discarded
                // screen.
                save.setEnabled(false);
                host.api().adminUpdateOrder(order.id, host.adminEditStatus, carrierText, trackingText,
                        new AccountApi.Callback<Boolean>() {
                            @Override public void onResult(Boolean saved, Exception error) {
                                if (!ui.routeStillMounted(token)) return;
                                save.setEnabled(true);
                                // A null or false result without an exception still counts as
                                // failure; errorText receives the exception, which may be null,
                                // together with the default message.
                                if (error != null || !Boolean.TRUE.equals(saved)) {
                                    ui.toast(ui.errorText(error,
                                            "That change did not save. Try again."));
                                    return;
                                }
                                ui.toast("Order updated. The customer has been notified.");
                                // After a successful save the manager is returned to the queue
                                // route.
                                host.navigate("/admin/orders");
                            }
                        });
            }
        });
        column.addView(save);
        return column;
    }

    /** The shipment line on the detail headline: booked vs not, and the tracking link when there is one. */
    private static View shipmentDetail(AdminUi ui, final OrderSummary order) {
        LinearLayout wrapper = ui.vertical();
        // Uses the same booked test as the queue row: with an empty tracking number, the shipped
        // date and track button are skipped.
        if (order.trackingNumber.length() == 0) {
            wrapper.addView(ui.text("Shipment \u00b7 not booked yet",
                    AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            return wrapper;
        }
        wrapper.addView(ui.text("Shipment \u00b7 " + order.trackingLabel(),
                AdminUi.COLOR_SAVINGS, 12, Typeface.BOLD));
        String when = order.shippedAtDisplay();
        if (when.length() > 0) {
            wrapper.addView(ui.text("Shipped " + when, AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        }
        // The track button appears only when the backend supplied a tracking URL, which is handed
        // to openExternalUri.
        if (order.trackingUrl.length() > 0) {
            Button track = ui.outlineButton("Track shipment");
            track.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { ui.openExternalUri(order.trackingUrl); }
            });
            wrapper.addView(ui.space(6));
            wrapper.addView(track);
        }
        return wrapper;
    }

    /** The four fulfilment buttons: rate, label, pick list, email. Two rows, one decision each. */
    private static View actionGrid(final MainActivity host, final AdminUi ui,
                                   final OrderSummary order, final int token) {
        // Four buttons in two rows, each row split evenly by ui.weight() with a ui.space(8) gap;
        // every handler passes the detail screen's token on.
        LinearLayout grid = ui.vertical();

        LinearLayout topRow = ui.horizontal();
        Button ship = ui.primaryButton("Rate shipping");
        ship.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startShip(host, ui, order, token); }
        });
        topRow.addView(ship, ui.weight());
        topRow.addView(ui.space(8));
        Button label = ui.outlineButton("Label");
        label.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openLabel(host, ui, order, token); }
        });
        topRow.addView(label, ui.weight());
        grid.addView(topRow);
        grid.addView(ui.space(8));

        LinearLayout bottomRow = ui.horizontal();
        Button picks = ui.outlineButton("Pick list");
        picks.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openPickList(host, ui, order, token); }
        });
        bottomRow.addView(picks, ui.weight());
        bottomRow.addView(ui.space(8));
        Button email = ui.outlineButton("Email");
        email.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { chooseEmail(host, ui, order, token); }
        });
        bottomRow.addView(email, ui.weight());
        grid.addView(bottomRow);
        return grid;
    }

    // --------------------------------------------------------------------------------
    // Rate shipping — preview only, never a booking
    // --------------------------------------------------------------------------------

    /** Rates the order's shipment and shows the best service plus every option that came back. */
    private static void startShip(final MainActivity host, final AdminUi ui, final OrderSummary order, final int token) {
        // The toast goes first because the request is asynchronous and nothing else on screen
        // changes until the rates arrive.
        ui.toast("Getting rates for order " + order.id + "...");
        host.api().adminShipPreview(order.id, new AccountApi.Callback<JSONObject>() {
            @Override public void onResult(final JSONObject preview, Exception error) {
                if (!ui.routeStillMounted(token)) return;
                // A null preview means the request failed; a preview that came back but cannot be
                // rated is explained inside the sheet through its blocked field.
                if (preview == null) {
                    ui.longToast(ui.errorText(error, "We could not get shipping rates just now."));
                    return;
                }
                // The sheet's only action opens the CMS at the preview's bookAt value; no booking
                // request is ever made from here.
                ui.detailSheet("Shipping rate \u00b7 order " + order.id,
                        shipPreviewBody(ui, preview),
                        "Book it in the web CMS",
                        new Runnable() {
                            @Override public void run() { ui.openWebCms(AdminUi.str(preview, "bookAt")); }
                        });
            }
        });
    }

    /** The rates sheet: why-not-bookable block, best service, what the quote was rated against, every option. */
    private static View shipPreviewBody(AdminUi ui, JSONObject preview) {
        // Each block appears only when its field is present and non-empty, in this order: blocked
        // warning, best service, quote comparison, origin and weight, all options, backend note.
        // BOOKING_NOTE always closes the sheet.
        LinearLayout column = ui.vertical();

        String blocked = AdminUi.str(preview, "blocked");
        if (blocked.length() > 0) {
            LinearLayout warning = ui.panel(AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN);
            warning.addView(ui.text("No rate for this order", AdminUi.COLOR_WARN, 15, Typeface.BOLD));
            warning.addView(ui.space(4));
            warning.addView(ui.text(blocked, AdminUi.COLOR_INK, 13, Typeface.NORMAL));
            column.addView(warning);
            column.addView(ui.space(10));
        }

        // An empty service object, with no keys, hides the best-rate block entirely.
        JSONObject service = AdminUi.obj(preview, "service");
        if (service.length() > 0) {
            LinearLayout best = ui.panel();
            best.addView(ui.text("Best rate", AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
            best.addView(ui.text(serviceLabel(service), AdminUi.COLOR_INK, 17, Typeface.BOLD));
            // The amount is looked up under amount, price and total; a zero or negative value
            // hides the money line rather than showing a free rate.
            double amount = AdminUi.firstDbl(service, "amount", "price", "total");
            if (amount > 0) {
                best.addView(ui.text(ui.moneyText(amount), AdminUi.COLOR_INK, 20, Typeface.BOLD));
            }
            String transit = AdminUi.first(service, "transitDays", "transitTime", "eta");
            if (transit.length() > 0) {
                best.addView(ui.text("Transit " + transit, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            }
            column.addView(best);
            column.addView(ui.space(10));
        }

        JSONObject price = AdminUi.obj(preview, "price");
        if (price.length() > 0) {
            LinearLayout quote = ui.panel();
            quote.addView(ui.text("Rated against the quote", AdminUi.COLOR_INK, 15, Typeface.BOLD));
            quote.addView(ui.space(4));
            // Both money lines appear whenever a price object exists, whether or not preview and
            // quoted are set in it.
            quote.addView(ui.labelledRow("Rated now", ui.moneyText(AdminUi.dbl(price, "preview"))));
            quote.addView(ui.labelledRow("Customer was quoted", ui.moneyText(AdminUi.dbl(price, "quoted"))));
            // The difference comes from the backend and is not computed here. Only a positive
            // value gets a plus sign, the brand-dark colour and the costs-more wording: 5.5 shows
            // "+" followed by moneyText(5.5), while 0 or -2 use the savings colour and the covers
            // wording.
            double diff = AdminUi.dbl(price, "difference");
            LinearLayout diffRow = ui.horizontal();
            diffRow.setPadding(0, ui.dp(5), 0, ui.dp(5));
            diffRow.addView(ui.text("Difference", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL), ui.weight());
            diffRow.addView(ui.text((diff > 0 ? "+" : "") + ui.moneyText(diff),
                    diff > 0 ? AdminUi.COLOR_BRAND_DARK : AdminUi.COLOR_SAVINGS, 13, Typeface.BOLD));
            quote.addView(diffRow);
            quote.addView(ui.text(diff > 0
                            ? "Shipping this order costs more than the customer paid for it."
                            : "The quote covers what the carrier wants for it.",
                    AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
            column.addView(quote);
            column.addView(ui.space(10));
        }

        // The warehouse may arrive under warehouse or warehouseName; the facts panel shows when
        // either a warehouse or a positive weight is present.
        String warehouse = AdminUi.first(preview, "warehouse", "warehouseName");
        double weightLb = AdminUi.dbl(preview, "weightLb");
        if (warehouse.length() > 0 || weightLb > 0) {
            LinearLayout facts = ui.panel();
            if (warehouse.length() > 0) facts.addView(ui.labelledRow("Ships from", warehouse));
            if (weightLb > 0) {
                facts.addView(ui.labelledRow("Billable weight",
                        String.format(Locale.US, "%,.1f lb", weightLb)));
            }
            column.addView(facts);
            column.addView(ui.space(10));
        }

        // Every option's amount is shown, even zero, unlike the best-rate block.
        List<JSONObject> options = AdminUi.objects(preview, "options");
        if (!options.isEmpty()) {
            LinearLayout all = ui.panel();
            all.addView(ui.text("Every service that rated", AdminUi.COLOR_INK, 15, Typeface.BOLD));
            for (int i = 0; i < options.size(); i++) {
                JSONObject option = options.get(i);
                LinearLayout line = ui.row();
                line.addView(ui.text(serviceLabel(option), AdminUi.COLOR_INK, 13, Typeface.NORMAL), ui.weight());
                line.addView(ui.text(ui.moneyText(AdminUi.firstDbl(option, "amount", "price", "total")),
                        AdminUi.COLOR_INK, 13, Typeface.BOLD));
                all.addView(line);
            }
            column.addView(all);
            column.addView(ui.space(10));
        }

        String note = AdminUi.str(preview, "note");
        if (note.length() > 0) {
            column.addView(ui.text(note, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
            column.addView(ui.space(6));
        }
        column.addView(ui.text(BOOKING_NOTE, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        return column;
    }

    /** "Carrier · Service" when both are known, whichever one is not otherwise. */
    private static String serviceLabel(JSONObject service) {
        String carrier = AdminUi.str(service, "carrier");
        String serviceName = AdminUi.str(service, "service");
        // Carrier "C1" with service "Ground" gives "C1  ·  Ground"; a carrier alone gives just the
        // carrier; neither gives "Carrier service".
        if (carrier.length() > 0 && serviceName.length() > 0) return carrier + "  \u00b7  " + serviceName;
        if (carrier.length() > 0) return carrier;
        if (serviceName.length() > 0) return serviceName;
        return "Carrier service";
    }

    // --------------------------------------------------------------------------------
    // Download label — read-only
    // --------------------------------------------------------------------------------

    /** Fetches the booked label's documents and downloads the chosen one. */
    private static void openLabel(final MainActivity host, final AdminUi ui,
                                  final OrderSummary order, final int token) {
        // Four checks run in order before any document is listed: request failure, a backend error
        // message, no booking, then a label still being generated.
        host.api().adminOrderLabel(order.id, new AccountApi.Callback<JSONObject>() {
            @Override public void onResult(JSONObject result, Exception error) {
                if (!ui.routeStillMounted(token)) return;
                if (result == null) {
                    ui.longToast(ui.errorText(error, "We could not fetch the label just now."));
                    return;
                }

                // A non-empty error string is the backend's own reason and is shown verbatim.
                String blocked = AdminUi.str(result, "error");
                if (blocked.length() > 0) {
                    ui.longToast(blocked);
                    return;
                }
                if (!AdminUi.bool(result, "booked")) {
                    ui.longToast("This order has no shipment yet. Book it in the web CMS first.");
                    return;
                }
                // An absent ready field counts as ready; only an explicit false stops here.
                if (result.has("ready") && !AdminUi.bool(result, "ready")) {
                    ui.longToast("The carrier is still generating the label. Try again shortly.");
                    return;
                }

                // Each document carries its own type + format: no hardcoded doc names.
                List<String[]> choices = new ArrayList<String[]>();
                // Documents come from the documents or items array. A document with no type key is
                // skipped, because the type is what downloadLabel requests.
                for (JSONObject doc : AdminUi.firstObjects(result, "documents", "items")) {
                    String type = AdminUi.first(doc, "doc", "id", "type");
                    if (type.length() == 0) continue;
                    String docLabel = AdminUi.first(doc, "label", "name", "filename");
                    String format = AdminUi.str(doc, "format");
                    // Each choice row holds the type, a display label ("Document" when none is
                    // given) and the upper-cased format, so "pdf" shows as "PDF".
                    choices.add(new String[]{type, docLabel.length() > 0 ? docLabel : "Document",
                            format.toUpperCase(Locale.US)});
                }
                // Reached when the backend listed no documents or none of them had a type.
                if (choices.isEmpty()) {
                    ui.longToast("The carrier returned no printable document for this shipment.");
                    return;
                }

                // A single document downloads straight away without a picker.
                if (choices.size() == 1) {
                    downloadLabel(host, ui, order, token, choices.get(0)[0], choices.get(0)[1]);
                    return;
                }
                // The two values the picker returns go directly to downloadLabel as the document
                // type and label.
                ui.pick("Shipping documents", choices.toArray(new String[choices.size()][]),
                        new AdminUi.OnPick() {
                            @Override public void onPick(String docType, String docLabel) {
                                downloadLabel(host, ui, order, token, docType, docLabel);
                            }
                        });
            }
        });
    }

    /** Downloads one document to a local file and opens it. */
    private static void downloadLabel(final MainActivity host, final AdminUi ui,
                                      final OrderSummary order, final int token,
                                      final String docType, final String docLabel) {
        // The label names the document in this toast and is passed on as the viewer's title.
        ui.toast("Fetching " + docLabel + "...");
        host.api().adminOrderLabelDocument(order.id, docType, new AccountApi.Callback<File>() {
            @Override public void onResult(File file, Exception error) {
                if (!ui.routeStillMounted(token)) return;
                if (file == null) {
                    ui.longToast(ui.errorText(error, "We could not fetch that document just now."));
                    return;
                }
                // The downloaded file is opened through openLocalPdf, titled with the document
                // label.
                ui.openLocalPdf(docLabel, file);
            }
        });
    }

    // --------------------------------------------------------------------------------
    // Pick list — the warehouse worklist: line, SKU, qty, fulfilling warehouse
    // --------------------------------------------------------------------------------

    /** Builds the pick list into a sheet, flagging references that did not match the catalog. */
    private static void openPickList(final MainActivity host, final AdminUi ui,
                                     final OrderSummary order, final int token) {
        host.api().adminOrderPickList(order.id, new AccountApi.Callback<JSONObject>() {
            @Override public void onResult(JSONObject pickList, Exception error) {
                if (!ui.routeStillMounted(token)) return;
                if (pickList == null) {
                    ui.longToast(ui.errorText(error, "We could not build the pick list just now."));
                    return;
                }

                // Each row is value, title, detail; the value is left empty because the sheet
                // below ignores picks.
                List<String[]> rows = new ArrayList<String[]>();
                // Resolved lines: typed items, or the facts map when that is all the backend gave us.
                for (JSONObject line : AdminUi.firstObjects(pickList, "items", "lines", "picks")) {
                    String name = AdminUi.first(line, "name", "productName", "title", "sku");
                    String sku = AdminUi.first(line, "sku", "productSku");
                    // Quantity may come as quantity, qty or boxes; zero or less leaves the count
                    // out of the detail.
                    int qty = AdminUi.firstInt(line, "quantity", "qty", "boxes");
                    String warehouse = AdminUi.first(line, "warehouse", "warehouseName");
                    String city = AdminUi.first(line, "warehouseCity", "city");

                    // Parts join with a middle-dot separator only between present parts: sku
                    // "AB-1", qty 2, warehouse "North" and no city give "SKU AB-1  ·  x2  ·
                    // North". The city appears only alongside a warehouse.
                    StringBuilder detail = new StringBuilder();
                    if (sku.length() > 0) detail.append("SKU ").append(sku);
                    if (qty > 0) {
                        if (detail.length() > 0) detail.append("  \u00b7  ");
                        detail.append("x").append(qty);
                    }
                    if (warehouse.length() > 0) {
                        if (detail.length() > 0) detail.append("  \u00b7  ");
                        detail.append(warehouse);
                        if (city.length() > 0) detail.append(" (").append(city).append(")");
                    }
                    // The title falls back to the SKU when no name key has a value.
                    rows.add(new String[]{"", name.length() > 0 ? name : sku, detail.toString()});
                }
                // The facts map is used only when no typed lines came back. For each key, the
                // entry's sku (or else the key itself) becomes the title, and the detail is the
                // warehouse plus the city in brackets, for example "North (Town)".
                if (rows.isEmpty()) {
                    JSONObject facts = AdminUi.obj(pickList, "facts");
                    Iterator<String> keys = facts.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject fact = AdminUi.obj(facts, key);
                        String sku = AdminUi.str(fact, "sku");
                        String warehouse = AdminUi.str(fact, "warehouse");
                        String city = AdminUi.str(fact, "warehouseCity");
                        rows.add(new String[]{"", sku.length() > 0 ? sku : key,
                                warehouse + (city.length() > 0 ? " (" + city + ")" : "")});
                    }
                }

                // Unresolved references get their own rows so they are checked by hand.
                for (String ref : unresolvedRefs(pickList)) {
                    rows.add(new String[]{"", ref, "Not matched to a product \u2014 check by hand"});
                }

                // Still empty only when there were no lines, no facts and no unresolved
                // references.
                if (rows.isEmpty()) {
                    ui.longToast("Nothing to pick for order " + order.id + ".");
                    return;
                }
                ui.pick("Pick list \u00b7 order " + order.id, rows.toArray(new String[rows.size()][]),
                        new AdminUi.OnPick() {
                            @Override public void onPick(String value, String label) {
                                // The sheet is read-only; rows are not actionable.
                            }
                        });
            }
        });
    }

    /** The backend's `unresolved` refs as non-empty strings. */
    private static List<String> unresolvedRefs(JSONObject pickList) {
        List<String> refs = new ArrayList<String>();
        JSONArray unresolved = AdminUi.arr(pickList, "unresolved");
        for (int i = 0; i < unresolved.length(); i++) {
            // optString with an empty fallback turns a missing entry into "", which the length
            // check then drops.
            String ref = unresolved.optString(i, "");
            if (ref != null && ref.length() > 0) refs.add(ref);
        }
        return refs;
    }

    // --------------------------------------------------------------------------------
    // Email — choose the template, confirm, send. Nothing emails the customer without a tap.
    // --------------------------------------------------------------------------------

    /** Step 1: which email. Step 2: confirm naming the recipient. Only then does anything send. */
    private static void chooseEmail(final MainActivity host, final AdminUi ui,
                                    final OrderSummary order, final int token) {
        // EMAIL_TEMPLATES rows are id, title, description; the values the picker returns become
        // the template id sent to the backend and the label quoted in the confirm text.
        ui.pick("Send which email?", EMAIL_TEMPLATES, new AdminUi.OnPick() {
            @Override public void onPick(final String template, final String templateLabel) {
                // Without an email on the order, the confirm text says "the customer" instead of
                // an address.
                String recipient = order.email.length() > 0 ? order.email : "the customer";
                // sendEmail is reachable only through this confirm's "Send it" action.
                ui.confirm("Send this email?",
                        "\"" + templateLabel + "\" will be emailed to " + recipient
                                + " for order " + order.id + ".",
                        "Send it",
                        new Runnable() {
                            @Override public void run() {
                                sendEmail(host, ui, order, token, template, templateLabel);
                            }
                        });
            }
        });
    }

    /** Sends the chosen email and reports the outcome, never assumes it. */
    private static void sendEmail(final MainActivity host, final AdminUi ui, final OrderSummary order,
                                  final int token, String template, final String templateLabel) {
        host.api().adminOrderEmail(order.id, template, new AccountApi.Callback<JSONObject>() {
            @Override public void onResult(JSONObject result, Exception error) {
                if (!ui.routeStillMounted(token)) return;
                if (result == null) {
                    ui.longToast(ui.errorText(error, "That email did not send. Try again."));
                    return;
                }
                // Only an explicit sent true counts as success; any other reply falls through to
                // the explanation below.
                if (AdminUi.bool(result, "sent")) {
                    ui.toast(templateLabel + " sent.");
                    return;
                }

                // The server answered but declined to send: say why.
                StringBuilder why = new StringBuilder();
                String skipped = AdminUi.str(result, "skipped");
                String err = AdminUi.str(result, "error");
                String hint = AdminUi.str(result, "hint");
                why.append(templateLabel).append(" was not sent");
                // skipped takes precedence over error, and the hint follows the full stop. Skipped
                // "no tracking" with hint "Add one first." gives "Shipment notification was not
                // sent — skipped: no tracking. Add one first."; with no reason and no hint it ends
                // at "was not sent.".
                if (skipped.length() > 0) why.append(" — skipped: ").append(skipped);
                else if (err.length() > 0) why.append(" — ").append(err);
                why.append(".");
                if (hint.length() > 0) why.append(" ").append(hint);
                ui.longToast(why.toString());
            }
        });
    }
}
