/*
 * Builds the admin catalog health page: a fixed header, a placeholder panel, a refresh button and
 * a back button, then an asynchronous admin GET whose callback swaps the placeholder for the
 * results. The route token taken at build time is checked in the callback and in the refresh
 * click, so a late response or click from a page the user has left does nothing. fill lays out
 * count tiles, a summary line and product links, then hands the "mirror" and "email" sub-objects
 * to their panel builders. Each panel picks its header chip from the signal's status string and
 * may add the signal's last error.
 */
package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Admin catalog health: product counts, image mirror and email state. */
public final class AdminCatalogHealthScreen {
  /**
   * Relative endpoint handed to adminGet; every build of this page requests it again.
   */
  private static final String HEALTH_PATH = "/api/app/admin/catalog-health";

  private AdminCatalogHealthScreen() {
  }

  public static View build(final MainActivity activity, final AdminUi ui) {
    return build(activity, ui, "");
  }

  public static View build(final MainActivity activity, final AdminUi ui, String notice) {
    final LinearLayout page = ui.vertical();
    // Token for this mount of the page; routeStillMounted compares it later to detect navigation
    // away.
    final int mine = ui.routeToken();
    page.addView(ui.text("Catalog health", AdminUi.COLOR_INK, 26, Typeface.BOLD));
    page.addView(ui.space(6));
    page.addView(ui.text("What the live catalog looks like right now, and whether the image mirror and transactional email are keeping up.",
        AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
    page.addView(ui.space(12));

    // Only this container is cleared by the callback, so the header and buttons stay in place
    // while the results swap in.
    final LinearLayout body = ui.vertical();
    LinearLayout loadingBox = ui.panel();
    loadingBox.addView(ui.text("Checking the catalog...", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
    body.addView(loadingBox);
    page.addView(body);
    page.addView(ui.space(12));
    Button refresh = ui.outlineButton("Check again");
    refresh.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Refresh re-navigates to the same route, which rebuilds the page and fetches again,
        // instead of re-calling adminGet here.
        if (!ui.routeStillMounted(mine)) {
          return;
        }
        ui.navigate("/admin/catalog-health");
      }
    });
    page.addView(refresh);
    page.addView(ui.space(10));
    page.addView(backButton(ui, "Back to back office", "/admin"));

    AccountApi.get(activity).adminGet(HEALTH_PATH, new AccountApi.Callback<JSONObject>() {
      public void onResult(JSONObject result, Exception error) {
        // The response can arrive after the user has moved on; returning early keeps it from
        // filling a page that is no longer shown.
        if (!ui.routeStillMounted(mine)) {
          return;
        }
        body.removeAllViews();
        // A null result counts as failure whatever the error is; notAdminText turns the error into
        // the message and is given a fallback sentence.
        if (result == null) {
          LinearLayout messageBox = ui.panel();
          messageBox.addView(ui.text(ui.notAdminText(error, "We could not read catalog health just now."),
              AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
          body.addView(messageBox);
          return;
        }
        fill(ui, body, result);
      }
    });
    return page;
  }

  private static void fill(AdminUi ui, LinearLayout body, JSONObject data) {
    // Counts may come nested under "counts" or flat; with {"active":5} and no "counts" key, active
    // is read from the top level.
    JSONObject counts = data.optJSONObject("counts");
    if (counts == null) {
      counts = data;
    }
    long active = AdminUi.lng(counts, "active");
    long flagged = AdminUi.lng(counts, "flagged");
    long discontinued = AdminUi.lng(counts, "discontinued");
    long unpriced = AdminUi.lng(counts, "unpriced");
    long unmirrored = AdminUi.lng(counts, "unmirrored");
    long total = AdminUi.lng(counts, "total");

    View activeTile = healthy(ui, "Active", active, "Sellable right now");
    // A tile switches to warning colours only when its count is above zero; zero or a negative
    // value shows the plain healthy tile.
    View flaggedTile = flagged > 0
        ? problem(ui, "Flagged", flagged, "Needs attention", AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN)
        : healthy(ui, "Flagged", flagged, "Nothing flagged");
    body.addView(ui.kpiRow(activeTile, flaggedTile));
    body.addView(ui.space(8));

    View priceTile = unpriced > 0
        ? problem(ui, "Unpriced", unpriced, "Cannot be sold", AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN)
        : healthy(ui, "Unpriced", unpriced, "Every product priced");
    View mirroredTile = unmirrored > 0
        ? problem(ui, "Unmirrored", unmirrored, "Broken images", AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK)
        : healthy(ui, "Unmirrored", unmirrored, "Fully mirrored");
    body.addView(ui.kpiRow(priceTile, mirroredTile));
    body.addView(ui.space(8));

    body.addView(ui.kpiRow(ui.kpiTile("Discontinued", count(discontinued), "Kept for order history"),
        ui.kpiTile("Total products", count(total), "Everything imported")));
    body.addView(ui.space(12));

    // Only the three problem counts are summed; discontinued and total are left out. For example
    // flagged 2, unpriced 0 and unmirrored 1 gives "3 products need attention."
    long attention = flagged + unpriced + unmirrored;
    String summary = attention > 0
        ? count(attention) + (attention == 1 ? " product needs" : " products need") + " attention."
        : "Nothing in the catalog needs attention.";
    body.addView(ui.text(summary, attention > 0 ? AdminUi.COLOR_WARN : AdminUi.COLOR_SAVINGS, 14, Typeface.BOLD));

    // Links are offered for flagged and unpriced products only, and both lead to the same product
    // list; unmirrored gets no link.
    if (flagged > 0 || unpriced > 0) {
      body.addView(ui.space(8));
      if (flagged > 0) {
        body.addView(linkButton(ui,
            "Open the " + count(flagged) + " flagged " + (flagged == 1 ? "product" : "products"), "/admin/products"));
      }
      if (unpriced > 0) {
        body.addView(ui.space(8));
        body.addView(linkButton(ui,
            "Open the " + count(unpriced) + " unpriced " + (unpriced == 1 ? "product" : "products"), "/admin/products"));
      }
    }

    body.addView(ui.space(14));
    body.addView(mirrorPanel(ui, data.optJSONObject("mirror")));
    body.addView(ui.space(10));
    body.addView(emailPanel(ui, data.optJSONObject("email")));

    // checkedAt wins over generatedAt, and each tries its text field before its millisecond field;
    // the line is left out when all four give nothing.
    String checked = timestamp(data, "checkedAt", "checkedAtMs");
    if (checked.length() == 0) {
      checked = timestamp(data, "generatedAt", "generatedAtMs");
    }
    if (checked.length() > 0) {
      body.addView(ui.space(10));
      body.addView(ui.text("Checked " + checked, AdminUi.COLOR_MUTED, 11, Typeface.NORMAL));
    }
  }

  private static View mirrorPanel(AdminUi ui, JSONObject mirror) {
    LinearLayout panel = ui.panel();
    panel.addView(signalHead(ui, "Image mirror", mirror));
    // A null signal still gets a header, whose chip then reads "Unknown", followed by a
    // placeholder line instead of figures.
    if (mirror == null) {
      panel.addView(ui.space(8));
      panel.addView(ui.text("No mirror figures came back.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
      return panel;
    }
    panel.addView(ui.space(6));

    long failed = AdminUi.lng(mirror, "failed");
    panel.addView(ui.kpiRow(
        ui.kpiTile("Mirrored", count(AdminUi.lng(mirror, "mirrored")), ""),
        ui.kpiTile("Pending", count(AdminUi.lng(mirror, "pending")), "")));
    panel.addView(ui.space(8));
    panel.addView(failed > 0
        ? problem(ui, "Failed", failed, "Images did not mirror", AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK)
        : healthy(ui, "Failed", 0, "Nothing failed"));
    addLastError(ui, panel, mirror);
    return panel;
  }

  private static View emailPanel(AdminUi ui, JSONObject email) {
    LinearLayout panel = ui.panel();
    panel.addView(signalHead(ui, "Email health", email));
    if (email == null) {
      panel.addView(ui.space(8));
      panel.addView(ui.text("No transactional email has been logged.", AdminUi.COLOR_MUTED, 13, Typeface.NORMAL));
      return panel;
    }
    panel.addView(ui.space(6));

    long hours = AdminUi.lng(email, "windowHours");
    // A window of zero or less falls back to the label "last 24h"; windowHours 48 gives "last 48h"
    // on all three email tiles.
    String window = hours > 0 ? "last " + hours + "h" : "last 24h";
    long failed = AdminUi.lng(email, "failed");
    panel.addView(ui.kpiRow(
        ui.kpiTile("Sent, " + window, count(AdminUi.lng(email, "sent")), ""),
        failed > 0
            ? problem(ui, "Failed, " + window, failed, "Customers did not get these",
                AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK)
            : healthy(ui, "Failed, " + window, 0, "Everything delivered")));
    panel.addView(ui.space(8));
    panel.addView(ui.kpiTile("Skipped, " + window, count(AdminUi.lng(email, "skipped")),
        "Nothing was owed to the customer"));

    // A missing "configured" key counts as configured; only a present key that bool reads as false
    // shows the warning line in the dark brand colour.
    boolean configured = !email.has("configured") || AdminUi.bool(email, "configured");
    panel.addView(ui.space(8));
    panel.addView(ui.text(configured
            ? "Transactional email is configured and sending."
            : "Transactional email is NOT configured \u2014 nothing is reaching customers.",
        configured ? AdminUi.COLOR_MUTED : AdminUi.COLOR_BRAND_DARK, 12, Typeface.BOLD));
    addLastError(ui, panel, email);
    return panel;
  }

  private static View signalHead(AdminUi ui, String label, JSONObject signal) {
    LinearLayout head = ui.row();
    TextView title = ui.text(label, AdminUi.COLOR_INK, 18, Typeface.BOLD);
    head.addView(title, ui.weight());
    head.addView(healthChip(ui, signal));
    return head;
  }

  private static void addLastError(AdminUi ui, LinearLayout panel, JSONObject signal) {
    // AdminUi.first is given lastError and then error; an empty result adds nothing to the panel.
    String fault = AdminUi.first(signal, "lastError", "error");
    if (fault.length() == 0) {
      return;
    }
    panel.addView(ui.space(6));
    TextView faultLabel = ui.text("Last error: " + fault, AdminUi.COLOR_WARN, 12, Typeface.NORMAL);
    // Caps a long error at four lines so it cannot stretch the panel.
    faultLabel.setMaxLines(4);
    panel.addView(faultLabel);
  }

  private static View healthChip(AdminUi ui, JSONObject signal) {
    if (signal == null) {
      return ui.chip("Unknown", AdminUi.COLOR_SAND_2, AdminUi.COLOR_MUTED);
    }
    // Lowercasing with Locale.US makes matching case-insensitive no matter what the device locale
    // is. Three groups of synonyms map to fixed chips, an empty status shows "Unknown", and any
    // other value goes to statusPill in lowercase.
    String status = AdminUi.str(signal, "status").toLowerCase(Locale.US);
    if ("ok".equals(status) || "healthy".equals(status) || "green".equals(status)) {
      return ui.chip("Healthy", AdminUi.COLOR_SAVINGS_SOFT, AdminUi.COLOR_SAVINGS);
    }
    if ("degraded".equals(status) || "warning".equals(status) || "stale".equals(status)) {
      return ui.chip("Degraded", AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN);
    }
    if ("error".equals(status) || "failing".equals(status) || "down".equals(status)) {
      return ui.chip("Failing", AdminUi.COLOR_BRAND_SOFT, AdminUi.COLOR_BRAND_DARK);
    }
    if (status.length() == 0) {
      return ui.chip("Unknown", AdminUi.COLOR_SAND_2, AdminUi.COLOR_MUTED);
    }
    return ui.statusPill(status, "");
  }

  /** A KPI-style tile wired to a healthy (no-action) state. */
  private static View healthy(AdminUi ui, String label, long value, String note) {
    // Same tile as kpiTile, with the value passed through count for thousands separators.
    return ui.kpiTile(label, count(value), note);
  }

  /** A KPI-style tile drawn on the given colours to draw the eye. */
  private static View problem(AdminUi ui, String label, long value, String note, int fill, int ink) {
    // Built by hand instead of with kpiTile so the fill and ink colours can be set; a null or
    // empty note becomes "Needs attention".
    LinearLayout tile = ui.vertical();
    tile.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
    tile.setBackground(ui.round(fill, ui.dp(12)));
    tile.addView(ui.text(label, ink, 12, Typeface.BOLD));
    tile.addView(ui.text(count(value), ink, 18, Typeface.BOLD));
    tile.addView(ui.text(note == null || note.length() == 0 ? "Needs attention" : note, ink, 11, Typeface.BOLD));
    return tile;
  }

  private static Button linkButton(final AdminUi ui, String label, final String route) {
    Button button = ui.outlineButton(label);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Unlike the refresh button, this click navigates without checking the route token.
        ui.navigate(route);
      }
    });
    return button;
  }

  private static Button backButton(final AdminUi ui, String label, final String route) {
    Button button = ui.outlineButton(label);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Same behaviour as linkButton: the click goes to the given route with no route-token
        // check.
        ui.navigate(route);
      }
    });
    return button;
  }

  private static String count(long value) {
    // Groups thousands with commas no matter what the device locale is: 1234567 becomes
    // "1,234,567".
    return String.format(Locale.US, "%,d", value);
  }

  private static String timestamp(JSONObject data, String key, String millisKey) {
    // Text from the named key, formatted by dateTimeText, is used first; the millisecond key is
    // read only when that gives an empty string.
    String iso = AdminUi.dateTimeText(AdminUi.str(data, key));
    if (iso.length() > 0) {
      return iso;
    }
    long millis = AdminUi.lng(data, millisKey);
    // Zero or negative milliseconds count as absent, so the caller falls through to its next key
    // pair or shows no line.
    if (millis <= 0) {
      return "";
    }
    // A new formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe;
    // with no zone set it formats in the device's default time zone.
    return new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US).format(new Date(millis));
  }
}
