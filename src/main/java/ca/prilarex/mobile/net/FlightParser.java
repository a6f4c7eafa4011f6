/*
 * Scrapes product data from storefront HTML that streams its content through script push calls.
 * extractFlightPayload joins the pushed string literals into one payload, and parseFlightRows
 * splits that payload into rows keyed by lower-case hex id. extractPlpCards finds card starts by
 * regex in each row, cuts each row into one segment per card, and hands each segment to
 * parseCardSegment for image, name, brand and prices, following "$L" references into small leaf
 * rows for more prices. extractProductJson is separate: it finds a "pricePerSqFt" key in the raw
 * HTML and widens outward to the enclosing JSON object. The list and JSON entry points catch
 * exceptions and return an empty list or null.
 */
package ca.prilarex.mobile.net;

import ca.prilarex.mobile.catalog.CatalogProduct;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class FlightParser {
    /**
     * Prefix that turns a root-relative image path into an absolute URL.
     */
    private static final String BASE_URL = "https://storefront.example";
    /**
     * Only pushes whose first argument is 1 and whose next argument is a string literal are
     * collected.
     */
    private static final String PUSH_MARKER = "self.__next_f.push([1,";
    /**
     * Number of characters, counted from a price's start, within which its kind label must appear;
     * a price at offset 1000 is searched through offset 1299.
     */
    private static final int PRICE_LABEL_WINDOW = 300;

    /**
     * Group 1 is the card key, the string that follows a "$L<hex>" element type. Group 2 is the
     * slug taken from an href under "/products/". The match is case-insensitive, so upper-case hex
     * ids also match.
     */
    private static final Pattern CARD_START = Pattern.compile(
            "\\[\"\\$\",\"\\$L[0-9a-f]+\",\"((?:[^\"\\\\]|\\\\.)*)\",\\{\"href\":\"/products/((?:[^\"\\\\]|\\\\.)+?)\"",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only image paths under "/m/" are accepted. An optional query string is kept in the captured
     * group.
     */
    private static final Pattern IMG_SRC = Pattern.compile(
            "\"src\":\"(/m/(?:[^\"?\\\\]|\\\\.)+?(?:\\?[^\"\\\\]*)?)\"");
    private static final Pattern IMG_ALT = Pattern.compile("\"alt\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Brand is the children text of a span with an uppercase class that directly precedes the h3.
     * BRAND_FALLBACK drops the span and class requirement.
     */
    private static final Pattern BRAND_SPAN = Pattern.compile(
            "\\[\"\\$\",\"span\",null,\\{\"className\":\"[^\"]*uppercase[^\"]*\",\"children\":\"((?:[^\"\\\\]|\\\\.)*)\"\\}\\],\\[\"\\$\",\"h3\"");
    private static final Pattern BRAND_FALLBACK = Pattern.compile(
            "\"children\":\"((?:[^\"\\\\]|\\\\.)*)\"\\}\\],\\[\"\\$\",\"h3\"");
    private static final Pattern H3_NAME = Pattern.compile(
            "\\[\"\\$\",\"h3\",null,\\{\"className\":\"[^\"]*\",\"children\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Prices appear as string literals starting with "$$"; for example, "$$1,299.50" captures
     * "1,299.50".
     */
    private static final Pattern PRICE = Pattern.compile("\"\\$\\$([0-9][0-9,]*(?:\\.[0-9]+)?)\"");
    private static final Pattern PRICE_KIND = Pattern.compile(
            "\"k\":\"(common\\.perSqFt|plp\\.perBox|plp\\.each)\"");
    private static final Pattern ROW_REF = Pattern.compile("\"\\$L([0-9a-f]+)\"", Pattern.CASE_INSENSITIVE);
    /**
     * The SKU is the image path after "/m/", up to any query string.
     */
    private static final Pattern SKU_FROM_IMAGE = Pattern.compile("^/m/([^?]+)");
    /**
     * Rows at least this long are never treated as leaf price rows.
     */
    private static final int LEAF_ROW_MAX_CHARS = 700;

    private FlightParser() {}

    // Concatenates the string arguments of all "self.__next_f.push([1, ...])" calls; an unterminated string ends the scan.
    public static String extractFlightPayload(String html) {
        // Null or empty input gives "".
        if (html == null || html.length() == 0) return "";
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int markerStart = html.indexOf(PUSH_MARKER, pos);
            if (markerStart < 0) break;
            int i = markerStart + PUSH_MARKER.length();
            while (i < html.length() && Character.isWhitespace(html.charAt(i))) i++;
            // When the argument is not a string literal, scanning resumes just past this marker.
            if (i >= html.length() || html.charAt(i) != '"') {
                pos = markerStart + PUSH_MARKER.length();
                continue;
            }
            i++;
            int start = i;
            boolean closed = false;
            while (i < html.length()) {
                char c = html.charAt(i);
                // A backslash skips the next character, so an escaped quote doesn't end the
                // literal. At the very end, this step can pass the string's end and leave closed
                // false.
                if (c == '\\') {
                    i += 2;
                    continue;
                }
                if (c == '"') {
                    closed = true;
                    break;
                }
                i++;
            }
            if (!closed) break;
            // Unescaping here turns "\n" escapes into real newlines, and findRowBoundary depends
            // on those.
            out.append(unescape(html.substring(start, i)));
            pos = i + 1;
        }
        return out.toString();
    }

    /**
     * Occurrences of the quoted key are tried in order. The first one that sits inside a parseable
     * object holding that key is returned, or null when none does.
     */
    public static JSONObject extractProductJson(String html) {
        if (html == null || html.length() == 0) return null;
        try {
            int from = 0;
            while (true) {
                int hit = html.indexOf("\"pricePerSqFt\"", from);
                if (hit < 0) return null;
                JSONObject object = braceMatchOutward(html, hit);
                if (object != null) return object;
                // Moves past this hit so indexOf doesn't find it again.
                from = hit + "\"pricePerSqFt\"".length();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * category and group are not read from the page; they are copied onto every product, with null
     * becoming "".
     */
    public static List<CatalogProduct> extractPlpCards(String html, String category, String group) {
        List<CatalogProduct> products = new ArrayList<>();
        if (html == null || html.length() == 0) return products;
        try {
            Map<String, String> rows = parseFlightRows(extractFlightPayload(html));
            // Set of slugs already taken, so a product that repeats across rows or cards is added
            // once and the list keeps first-seen order.
            Set<String> slugs = new LinkedHashSet<>();
            for (String chunkContent : rows.values()) {
                List<Integer> cardStarts = new ArrayList<>();
                List<String> cardKeys = new ArrayList<>();
                List<String> slugList = new ArrayList<>();
                Matcher matcher = CARD_START.matcher(chunkContent);
                while (matcher.find()) {
                    // The query string is dropped; for example, "oak-plank?v=2" becomes
                    // "oak-plank".
                    String rawSlug = unescape(matcher.group(2));
                    int q = rawSlug.indexOf('?');
                    if (q >= 0) rawSlug = rawSlug.substring(0, q);
                    cardStarts.add(matcher.start());
                    cardKeys.add(unescape(matcher.group(1)));
                    slugList.add(rawSlug);
                }
                // Each card segment runs from its start to the next card's start (or the row end).
                for (int k = 0; k < cardStarts.size(); k++) {
                    int segStart = cardStarts.get(k);
                    int segEnd = k + 1 < cardStarts.size() ? cardStarts.get(k + 1) : chunkContent.length();
                    // Each card has its own try, so an exception in one segment skips only that
                    // card.
                    try {
                        CatalogProduct product = parseCardSegment(
                                cardKeys.get(k),
                                slugList.get(k),
                                chunkContent.substring(segStart, segEnd),
                                rows,
                                category,
                                group);
                        // Cards with no name are dropped, and the first card seen for a slug wins
                        // even if a later one carries more data.
                        if (product != null && product.name.length() > 0 && !slugs.contains(product.slug)) {
                            slugs.add(product.slug);
                            products.add(product);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return products;
    }

    /**
     * A chunk without a hex id and colon at its start, such as text before the first boundary, is
     * dropped. A repeated id overwrites the earlier row. Ids are lower-cased to match the lookups
     * in parseCardSegment.
     */
    private static Map<String, String> parseFlightRows(String payload) {
        Map<String, String> rows = new LinkedHashMap<>();
        int start = 0;
        int length = payload.length();
        // The loop runs while start <= length so the last chunk, whose boundary is the length, is
        // still read. An empty payload yields one empty chunk, which is discarded.
        while (start <= length) {
            int boundary = findRowBoundary(payload, start);
            String chunk = payload.substring(start, boundary);
            int colon = rowIdColon(chunk);
            if (colon > 0) {
                String id = chunk.substring(0, colon).toLowerCase(Locale.US);
                rows.put(id, chunk.substring(colon + 1));
            }
            // Skips the newline that ends the chunk.
            start = boundary + 1;
        }
        return rows;
    }

    // A row boundary is a newline followed by a hex row id and a colon.
    private static int findRowBoundary(String payload, int from) {
        int search = from;
        int len = payload.length();
        while (true) {
            int n = payload.indexOf('\n', search);
            if (n < 0) return len;
            int j = n + 1;
            while (j < len && isHexDigit(payload.charAt(j))) j++;
            // j > n + 1 requires at least one hex digit, and j < len requires room for the colon.
            // A newline inside content that isn't followed by a hex id and colon stays in the
            // current row.
            if (j > n + 1 && j < len && payload.charAt(j) == ':') return n;
            search = n + 1;
        }
    }

    private static int rowIdColon(String chunk) {
        int i = 0;
        while (i < chunk.length() && isHexDigit(chunk.charAt(i))) i++;
        // Returns -1 when the chunk lacks a leading hex id or a colon right after it.
        if (i <= 0 || i >= chunk.length() || chunk.charAt(i) != ':') return -1;
        return i;
    }

    private static CatalogProduct parseCardSegment(
            String cardKey,
            String slug,
            String segment,
            Map<String, String> rows,
            String category,
            String group) {
        if (slug == null || slug.length() == 0) return null;
        String src = "";
        Matcher srcMatcher = IMG_SRC.matcher(segment);
        // The path is unescaped so escaped characters in it are resolved before the SKU is cut
        // out.
        if (srcMatcher.find()) src = unescape(srcMatcher.group(1));
        String sku = "";
        if (src.length() > 0) {
            Matcher skuMatcher = SKU_FROM_IMAGE.matcher(src);
            // For example, "/m/AB%2012?w=400" gives the SKU "AB 12".
            if (skuMatcher.find()) sku = urlDecode(skuMatcher.group(1));
        }
        // Image alt text is preferred over the h3 text for the name.
        String name = firstGroup(IMG_ALT, segment);
        if (name.length() == 0) name = firstGroup(H3_NAME, segment);
        String brandName = firstGroup(BRAND_SPAN, segment);
        if (brandName.length() == 0) brandName = firstGroup(BRAND_FALLBACK, segment);
        double[] prices = new double[]{0, 0, 0};
        // Prices in the card itself go in first, and applyPricePairs never overwrites a set value,
        // so they win over prices from referenced rows.
        applyPricePairs(segment, prices);
        // Prices may live in small referenced rows rather than in the card itself.
        Matcher refMatcher = ROW_REF.matcher(segment);
        while (refMatcher.find()) {
            // Keys are lower-cased to match parseFlightRows. Missing rows, rows that are too long
            // and rows holding product links are skipped, which keeps other cards' prices out.
            String leaf = rows.get(refMatcher.group(1).toLowerCase(Locale.US));
            if (leaf == null) continue;
            if (!isLeafPriceRow(leaf)) continue;
            applyPricePairs(leaf, prices);
        }
        // id preference is SKU, then the card key, then the slug.
        String id = sku.length() > 0 ? sku : (cardKey != null && cardKey.length() > 0 ? cardKey : slug);
        // Fields the card markup doesn't carry are passed as empty or zero.
        return new CatalogProduct(
                id,
                slug,
                name,
                brandName,
                category == null ? "" : category,
                group == null ? "" : group,
                collectionFromName(name),
                "",
                "",
                "",
                "",
                "",
                false,
                prices[0],
                prices[1],
                prices[2],
                0,
                0,
                0,
                0,
                src.startsWith("/") ? BASE_URL + src : src,
                "",
                ""
        );
    }

    // Fills prices as {per sq ft, per box, each}, keeping the first value found for each kind.
    private static void applyPricePairs(String text, double[] prices) {
        Matcher priceMatcher = PRICE.matcher(text);
        while (priceMatcher.find()) {
            double value = parseAmount(priceMatcher.group(1));
            // Amounts that are unparseable or non-positive come back as 0 and are skipped.
            if (value <= 0) continue;
            int windowEnd = Math.min(text.length(), priceMatcher.start() + PRICE_LABEL_WINDOW);
            // The window starts at the price, so the label must come after it; "$$4.99" followed
            // 40 characters later by the per-sq-ft key fills prices[0] with 4.99.
            String window = text.substring(priceMatcher.start(), windowEnd);
            Matcher kindMatcher = PRICE_KIND.matcher(window);
            if (!kindMatcher.find()) continue;
            String label = kindMatcher.group(1);
            if ("common.perSqFt".equals(label)) {
                if (prices[0] <= 0) prices[0] = value;
            } else if ("plp.perBox".equals(label)) {
                if (prices[1] <= 0) prices[1] = value;
            } else {
                if (prices[2] <= 0) prices[2] = value;
            }
        }
    }

    private static boolean isLeafPriceRow(String leaf) {
        // A leaf row must be short, hold no product link and hold at least one "$$" price.
        return leaf.length() < LEAF_ROW_MAX_CHARS
                && !leaf.contains("{\"href\":\"/products/")
                && leaf.contains("$$");
    }

    private static String firstGroup(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) return unescape(matcher.group(1)).trim();
        return "";
    }

    private static double parseAmount(String raw) {
        if (raw == null) return 0;
        try {
            // Commas are removed and the value is rounded to cents; for example, "1,299.456" gives
            // 1299.46.
            double value = Double.parseDouble(raw.replace(",", ""));
            if (value <= 0 || Double.isNaN(value) || Double.isInfinite(value)) return 0;
            return Math.round(value * 100.0) / 100.0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String collectionFromName(String name) {
        // lastIndexOf splits at the final separator, so "A - B - C" gives "A - B". A name that
        // starts with " - " gives "" because dash must be above 0.
        int dash = name == null ? -1 : name.lastIndexOf(" - ");
        if (dash > 0) return name.substring(0, dash).trim();
        return "";
    }

    private static String urlDecode(String value) {
        try {
            // URLDecoder also turns "+" into a space. A malformed percent sequence throws, and the
            // raw value is returned.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    // Walks back from the marker over up to 24 enclosing '{' and returns the first one that parses with "pricePerSqFt".
    private static JSONObject braceMatchOutward(String html, int markerPos) {
        int tried = 0;
        int closeDepth = 0;
        // closeDepth counts each '}' met while walking back, so the '{' of an object that closed
        // before the marker is passed over. Only unmatched '{' characters, the enclosing ones, are
        // tried, innermost first.
        for (int j = markerPos - 1; j >= 0 && tried < 24; j--) {
            char c = html.charAt(j);
            if (c == '}') {
                closeDepth++;
            } else if (c == '{') {
                if (closeDepth == 0) {
                    tried++;
                    String candidate = braceMatchForward(html, j);
                    if (candidate != null) {
                        try {
                            JSONObject object = new JSONObject(candidate);
                            // An object that parses but holds the key only at a deeper level is
                            // passed over, and the next outer brace is tried.
                            if (object.has("pricePerSqFt")) return object;
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    closeDepth--;
                }
            }
        }
        return null;
    }

    /**
     * Braces inside string literals don't count, because string and escape state are tracked.
     * Returns the text from start through the matching '}', or null if the input ends first.
     */
    private static String braceMatchForward(String html, int start) {
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int k = start; k < html.length(); k++) {
            char c = html.charAt(k);
            if (inStr) {
                if (esc) {
                    esc = false;
                    continue;
                }
                if (c == '\\') {
                    esc = true;
                    continue;
                }
                if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') {
                inStr = true;
                continue;
            }
            if (c == '{') {
                depth++;
                continue;
            }
            if (c == '}') {
                depth--;
                if (depth == 0) return html.substring(start, k + 1);
            }
        }
        return null;
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static String unescape(String raw) {
        // Fast path: input without a backslash is returned as is, and null gives "".
        if (raw == null || raw.indexOf('\\') < 0) return raw == null ? "" : raw;
        StringBuilder out = new StringBuilder(raw.length());
        int i = 0;
        int length = raw.length();
        while (i < length) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < length) {
                char next = raw.charAt(i + 1);
                switch (next) {
                    case 'n':
                        out.append('\n');
                        i += 2;
                        continue;
                    case 'r':
                        out.append('\r');
                        i += 2;
                        continue;
                    case 't':
                        out.append('\t');
                        i += 2;
                        continue;
                    case 'f':
                        out.append('\f');
                        i += 2;
                        continue;
                    case 'b':
                        out.append('\b');
                        i += 2;
                        continue;
                    case 'u':
                        if (i + 5 < length) {
                            try {
                                int code = Integer.parseInt(raw.substring(i + 2, i + 6), 16);
                                out.append((char) code);
                                i += 6;
                                continue;
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        // When the four characters are not valid hex, only "u" is emitted and the
                        // characters that follow are copied as plain text.
                        out.append(next);
                        i += 2;
                        continue;
                    default:
                        // Other escapes such as \", \\ and \/ keep the character after the
                        // backslash. A lone trailing backslash falls through and is kept.
                        out.append(next);
                        i += 2;
                        continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
