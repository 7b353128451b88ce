/*
 * Holds a store product parsed from JSON: its SKU, title and type, plus a price that is set later.
 * fromJson turns the numeric type field into a ProductType by ordinal.
 */
package model;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Vector;

/**
 * Something the store sells: a single issue or a subscription of a publication.
 */
public class Product {

    private final String sku;
    private final String title;
    private final ProductType type;
    /**
     * Stays null until setPrice is called.
     */
    private String price;

    private Product(String sku, String title, ProductType type) {
        this.sku = sku;
        this.title = title;
        this.type = type;
    }

    public static Product fromJson(JSONObject json) {
        int type = json.optInt("type");
        ProductType[] types = ProductType.values();
        // Example: type 3 gives SUBSCRIPTION_MONTH. A missing field reads as 0, which gives
        // SINGLE_ISSUE, and a negative or too-large value such as 9 also falls back to
        // SINGLE_ISSUE. A missing sku or title becomes an empty string.
        return new Product(json.optString("sku"), json.optString("title"),
                type >= 0 && type < types.length ? types[type] : ProductType.SINGLE_ISSUE);
    }

    public static Vector<String> getSkus(Collection<?> products) {
        Vector<String> skus = new Vector<String>();
        for (Object product : products) {
            // Every element is cast to Product, so any other element throws ClassCastException.
            skus.add(((Product) product).getSku());
        }
        return skus;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public ProductType getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
