// Stands in for androidx.fragment.app.Fragment (AndroidX Fragment library), only the members the code calls.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity host;
    FragmentManager manager;
    String fragmentTag;
    int containerId;
    View fragmentView;
    private Bundle arguments;

    public Fragment() {
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public final Bundle getArguments() {
        return arguments;
    }

    /**
     * Arguments can be replaced at any time here, where the library throws IllegalStateException
     * once the fragment is added and its state is saved.
     */
    public void setArguments(Bundle args) {
        arguments = args;
    }

    public View getView() {
        return fragmentView;
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public final Context requireContext() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return host;
    }

    public final String getString(int resId) {
        return requireContext().getString(resId);
    }

    public void startActivity(Intent intent) {
        requireContext().startActivity(intent);
    }

    View performCreateView(ViewGroup container) {
        return onCreateView(LayoutInflater.from(host), container, null);
    }

    void performRemove() {
    }
}
