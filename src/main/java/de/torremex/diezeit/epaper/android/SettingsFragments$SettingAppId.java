/*
 * Settings page that shows this device's current app id and lets the user register with another
 * id, mail the id, or unregister this or all devices. Each button click in onClick either opens a
 * dialog or shows the activity's progress indicator and starts an asynchronous task with this
 * fragment as its listener. The task's result comes back through onDeviceRegistered,
 * onDeviceUnregistered or onAllDevicesUnregistered, which hide the progress again and refresh the
 * shown id. Clicks on any other view, such as the back button wired by the base class, fall
 * through to super.onClick.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.p4p.AppIdRegistration;
import com.obnomex.p4p.AppIdentity;
import com.obnomex.p4p.RegisterDeviceTask;
import com.obnomex.p4p.UnregisterAllDevicesTask;
import com.obnomex.p4p.UnregisterDeviceTask;

import de.torremex.wissen.epaper.R;

public class SettingsFragments$SettingAppId extends SettingsFragments$SettingBaseFragment
		implements RegisterDeviceTask.Listener, UnregisterDeviceTask.Listener, UnregisterAllDevicesTask.Listener {

	public final static int DEFAULT_VALUE = 0;

	/*
	 * members
	 */
	private TextView currentIdView;
	private EditText idEdit;
	private View registerButton;
	private View sendByMailButton;
	private View unregisterButton;
	private View unregisterAllButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_sett_appid, container, false);
		currentIdView = (TextView)rootView.findViewById(R.id.settAppIdCurrAppIdTextView);
		idEdit = (EditText)rootView.findViewById(R.id.settAppIdEdit);
		registerButton = rootView.findViewById(R.id.settAppIdRegisterButton);
		// All four buttons share this fragment as click listener; onClick tells them apart by
		// reference.
		registerButton.setOnClickListener(this);
		sendByMailButton = rootView.findViewById(R.id.settAppIdSendByMailButton);
		sendByMailButton.setOnClickListener(this);
		unregisterButton = rootView.findViewById(R.id.settAppIdUnregisterButton);
		unregisterButton.setOnClickListener(this);
		unregisterAllButton = rootView.findViewById(R.id.settAppIdUnregisterAllButton);
		unregisterAllButton.setOnClickListener(this);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Read again on each resume, so an id changed while the page was hidden is shown.
		currentIdView.setText(AppIdentity.getInstance().getAppId());		
	}
	
	@Override
	public void onClick(View v) {
		if (v == sendByMailButton) {
			
			String subject = activity
					.getString(R.string.settAppIdSendByMailSubject);
			String body = activity.getString(R.string.settAppIdSendByMailBody,
					AppIdentity.getInstance().getAppId());
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("message/rfc822");
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);

			// Without an app that handles the mailto intent, startActivity throws and a message
			// dialog is shown instead.
			try {
				activity.startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex) {
				activity.showMessageDialog(0,
						R.string.noEmailAppFound, R.string.ok, null);
			}
			
		} else if (v == registerButton) {
			String enteredId = idEdit.getText().toString();
			// Ids shorter than ten characters are rejected before any request; for example a
			// six-character entry shows the too-short message and no task starts.
			if (enteredId.length() < 10) {
				activity.showMessageDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
			} else {
				// Progress is shown here and hidden again in onDeviceRegistered.
				activity.showProgress();
				new RegisterDeviceTask(enteredId, this).execute((Void) null);
			}			
	
		} else if (v == unregisterButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.settAppIdSureUnregisterDevice);
			builder.setPositiveButton(R.string.yes,	new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.showProgress();
							// Unregisters the id currently stored in AppIdentity, not the text in
							// the edit field.
							new UnregisterDeviceTask(AppIdentity.getInstance().getAppId(),
									SettingsFragments$SettingAppId.this).execute((Void) null);
						}
					});
			builder.setNegativeButton(R.string.no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (v == unregisterAllButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.showProgress();
							// Same confirmation flow as above, but runs UnregisterAllDevicesTask
							// with the current id.
							new UnregisterAllDevicesTask(AppIdentity.getInstance().getAppId(),
									SettingsFragments$SettingAppId.this).execute((Void) null);
						}
					});
			builder.setNegativeButton(R.string.no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		
		} else {
			super.onClick(v);
		}
	}

	public void onDeviceRegistered(AppIdRegistration.Result result) {
		
		activity.hideProgress();
		int message;
		// A null result is treated as a failed connection, separate from a result whose success
		// flag is false.
		if (result == null) {
			message = R.string.errorConnectionFailed;
		} else {
			if (result.success) {
				idEdit.clearComposingText();
				idEdit.setText("");
				// On success the shown id becomes the one returned in the result, and the input is
				// cleared.
				currentIdView.setText(result.appId);
				message = R.string.settAppIdDeviceRegisterSuccess;
			} else {
				message = R.string.settAppIdDeviceRegisterFailed;				
			}
		}
		
		activity.showMessageDialog(0, message, R.string.ok, null);		
	}

	public void onDeviceUnregistered(boolean success) {
		activity.hideProgress();
		idEdit.clearComposingText();
		idEdit.setText("");
		// The input is cleared either way, but only success updates the shown id from AppIdentity
		// and shows a message.
		if (success) {
			currentIdView.setText(AppIdentity.getInstance().getAppId());
			activity.showMessageDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);			
		}
	}

	@Override
	public void onAllDevicesUnregistered(boolean success) {
		activity.hideProgress();
		idEdit.clearComposingText();
		idEdit.setText("");
		if (success) {
			currentIdView.setText(AppIdentity.getInstance().getAppId());
			activity.showMessageDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);			
		}
	}	
}
