/*
 * Settings page with a single checkbox that turns analytics collection on or off through
 * AnalyticsTracker. Its initial state comes from the boolean preference under traEnabledPrefKey,
 * defaulting to true.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obnomex.p4p.App;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;
import push.PushManager;

public class SettingsFragments$SettingPrivacySwitch extends SettingsFragments$SettingBaseFragment implements PushManager.PushStatusListener, CompoundButton.OnCheckedChangeListener {

	public final static int DEFAULT_VALUE = 0;

	/*
	 * members
	 */	
	private CheckBox checkBox;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_sett_privacy, container, false);
		this.rootView.findViewById(R.id.backBtn).setOnClickListener(this);
		
		this.checkBox = (CheckBox)rootView.findViewById(R.id.privacyCheckBox);
		this.checkBox.setOnCheckedChangeListener(this);
		// The listener is attached before this call, so if the stored value differs from the
		// layout's initial state, onCheckedChanged runs and passes the stored value to
		// AnalyticsTracker.
		this.checkBox.setChecked(App.getPreferences().getBoolean("traEnabledPrefKey", true));
		return rootView;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AnalyticsTracker.setCollectionEnabled(isChecked);
	}

	@Override
	public void onPushStatusChanged(final boolean enabled) {
		// Posting to the checkbox runs setChecked on the UI thread.
		this.checkBox.post(new Runnable() {
			
			@Override
			public void run() {
				checkBox.setChecked(enabled);
			}
		});
	}
}
