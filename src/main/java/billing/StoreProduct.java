package billing;

/**
 * A product as the store sells it, with the store's price; after a purchase it carries the order.
 */
public class StoreProduct {

    private final String sku;
    private final String title;
    private final String price;
    private final Object purchaseData;

    StoreProduct(String sku, String title, String price, Object purchaseData) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.purchaseData = purchaseData;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public Object getPurchaseData() {
        return purchaseData;
    }
}
