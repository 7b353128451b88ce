// Stands in for androidx.fragment.app.FragmentActivity (AndroidX Fragment library), only the members the code calls.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;
    boolean fragmentsResumed;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentsResumed = true;
        // Fragments resume here, not in onPostResume as in the library.
        getSupportFragmentManager().dispatchResume();
    }

    @Override
    protected void onPause() {
        fragmentsResumed = false;
        super.onPause();
    }
}
