package de.torremex.diezeit.epaper.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.torremex.wissen.epaper.R;

/**
 * An alert with the arguments "title" and "message" and an OK button that reports to
 * clickListener. Subclasses build their own alert.
 */
public class GenericAlertDialog extends DialogFragment {

    protected DialogInterface.OnClickListener clickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            builder.setTitle(args.getString("title"));
            builder.setMessage(args.getString("message"));
        }
        builder.setPositiveButton(R.string.ok, clickListener);
        return builder.create();
    }
}
