/*
 * Builds the staff customer screens as plain Android views inside one vertical root: a paged,
 * searchable queue, or a single customer's detail page, chosen by whether build gets a non-blank
 * id. Both paths share a small Customers state holding the root, the search text, the active list
 * panel and a generation counter. Each re-render or detail load bumps that counter, and async
 * callbacks compare against it (plus a route or page token), so replies that land after the screen
 * moved on are dropped. Every backend record passes through Customer.fromJson, which accepts
 * several key spellings, before rows, KPI tiles or the edit form are drawn. Saving compares the
 * form with the loaded record and writes only the fields that changed.
 */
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
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The staff view of the people who have bought from the shop.
 *   {@code /admin/customers}      the searchable customer queue
 *   {@code /admin/customers/:id}  detail: contact + shipping, commercial
 *                                 totals, order/quote/cart history and the
 *                                 account activity.
 *
 * Detail fetches {@code GET /api/app/admin/customers/:idOrEmail}. Contact
 * edits go back as a single {@code PATCH /api/app/admin/customers}, and a
 * success shows {@code "Customer updated."} as a toast and reopens the
 * customer.
 */
public final class AdminCustomersScreen {
  /**
   * One base path serves three requests: the paged list, the detail fetch (with an encoded id
   * segment appended) and the contact PATCH.
   */
  private static final String LIST_PATH = "/api/app/admin/customers";
  /**
   * Sent as the limit on every queue request, so each page asks for at most this many rows.
   */
  private static final int PAGE_SIZE = 20;

  /**
   * Per-screen mutable state shared by the queue, the detail page and the save callback; one
   * instance is created per build call and captured by every listener.
   */
  private static final class Customers {
    AdminUi ui;
    LinearLayout root;
    /**
     * Kept across re-renders so the search box is prefilled and the empty-state message can tell a
     * failed search from an empty shop.
     */
    String query = "";
    /**
     * Null while the detail page is showing; renderQueue detaches the old panel before replacing
     * it, so callbacks for an old panel fail the identity check in fetchQueuePage.
     */
    AdminUi.ListPanel<View> list;
    /**
     * Incremented by renderQueue and loadDetail; detail and save callbacks capture it and drop
     * their result if it has moved since.
     */
    int generation;
  }

  /** One customer record, normalised once so every field shape the backend
   *  hands over has somewhere to land. */
  private static final class Customer {
    String id = "";
    String email = "";
    String firstName = "";
    String lastName = "";
    String phone = "";
    String city = "";
    String province = "";
    String postalCode = "";
    String country = "";
    String status = "";
    String tags = "";
    int ordersCount;
    double totalSpent;
    double averageOrder;
    String lastOrderAtText = "";
    JSONObject shipping = new JSONObject();

    /**
     * Each field tries a camelCase key and then its snake_case or alternate spelling, and missing
     * keys fall through to the empty or zero defaults declared above.
     */
    static Customer fromJson(JSONObject row) {
      Customer customer = new Customer();
      customer.id = AdminUi.str(row, "id");
      customer.email = AdminUi.first(row, "email", "customerEmail");
      customer.firstName = AdminUi.first(row, "firstName", "first_name");
      customer.lastName = AdminUi.first(row, "lastName", "last_name");
      if (customer.firstName.length() == 0 && customer.lastName.length() == 0) {
        // Only a single display name came back; split it at the first space
        // so the two-field edit form has something to prefill from.
        String display = AdminUi.first(row, "name", "customerName");
        // Example: "Ada Lovelace King" gives first "Ada" and last "Lovelace King"; a name with no
        // space, or one starting with a space (index 0), lands whole in firstName.
        int space = display.indexOf(' ');
        if (space > 0) {
          customer.firstName = display.substring(0, space).trim();
          customer.lastName = display.substring(space + 1).trim();
        } else {
          customer.firstName = display;
        }
      }
      customer.phone = AdminUi.str(row, "phone");
      customer.city = AdminUi.str(row, "city");
      customer.province = AdminUi.str(row, "province");
      customer.postalCode = AdminUi.first(row, "postalCode", "postal_code");
      customer.country = AdminUi.str(row, "country");
      customer.status = AdminUi.str(row, "status");
      customer.tags = tagsText(row);
      customer.ordersCount = AdminUi.firstInt(row, "ordersCount", "orders_count");
      customer.totalSpent = AdminUi.firstDbl(row, "totalSpent", "total_spent");
      customer.averageOrder = AdminUi.firstDbl(row, "averageOrder", "averageOrderValue");
      // Fall back to total / orders-count when the backend sends no average.
      if (customer.averageOrder <= 0 && customer.ordersCount > 0) {
        customer.averageOrder = customer.totalSpent / customer.ordersCount;
      }
      // Keeps only the formatted text, so a record with neither key reads as an empty string and
      // the UI shows "None yet" or omits the "Last" fragment.
      customer.lastOrderAtText = when(row, "lastOrderAt", "lastOrderAtMs");
      customer.shipping = AdminUi.obj(row, "shipping");
      return customer;
    }

