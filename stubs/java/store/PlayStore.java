// Stands in for the Google Play store: prices from stubs/data/store-products.json, never paid unless a test says so.
package store;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PlayStore {

    /**
     * A product as the store lists it.
     */
    public static final class Item {
        public final String sku;
        public final String title;
        public final String price;

        Item(String sku, String title, String price) {
            this.sku = sku;
            this.title = title;
            this.price = price;
        }
    }

    private static volatile boolean succeedNextPurchase;

    private PlayStore() {
    }

    /**
     * Only tests call this: the next purchase is paid.
     */
    public static void succeedNextPurchase() {
        succeedNextPurchase = true;
    }

    public static List<Item> queryProducts(List<String> skus) throws IOException, JSONException {
        String path = System.getProperty("store.products", "stubs/data/store-products.json");
        JSONObject products = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        List<Item> items = new ArrayList<Item>();
        for (String sku : skus) {
            JSONObject product = products.optJSONObject(sku);
            if (product != null) {
                items.add(new Item(sku, product.optString("title"), product.optString("price")));
            }
        }
        return items;
    }

    /**
     * Returns the order id of a paid purchase, null when unpaid.
     */
    public static String purchase(String sku) {
        if (!succeedNextPurchase) {
            return null;
        }
        succeedNextPurchase = false;
        return "order-" + UUID.randomUUID();
    }

    public static List<String> queryOwnedSkus() {
        return Collections.emptyList();
    }
}
