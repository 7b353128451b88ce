// Stands in for androidx.fragment.app.DialogFragment (AndroidX Fragment library), only the members the code calls.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private int theme;
    private Dialog dialog;
    private boolean dismissed;

    public static final int STYLE_NORMAL = 0;

    /** Only the theme is used: every dialog here has the normal style. */
    public void setStyle(int style, int theme) {
        this.theme = theme;
    }

    /** A plain dialog that holds onCreateView's view. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), theme);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    /**
     * The fragment leaves the manager at once, where the library commits a removal transaction
     * that runs later.
     */
    public void dismiss() {
        if (!dismissed) {
            dismissed = true;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        if (manager != null) {
            manager.remove(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null && !dismissed) {
            dialog.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!dismissed) {
            dismiss();
        }
    }

    @Override
    View performCreateView(ViewGroup container) {
        dismissed = false;
        // This is always called with a null savedInstanceState here, unlike the library after a
        // restore.
        dialog = onCreateDialog(null);
        View view = onCreateView(LayoutInflater.from(dialog.getContext()), null, null);
        if (view != null) {
            dialog.setContentView(view);
        }
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        return view;
    }

    @Override
    void performRemove() {
        if (!dismissed) {
            dismissed = true;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
