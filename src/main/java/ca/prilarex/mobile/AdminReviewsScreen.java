/*
 * Builds the admin screen for browsing and deleting catalogue reviews. A Screen instance owns one
 * vertical root and redraws it wholly on each render: heading, rating chips, a holder for the
 * moderation notice, and a paged list panel. The panel calls fetch with limit and offset, which
 * GETs the list path with the current rating filter, paints the moderation notice from the first
 * page that carries one, and hands parsed reviews back; the binder records each review at its
 * position in rows. A delete goes from the button through confirmDelete to deleteReview, whose
 * POST answer leads to dropRow or repaintRow only while alive() holds and the generation is
 * unchanged. rows must stay index-aligned with the children of the row column.
 */
package ca.prilarex.mobile;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.prilarex.mobile.account.AccountApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin screen listing every catalogue review, paged from the server with an
 * optional rating filter. Deletion is the only moderation action offered; the
 * API's own `moderation` block is read and shown rather than assumed.
 */
public final class AdminReviewsScreen {

    /**
     * Passed to the list panel as its page size; the intro text in render also says 20, so both
     * must change together.
     */
    private static final int PAGE_SIZE = 20;

    private static final String LIST_PATH = "/api/app/admin/reviews";
    private static final String MODERATE_PATH = "/api/app/admin/reviews/moderate";
    /**
     * Sent as the "action" value in the moderate request body.
     */
    private static final String ACTION_DELETE = "delete";

    /**
     * Filled and hollow star cells drawn by stars().
     */
    private static final char BLACK_STAR = (char) 0x2605;
    private static final char WHITE_STAR = (char) 0x2606;

    /** {"", label} first: value "" means no `rating` param at all. */
    private static final String[][] RATING_OPTIONS = {
            {"", "All ratings"}, {"5", "5 stars"}, {"4", "4 stars"},
            {"3", "3 stars"}, {"2", "2 stars"}, {"1", "1 star"}};

    /**
     * Not instantiable; build is the only entry point.
     */
    private AdminReviewsScreen() {}

    /**
     * Each call makes a fresh Screen with its own filter, rows and generation, renders it once and
     * returns its root view.
     */
    public static View build(MainActivity activity, AdminUi ui) {
        return new Screen(activity, ui).mount();
    }

    /**
     * Mutable per-row model; busy is true while a delete request for it is in flight, which dims
     * the row and disables its button. String fields start as "" so the length checks in metaLine
     * and reviewRow work on a review built from a null object.
     */
    private static final class Review {
        String id = "";
        String author = "";
        String title = "";
        String body = "";
        int rating;
        String origin = "";
        String productName = "";
        String createdAt = "";
        boolean busy;

        /**
         * Each field is read under several alternative key names; a null object yields an empty
         * review with rating 0.
         */
        static Review from(JSONObject o) {
            Review r = new Review();
            if (o == null) return r;
            r.id = AdminUi.first(o, "id", "reviewId");
            r.author = AdminUi.first(o, "author", "name", "customerName");
            r.title = AdminUi.first(o, "title", "headline");
            r.body = AdminUi.first(o, "body", "content", "text");
            r.origin = AdminUi.first(o, "source", "origin");
            r.productName = AdminUi.first(o, "productName", "product", "productSlug",
                    "productId");
            r.createdAt = AdminUi.first(o, "createdAt", "created_at");
            r.rating = AdminUi.firstInt(o, "rating", "stars", "score");
            return r;
        }

        /**
         * Example: author "A", a createdAt that dateText renders as empty, origin "web" gives "A
         * ·  web"; an empty author prints "Anonymous".
         */
        String metaLine() {
            StringBuilder sb = new StringBuilder();
            sb.append(author.length() > 0 ? author : "Anonymous");
            String when = AdminUi.dateText(createdAt);
            if (when.length() > 0) sb.append("  ·  ").append(when);
            if (origin.length() > 0) sb.append("  ·  ").append(origin);
            return sb.toString();
        }
    }

