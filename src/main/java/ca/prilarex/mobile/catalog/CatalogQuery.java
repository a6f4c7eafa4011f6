/*
 * Holds mutable catalog query settings. The defaults are empty strings, "relevance" sort, page 1,
 * a zero maxPricePerSqFt and waterproofOnly off.
 */
package ca.prilarex.mobile.catalog;

public final class CatalogQuery {
    public String category = "";
    public String group = "";
    public String search = "";
    public String sort = "relevance";
    public int page = 1;
    public String brand = "";
    public String colorFamily = "";
    public double maxPricePerSqFt = 0;
    public boolean waterproofOnly = false;

    /**
     * Copies field by field. Every field is a string or a primitive, so changing the copy's page
     * or filters never touches this query.
     */
    public CatalogQuery copy() {
        CatalogQuery query = new CatalogQuery();
        query.category = category;
        query.group = group;
        query.search = search;
        query.sort = sort;
        query.page = page;
        query.brand = brand;
        query.colorFamily = colorFamily;
        query.maxPricePerSqFt = maxPricePerSqFt;
        query.waterproofOnly = waterproofOnly;
        return query;
    }
}
