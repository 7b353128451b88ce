/*
 * Collects the access providers that report themselves active from the app's access manager. Each
 * call builds a new list, and the class has only static members.
 */
package model;

import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.Collection;

import access.AccessProvider;

public final class PrintAboAccounts {

    private PrintAboAccounts() {
    }

    public static Collection<AccessProvider> getAccounts() {
        Collection<AccessProvider> accounts = new ArrayList<AccessProvider>();
        for (AccessProvider provider : App.get().getAccessManager().getProviders()) {
            if (provider.isActive()) {
                accounts.add(provider);
            }
        }
        return accounts;
    }
}
