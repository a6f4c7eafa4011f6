/*
 * Builds the admin quote list and the quote detail editor as plain Android views, with every
 * request going through host.api(). Both screens take a route token from ui first, and each
 * callback returns early when ui.routeStillMounted says that token is gone. Filter and edit
 * choices live on the MainActivity host, in adminQuoteStatusFilter and adminQuoteEditStatus,
 * rather than in local state. Tapping a list row, or passing a matching open id to build, reaches
 * buildDetail through host.openAdminQuoteDetail. A successful save navigates back to
 * "/admin/quotes".
 */
package ca.prilarex.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.QuoteItem;
import ca.prilarex.mobile.account.QuoteList;

import java.util.Locale;

public final class AdminQuotesScreen {

    /**
     * Each pair is {value, chip label}. The value is stored on the host and sent to adminQuotes
     * unchanged, so picking All sends an empty status string.
     */
    static final String[][] STATUSES = {
            {"", "All"},
            {"new", "New"},
            {"contacted", "Contacted"},
            {"quoted", "Quoted"},
            {"won", "Won"},
            {"lost", "Lost"}
    };
    /**
     * These are the same pairs without the empty entry. buildDetail looks up this array by child
     * position in the status rail, so its order must match the order in which the buttons are
     * added.
     */
    static final String[][] EDITABLE_STATUSES = {
            {"new", "New"},
            {"contacted", "Contacted"},
            {"quoted", "Quoted"},
            {"won", "Won"},
            {"lost", "Lost"}
    };

    private AdminQuotesScreen() {
    }