    /**
     * Falls back to the email when both name parts are blank, so callers comparing email with
     * fullName() can detect that fallback and avoid printing the email twice.
     */
    String fullName() {
      String name = (firstName + " " + lastName).trim();
      return name.length() > 0 ? name : email;
    }

    /**
     * The id is preferred for routes and saves; the email is the fallback, and an empty result
     * means the record cannot be opened or saved.
     */
    String identifier() {
      return id.length() > 0 ? id : email;
    }

    /**
     * Joins only the non-empty parts with the shared dot separator, so a customer with just a city
     * yields that city alone and one with none yields "".
     */
    String placeLine() {
      StringBuilder place = new StringBuilder();
      append(place, city);
      append(place, province);
      append(place, postalCode);
      return place.toString();
    }
  }

  /**
   * Only static entry points are used; no instance is ever made.
   */
  private AdminCustomersScreen() {
  }

  // ---------------------------------------------------------------- public
  // An empty customer id shows the queue; anything else opens that
  // customer's detail.
  public static View build(MainActivity activity, AdminUi ui) {
    // Delegates with an empty id, which always lands on the queue.
    return build(activity, ui, "");
  }

  public static View build(final MainActivity activity, final AdminUi ui, String customerId) {
    final Customers state = new Customers();
    state.ui = ui;
    state.root = ui.vertical();
    // Trimming first means a null or whitespace-only id also shows the queue instead of requesting
    // a blank detail path.
    String id = trim(customerId);
    if (id.length() > 0) {
      loadDetail(state, id);
    } else {
      renderQueue(state);
    }
    return state.root;
  }

  /**
   * Returns the tags either as the backend's own string or as a comma-joined array.
   */
  private static String tagsText(JSONObject row) {
    // When "tags" is an array the scalar read is skipped outright, so the array's JSON text never
    // shows up as a single tag.
    String scalar = row.optJSONArray("tags") != null ? "" : AdminUi.str(row, "tags");
    if (scalar.length() > 0) {
      return scalar;
    }
    JSONArray tags = AdminUi.arr(row, "tags");
    StringBuilder joined = new StringBuilder();
    // Null and blank entries are skipped: ["wholesale", null, " ", "net30"] becomes "wholesale,
    // net30".
    for (int i = 0; i < tags.length(); i++) {
      if (tags.isNull(i)) {
        continue;
      }
      String tag = trim(tags.optString(i, ""));
      if (tag.length() == 0) {
        continue;
      }
      if (joined.length() > 0) {
        joined.append(", ");
      }
      joined.append(tag);
    }
    return joined.toString();
  }

  // ------------------------------------------------------------------ queue

