/*
 * Shared base type for dialog fragments; it adds nothing to DialogFragment.
 */
package com.obnomex.p4p;

import androidx.fragment.app.DialogFragment;

public class P4PDialogFragment extends DialogFragment {
}
