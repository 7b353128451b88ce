/*
 * Settings page for the push notification checkbox. Outside StartZeitApplication the state and
 * availability come from the app's PushManager; in StartZeitApplication the checkbox is always
 * enabled and shows the Airship user-notification setting. Toggling logs an analytics click with
 * on or off.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.urbanairship.UAirship;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;
import de.torremex.wissen.epaper.StartZeitApplication;
import push.PushManager;

public class SettingsFragments$SettingPush extends SettingsFragments$SettingBaseFragment implements PushManager.PushStatusListener, CompoundButton.OnCheckedChangeListener {

	public final static int DEFAULT_VALUE = 0;

	/*
	 * members
	 */
	private CheckBox checkBox;
	private View backButton2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_sett_push, container, false);
		backButton2 = rootView.findViewById(R.id.backBtn);
		backButton2.setOnClickListener(this);
		this.checkBox = (CheckBox)rootView.findViewById(R.id.pushCheckBox);
		if(!(ZeitApplication.getInstance() instanceof StartZeitApplication)){

			// Without a PushManager instance the checkbox stays disabled and gets no change
			// listener.
			if (PushManager.getInstance() == null) {
				this.checkBox.setEnabled(false);
			} else {
				this.checkBox.setEnabled(PushManager.getInstance().isPushAvailable());
				// The checked state is set before the listener is attached, so filling in the
				// initial value does not call onCheckedChanged.
				this.checkBox.setChecked(PushManager.getInstance().isPushEnabled(this));
				this.checkBox.setOnCheckedChangeListener(this);
			}
		}else{
			this.checkBox.setEnabled(true);
			this.checkBox.setChecked(UAirship.shared().getPushManager().getUserNotificationsEnabled());
			this.checkBox.setOnCheckedChangeListener(this);
		}

		return rootView;

	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PushManager.getInstance().setPushEnabled(isChecked, this);
		if(ZeitApplication.getInstance() instanceof StartZeitApplication){
			// PushManager is updated in both app types; StartZeitApplication additionally updates
			// the Airship setting.
			UAirship.shared().getPushManager().setUserNotificationsEnabled(isChecked);

		}
		AnalyticsTracker.logClick("#navigation", "app-menu", "settings", "push_nachrichten", null, isChecked? "on" : "off");
	}
	
	@Override
	public void onPushStatusChanged(final boolean enabled) {
		
		// Posting to the checkbox makes setChecked run on the UI thread.
		this.checkBox.post(new Runnable() {
			
			@Override
			public void run() {
				checkBox.setChecked(enabled);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == backButton2) { // track leaving the push settings
			AnalyticsTracker.logClick("#navigation", "app-menu", "settings", "push_nachrichten", null, "back");
		}
		// Every click, back included, ends in the base handler, which hides the keyboard and
		// navigates back.
		super.onClick(v);
	}
}
