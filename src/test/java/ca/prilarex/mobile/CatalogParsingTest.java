/*
 * Feeds hand-written search JSON, storefront listing HTML carrying streamed script chunks, and
 * product-page HTML to the static parsers, then checks the CatalogProduct fields and display
 * prices they yield. It runs under Robolectric without AppHarness, so no activity or stub is
 * involved. Inputs are built with q, which turns single quotes into double quotes, and with push,
 * which wraps one payload chunk in a storefront script tag.
 */
package ca.prilarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.prilarex.mobile.catalog.CatalogProduct;
import ca.prilarex.mobile.net.FlightParser;
import ca.prilarex.mobile.net.SearchService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search JSON, storefront listing HTML and product pages become catalog rows. */
@RunWith(RobolectricTestRunner.class)
public class CatalogParsingTest {

    /** Single quotes stand for double quotes, to keep the inputs readable. */
    private static String q(String text) {
        // Every apostrophe is replaced, so an input built this way can hold no literal single
        // quote.
        return text.replace('\'', '"');
    }

    @Test
    public void searchResultsBecomeRowsAndAnItemWithoutASlugIsSkipped() {
        // The middle item has no slug and must be dropped, leaving two of the three.
        List<CatalogProduct> rows = SearchService.parseSearchJson(q("{'products':["
                + "{'slug':'oak-classic','name':'Oak Classic - Natural','brand':'Northwood','category':' laminate ',"
                + "'image':'/m/AB-100?transform=chrome&width=500','price':'1,234.50','coverage_sqft':22.5},"
                + "{'name':'No slug','price':3},"
                + "{'slug':'deck-board','name':'Deck Board','category':'Outdoor','image':'https://cdn.example/d.jpg','price':null}]}"));
        assertEquals(2, rows.size());
        CatalogProduct oak = rows.get(0);
        // The expected id is the image path segment after /m/; deck's image has no such segment,
        // and its expected id is its slug.
        assertEquals("AB-100", oak.id);
        // The collection is the name up to " - ", without the colour part.
        assertEquals("Oak Classic", oak.collection);
        // A relative image path gets the search host prefixed; deck's absolute URL stays as given.
        assertEquals("https://store-api.example/m/AB-100?transform=chrome&width=500", oak.imageUrl);
        // "1,234.50" parses with its thousands comma dropped and shows as a box price without
        // grouping.
        assertEquals("$1234.50 /box", oak.displayPrice());
        assertEquals(22.5, oak.sqFtPerBox, 0);
        CatalogProduct deck = rows.get(1);
        assertEquals("deck-board", deck.id);
        assertEquals("Outdoor", deck.group);
        assertEquals("https://cdn.example/d.jpg", deck.imageUrl);
        // A null price shows the quote prompt in place of an amount.
        assertEquals("Request quote", deck.displayPrice());

        // Truncated JSON yields an empty list, not an exception.
        assertEquals(0, SearchService.parseSearchJson("{\"products\":[").size());
    }

