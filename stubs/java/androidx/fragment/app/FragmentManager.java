// Stands in for androidx.fragment.app.FragmentManager (AndroidX Fragment library), only the members the code calls.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity activity;
    private final ArrayList<Fragment> added = new ArrayList<Fragment>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            Fragment f = added.get(i);
            // A null tag matches the latest fragment added without a tag, where the library
            // returns null for a null tag.
            if (tag == null ? f.fragmentTag == null : tag.equals(f.fragmentTag)) {
                return f;
            }
        }
        return null;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void add(int containerId, Fragment fragment, String tag) {
        // Adding a fragment that is already added is silently ignored here, where the library
        // throws IllegalStateException.
        if (added.contains(fragment)) {
            return;
        }
        ViewGroup container = null;
        if (containerId != 0) {
            View v = activity.findViewById(containerId);
            if (!(v instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(containerId)
                        + " for fragment " + fragment);
            }
            container = (ViewGroup) v;
        }
        fragment.host = activity;
        fragment.manager = this;
        fragment.fragmentTag = tag;
        fragment.containerId = containerId;
        added.add(fragment);
        fragment.onAttach(activity);
        fragment.onCreate(null);
        fragment.fragmentView = fragment.performCreateView(container);
        if (container != null && fragment.fragmentView != null) {
            container.addView(fragment.fragmentView);
        }
        fragment.onViewCreated(fragment.fragmentView, null);
        fragment.onStart();
        if (activity.fragmentsResumed && added.contains(fragment)) {
            fragment.onResume();
        }
    }

    void remove(Fragment fragment) {
        if (!added.remove(fragment)) {
            return;
        }
        fragment.performRemove();
        View view = fragment.fragmentView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        fragment.fragmentView = null;
    }

    void removeAllIn(int containerId) {
        for (Fragment f : new ArrayList<Fragment>(added)) {
            if (f.containerId == containerId) {
                remove(f);
            }
        }
    }

    void dispatchResume() {
        for (Fragment f : new ArrayList<Fragment>(added)) {
            if (added.contains(f)) {
                f.onResume();
            }
        }
    }
}