    /**
     * The root is returned at once, holding a loading panel. The callback later replaces that
     * panel's content with rows, an empty message or an error message.
     */
    public static View build(final MainActivity host, final AdminUi ui, final String openId) {
        // A null id becomes an empty string, so the length check in the callback skips
        // auto-opening.
        final String openQuoteId = openId == null ? "" : openId.trim();
        // The token is taken before the request so the callback can tell whether this screen is
        // still the mounted route.
        final int screenToken = ui.routeToken();
        final LinearLayout root = ui.vertical();
        // The chip's value is saved on the host before navigating, because build reads
        // host.adminQuoteStatusFilter both to mark the chosen chip and to query.
        root.addView(ui.filterChips(STATUSES, host.adminQuoteStatusFilter, new AdminUi.OnPick() {
            @Override public void onPick(String value, String label) {
                host.adminQuoteStatusFilter = value;
                host.navigate("/admin/quotes");
            }
        }));
        root.addView(ui.space(10));
        final LinearLayout box = ui.panel();
        box.addView(ui.text("Loading quotes...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        root.addView(box);
        // Only the first page is fetched (limit PAGE_SIZE, offset 0). An openId that matches a
        // quote beyond that page opens nothing.
        host.api().adminQuotes(host.adminQuoteStatusFilter, AdminUi.PAGE_SIZE, 0, new AccountApi.Callback<QuoteList>() {
            @Override public void onResult(QuoteList data, Exception error) {
                // Once the route has changed, the views captured here are stale, so the result is
                // dropped.
                if (!ui.routeStillMounted(screenToken)) return;
                box.removeAllViews();
                // Null data is treated as a failure. notAdminText receives the error plus the
                // fallback sentence.
                if (data == null) {
                    box.addView(ui.text(ui.notAdminText(error, "We could not load the quotes queue just now."), AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                    return;
                }
                if (data.quotes.isEmpty()) {
                    box.addView(ui.text("No open quotes.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                    return;
                }
                // All rows are added before any auto-open, so the list is already filled behind
                // the detail.
                for (QuoteItem quote : data.quotes) {
                    box.addView(quoteRow(host, ui, quote));
                }
                // The break stops the loop at the first quote whose id equals the trimmed openId.
                if (openQuoteId.length() > 0) {
                    for (QuoteItem quote : data.quotes) {
                        if (quote != null && openQuoteId.equals(quote.id)) {
                            host.openAdminQuoteDetail(quote);
                            break;
                        }
                    }
                }
            }
        });
        return root;
    }

    /**
     * Builds one tappable row from a quote. Its string fields are read with length(), so they must
     * be non-null. When productName is empty the title falls back to "Quote " plus the id.
     */
    static View quoteRow(final MainActivity host, final AdminUi ui, final QuoteItem quote) {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(9), 0, ui.dp(9));
        LinearLayout labels = ui.vertical();
        labels.addView(ui.text(quote.productName.length() > 0 ? quote.productName : "Quote " + quote.id,
                AdminUi.COLOR_INK, 14, Typeface.BOLD));
        // For quantity 3 and a positive total the line reads date, then "  ·  qty 3", then "  ·  "
        // and the formatted total. A zero or negative quantity or total leaves that part out.
        StringBuilder detail = new StringBuilder();
        detail.append(quote.createdAtDisplay());
        if (quote.quantity > 0) detail.append("  ·  qty ").append(quote.quantity);
        if (quote.quotedTotal > 0) detail.append("  ·  ").append(quote.quotedTotalDisplay());
        labels.addView(ui.text(detail.toString(), AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        // With both name and email present this shows "Name  ·  email". With only an email it
        // shows just the email.
        if (quote.email.length() > 0 || quote.customerName.length() > 0) {
            labels.addView(ui.text((quote.customerName.length() > 0 ? quote.customerName + "  ·  " : "") + quote.email,
                    AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
        if (quote.notes.length() > 0) labels.addView(ui.text("Note · " + quote.notes, AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        row.addView(labels, ui.weight());
        row.addView(ui.statusPill(quote.status, quote.statusText()));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                host.openAdminQuoteDetail(quote);
            }
        });
        return row;
    }

    /**
     * Builds the editor synchronously. The chosen status is kept on the host, and the total and
     * notes fields are read only when Save is tapped.
     */
    public static View buildDetail(final MainActivity host, final AdminUi ui, final QuoteItem quote) {
        final int screenToken = ui.routeToken();
        final LinearLayout root = ui.vertical();
        final LinearLayout info = ui.panel();
        LinearLayout head = ui.row();
        head.setPadding(0, 0, 0, 0);
        LinearLayout headLabels = ui.vertical();
        headLabels.addView(ui.text(quote.customerName.length() > 0 ? quote.customerName : "Quote " + quote.id,
                AdminUi.COLOR_INK, 18, Typeface.BOLD));
        headLabels.addView(ui.text(quote.createdAtDisplay(), AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
        head.addView(headLabels, ui.weight());
        head.addView(ui.statusPill(quote.status, quote.statusText()));
        info.addView(head);
        info.addView(ui.space(8));
        if (quote.email.length() > 0) info.addView(ui.labelledRow("Email", quote.email));
        if (quote.phone.length() > 0) info.addView(ui.labelledRow("Phone", quote.phone));
        if (quote.company.length() > 0) info.addView(ui.labelledRow("Company", quote.company));
        if (quote.productName.length() > 0) info.addView(ui.labelledRow("Product", quote.productName));
        if (quote.quantity > 0) info.addView(ui.labelledRow("Quantity", String.format(Locale.US, "%d", quote.quantity)));
        info.addView(ui.labelledRow("Quoted total", quote.quotedTotalDisplay()));
        if (quote.message.length() > 0) {
            info.addView(ui.space(8));
            info.addView(ui.text("What they asked for", AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
            info.addView(ui.text(quote.message, AdminUi.COLOR_INK, 13, Typeface.NORMAL));
        }
        root.addView(info);
        root.addView(ui.space(10));
        if (quote.email.length() > 0) {
            Button email = ui.outlineButton("Email " + quote.email);
            email.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ui.openExternalUri("mailto:" + quote.email);
                }
            });
            root.addView(email);
            root.addView(ui.space(8));
        }
        if (quote.productSlug.length() > 0) {
            Button productButton = ui.outlineButton("Open the product page");
            productButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.navigate("/products/" + quote.productSlug);
                }
            });
            root.addView(productButton);
            root.addView(ui.space(8));
        }
        root.addView(ui.space(4));
        // Each detail build resets the edit status, and an empty status falls back to "new", so
        // exactly one pill starts selected.
        host.adminQuoteEditStatus = quote.status.length() > 0 ? quote.status : "new";
        root.addView(ui.sectionLabel("Change status"));
        root.addView(ui.space(8));
        final LinearLayout statusRail = ui.horizontal();
        for (final String[] option : EDITABLE_STATUSES) {
            // A pill starts highlighted when its value equals the host's current edit status.
            final Button optionButton = ui.pill(option[1], option[0].equals(host.adminQuoteEditStatus));
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.adminQuoteEditStatus = option[0];
                    // Every rail child is repainted, not just the tapped one, so the previous
                    // selection loses its highlight. Position i is used as an index into
                    // EDITABLE_STATUSES.
                    for (int i = 0; i < statusRail.getChildCount(); i++) {
                        View child = statusRail.getChildAt(i);
                        if (!(child instanceof Button)) continue;
                        Button chip = (Button) child;
                        // This relies on child i being the button built from EDITABLE_STATUSES[i].
                        boolean selected = EDITABLE_STATUSES[i][0].equals(host.adminQuoteEditStatus);
                        chip.setBackground(selected
                                ? ui.round(AdminUi.COLOR_BRAND, ui.dp(20))
                                : ui.strokeRound(Color.WHITE, AdminUi.COLOR_LINE, ui.dp(20)));
                        chip.setTextColor(selected ? Color.WHITE : AdminUi.COLOR_INK);
                    }
                }
            });
            statusRail.addView(optionButton, ui.railItem());
        }
        root.addView(ui.rail(statusRail));
        root.addView(ui.space(12));
        root.addView(ui.sectionLabel("Quoted total"));
        root.addView(ui.space(8));
        // Locale.US keeps a dot as the decimal mark whatever the device locale, so 1899.5 is
        // prefilled as "1899.50". A total of zero or less starts the field blank.
        final EditText totalInput = ui.numberInput("Quoted total, e.g. 1899.00",
                quote.quotedTotal > 0 ? String.format(Locale.US, "%.2f", quote.quotedTotal) : "");
        root.addView(totalInput);
        root.addView(ui.space(6));
        // An empty field is sent as an empty string, because the total is passed as trimmed text,
        // not parsed here.
        root.addView(ui.text("Leave it blank to clear the quoted total.", AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        root.addView(ui.space(12));
        root.addView(ui.sectionLabel("Internal notes"));
        root.addView(ui.space(8));
        final EditText notesInput = ui.multilineInput("Only the team sees this", quote.notes);
        root.addView(notesInput);
        root.addView(ui.space(12));
        final Button save = ui.primaryButton("Save quote changes");
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The button stays disabled while the request is pending, to block repeat submits.
                // It is re-enabled only if the route is still mounted when the result arrives.
                save.setEnabled(false);
                // The status comes from host state, while the notes and total come from the
                // trimmed input text at the moment of the tap.
                host.api().adminUpdateQuote(quote.id, host.adminQuoteEditStatus, notesInput.getText().toString().trim(),
                        totalInput.getText().toString().trim(), new AccountApi.Callback<Boolean>() {
                    @Override public void onResult(Boolean data, Exception error) {
                        if (!ui.routeStillMounted(screenToken)) return;
                        save.setEnabled(true);
                        // Success requires no error and a Boolean that is true. A null or false
                        // result takes the failure path and shows an error toast.
                        if (error == null && data != null && data) {
                            ui.toast("Quote updated.");
                            // After a successful save the list route is shown again, and it keeps
                            // the host's current status filter.
                            host.navigate("/admin/quotes");
                        } else {
                            ui.toast(ui.errorText(error, "That change did not save. Try again."));
                        }
                    }
                });
            }
        });
        root.addView(save);
        return root;
    }
}
