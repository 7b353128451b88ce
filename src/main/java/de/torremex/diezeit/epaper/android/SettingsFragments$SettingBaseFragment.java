/*
 * Common base for the settings pages: it requires a ZeitActivity host, wires the layout's back
 * button after the subclass has built rootView in onCreateView, and by default handles clicks by
 * hiding the keyboard and going back. Subclasses pass clicks they don't handle to this onClick.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.torremex.wissen.epaper.R;

public abstract class SettingsFragments$SettingBaseFragment extends Fragment implements View.OnClickListener {
	
	/*
	 * members
	 */
	protected ZeitActivity activity;
	protected View rootView;
	protected View backButton;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
				
		if (activity instanceof ZeitActivity) {
			this.activity = (ZeitActivity) activity;
		} else {
			throw new UnsupportedOperationException("Activity must be an instance of ZeitActivity class");
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		// rootView is only set by subclasses; a null rootView leaves no back button wired.
		if (rootView != null) {	
			backButton = rootView.findViewById(R.id.backBtn);
			if (backButton != null) {
				backButton.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		activity.hideKeyboard(rootView);
		activity.onBackBtnSettingsClick(backButton);
	}

}
