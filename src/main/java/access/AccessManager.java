/*
 * Decides whether the reader may open an issue, and keeps the facts it decides on in one binary
 * file, access.dat. Every public method is synchronized and calls load first, which fills the
 * purchase set, the entitlement set and the provider list once; each change then rewrites the
 * whole file through save. hasAccess checks SKUs through ownsSku and falls back to the active
 * providers. Providers are stored by class name plus their own state bytes and rebuilt by
 * reflection.
 */
package access;

import com.obnomex.p4p.App;
import com.obnomex.p4p.PurchaseApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import model.Issue;
import model.Product;
import model.Publication;

/**
 * Decides who may read an issue: recorded purchases, redeemed coupon entitlements and active access
 * providers, all kept in a file of the app's files folder.
 */
public class AccessManager {

    private static final String FILE_NAME = "access.dat";

    /**
     * SKUs are stored lowercased with Locale.US, so "ABC" and "abc" count as the same purchase;
     * LinkedHashSet drops duplicates and keeps insertion order in the file.
     */
    private final Set<String> purchases = new LinkedHashSet<String>();
    private final Set<String> entitlements = new LinkedHashSet<String>();
    private final List<AccessProvider> providers = new ArrayList<AccessProvider>();
    private boolean loaded;

    /**
     * Checks the sources in this order: a null issue is refused, a demo issue is open, then the
     * issue's single product, then any subscription product of its publication, and last the
     * active providers; the first match returns true.
     */
    public synchronized boolean hasAccess(Issue issue) {
        if (issue == null) {
            return false;
        }
        if (issue.isDemo()) {
            return true;
        }
        Product single = issue.getSingleProduct();
        if (single != null && ownsSku(single.getSku())) {
            return true;
        }
        Publication publication = issue.getPublication();
        if (publication != null) {
            for (Product product : publication.getProducts()) {
                if (product.getType().isSubscription() && ownsSku(product.getSku())) {
                    return true;
                }
            }
        }
        // Iterates over a copy taken under the lock, not over the live provider list.
        for (AccessProvider provider : getProviders()) {
            if (provider.isActive() && provider.grantsAccess(issue)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean ownsSku(String sku) {
        load();
        // A null SKU throws NullPointerException here.
        String key = sku.toLowerCase(Locale.US);
        return purchases.contains(key) || entitlements.contains(key);
    }

    public synchronized void recordPurchase(String sku) {
        load();
        purchases.add(sku.toLowerCase(Locale.US));
        save();
    }

    public synchronized void addEntitlements(Collection<PurchaseApi.Entitlement> added) {
        load();
        for (PurchaseApi.Entitlement entitlement : added) {
            entitlements.add(entitlement.getSku().toLowerCase(Locale.US));
        }
        save();
    }

    /**
     * Replaces a provider of the same class.
     */
    public synchronized void addProvider(AccessProvider provider) {
        load();
        // Removing from a copy avoids changing the list while iterating it; comparing exact
        // classes keeps one provider per class, and a subclass counts as a different class.
        for (AccessProvider old : new ArrayList<AccessProvider>(providers)) {
            if (old.getClass() == provider.getClass()) {
                providers.remove(old);
            }
        }
        providers.add(provider);
        save();
    }

    public synchronized void removeProvider(AccessProvider provider) {
        load();
        providers.remove(provider);
        save();
    }

    public synchronized List<AccessProvider> getProviders() {
        load();
        return new ArrayList<AccessProvider>(providers);
    }

    private File file() {
        return new File(App.getContext().getFilesDir(), FILE_NAME);
    }

    /**
     * The flag is set before reading, so a missing or damaged file is not read again for the life
     * of this object; entries read before an error stay in memory and are written back by the next
     * save.
     */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        File file = file();
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            readStrings(in, purchases);
            readStrings(in, entitlements);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String className = in.readUTF();
                // Each provider record is its class name, a byte count and that many state bytes,
                // so restore gets exactly its own bytes, and a provider that reads fewer does not
                // shift the next record.
                byte[] state = new byte[in.readInt()];
                in.readFully(state);
                AccessProvider provider = restore(className, state);
                if (provider != null) {
                    providers.add(provider);
                }
            }
        } catch (IOException e) {
            // a damaged file keeps what was read so far
        }
    }

    /**
     * A failure to find the class, build it through its no-argument constructor or read its state
     * returns null, and load then skips that provider; restored providers start active.
     */
    private static AccessProvider restore(String className, byte[] state) {
        try {
            AccessProvider provider = (AccessProvider) Class.forName(className).getDeclaredConstructor().newInstance();
            if (!provider.readState(new DataInputStream(new ByteArrayInputStream(state)))) {
                return null;
            }
            provider.setActive(true);
            return provider;
        } catch (Exception e) {
            return null;
        }
    }

    private void save() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file()))) {
            writeStrings(out, purchases);
            writeStrings(out, entitlements);
            // A provider whose writeState returns false is left out of the file, so the count
            // written comes from the kept names, not from the provider list.
            List<byte[]> states = new ArrayList<byte[]>();
            List<String> names = new ArrayList<String>();
            for (AccessProvider provider : providers) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (provider.writeState(new DataOutputStream(buffer))) {
                    names.add(provider.getClass().getName());
                    states.add(buffer.toByteArray());
                }
            }
            out.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                out.writeUTF(names.get(i));
                out.writeInt(states.get(i).length);
                out.write(states.get(i));
            }
        } catch (IOException e) {
            // kept in memory; written again with the next change
        }
    }

    private static void readStrings(DataInputStream in, Set<String> into) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            into.add(in.readUTF());
        }
    }

    private static void writeStrings(DataOutputStream out, Set<String> strings) throws IOException {
        out.writeInt(strings.size());
        for (String s : strings) {
            out.writeUTF(s);
        }
    }
}
