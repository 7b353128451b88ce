package model;

import billing.StoreProduct;

/**
 * What a purchase is for; handed through the store and back to the purchase listener.
 */
public class PurchaseRequest {

    public final Product product;
    public final Issue issue;
    public final StoreProduct storeProduct;

    public PurchaseRequest(Product product, Issue issue, StoreProduct storeProduct) {
        this.product = product;
        this.issue = issue;
        this.storeProduct = storeProduct;
    }
}