  private static void renderQueue(final Customers state) {
    final AdminUi ui = state.ui;
    final LinearLayout root = state.root;
    // Bumping the generation here invalidates any detail or save callback still in flight from
    // before this re-render.
    state.generation++;
    // Detaching the previous panel before dropping it lets its page tokens die, so late replies
    // cannot add rows to the new list.
    if (state.list != null) {
      state.list.detach();
      state.list = null;
    }
    // The whole screen is rebuilt on every search, which is how a new query resets paging back to
    // the first page.
    root.removeAllViews();
    root.addView(ui.text("Customers", AdminUi.COLOR_INK, 26, Typeface.BOLD));
    root.addView(ui.space(6));
    root.addView(ui.text(
        "Everyone who has bought, quoted or signed in. Search by name, email or town.",
        AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
    root.addView(ui.space(10));
    root.addView(ui.searchRow("Search name, email or town", state.query, new AdminUi.OnSearch() {
      @Override
      public void onSearch(String query) {
        // The query is stored trimmed, so "  oak  " and "oak" send the same request and a blank
        // search clears the filter.
        state.query = trim(query);
        renderQueue(state);
      }
    }));
    root.addView(ui.space(10));
    // The panel calls back with an offset each time it needs another page; fetchQueuePage reads
    // the current query from state at that moment.
    state.list = ui.listPanel("Loading customers...", "customer", new AdminUi.PageLoader() {
      @Override
      public void loadPage(int offset) {
        fetchQueuePage(state, offset);
      }
    });
    root.addView(state.list.view());
    root.addView(ui.space(12));
    root.addView(backButton(ui, "Back to back office", "/admin"));
    // Loading starts only after the panel is attached, so the first page renders into a visible
    // view.
    state.list.load();
  }

  private static void fetchQueuePage(final Customers state, int offset) {
    final AdminUi ui = state.ui;
    // The panel is captured now so the callback can tell whether it is still the active one when
    // the reply arrives.
    final AdminUi.ListPanel<View> list = state.list;
    if (list == null) {
      return;
    }
    // The token ties this request to the panel's current page cycle; alive(token) later rejects
    // replies the panel no longer expects.
    final int token = list.beginPage();
    // Example: second page of a search for "st john" requests ...?limit=20&offset=20&q=st+john; a
    // negative offset is clamped to 0.
    StringBuilder path = new StringBuilder(LIST_PATH)
        .append("?limit=").append(PAGE_SIZE)
        .append("&offset=").append(Math.max(0, offset));
    if (state.query.length() > 0) {
      path.append("&q=").append(encode(state.query));
    }
    AccountApi.get(ui.activity()).adminGet(path.toString(), new AccountApi.Callback<JSONObject>() {
      @Override
      public void onResult(JSONObject envelope, Exception error) {
        // Either a new search replaced the panel or the page cycle moved on; in both cases this
        // reply is stale and is ignored.
        if (state.list != list || !list.alive(token)) {
          return;
        }
        if (envelope == null) {
          // A failure on the first page replaces the list with an error; a failure on a later page
          // keeps the rows already shown and only toasts.
          if (list.isEmpty()) {
            list.showError(AdminUi.isNotAdmin(error)
                ? "This account is not a Brightwood Supply staff account."
                : ui.errorText(error, "We could not load the customers just now."));
          } else {
            // Closes the page with the current row count and true as the second argument, keeping
            // the rows already shown instead of wiping them.
            list.endPage(list.rowCount(), true);
            ui.toast(ui.errorText(error, "We could not load more customers just now."));
          }
          return;
        }
        JSONArray records = AdminUi.arr(envelope, "items");
        // The empty state appears only when nothing was ever loaded; an empty later page just
        // falls through to endPage below.
        if (list.isEmpty() && records.length() == 0) {
          list.showEmpty("No customers here", state.query.length() > 0
              ? "Nothing matches that search."
              : "Customers appear here after their first order or sign-in.");
          return;
        }
        for (int i = 0; i < records.length(); i++) {
          JSONObject record = records.optJSONObject(i);
          // Non-object entries in "items" are skipped, so the row count can be smaller than the
          // array length.
          if (record != null) {
            list.addRow(customerRow(state, Customer.fromJson(record)));
          }
        }
        // The total is never reported below the rows on screen (a missing total reads as 0, so 20
        // rows report 20), and an empty page cannot claim more pages even if hasMore says so.
        list.endPage(Math.max(AdminUi.i(envelope, "total"), list.rowCount()),
            AdminUi.bool(envelope, "hasMore") && records.length() > 0);
      }
    });
  }

  private static View customerRow(final Customers state, final Customer customer) {
    final AdminUi ui = state.ui;
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, ui.dp(10), 0, ui.dp(10));
    LinearLayout text = ui.vertical();
    // fullName already falls back to email, so "Customer" appears only when both name and email
    // are missing.
    String name = customer.fullName().length() > 0 ? customer.fullName() : "Customer";
    text.addView(ui.text(name, AdminUi.COLOR_INK, 14, Typeface.BOLD));
    // Skipped when fullName fell back to the email, which would otherwise be printed on both
    // lines.
    if (customer.email.length() > 0 && !customer.email.equals(customer.fullName())) {
      text.addView(ui.text(customer.email, AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
    }
    StringBuilder detail = new StringBuilder();
    append(detail, customer.placeLine());
    // Example: Halifax, NS with 1 order reads "Halifax  ·  NS  ·  1 order"; zero orders still
    // shows "0 orders".
    append(detail, customer.ordersCount + (customer.ordersCount == 1 ? " order" : " orders"));
    if (customer.lastOrderAtText.length() > 0) {
      append(detail, "Last " + customer.lastOrderAtText);
    }
    text.addView(ui.text(detail.toString(), AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
    row.addView(text, ui.weight());
    // Customers with no recorded spend get no money chip at all rather than a zero amount.
    if (customer.totalSpent > 0) {
      row.addView(ui.chip(ui.moneyText(customer.totalSpent),
          AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS));
    }
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Navigation uses the raw identifier; percent-encoding happens only when loadDetail builds
        // the request path.
        String id = customer.identifier();
        if (id.length() == 0) {
          ui.toast("That customer has no reference to open.");
          return;
        }
        ui.navigate("/admin/customers/" + id);
      }
    });
    return row;
  }

  // ----------------------------------------------------------------- detail

  private static void loadDetail(final Customers state, String customerId) {
    final AdminUi ui = state.ui;
    // Both the route token and a freshly bumped generation are captured so the reply is dropped if
    // the user navigated away or the screen re-rendered meanwhile.
    final int route = ui.routeToken();
    final int generation = ++state.generation;
    final LinearLayout root = state.root;
    root.removeAllViews();
    root.addView(ui.text("Customer", AdminUi.COLOR_INK, 26, Typeface.BOLD));
    root.addView(ui.space(10));
    // Body is the only part replaced when the reply arrives; the title and back button stay in
    // place throughout.
    final LinearLayout body = ui.vertical();
    body.addView(ui.text("Loading this customer...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
    root.addView(body);
    root.addView(ui.space(12));
    root.addView(backButton(ui, "Back to customers", "/admin/customers"));

    // The id or email is encoded as one path segment, so an email's "@" or any "/" cannot change
    // which route is hit.
    String path = LIST_PATH + "/" + encodeSegment(customerId);
    AccountApi.get(ui.activity()).adminGet(path, new AccountApi.Callback<JSONObject>() {
      @Override
      public void onResult(JSONObject envelope, Exception error) {
        if (!ui.stillMounted(route) || generation != state.generation) {
          return;
        }
        body.removeAllViews();
        if (envelope == null) {
          body.addView(ui.text(AdminUi.isNotAdmin(error)
              ? "This account is not a Brightwood Supply staff account."
              : ui.errorText(error, "We could not open that customer just now."),
              AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
          return;
        }
        // The customer record is unwrapped, while the full envelope is still passed on because the
        // order, quote, cart and activity arrays are read from it.
        renderDetail(state, body, Customer.fromJson(unwrap(envelope)), envelope);
      }
    });
  }

  /**
   * Accepts three reply shapes: the record under "customer", under "item", or the envelope itself;
   * an empty object under a key counts as absent and falls through.
   */
  private static JSONObject unwrap(JSONObject envelope) {
    if (envelope == null) {
      return new JSONObject();
    }
    JSONObject item = AdminUi.obj(envelope, "customer");
    if (item.length() == 0) {
      item = AdminUi.obj(envelope, "item");
    }
    return item.length() > 0 ? item : envelope;
  }

  /**
   * Holds the editable inputs so saveContact can read what was typed and write errors into the
   * problem line.
   */
  private static final class Form {
    EditText firstName;
    EditText lastName;
    EditText phone;
    EditText city;
    EditText province;
    EditText postalCode;
    EditText country;
    TextView problem;
  }

  /**
   * Lets listBlock draw any history section while each caller supplies its own row layout.
   */
  private interface RowBuilder {
    View build(JSONObject record);
  }

  private static void renderDetail(final Customers state, final LinearLayout body,
      final Customer customer, JSONObject envelope) {
    final AdminUi ui = state.ui;

    LinearLayout header = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
    header.addView(ui.text(customer.fullName().length() > 0 ? customer.fullName() : "Customer",
        AdminUi.COLOR_INK, 20, Typeface.BOLD));
    if (customer.email.length() > 0) {
      header.addView(ui.text(customer.email, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
    }
    // Badges are collected in their own row and only attached to the header if at least one
    // exists, so a customer with no status or tags gets no empty gap.
    LinearLayout badges = ui.row();
    int badgeCount = 0;
    if (customer.status.length() > 0) {
      badges.addView(ui.chip(ui.prettyStatus(customer.status), AdminUi.COLOR_SAND_2, AdminUi.COLOR_INK));
      badgeCount++;
    }
    if (customer.tags.length() > 0) {
      // Spacing is inserted only between badges, never before the first one.
      if (badgeCount > 0) {
        badges.addView(ui.space(6));
      }
      badges.addView(ui.chip(customer.tags, AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK));
      badgeCount++;
    }
    if (badgeCount > 0) {
      header.addView(ui.space(6));
      header.addView(badges);
    }
    body.addView(header);
    body.addView(ui.space(12));

    body.addView(ui.kpiRow(
        ui.kpiTile("Orders", String.format(Locale.US, "%d", customer.ordersCount)),
        ui.kpiTile("Lifetime spend", ui.moneyText(customer.totalSpent))));
    body.addView(ui.space(8));
    body.addView(ui.kpiRow(
        ui.kpiTile("Average order", customer.averageOrder > 0 ? ui.moneyText(customer.averageOrder) : "—"),
        ui.kpiTile("Last order", customer.lastOrderAtText.length() > 0 ? customer.lastOrderAtText : "None yet")));
    body.addView(ui.space(12));

    // The panel is only attached if at least one address line had a value; a shipping object
    // holding only other keys produces no panel.
    if (customer.shipping.length() > 0) {
      LinearLayout ship = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
      ship.addView(ui.text("Shipping address on file", AdminUi.COLOR_INK, 18, Typeface.BOLD));
      ship.addView(ui.space(4));
      int rows = 0;
      // addInfo returns 1 for each line it draws, so rows counts the visible address lines.
      rows += addInfo(ui, ship, "Address",
          AdminUi.first(customer.shipping, "line1", "address_line", "addressLine", "address"));
      rows += addInfo(ui, ship, "City", AdminUi.str(customer.shipping, "city"));
      rows += addInfo(ui, ship, "Province", AdminUi.str(customer.shipping, "province"));
      rows += addInfo(ui, ship, "Postal code",
          AdminUi.first(customer.shipping, "postalCode", "postal_code"));
      rows += addInfo(ui, ship, "Country", AdminUi.str(customer.shipping, "country"));
      if (rows > 0) {
        ship.addView(ui.space(6));
        ship.addView(ui.text("Edited at checkout, not here.",
            AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
        body.addView(ship);
        body.addView(ui.space(12));
      }
    }

    // Each input is prefilled from the loaded record, and those same values are the baseline
    // putIfChanged compares against on save.
    final Form form = new Form();
    LinearLayout edit = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
    edit.addView(ui.text("Contact", AdminUi.COLOR_INK, 18, Typeface.BOLD));
    edit.addView(ui.space(6));
    edit.addView(ui.text("Email", AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
    edit.addView(ui.text(customer.email.length() > 0 ? customer.email : "Not on file",
        AdminUi.COLOR_INK, 14, Typeface.NORMAL));
    edit.addView(ui.text("The email is the account key — orders, sign-in codes and quotes "
            + "all hang off it, so it cannot be changed here.",
        AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
    edit.addView(ui.space(10));
    form.firstName = labelledInput(ui, edit, "First name", "First name", customer.firstName);
    form.lastName = labelledInput(ui, edit, "Last name", "Last name", customer.lastName);
    form.phone = labelledInput(ui, edit, "Phone", "Phone", customer.phone);
    form.city = labelledInput(ui, edit, "City", "City", customer.city);
    form.province = labelledInput(ui, edit, "Province", "Province", customer.province);
    form.postalCode = labelledInput(ui, edit, "Postal code", "A1A 1A1", customer.postalCode);
    form.country = labelledInput(ui, edit, "Country", "Canada", customer.country);
    body.addView(edit);
    body.addView(ui.space(10));
    // Starts empty and muted; reject fills it and recolours it, and a successful save attempt
    // clears it again.
    form.problem = ui.text("", AdminUi.COLOR_MUTED, 13, Typeface.BOLD);
    body.addView(form.problem);
    body.addView(ui.space(8));
    final Button save = ui.primaryButton("Save contact details");
    save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveContact(state, form, customer, save);
      }
    });
    body.addView(save);
    body.addView(ui.space(14));

    // Each history list comes straight from the envelope and is drawn in full with no paging.
    body.addView(listBlock(state, "Order history", AdminUi.objects(envelope, "orders"),
        "Nothing has been ordered from this account.", "order", new RowBuilder() {
          @Override
          public View build(JSONObject order) {
            return orderRow(state, order);
          }
        }));
    body.addView(listBlock(state, "Quote requests", AdminUi.objects(envelope, "quotes"),
        "This customer has not asked for a quote.", "quote", new RowBuilder() {
          @Override
          public View build(JSONObject quote) {
            return quoteRow(state, quote);
          }
        }));
    body.addView(listBlock(state, "Carts", AdminUi.objects(envelope, "carts"),
        "No cart has been left behind.", "cart", new RowBuilder() {
          @Override
          public View build(JSONObject cart) {
            return cartRow(state, cart);
          }
        }));
    body.addView(listBlock(state, "Account activity", AdminUi.objects(envelope, "activity"),
        "Nothing has happened on this account yet.", "event", new RowBuilder() {
          @Override
          public View build(JSONObject event) {
            return activityRow(state, event);
          }
        }));
  }

  /**
   * Draws a titled card holding either the empty text or a count line followed by one built row
   * per record.
   */
  private static View listBlock(Customers state, String title, List<JSONObject> records,
      String emptyText, String kindWord, RowBuilder rowBuilder) {
    AdminUi ui = state.ui;
    LinearLayout block = ui.vertical();
    block.addView(ui.sectionLabel(title));
    block.addView(ui.space(6));
    LinearLayout card = ui.panel(Color.WHITE, AdminUi.COLOR_LINE);
    if (records.isEmpty()) {
      card.addView(ui.text(emptyText, AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
    } else {
      // Pluralises by appending "s": 1 record reads "1 quote", 3 records read "3 quotes", and
      // "event" becomes "events".
      card.addView(ui.text(String.format(Locale.US, "%d %s%s", records.size(), kindWord,
          records.size() == 1 ? "" : "s"), AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
      for (int i = 0; i < records.size(); i++) {
        card.addView(rowBuilder.build(records.get(i)));
      }
    }
    block.addView(card);
    block.addView(ui.space(12));
    return block;
  }

  // ------------------------------------------------------------ detail rows

  private static View orderRow(final Customers state, JSONObject order) {
    final AdminUi ui = state.ui;
    // Captured as final so the tap listener can use it; an order with neither key gets a title of
    // "Order " and a row that ignores taps.
    final String id = AdminUi.first(order, "id", "orderId");
    int items = AdminUi.firstInt(order, "itemCount", "items");
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, ui.dp(10), 0, ui.dp(10));
    LinearLayout text = ui.vertical();
    text.addView(ui.text("Order " + id, AdminUi.COLOR_INK, 14, Typeface.BOLD));
    StringBuilder detail = new StringBuilder();
    append(detail, when(order, "createdAt", "createdAtMs"));
    if (items > 0) {
      append(detail, items + (items == 1 ? " item" : " items"));
    }
    // Unlike quotes and carts, the order total is always appended, so a missing total still shows
    // as a zero amount.
    append(detail, ui.moneyText(AdminUi.dbl(order, "total")));
    text.addView(ui.text(detail.toString(), AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
    String tracking = AdminUi.first(order, "trackingNumber", "tracking");
    if (tracking.length() > 0) {
      String carrier = AdminUi.first(order, "trackingCarrier", "carrier");
      // The carrier prefix is used only when a tracking number exists, e.g. carrier "UPS" with
      // number "1Z99" reads "UPS 1Z99".
      text.addView(ui.text((carrier.length() > 0 ? carrier + " " : "") + tracking,
          AdminUi.COLOR_BRAND_DARK, 12, Typeface.BOLD));
    }
    row.addView(text, ui.weight());
    row.addView(ui.statusPill(AdminUi.str(order, "status"), AdminUi.str(order, "statusLabel")));
    // A tap opens the order under /admin/orders/:id when it has an id.
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (id.length() == 0) {
          return;
        }
        ui.navigate("/admin/orders/" + id);
      }
    });
    return row;
  }

  /**
   * Quote rows are display-only; unlike order rows they have no tap handler.
   */
  private static View quoteRow(Customers state, JSONObject quote) {
    AdminUi ui = state.ui;
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, ui.dp(10), 0, ui.dp(10));
    LinearLayout text = ui.vertical();
    String product = AdminUi.first(quote, "productName", "product");
    // Falls back to "Quote " plus the id when no product name came back.
    text.addView(ui.text(product.length() > 0 ? product :
        "Quote " + AdminUi.str(quote, "id"), AdminUi.COLOR_INK, 14, Typeface.BOLD));
    StringBuilder detail = new StringBuilder();
    append(detail, when(quote, "createdAt", "createdAtMs"));
    int quantity = AdminUi.i(quote, "quantity");
    if (quantity > 0) {
      append(detail, "qty " + quantity);
    }
    double total = AdminUi.firstDbl(quote, "quotedTotal", "total");
    if (total > 0) {
      append(detail, ui.moneyText(total));
    }
    text.addView(ui.text(detail.toString(), AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
    row.addView(text, ui.weight());
    row.addView(ui.statusPill(AdminUi.str(quote, "status"), AdminUi.str(quote, "statusLabel")));
    return row;
  }

  private static View cartRow(Customers state, JSONObject cart) {
    AdminUi ui = state.ui;
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, ui.dp(10), 0, ui.dp(10));
    LinearLayout text = ui.vertical();
    int items = AdminUi.firstInt(cart, "itemCount", "items");
    // The title reads "1 item in cart", "4 items in cart", or just "Cart" when the count is
    // missing or zero.
    text.addView(ui.text(items > 0 ? items + (items == 1 ? " item in cart" : " items in cart")
        : "Cart", AdminUi.COLOR_INK, 14, Typeface.BOLD));
    StringBuilder detail = new StringBuilder();
    append(detail, when(cart, "updatedAt", "updatedAtMs"));
    // Takes the first of total, value or subtotal that is present; a zero result is left out of
    // the detail line.
    double value = AdminUi.firstDbl(cart, "total", "value", "subtotal");
    if (value > 0) {
      append(detail, ui.moneyText(value));
    }
    text.addView(ui.text(detail.toString(), AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
    row.addView(text, ui.weight());
    return row;
  }

  private static View activityRow(Customers state, JSONObject event) {
    AdminUi ui = state.ui;
    LinearLayout row = ui.row();
    row.setPadding(0, ui.dp(8), 0, ui.dp(8));
    LinearLayout text = ui.vertical();
    // The first present key among four possible names is used as the event title, prettified the
    // same way as statuses.
    String action = AdminUi.first(event, "action", "kind", "type", "event");
    text.addView(ui.text(action.length() > 0 ? ui.prettyStatus(action) : "Activity",
        AdminUi.COLOR_INK, 13, Typeface.BOLD));
    StringBuilder detail = new StringBuilder();
    append(detail, when(event, "createdAt", "createdAtMs"));
    append(detail, AdminUi.first(event, "actor", "email"));
    append(detail, AdminUi.first(event, "detail", "details", "note"));
    // The detail line is added only when at least one of time, actor or note had text, so bare
    // events show just their title.
    if (detail.length() > 0) {
      text.addView(ui.text(detail.toString(), AdminUi.COLOR_MUTED, 12, Typeface.NORMAL));
    }
    row.addView(text, ui.weight());
    return row;
  }

  // ----------------------------------------------------------------- writes

  private static void saveContact(final Customers state, final Form form, final Customer customer,
      final Button save) {
    final AdminUi ui = state.ui;
    // Route and generation are captured before the request so a reply arriving after navigation or
    // a re-render is ignored.
    final int route = ui.routeToken();
    final int generation = state.generation;
    JSONObject patch = new JSONObject();
    try {
      // Only fields that differ from the loaded record are sent; a save with
      // nothing changed is refused.
      int changed = 0;
      // Id and email identify the record and are not counted as changes, so they never make an
      // otherwise empty patch count as a change.
      if (customer.id.length() > 0) {
        patch.put("id", customer.id);
      }
      if (customer.email.length() > 0) {
        patch.put("email", customer.email);
      }
      changed += putIfChanged(patch, "firstName", form.firstName, customer.firstName);
      changed += putIfChanged(patch, "lastName", form.lastName, customer.lastName);
      changed += putIfChanged(patch, "phone", form.phone, customer.phone);
      changed += putIfChanged(patch, "city", form.city, customer.city);
      changed += putIfChanged(patch, "province", form.province, customer.province);
      changed += putIfChanged(patch, "postalCode", form.postalCode, customer.postalCode);
      changed += putIfChanged(patch, "country", form.country, customer.country);
      // The no-change check runs before the identity check, so an unchanged form with no id still
      // reads "Nothing changed yet."
      if (changed == 0) {
        reject(form, "Nothing changed yet.");
        return;
      }
      if (customer.identifier().length() == 0) {
        reject(form, "This record has no id or email, so it cannot be saved.");
        return;
      }
    } catch (JSONException problem) {
      reject(form, "We could not build that change. Try again.");
      return;
    }

    form.problem.setText("");
    // The button stays disabled until the reply, which blocks a second PATCH while one is in
    // flight.
    save.setEnabled(false);
    save.setText("Saving...");
    AccountApi.get(ui.activity()).adminWrite("PATCH", LIST_PATH, patch, new AccountApi.Callback<JSONObject>() {
      @Override
      public void onResult(JSONObject result, Exception error) {
        if (!ui.stillMounted(route) || generation != state.generation) {
          return;
        }
        // The button is restored before the outcome is checked, so both failure and success leave
        // it usable.
        save.setEnabled(true);
        save.setText("Save contact details");
        // A missing result or an explicit "ok": false rejects inline, and the
        // form keeps what was typed for the retry.
        if (result == null || !result.optBoolean("ok", true)) {
          reject(form, ui.errorText(error, "Those details did not save. Try again."));
          return;
        }
        ui.toast("Customer updated.");
        ui.navigate("/admin/customers/" + customer.identifier());
      }
    });
  }

  /**
   * Returns 1 and writes the key only when the trimmed typed text differs from the trimmed
   * original, so the caller can sum the return values.
   */
  private static int putIfChanged(JSONObject patch, String key, EditText input, String original)
      throws JSONException {
    // Example: original " 902 555 0100 " and typed "902 555 0100" match after trimming and send
    // nothing; clearing a field sends an empty string.
    String value = input == null ? "" : input.getText().toString().trim();
    if (value.equals(trim(original))) {
      return 0;
    }
    patch.put(key, value);
    return 1;
  }

  // --------------------------------------------------------------- plumbing

  private static EditText labelledInput(AdminUi ui, LinearLayout parent, String label,
      String hint, String value) {
    parent.addView(ui.text(label, AdminUi.COLOR_MUTED, 12, Typeface.BOLD));
    EditText input = ui.textInput(hint, value);
    parent.addView(input);
    parent.addView(ui.space(8));
    return input;
  }

  /**
   * Used for every save failure; the message stays until the next save attempt clears it.
   */
  private static void reject(Form form, String message) {
    form.problem.setText(message);
    form.problem.setTextColor(AdminUi.COLOR_BRAND_DARK);
  }

  /**
   * Returns 1 when a row was drawn and 0 for a null or blank value, letting callers count visible
   * rows.
   */
  private static int addInfo(AdminUi ui, LinearLayout panel, String label, String value) {
    if (value == null || value.trim().length() == 0) {
      return 0;
    }
    panel.addView(ui.labelledRow(label, value.trim()));
    return 1;
  }

  private static View backButton(final AdminUi ui, String label, final String route) {
    Button button = ui.outlineButton(label);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ui.navigate(route);
      }
    });
    return button;
  }

  /**
   * Shared joiner for every detail line: empty or null pieces are skipped so no separator ever
   * doubles up or leads the line.
   */
  private static void append(StringBuilder target, String piece) {
    if (piece == null || piece.length() == 0) {
      return;
    }
    if (target.length() > 0) {
      target.append("  ·  ");
    }
    target.append(piece);
  }

  private static String trim(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Prefers the string timestamp; otherwise reads a numeric one, and returns "" when neither gives
   * a positive value.
   */
  private static String when(JSONObject record, String stringKey, String millisKey) {
    String raw = AdminUi.str(record, stringKey);
    if (raw.length() > 0) {
      return AdminUi.dateText(raw);
    }
    long millis = AdminUi.lng(record, millisKey);
    if (millis <= 0) {
      return "";
    }
    // Small values are epoch seconds rather than milliseconds.
    if (millis < 100000000000L) {
      millis *= 1000L;
    }
    // A new formatter per call; it formats in the device's default time zone with US month names.
    return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(millis));
  }

  /**
   * Form-style encoding for the query string, so a space becomes "+"; on failure it falls back to
   * the trimmed raw value.
   */
  private static String encode(String value) {
    try {
      return URLEncoder.encode(trim(value), "UTF-8");
    } catch (Exception ignored) {
      return trim(value);
    }
  }

  /**
   * Percent-encodes a customer id or email as the single path segment of the
   * detail route ({@code /api/app/admin/customers/:idOrEmail}). Unlike
   * {@link #encode}, which writes a space as {@code +}, every byte that is not
   * an RFC 3986 unreserved character becomes a {@code %XX} run, so no reserved
   * byte can spill into another URL segment.
   */
  private static String encodeSegment(String value) {
    // Trimmed first, matching how ids are trimmed elsewhere, so surrounding spaces never turn into
    // %20.
    String text = trim(value);
    StringBuilder out = new StringBuilder(text.length() + 8);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~') {
        out.append(c);
        continue;
      }
      // Each other character is written as its UTF-8 bytes: "a b/c" becomes "a%20b%2Fc" and "é"
      // becomes "%C3%A9".
      for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
        // Masking with 0xff turns negative Java bytes into 0–255 so every byte prints as exactly
        // two hex digits.
        out.append('%').append(String.format(Locale.US, "%02X", b & 0xff));
      }
    }
    return out.toString();
  }
}
