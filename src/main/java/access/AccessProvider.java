package access;

import com.obnomex.p4p.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A source of access besides purchases, e.g. a print subscription checked by the server.
 * Active providers are kept by the AccessManager, which stores them through writeState/readState.
 */
public abstract class AccessProvider {

    public enum CheckResult { VALID, INVALID, FAILED_TO_CHECK }

    private static final String GROUPS_KEY = "accessGroups";

    private boolean active;

    protected AccessProvider(boolean active) {
        this.active = active;
    }

    /**
     * Runs on a background thread. A failed check leaves the active state as it was.
     */
    public final CheckResult check() {
        prepare();
        try {
            CheckResult result = checkAccess();
            if (result != CheckResult.FAILED_TO_CHECK) {
                active = result == CheckResult.VALID;
            }
            return result;
        } finally {
            cleanup();
        }
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public void logout() {
        active = false;
        App.get().getAccessManager().removeProvider(this);
    }

    public abstract boolean grantsAccess(Subscription subscription);

    public abstract String[] getProductIds(Subscription subscription);

    public abstract String getDescription();

    protected abstract void prepare();

    protected abstract CheckResult checkAccess();

    protected abstract void cleanup();

    protected abstract boolean readState(DataInputStream in) throws IOException;

    protected abstract boolean writeState(DataOutputStream out) throws IOException;

    /**
     * Adds the groups to (or removes them from) the buyer groups kept in the preferences.
     */
    public static synchronized void updateGroups(int[] groups, boolean add) {
        StringBuilder kept = new StringBuilder();
        for (int group : getGroups()) {
            if (!contains(groups, group)) {
                kept.append(group).append(',');
            }
        }
        if (add) {
            for (int group : groups) {
                kept.append(group).append(',');
            }
        }
        App.getPreferences().edit().putString(GROUPS_KEY, kept.toString()).apply();
    }

    public static int[] getGroups() {
        String stored = App.getPreferences().getString(GROUPS_KEY, "");
        String[] parts = stored.isEmpty() ? new String[0] : stored.split(",");
        int[] groups = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            groups[i] = Integer.parseInt(parts[i]);
        }
        return groups;
    }

    private static boolean contains(int[] groups, int group) {
        for (int g : groups) {
            if (g == group) {
                return true;
            }
        }
        return false;
    }
}
