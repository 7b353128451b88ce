/*
 * Parses a publication from JSON: its name, then its products, then its issue groups. Each group
 * receives this publication, so every group and sub-group refers back to the same object. The
 * getters return the live lists, so callers that add to them change the publication itself.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Publication {

    private final String name;
    private final List<Product> products = new ArrayList<Product>();
    private final List<IssueGroup> groups = new ArrayList<IssueGroup>();

    private Publication(String name) {
        this.name = name;
    }

    public static Publication fromJson(JSONObject json) {
        // A missing name becomes an empty string, because optString defaults to that.
        Publication publication = new Publication(json.optString("name"));
        JSONArray products = json.optJSONArray("products");
        // An absent array gives null, and the null check ends the loop, leaving the list empty.
        for (int i = 0; products != null && i < products.length(); i++) {
            publication.products.add(Product.fromJson(products.optJSONObject(i)));
        }
        JSONArray groups = json.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            publication.groups.add(IssueGroup.fromJson(groups.optJSONObject(i), publication));
        }
        return publication;
    }

    public String getName() {
        return name;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Product getProduct(String sku) {
        for (Product product : products) {
            // The SKU is compared ignoring case, so "ISSUE.1" finds "issue.1". The first match
            // wins, and a null sku matches nothing because equalsIgnoreCase(null) is false.
            if (product.getSku().equalsIgnoreCase(sku)) {
                return product;
            }
        }
        return null;
    }

    public List<IssueGroup> getGroups() {
        return groups;
    }
}
