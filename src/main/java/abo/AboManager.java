/*
 * Gathers the user's subscriptions into one collection of mixed objects. getActiveAbos walks every
 * product of every publication in the loaded app data, keeps the subscription products whose SKU
 * the access manager owns, then appends the print subscription accounts.
 */
package abo;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;

import java.util.ArrayList;
import java.util.Collection;

import access.AccessManager;
import model.PrintAboAccounts;
import model.Product;
import model.Publication;

/**
 * The subscriptions the user has: owned subscription products (model.Product) and active print
 * subscriptions (access.AccessProvider).
 */
public final class AboManager {

    public enum PrintAboResult { SUCCESS, INVALID, FAILED }

    private AboManager() {
    }

    public static Collection<Object> getActiveAbos() {
        // Products come first, in publication order, and the print accounts follow; without app
        // data the result holds only the print accounts.
        Collection<Object> abos = new ArrayList<Object>();
        AccessManager access = App.get().getAccessManager();
        AppData data = App.get().getAppData();
        if (data != null) {
            for (Publication publication : data.getPublications()) {
                for (Product product : publication.getProducts()) {
                    if (product.getType().isSubscription() && access.ownsSku(product.getSku())) {
                        abos.add(product);
                    }
                }
            }
        }
        abos.addAll(PrintAboAccounts.getAccounts());
        return abos;
    }
}
