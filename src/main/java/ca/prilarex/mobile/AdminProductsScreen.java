/*
 * Builds the admin product views: a server-paged search list and a single-product edit form,
 * chosen in build by whether the route carries a product id. The search keeps its query and filter
 * in a Search holder. Each submit or chip pick detaches the current list panel and renders again,
 * so the page fetch reads the latest query and filter into the request path. Tapping a row
 * navigates to the product's detail route, which fetches the record and then lets fillDetail swap
 * the form in for the loading panel. Save checks the price, sends a PATCH with visible and
 * discontinued set as opposites, and on success navigates to the same route to reload.
 */
package ca.prilarex.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.net.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin: the storefront price book.
 *
 * <p>There are two doors into this screen. The search arrives with an
 * empty route — {@code /admin/products} — and finds one. The edit
 * arrives carrying an id — {@code /admin/products/{id}} — and opens
 * that one. Both resolve in {@link #build}.
 *
 * <h3>What can be changed</h3>
 *
 * <p>The edit offers a single price field and a single visibility
 * choice. Visibility is saved as both {@code visible} and
 * {@code discontinued}: hide is discontinue, show is un-discontinue.
 *
 * <h3>Paging</h3>
 *
 * <p>The list is paged from the server through the shared
 * {@link AdminUi#listPanel}. The search box and the filter chips change
 * the server query rather than filtering the page in hand, so matches
 * on later pages are not hidden.
 */
public final class AdminProductsScreen {

    /**
     * The class holds only static members, so the constructor is private and no instance is ever
     * created.
     */
    private AdminProductsScreen() { }

    /**
     * Serves three requests: the paged list with a query string appended, the single-product read
     * with "/" and the encoded id appended, and the PATCH, which carries the id in its body
     * instead.
     */
    private static final String LIST_PATH = "/api/app/admin/products";
    /**
     * Passed to the list panel as its page size and quoted in the intro text; fetch builds its
     * request from the limit the panel hands it, not from this constant directly.
     */
    private static final int PAGE_SIZE = 25;

    /** Filter chips as {value, label}; an empty value means no filter. */
    private static final String[][] FILTERS = {
            {"", "All"},
            {"flagged", "Flagged"},
            {"unpriced", "No price"},
            {"hidden", "Hidden"},
    };

    /** Storefront visibility choices, saved as {@code visible} and {@code discontinued}. */
    private static final String[][] VISIBILITY = {
            {"visible", "Live on the storefront"},
            {"hidden", "Hidden / discontinued"},
    };

    /** Search screen — the route that names no product. */
    private static final class Search {
        /**
         * Needed for the API client and as the context for views built in the rows.
         */
        MainActivity host;
        AdminUi ui;
        LinearLayout root;
        /**
         * The panel currently on screen, kept so the next render can detach it before building a
         * replacement.
         */
        AdminUi.ListPanel<JSONObject> list;
        /**
         * Trimmed search text; the submit handler maps null to "", so the length checks in fetch
         * and emptyCopy never see null.
         */
        String query = "";
        /**
         * The chosen chip value, where "" stands for All and adds no filter parameter.
         */
        String filter = "";
    }

    /** The pending edit: the price text and the chosen visibility. */
    private static final class Edit {
        /**
         * Set by fillDetail; saveProduct treats a null field the same as empty text, which leaves
         * the price out of the request.
         */
        EditText price;
        /**
         * A one-element array so the picker's callback can write the choice through a final
         * reference; fillDetail overwrites the default with the product's current state.
         */
        final String[] visibility = { "visible" };
    }

    /**
     * Build the search screen. A route that names a product is handled
     * by {@link #buildDetail}, so a link like
     * {@code /admin/products/0e5f…} opens that item and not the list.
     */
    public static View build(MainActivity host, AdminUi ui) {
        // Delegates with an empty id, which the three-argument build always routes to the search.
        return build(host, ui, "");
    }

    /**
     * Null and whitespace-only ids both count as empty and open the search; an id such as "  abc "
     * is trimmed to "abc" and opens that product.
     */
    public static View build(MainActivity host, AdminUi ui, String productId) {
        String id = productId == null ? "" : productId.trim();
        if (id.length() > 0) return buildDetail(host, ui, id);
        return buildSearch(host, ui);
    }

    // --- Search ------------------------------------------------------------

    private static View buildSearch(MainActivity host, AdminUi ui) {
        // One state holder per screen; later renders reuse the same root, so the content is
        // replaced in place rather than returning a new view.
        Search state = new Search();
        state.host = host;
        state.ui = ui;
        state.root = ui.vertical();
        renderSearch(state);
        return state.root;
    }

    /**
     * Called once from buildSearch and again from every search submit and chip pick; each call
     * rebuilds the whole screen from the state holder.
     */
    private static void renderSearch(final Search state) {
        final MainActivity host = state.host;
        final AdminUi ui = state.ui;
        final LinearLayout root = state.root;

        // The previous panel is detached and dropped before the views are cleared, so only one
        // panel is tied to this state at a time and the new one starts loading from scratch.
        if (state.list != null) {
            state.list.detach();
            state.list = null;
        }
        // Everything below is rebuilt from state, so the search row is seeded with state.query and
        // the chips with state.filter.
        root.removeAllViews();

        root.addView(ui.text("Products", AdminUi.COLOR_INK, 26, Typeface.BOLD));
        root.addView(ui.space(6));
        root.addView(ui.text(
                "The live catalog runs to about 119,000 products, so this list is paged from "
                        + "the server " + PAGE_SIZE + " at a time. Search or filter to find something "
                        + "rather than scrolling for it.",
                AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        root.addView(ui.space(10));

        // Submitting a search rebuilds the list from the first page.
        root.addView(ui.searchRow("Search name, SKU, brand or slug", state.query,
                new AdminUi.OnSubmit() {
                    @Override
                    public void onSubmit(String value) {
                        // Null becomes "", and the text is trimmed before it is stored and sent.
                        state.query = value == null ? "" : value.trim();
                        renderSearch(state);
                    }
                }));
        root.addView(ui.space(10));

        root.addView(ui.filterChips(FILTERS, state.filter, new AdminUi.OnPick() {
            @Override
            public void onPick(String value, String label) {
                // Picking All yields "", which drops the filter parameter from the next request.
                state.filter = value == null ? "" : value;
                renderSearch(state);
            }
        }));
        root.addView(ui.space(10));

        // The explanatory notice is shown only under the Flagged chip.
        if ("flagged".equals(state.filter)) {
            root.addView(notice(ui, "Flagged items",
                    "Products the importer could not reconcile — a missing price, a broken image, "
                            + "a supplier SKU that no longer resolves. Open one to fix it or hide it "
                            + "until the feed is corrected."));
            root.addView(ui.space(10));
        }

        // The empty message is computed at render time; since every query or filter change renders
        // again, it always matches the current search.
        AdminUi.ListPanel<JSONObject> panel = ui.listPanel(AdminUi.list()
                .pageSize(PAGE_SIZE)
                .noun("product")
                .loading("Loading products...")
                .empty(emptyCopy(state))
                .error("We could not load the catalog just now.")
                .moreError("We could not load more of the catalog just now.")
                .more("Show more products", "Loading more products..."),
                new AdminUi.PageSource<JSONObject>() {
                    @Override
                    public void fetch(int limit, int offset,
                                      AdminUi.PageCallback<JSONObject> callback) {
                        // The query and the filter go to the server,
                        // which has the whole catalog to search.
                        StringBuilder path = new StringBuilder(LIST_PATH)
                                .append("?limit=").append(limit)
                                .append("&offset=").append(offset);
                        // Example: query "oak shelf", filter "unpriced", limit 25, offset 25 gives
                        // ?limit=25&offset=25&q=oak+shelf&filter=unpriced, since URLEncoder writes
                        // a space as "+".
                        if (state.query.length() > 0) {
                            path.append("&q=").append(encode(state.query));
                        }
                        if (state.filter.length() > 0) {
                            path.append("&filter=").append(encode(state.filter));
                        }
                        AccountApi.get(host).adminGet(path.toString(),
                                new AccountApi.Callback<JSONObject>() {
                                    @Override
                                    public void onResult(JSONObject envelope, Exception error) {
                                        // A null envelope is a failure; the error is handed on
                                        // with no rows and a total of zero.
                                        if (envelope == null) {
                                            callback.onPage(null, 0, false, error);
                                            return;
                                        }
                                        // Rows are read from the envelope's items array, falling
                                        // back to products, and are passed on with total and
                                        // hasMore and no error.
                                        List<JSONObject> rows =
                                                AdminUi.firstObjects(envelope, "items", "products");
                                        callback.onPage(rows, AdminUi.i(envelope, "total"),
                                                AdminUi.bool(envelope, "hasMore"), null);
                                    }
                                });
                    }
                },
                new AdminUi.RowBinder<JSONObject>() {
                    @Override
                    public View bind(JSONObject product, int position) {
                        return productRow(host, ui, product);
                    }
                });
        // Stored so the next render can detach this panel.
        state.list = panel;
        root.addView(panel.view());
        root.addView(ui.space(12));
        root.addView(backButton(ui, "Back to back office", "/admin"));

        // Loading starts only after the panel's view has been added to the screen.
        panel.load();
    }

    /**
     * Separates "nothing matches" from "nothing imported": any query or filter text picks the
     * first message.
     */
    private static String emptyCopy(Search state) {
        if (state.query.length() > 0 || state.filter.length() > 0) {
            return "No products match this search and filter.";
        }
        return "The catalog is empty — no products have been imported yet.";
    }

    /**
     * One product row. The whole row opens the product.
     */
    private static View productRow(final MainActivity host, final AdminUi ui,
                                   final JSONObject product) {
        // The reference for navigation is looked up as id, then sku, then slug; an empty result
        // means the row cannot be opened.
        final String id = AdminUi.first(product, "id", "sku", "slug");

        LinearLayout row = ui.row();

        // Thumbnail on the left; without an image the sand square stays empty.
        FrameLayout thumb = new FrameLayout(host);
        // The rounded sand background is what remains visible when there is no image or it has not
        // loaded yet.
        thumb.setBackground(ui.round(AdminUi.COLOR_SAND_2, ui.dp(8)));
        String image = AdminUi.first(product, "imageUrl", "image", "thumbnail");
        if (image.length() > 0) {
            ImageView photo = new ImageView(host);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(photo, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // The loader is given the application context rather than the activity.
            ImageLoader.get(host.getApplicationContext()).loadThumb(image, photo);
        }
        LinearLayout.LayoutParams thumbParams =
                new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44));
        thumbParams.setMargins(0, 0, ui.dp(10), 0);
        row.addView(thumb, thumbParams);

        LinearLayout labels = ui.vertical();
        TextView name = ui.text(nameOf(product), AdminUi.COLOR_INK, 14, Typeface.BOLD);
        name.setMaxLines(2);
        labels.addView(name);
        // joinMeta skips empty parts, so a product with only a SKU shows just the SKU.
        String sub = joinMeta(AdminUi.str(product, "brand"),
                AdminUi.first(product, "sku", "slug"),
                AdminUi.str(product, "category"));
        if (sub.length() > 0) {
            labels.addView(ui.text(sub, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
        labels.addView(priceLine(ui, product));
        row.addView(labels, ui.weight());

        row.addView(stateChip(ui, product));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with no reference shows a toast instead of navigating.
                if (id.length() == 0) {
                    ui.toast("That row has no product reference to open.");
                    return;
                }
                // The id goes into the route as it is; buildDetail encodes it when it builds the
                // API path.
                ui.navigate("/admin/products/" + id);
            }
        });
        return row;
    }

    private static TextView priceLine(AdminUi ui, JSONObject product) {
        // The price is read from price, falling back to salePrice.
        double price = AdminUi.firstDbl(product, "price", "salePrice");
        // Any value not above zero is treated as unpriced.
        if (price > 0) {
            return ui.text(ui.money(price) + priceUnit(product),
                    AdminUi.COLOR_BRAND_DARK, 12, Typeface.BOLD);
        }
        // An unpriced product is called out instead of showing $0.00.
        return ui.text("No price", AdminUi.COLOR_WARN, 12, Typeface.BOLD);
    }

    private static View stateChip(AdminUi ui, JSONObject product) {
        // Precedence is Flagged, then Hidden, then Live, so a flagged hidden product shows
        // Flagged.
        if (AdminUi.bool(product, "flagged")) {
            return ui.chip("Flagged", AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN);
        }
        if (!visible(product)) {
            return ui.chip("Hidden", AdminUi.COLOR_SAND_2, AdminUi.COLOR_MUTED);
        }
        return ui.chip("Live", AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS);
    }

    // --- Edit --------------------------------------------------------------

    private static View buildDetail(final MainActivity host, final AdminUi ui,
                                    final String productId) {
        // The token captured here is checked in each later callback before any view is touched.
        final LinearLayout root = ui.vertical();
        final int routeToken = ui.routeToken();

        // The product is read first; the edit form replaces the loading
        // panel inside `mount` once it arrives.
        root.addView(ui.text("Product", AdminUi.COLOR_INK, 26, Typeface.BOLD));
        root.addView(ui.space(10));

        final LinearLayout mount = ui.vertical();
        LinearLayout loading = ui.panel();
        loading.addView(ui.text("Loading this product...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        mount.addView(loading);
        root.addView(mount);
        root.addView(ui.space(12));
        root.addView(backButton(ui, "Back to products", "/admin/products"));

        AccountApi.get(host).adminGet(
                LIST_PATH + "/" + encodeSegment(productId),
                new AccountApi.Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject product, Exception error) {
                        // If the route check fails the result is dropped; otherwise the loading
                        // panel is cleared whether the read failed or succeeded.
                        if (!ui.routeStillMounted(routeToken)) return;
                        mount.removeAllViews();
                        // A null product shows the message from notAdminText, with the generic
                        // line as its fallback.
                        if (product == null) {
                            LinearLayout failed = ui.panel();
                            failed.addView(ui.text(ui.notAdminText(error,
                                            "We could not load that product just now."),
                                    AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
                            mount.addView(failed);
                            return;
                        }
                        // The mount is passed as the form's root, so the form fills the area the
                        // loading panel held.
                        fillDetail(host, ui, routeToken, mount, productId, product);
                    }
                });
        return root;
    }

    private static void fillDetail(final MainActivity host, final AdminUi ui,
                                   final int routeToken, final LinearLayout root,
                                   final String productId, final JSONObject product) {
        final Edit edit = new Edit();
        // The picker's initial choice mirrors the product's current visibility as worked out by
        // visible().
        edit.visibility[0] = visible(product) ? "visible" : "hidden";

        // The form starts from the product's current price and visibility.
        root.addView(identityCard(host, ui, product));
        root.addView(ui.space(10));

        if (AdminUi.bool(product, "flagged")) {
            // The reason is read from three alternative keys; if all are empty the generic
            // guidance is shown.
            String reason = AdminUi.first(product, "flagReason", "flaggedReason", "flag_reason");
            root.addView(notice(ui, "Flagged by the importer",
                    reason.length() > 0
                            ? reason
                            : "This product failed a catalog check. Fix the price below, "
                            + "or leave it hidden until the supplier feed is corrected."));
            root.addView(ui.space(10));
        }

        // --- Price ------------------------------------------------------
        // Held as text until Save parses it.
        root.addView(ui.sectionLabel("Price"));
        root.addView(ui.space(6));
        // Example: a price of 3.5 pre-fills "3.50" with a US decimal point; zero or less leaves
        // the field blank and shows the warning line.
        double current = AdminUi.firstDbl(product, "price", "salePrice");
        edit.price = ui.numberInput("Price",
                current > 0 ? String.format(Locale.US, "%.2f", current) : "");
        root.addView(edit.price);
        root.addView(ui.space(4));
        root.addView(ui.text(
                current > 0
                        ? "Currently " + ui.money(current) + priceUnit(product)
                        : "This product has no price and cannot be sold until it gets one.",
                current > 0 ? AdminUi.COLOR_MUTED : AdminUi.COLOR_WARN, 12, Typeface.BOLD));
        root.addView(ui.space(12));

        // --- Visibility -------------------------------------------------
        root.addView(ui.sectionLabel("Availability"));
        root.addView(ui.space(6));
        // The picker writes its choice into edit.visibility, which saveProduct reads at Save time.
        root.addView(picker(ui, "Storefront availability", VISIBILITY, edit.visibility));
        root.addView(ui.space(6));
        root.addView(ui.text(
                "Hidden takes the product off search and category pages. The catalog treats "
                        + "hidden and discontinued as the same state, so this one control sets both.",
                AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        root.addView(ui.space(12));

        final Button save = ui.primaryButton("Save product changes");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is passed along so saveProduct can disable and relabel it while the
                // request runs.
                saveProduct(host, ui, routeToken, save, edit, productId);
            }
        });
        root.addView(save);

        // The "Last changed" line is added only when stamp produces text.
        String updated = stamp(product, "updatedAt", "updatedAtMs");
        if (updated.length() > 0) {
            root.addView(ui.space(8));
            root.addView(ui.text("Last changed " + updated,
                    AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
    }

    /**
     * Read-only identity: the image, the name, the SKU and the current
     * state.
     */
    private static View identityCard(MainActivity host, AdminUi ui, JSONObject product) {
        // Mirrors productRow with a larger 76dp thumbnail and a three-line name, then adds
        // collection and supplier rows only when present.
        LinearLayout card = ui.panel();
        LinearLayout head = ui.row();

        FrameLayout thumb = new FrameLayout(host);
        thumb.setBackground(ui.round(AdminUi.COLOR_SAND_2, ui.dp(12)));
        String image = AdminUi.first(product, "imageUrl", "image", "thumbnail");
        if (image.length() > 0) {
            ImageView photo = new ImageView(host);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(photo, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            ImageLoader.get(host.getApplicationContext()).loadThumb(image, photo);
        }
        LinearLayout.LayoutParams thumbParams =
                new LinearLayout.LayoutParams(ui.dp(76), ui.dp(76));
        thumbParams.setMargins(0, 0, ui.dp(12), 0);
        head.addView(thumb, thumbParams);

        LinearLayout labels = ui.vertical();
        TextView name = ui.text(nameOf(product), AdminUi.COLOR_INK, 19, Typeface.BOLD);
        name.setMaxLines(3);
        labels.addView(name);
        String sub = joinMeta(AdminUi.str(product, "brand"),
                AdminUi.first(product, "sku", "slug"),
                AdminUi.str(product, "category"));
        if (sub.length() > 0) {
            labels.addView(ui.text(sub, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
        }
        head.addView(labels, ui.weight());
        head.addView(stateChip(ui, product));
        card.addView(head);

        // The collection and the supplier, when the product has them.
        String collection = AdminUi.first(product, "collection", "series");
        if (collection.length() > 0) {
            card.addView(ui.labelledRow("Collection", collection));
        }
        String supplier = AdminUi.first(product, "supplier", "supplierName");
        if (supplier.length() > 0) {
            card.addView(ui.labelledRow("Supplier", supplier));
        }
        return card;
    }

    /** Segmented picker over {value,label} pairs, holding into {@code cell}. */
    private static View picker(AdminUi ui, final String caption, final String[][] options,
                               final String[] cell) {
        // The holder stays the stable container; paintPicker replaces its contents on every pick.
        final LinearLayout holder = ui.vertical();
        paintPicker(ui, holder, caption, options, cell);
        return holder;
    }

    /**
     * Each pick stores the value in cell[0] and then repaints, so the segmented control is rebuilt
     * showing the new selection.
     */
    private static void paintPicker(final AdminUi ui, final LinearLayout holder,
                                    final String caption, final String[][] options,
                                    final String[] cell) {
        holder.removeAllViews();
        View segmented = ui.segmented(caption, options, cell[0], new AdminUi.OnPick() {
            @Override
            public void onPick(String value, String label) {
                cell[0] = value;
                paintPicker(ui, holder, caption, options, cell);
            }
        });
        holder.addView(segmented);
    }

    private static void saveProduct(final MainActivity host, final AdminUi ui,
                                    final int routeToken, final Button save,
                                    final Edit edit, final String productId) {
        // A tap after the route has changed does nothing.
        if (!ui.routeStillMounted(routeToken)) return;

        // Validate before the button is disabled, so a bad price comes
        // back as guidance rather than as a failed request.
        String raw = edit.price == null ? "" : edit.price.getText().toString().trim();
        // Null means "leave the price alone": an empty field sends no price key. Example: "3.49"
        // sends 3.49, "abc" and "-1" stop with a toast.
        Double price = null;
        if (raw.length() > 0) {
            try {
                price = Double.parseDouble(raw);
            } catch (NumberFormatException badPrice) {
                ui.toast("Enter the price as a number, for example 3.49.");
                return;
            }
            // Only negatives are refused; zero passes and is sent.
            if (price < 0) {
                ui.toast("A price cannot be negative.");
                return;
            }
        }

        // Only the exact value "visible" counts as shown; anything else saves as hidden.
        final boolean visible = "visible".equals(edit.visibility[0]);
        JSONObject body = new JSONObject();
        try {
            // The id is in the body because the PATCH goes to the collection path, not to the
            // product's own path.
            body.put("id", productId);
            if (price != null) body.put("price", price.doubleValue());
            // Visibility is sent as both visible and discontinued.
            body.put("visible", visible);
            // discontinued is always the opposite of visible, which keeps the two fields in step.
            body.put("discontinued", !visible);
        } catch (JSONException e) {
            ui.toast("That change could not be sent. Try again.");
            return;
        }

        // The button is disabled only after checks pass, so repeated taps cannot send a second
        // request while one is pending.
        save.setEnabled(false);
        save.setText("Saving...");

        AccountApi.get(host).adminSend("PATCH", LIST_PATH, body,
                new AccountApi.Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject envelope, Exception error) {
                        // If the route has changed, the response is ignored and the button is not
                        // restored.
                        if (!ui.routeStillMounted(routeToken)) return;

                        // The button is restored on both success and failure before the outcome is
                        // shown.
                        save.setEnabled(true);
                        save.setText("Save product changes");

                        if (envelope == null) {
                            // Failures use a long toast with the text from errorText, falling back
                            // to the generic line.
                            ui.longToast(ui.errorText(error, "That change did not save. Try again."));
                            return;
                        }
                        ui.toast("Product updated.");
                        // Re-open the record so the figures on screen
                        // are the saved ones.
                        ui.navigate("/admin/products/" + productId);
                    }
                });
    }

    // --- Shared fragments --------------------------------------------------

    private static View notice(AdminUi ui, String title, String body) {
        // A warning-toned panel shared by the flagged filter notice and the flagged product
        // notice.
        LinearLayout panel = ui.panel(AdminUi.COLOR_WARN_SOFT, Color.rgb(0xF0, 0xD8, 0xA8));
        panel.addView(ui.text(title, AdminUi.COLOR_WARN, 15, Typeface.BOLD));
        panel.addView(ui.space(4));
        panel.addView(ui.text(body, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
        return panel;
    }

    /**
     * An outline button that navigates to a fixed route when tapped.
     */
    private static Button backButton(final AdminUi ui, String label, final String route) {
        Button button = ui.outlineButton(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ui.navigate(route);
            }
        });
        return button;
    }

    // --- Field resolution --------------------------------------------------

    private static String nameOf(JSONObject product) {
        // The name falls back through title, sku and slug, and then to a fixed label so a row is
        // never blank.
        String name = AdminUi.first(product, "name", "title", "sku", "slug");
        return name.length() > 0 ? name : "Untitled product";
    }

    /**
     * Example: a unit of "kg" adds " / kg" after the money text; no unit adds nothing.
     */
    private static String priceUnit(JSONObject product) {
        String unit = AdminUi.first(product, "priceUnit", "unit");
        return unit.length() > 0 ? " / " + unit : "";
    }

    /**
     * A null product counts as visible. A present, non-null visible key decides alone; otherwise
     * either hidden or discontinued makes it hidden, so {discontinued: true} gives false.
     */
    private static boolean visible(JSONObject product) {
        if (product == null) return true;
        if (product.has("visible") && !product.isNull("visible")) {
            return AdminUi.bool(product, "visible");
        }
        return !AdminUi.bool(product, "hidden") && !AdminUi.bool(product, "discontinued");
    }

    /** Join present parts only, so a missing brand leaves no stray separator. */
    private static String joinMeta(String... parts) {
        // Example: ("", "SKU1", "Chairs") gives "SKU1  ·  Chairs", with the separator only between
        // present parts.
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.length() == 0) continue;
            if (out.length() > 0) out.append("  \u00b7  ");
            out.append(part);
        }
        return out.toString();
    }

    /** ISO text first, epoch-ms as the fallback. */
    private static String stamp(JSONObject product, String isoKey, String epochKey) {
        // Text produced from the ISO field wins; the epoch field is consulted only when that text
        // is empty.
        String text = AdminUi.dateTimeText(AdminUi.str(product, isoKey));
        if (text.length() > 0) return text;
        long epoch = AdminUi.lng(product, epochKey);
        // Zero or negative epochs give "", which suppresses the "Last changed" line.
        if (epoch <= 0) return "";
        // A new formatter is created on every call and uses the device's default time zone with US
        // month names.
        return new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US).format(new Date(epoch));
    }

    /**
     * Form-encode a query value.
     */
    private static String encode(String value) {
        try {
            // Form encoding trims the value first, writes spaces as "+" and escapes "&" and "=",
            // so a query cannot break the parameter list.
            return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
        } catch (UnsupportedEncodingException utf8AlwaysExists) {
            return "";
        }
    }

    /** Encode a single URL-path segment in UTF-8 (spaces as %20, not +). */
    private static String encodeSegment(String value) {
        // Example: "a b/é" becomes "a%20b%2F%C3%A9"; only unreserved letters, digits and "-._~"
        // pass through, so a "/" cannot add a path level.
        String source = value == null ? "" : value.trim();
        StringBuilder out = new StringBuilder(source.length() + 8);
        for (int index = 0; index < source.length(); index++) {
            char c = source.charAt(index);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append(c);
            } else {
                // Each other char is written as its UTF-8 bytes; masking with 0xFF makes a byte
                // such as 0xC3 print as "C3" rather than a negative number.
                for (byte utf8Byte : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%').append(String.format(Locale.US, "%02X", utf8Byte & 0xFF));
                }
            }
        }
        return out.toString();
    }
}