    /**
     * Reads the row array under "items" or "reviews" and maps each entry through Review.from,
     * keeping server order.
     */
    private static List<Review> reviewsFrom(JSONObject root) {
        List<JSONObject> raw = AdminUi.firstObjects(root, "items", "reviews");
        List<Review> out = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) out.add(Review.from(raw.get(i)));
        return out;
    }

    /**
     * Blank entries are skipped and the rest trimmed and joined with ", "; for example [" edit ",
     * "", "hide"] becomes "edit, hide", and a missing or empty array gives "".
     */
    private static String joinStrings(JSONObject root, String key) {
        JSONArray arr = AdminUi.arr(root, key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i, "");
            if (v == null || v.trim().length() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(v.trim());
        }
        return sb.toString();
    }

    /**
     * Builds the moderate POST body; null id or action is sent as "". put with a non-null key and
     * a String value does not throw here, so the catch is empty.
     */
    private static JSONObject body(String id, String action) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id == null ? "" : id);
            o.put("action", action == null ? "" : action);
        } catch (JSONException ignore) {}
        return o;
    }

    /**
     * Trims, then URL-encodes as UTF-8 for use as a query value; null encodes as "".
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** Five star cells out of five, filled by rating. */
    private static String stars(int rating) {
        // Clamps to 0..5, so 7 draws five filled cells, -2 draws none, and 3 draws three filled
        // then two hollow.
        int r = rating < 0 ? 0 : (rating > 5 ? 5 : rating);
        StringBuilder sb = new StringBuilder(5);
        for (int i = 0; i < 5; i++) sb.append(i < r ? BLACK_STAR : WHITE_STAR);
        return sb.toString();
    }

    /**
     * Holds all state for one mounted screen; render resets the list-related fields and rebuilds
     * every view under root.
     */
    private static final class Screen {

        private final AdminUi ui;
        private final AccountApi api;
        /**
         * Captured once; alive() compares it with the current route so answers arriving after
         * navigation are dropped.
         */
        private final int token;
        private final LinearLayout root;

        private AdminUi.ListPanel<Review> list;
        /**
         * Reviews by bound position, kept parallel to the children of rowsHolder so indexOf gives
         * the view index to replace or remove.
         */
        private final List<Review> rows = new ArrayList<>();
        private LinearLayout rowsHolder;
        /** the API's declared moderation capability is shown once per list render, not per row */
        private boolean moderationShown;
        private LinearLayout moderationHolder;
        /** rating value, "" = every rating */
        private String ratingFilter = "";

        /** bumped on every render and detach: a delete answer from an older generation is ignored */
        private int generation;
        private boolean detached;

        /**
         * The detach listener marks the screen dead and bumps generation so pending delete answers
         * are ignored, and detaches the panel.
         */
        Screen(MainActivity activity, AdminUi ui) {
            this.ui = ui;
            this.api = AccountApi.get(activity);
            this.token = ui.routeToken();

            this.root = ui.vertical();
            this.root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {}
                @Override
                public void onViewDetachedFromWindow(View v) {
                    detached = true;
                    generation++;
                    if (list != null) list.detach();
                }
            });
        }

        View mount() {
            render();
            return root;
        }

        /**
         * Both checks are needed: the root may still be attached while the route token has moved
         * on, or the reverse.
         */
        private boolean alive() {
            return !detached && ui.routeStillMounted(token);
        }

        /**
         * Bumping generation first invalidates delete answers aimed at the previous list, and the
         * old panel is detached before its views are removed. Runs on mount, on a new filter chip,
         * and when the last visible row is deleted.
         */
        private void render() {
            generation++;
            rows.clear();
            rowsHolder = null;
            moderationShown = false;
            if (list != null) list.detach();
            root.removeAllViews();

            root.addView(ui.text("Reviews", AdminUi.COLOR_INK, 26f, Typeface.BOLD));
            root.addView(ui.space(6));
            root.addView(ui.text("Every review on the catalogue, newest first. The list "
                            + "pages through the server 20 rows at a time - it never pulls "
                            + "the whole table.",
                    AdminUi.COLOR_MUTED, 13f, Typeface.NORMAL));
            root.addView(ui.space(12));

            root.addView(ui.filterChips(RATING_OPTIONS, ratingFilter,
                    new AdminUi.OnPick() {
                        public void onPick(String value, String label) {
                            // Picking the chip already selected does nothing; any other choice
                            // rebuilds the screen with a new panel for that filter.
                            if (value.equals(ratingFilter)) return;
                            ratingFilter = value;
                            render();
                        }
                    }));
            root.addView(ui.space(10));

            moderationHolder = ui.vertical();
            root.addView(moderationHolder);

            // The empty text is computed now, so it reflects the filter that was active when this
            // panel was built.
            list = ui.listPanel(AdminUi.list()
                            .loading("Loading reviews...")
                            .empty(emptyText())
                            .error("We could not load the reviews just now.")
                            .moreError("We could not load more reviews just now.")
                            .more("Show more reviews", "Loading more reviews...")
                            .noun("review")
                            .pageSize(PAGE_SIZE),
                    new AdminUi.PageSource<Review>() {
                        public void fetch(int limit, int offset,
                                          final AdminUi.PageCallback<Review> cb) {
                            // Example: limit 20, offset 40, filter "4" gives
                            // "/api/app/admin/reviews?limit=20&offset=40&rating=4"; with "All
                            // ratings" the rating param is left out.
                            StringBuilder path = new StringBuilder(LIST_PATH);
                            path.append("?limit=").append(limit)
                                    .append("&offset=").append(offset);
                            if (ratingFilter.length() > 0) {
                                path.append("&rating=").append(encode(ratingFilter));
                            }
                            api.adminGet(path.toString(), new AccountApi.Callback<JSONObject>() {
                                public void onResult(JSONObject data, Exception error) {
                                    // With no data the panel gets a failure; a generic
                                    // "reviews_unavailable" error stands in when the API gave
                                    // none.
                                    if (data == null) {
                                        cb.onPage(null, 0, false, error == null
                                                ? new Exception("reviews_unavailable") : error);
                                        return;
                                    }
                                    // Runs on every successful page, but paintModeration draws the
                                    // notice at most once per render.
                                    paintModeration(AdminUi.obj(data, "moderation"));
                                    cb.onPage(reviewsFrom(data),
                                            AdminUi.i(data, "total"),
                                            AdminUi.bool(data, "hasMore"), null);
                                }
                            });
                        }
                    },
                    new AdminUi.RowBinder<Review>() {
                        public View bind(final Review review, int position) {
                            while (rows.size() <= position) rows.add(null);
                            rows.set(position, review);
                            // Retried on every bind until the row column is found; once set it
                            // stays until the next render clears it.
                            captureRowsHolder();
                            return reviewRow(review);
                        }
                    });
            root.addView(list.view());
            list.load();
        }

        /** Lazily find the LinearLayout ListPanel created for the row column */
        private void captureRowsHolder() {
            // Takes the first LinearLayout child of the panel view as the row column. If none is
            // found rowsHolder stays null and repaintRow and dropRow quietly do nothing.
            if (rowsHolder != null) return;
            if (list == null) return;
            View panel = list.view();
            if (!(panel instanceof LinearLayout)) return;
            LinearLayout col = (LinearLayout) panel;
            for (int i = 0; i < col.getChildCount(); i++) {
                View v = col.getChildAt(i);
                if (v instanceof LinearLayout) {
                    rowsHolder = (LinearLayout) v;
                    return;
                }
            }
        }

        private void paintModeration(JSONObject moderation) {
            if (moderationShown) return;
            // An empty block leaves moderationShown false, so a later page can still paint the
            // notice.
            if (moderationHolder == null || moderation.length() == 0) return;
            moderationShown = true;
            String unavailable = joinStrings(moderation, "unavailable");
            String actions = joinStrings(moderation, "actions");
            String reason = AdminUi.str(moderation, "reason");
            // The box appears only when something is unavailable or a reason is given; actions
            // alone show nothing, though moderationShown is already set so later pages do not
            // retry.
            if (unavailable.length() == 0 && reason.length() == 0) return;
            LinearLayout box = ui.panel(AdminUi.COLOR_WARN_SOFT, AdminUi.COLOR_WARN);
            box.addView(ui.text("Moderation is limited here", AdminUi.COLOR_WARN,
                    15f, Typeface.BOLD));
            if (unavailable.length() > 0) {
                box.addView(ui.space(4));
                box.addView(ui.text("Not available: " + unavailable, AdminUi.COLOR_INK,
                        13f, Typeface.NORMAL));
            }
            if (actions.length() > 0) {
                box.addView(ui.text("Available: " + actions, AdminUi.COLOR_INK,
                        13f, Typeface.NORMAL));
            }
            if (reason.length() > 0) {
                box.addView(ui.space(4));
                box.addView(ui.text(reason, AdminUi.COLOR_MUTED, 12f, Typeface.NORMAL));
            }
            moderationHolder.addView(box);
            moderationHolder.addView(ui.space(10));
        }

        /**
         * Example: filter "3" gives "No 3-star reviews."
         */
        private String emptyText() {
            if (ratingFilter.length() > 0) return "No " + ratingFilter + "-star reviews.";
            return "No reviews yet.";
        }

        /**
         * Builds a row purely from the review's current fields; repaintRow replaces the whole view
         * rather than changing it in place, so busy state shows through alpha 0.5 and a disabled
         * button.
         */
        private View reviewRow(final Review review) {
            LinearLayout row = ui.vertical();
            row.setPadding(0, ui.dp(12f), 0, ui.dp(12f));
            row.setAlpha(review.busy ? 0.5f : 1f);

            LinearLayout head = ui.row();
            LinearLayout who = ui.vertical();
            who.addView(ui.text(stars(review.rating), AdminUi.COLOR_ACCENT, 15f,
                    Typeface.BOLD));
            if (review.title.length() > 0) {
                who.addView(ui.text(review.title, AdminUi.COLOR_INK, 15f, Typeface.BOLD));
            }
            head.addView(who, ui.weight());
            row.addView(head);

            if (review.body.length() > 0) {
                TextView body = ui.text(review.body, AdminUi.COLOR_MUTED, 13f,
                        Typeface.NORMAL);
                // Long review bodies are cut to six lines with a trailing ellipsis.
                body.setMaxLines(6);
                body.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(ui.space(4));
                row.addView(body);
            }

            row.addView(ui.space(4));
            row.addView(ui.text(review.metaLine(), AdminUi.COLOR_MUTED, 12f,
                    Typeface.NORMAL));
            if (review.productName.length() > 0) {
                row.addView(ui.text(review.productName, AdminUi.COLOR_BRAND_DARK, 12f,
                        Typeface.BOLD));
            }

            row.addView(ui.space(8));
            Button delete = ui.outlineButton("Delete");
            delete.setTextColor(AdminUi.COLOR_BRAND_DARK);
            delete.setMinHeight(ui.dp(38));
            delete.setEnabled(!review.busy);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing is sent on click; the request goes out only after the confirm
                    // dialog's run.
                    confirmDelete(review);
                }
            });
            row.addView(delete);
            return row;
        }

        private void confirmDelete(final Review review) {
            // Falls back to "this reviewer" when the review has no author.
            String who = review.author.length() > 0 ? review.author : "this reviewer";
            ui.confirm("Delete this review?",
                    "The " + review.rating + "-star review from " + who
                            + " is removed from the site for good. There is no hidden "
                            + "state to park it in instead, and no way to bring it back.",
                    "Delete it",
                    new Runnable() {
                        public void run() {
                            deleteReview(review);
                        }
                    });
        }

        private void deleteReview(final Review review) {
            // The busy guard stops a second POST for the same review while one is pending.
            if (review.busy || !alive()) return;
            review.busy = true;
            // The row column only exists once the first row has been added, after its bind.
            captureRowsHolder();
            repaintRow(review);
            // Snapshot compared in the callback; a render or detach in between changes generation
            // and the answer is discarded.
            final int gen = generation;
            api.adminSend("POST", MODERATE_PATH, body(review.id, ACTION_DELETE),
                    new AccountApi.Callback<JSONObject>() {
                        public void onResult(JSONObject result, Exception error) {
                            // Cleared before the liveness checks so the model is not left busy
                            // even when the answer is dropped.
                            review.busy = false;
                            if (!alive() || gen != generation) return;
                            // A null result means failure: the row is redrawn enabled and the
                            // toast uses notAdminText's message for the error.
                            if (result == null) {
                                repaintRow(review);
                                ui.toast(ui.notAdminText(error, "That review was not deleted."));
                                return;
                            }
                            dropRow(review);
                            ui.toast("Review deleted.");
                        }
                    });
        }

        /**
         * Swaps the view at the review's index for a fresh one; does nothing when the review is
         * not in rows or the row column is missing or shorter.
         */
        private void repaintRow(Review review) {
            int at = indexOf(review);
            if (at < 0 || rowsHolder == null || at >= rowsHolder.getChildCount()) return;
            rowsHolder.removeViewAt(at);
            rowsHolder.addView(reviewRow(review), at);
        }

        private void dropRow(Review review) {
            int at = indexOf(review);
            if (at < 0 || rowsHolder == null || at >= rowsHolder.getChildCount()) return;
            rowsHolder.removeViewAt(at);
            // Removed together with the view so rows and rowsHolder children keep the same index.
            // If either one is removed alone, later repaint and drop calls hit the wrong row. The
            // panel's items lose it too, so the next page's offset and positions stay in step.
            rows.remove(at);
            list.items().remove(review);
            // When the last visible row goes, a full render reloads the list so the empty text or
            // further rows appear.
            if (rowsHolder.getChildCount() == 0) render();
        }

        /**
         * Compares by identity, since Review has no equals; two objects with the same id are
         * separate entries.
         */
        private int indexOf(Review review) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == review) return i;
            }
            return -1;
        }
    }
}
