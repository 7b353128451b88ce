/*
 * Talks to the store through PlayStore on worker threads and hands each answer back on the main
 * thread. queryProducts and purchase each start a new thread, call PlayStore, wrap the result in
 * StoreProduct objects and post the listener call to the main looper; queryOwnedSkus runs on the
 * caller's thread.
 */
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import store.PlayStore;

/**
 * Client of the store: prices, purchases and owned products. Answers come on the main thread.
 */
public final class BillingManager {

    public interface ProductsListener {
        void onProductsLoaded(ArrayList<StoreProduct> products);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(StoreProduct product, boolean success, Object data);
    }

    private static final BillingManager INSTANCE = new BillingManager();

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    /**
     * The store stand-in needs no connection.
     */
    public void connect() {
    }

    public void queryProducts(final ProductsListener listener, final List<String> skus) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
                // Any failure gives the listener null instead of a partial list, so callers must
                // treat null as not loaded.
                try {
                    for (PlayStore.Item item : PlayStore.queryProducts(skus)) {
                        products.add(new StoreProduct(item.sku, item.title, item.price, null));
                    }
                } catch (Exception e) {
                    products = null;
                }
                final ArrayList<StoreProduct> result = products;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductsLoaded(result);
                    }
                });
            }
        }).start();
    }

    public void purchase(Activity activity, final PurchaseListener listener, final StoreProduct product, final Object data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null order means the purchase did not go through: the listener gets success
                // false and a product with null purchase data. The caller's data object comes back
                // unchanged, which lets it carry context such as a purchase request.
                final String order = PlayStore.purchase(product.getSku());
                final StoreProduct bought = new StoreProduct(product.getSku(), product.getTitle(), product.getPrice(), order);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseFinished(bought, order != null, data);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks; call it off the main thread.
     */
    public List<String> queryOwnedSkus() {
        return PlayStore.queryOwnedSkus();
    }
}
