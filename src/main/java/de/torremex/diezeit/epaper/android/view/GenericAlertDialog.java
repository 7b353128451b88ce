package de.torremex.diezeit.epaper.android.view;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment whose alert reports its buttons to clickListener. Subclasses build the alert.
 */
public class GenericAlertDialog extends DialogFragment {

    protected DialogInterface.OnClickListener clickListener;
}
