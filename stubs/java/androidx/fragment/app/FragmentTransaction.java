// Stands in for androidx.fragment.app.FragmentTransaction (AndroidX Fragment library), only the members the code calls.
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 0;
    private static final int REPLACE = 1;
    private static final int REMOVE = 2;

    private static final class Op {
        final int cmd;
        final int containerId;
        final Fragment fragment;
        final String tag;

        Op(int cmd, int containerId, Fragment fragment, String tag) {
            this.cmd = cmd;
            this.containerId = containerId;
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    private final FragmentManager manager;
    private final ArrayList<Op> ops = new ArrayList<Op>();
    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * This is package-private here, where the library's add(Fragment, String) is public.
     */
    FragmentTransaction add(Fragment fragment, String tag) {
        ops.add(new Op(ADD, 0, fragment, tag));
        return this;
    }

    /** Transactions run in order at commit here, so there is nothing to reorder. */
    public FragmentTransaction setReorderingAllowed(boolean reorderingAllowed) {
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(REMOVE, 0, fragment, null));
        return this;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment, String tag) {
        ops.add(new Op(REPLACE, containerId, fragment, tag));
        return this;
    }

    /** Runs at once. */
    public int commit() {
        // Only a second commit throws here, whereas the library's commit also throws
        // IllegalStateException once the activity has saved its state.
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        for (Op op : ops) {
            if (op.cmd == REMOVE) {
                manager.remove(op.fragment);
            } else {
                if (op.cmd == REPLACE) {
                    manager.removeAllIn(op.containerId);
                }
                manager.add(op.containerId, op.fragment, op.tag);
            }
        }
        return -1;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }
}