    @Test
    public void listingHtmlYieldsItsCardsAndAnUnterminatedPushIsIgnored() {
        // Row 1f holds two cards; the second card's price is only a reference, $L2a, defined in
        // the next chunk, so the parser must resolve references across chunks, and the doubled
        // dollar in "$$3.49" is expected to read as a single one.
        String first = q("0:['$','div',null,{'children':['$L1f','$L3c']}]\n"
                + "1f:['$','$L20','AB-100',{'href':'/products/oak-classic?v=2','children':["
                + "['$','img',null,{'src':'/m/AB-100?width=500','alt':'Oak Classic - Natural'}],"
                + "['$','span',null,{'className':'text-xs uppercase','children':'Northwood'}],"
                + "['$','h3',null,{'className':'font-bold','children':'Oak Classic - Natural'}],"
                + "['$','p',null,{'children':['$$3.49',{'k':'common.perSqFt'}]}]]}],"
                + "['$','$L20','CD-200',{'href':'/products/slate-tile','children':["
                + "['$','img',null,{'src':'/m/CD%20200.jpg','alt':''}],"
                + "['$','span',null,{'className':'uppercase','children':'Stoneworks'}],"
                + "['$','h3',null,{'className':'font-bold','children':'Slate Tile'}],'$L2a']}]\n");
        // Chunk 3c repeats AB-100, which is expected to add no third card.
        String second = q("2a:['$','p',null,{'children':['$$45.00',{'k':'plp.perBox'}]}]\n"
                + "3c:['$','$L20','AB-100',{'href':'/products/oak-classic','children':["
                + "['$','img',null,{'src':'/m/AB-100','alt':'Oak again'}]]}]\n");
        // The final script is cut off before its push call closes and must add nothing to the
        // payload.
        String html = "<html><body><h1>Laminate</h1>" + push(first) + push(second)
                + "<script>self.__next_f.push([1,\"4d:[\\\"$\\\",\\\"$L20\\\"</script></body></html>";

        // The payload is both chunks joined in order, unescaped from their JS string literals.
        assertEquals(first + second, FlightParser.extractFlightPayload(html));
        List<CatalogProduct> cards = FlightParser.extractPlpCards(html, "Laminate", "Floors");
        assertEquals(2, cards.size());
        CatalogProduct oak = cards.get(0);
        assertEquals("oak-classic", oak.slug);
        assertEquals("AB-100", oak.id);
        assertEquals("Oak Classic - Natural", oak.name);
        assertEquals("Northwood", oak.brand);
        // Listing images resolve against the storefront host, not the search host.
        assertEquals("https://storefront.example/m/AB-100?width=500", oak.imageUrl);
        // The perSqFt key inside the price element sets the unit.
        assertEquals("$3.49 /sq ft", oak.displayPrice());
        CatalogProduct slate = cards.get(1);
        // The %20 in the image path decodes to a space, and the expected id comes from that file
        // name, not from the element key CD-200.
        assertEquals("CD 200.jpg", slate.id);
        assertEquals("Slate Tile", slate.name);
        assertEquals("Stoneworks", slate.brand);
        // The price resolved from the 2a reference carries the per-box key.
        assertEquals("$45.00 /box", slate.displayPrice());
    }

    @Test
    public void productPageJsonBecomesAProductThatRoundTripsAndMerges() throws Exception {
        // The paragraph quotes pricePerSqFt and the note holds braces inside a string, so
        // extraction has to find the real object and count only braces outside string values.
        String page = q("<html><p>Prices as 'pricePerSqFt' below</p><script>window.__P = {'product':{"
                + "'id':'AB-100','slug':'oak-classic','name':'Oak Classic - Natural','note':'{curly}',"
                + "'pricePerSqFt':3.49,'sqFtPerBox':22.5,'waterproof':true,'image':'/m/AB-100.jpg'}};</script></html>");
        JSONObject json = FlightParser.extractProductJson(page);
        assertEquals("oak-classic", json.getString("slug"));
        // A page with no product object gives null.
        assertNull(FlightParser.extractProductJson("<html><p>No product here {}</p></html>"));

        CatalogProduct details = CatalogProduct.fromJson(json);
        assertEquals("https://storefront.example/m/AB-100.jpg", details.imageUrl);
        // toJson then fromJson must reproduce the same JSON.
        assertEquals(details.toJson().toString(), CatalogProduct.fromJson(details.toJson()).toJson().toString());

        CatalogProduct card = CatalogProduct.fromJson(new JSONObject(q(
                "{'slug':'oak-classic','brand':'Northwood','pricePerBox':78.5,'priceEach':0}")));
        // A zero priceEach does not beat the box price.
        assertEquals("$78.50 /box", card.displayPrice());
        // The merge keeps the card's brand and box price and adds the detail's flags and
        // per-square-foot price, which then wins in the display.
        CatalogProduct merged = card.mergedWith(details);
        assertEquals("Northwood", merged.brand);
        assertEquals(78.5, merged.pricePerBox, 0);
        assertTrue(merged.waterproof);
        assertEquals("$3.49 /sq ft", merged.displayPrice());
        // A nonzero priceEach wins over the box price.
        assertEquals("$12.00 each", CatalogProduct.fromJson(new JSONObject(q(
                "{'slug':'trim','priceEach':12,'pricePerBox':40}"))).displayPrice());
    }

    /** A storefront script that streams one payload chunk, escaped as a JS string. */
    private static String push(String payload) {
        // JSONObject.quote escapes the payload as a JSON string, which also reads as a JavaScript
        // string literal.
        return "<script>self.__next_f.push([1," + JSONObject.quote(payload) + "])</script>";
    }
}
