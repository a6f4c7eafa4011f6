/*
 * Holds one page of catalog results: its products, page number, whether more pages follow and
 * whether it came from the network.
 */
package ca.prilarex.mobile.catalog;

import java.util.ArrayList;
import java.util.List;

public final class CatalogPage {
    public final List<CatalogProduct> products;
    public final int page;
    public final boolean hasMore;
    public final boolean fromNetwork;

    public CatalogPage(List<CatalogProduct> products, int page, boolean hasMore, boolean fromNetwork) {
        // The list is copied, so later changes to the caller's list don't alter this page, and a
        // null list becomes an empty one.
        this.products = products == null ? new ArrayList<>() : new ArrayList<>(products);
        this.page = page;
        this.hasMore = hasMore;
        this.fromNetwork = fromNetwork;
    }
}
