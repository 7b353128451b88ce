/*
 * Login form for a print subscription: onClick checks that both fields are non-empty and starts a
 * PrintAboTask with a SubscriptionValidator for them. The task reports through onRequestStarted,
 * which shows the progress indicator, and onPrintAboResult, which hides it, shows the outcome and
 * refreshes the activity's menu. A second button toggles the password field between hidden and
 * visible input.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.PrintAboTask;

import abo.AboManager;
import de.torremex.wissen.epaper.R;

/**
 * Print subscription login page. The privacy text's links are rewired to LinkSpan.
 */
public class SettingsFragments$SettingPrintAbo extends SettingsFragments$SettingBaseFragment implements PrintAboTask.Listener {

	public final static int DEFAULT_VALUE = 0;

	/*
	 * members
	 */
	private EditText userEdit;
	private EditText passEdit;
	private View sendButton;
	private ImageView showHideButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_sett_print_abo, container, false);
		
		sendButton = rootView.findViewById(R.id.printAboSendButton);
		sendButton.setOnClickListener(this);
		
		userEdit = (EditText)rootView.findViewById(R.id.printAboUserEdit);
		passEdit = (EditText)rootView.findViewById(R.id.printAboPassEdit);
		
		TextView privacyInfoTextView = (TextView)rootView.findViewById(R.id.printAboPrivacyInfo);
		CharSequence htmlSpannedText = Html.fromHtml(getString(R.string.printAboPrivacyInfoText));
		
		int start;
		int end; 
		int flags;
		
		// replace every link span of the privacy text by an own clickable span
		SpannableStringBuilder buffer = new SpannableStringBuilder(htmlSpannedText);
		// Collects every URLSpan that Html.fromHtml produced over the whole text.
		URLSpan[] spans = buffer.getSpans(0, htmlSpannedText.length(), URLSpan.class);
		for (URLSpan span : spans) {

			start = buffer.getSpanStart(span);
			end = buffer.getSpanEnd(span);
			flags = buffer.getSpanFlags(span);
			// The replacement gets the same range and flags as the original span, which is removed
			// afterwards so only the LinkSpan reacts to taps.
			buffer.setSpan(new LinkSpan(activity, buffer, start, end, span), start, end, flags);
			buffer.removeSpan(span);
		}
		
		privacyInfoTextView.setText(buffer);
		// LinkMovementMethod is needed for clickable spans in a TextView to receive taps.
		privacyInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		showHideButton = (ImageView)rootView.findViewById(R.id.printAboPassShowHideBtn);
		showHideButton.setOnClickListener(this);
		return rootView;
	}	
	
	@Override
	public void onClick(View v) {
		
		if (v == sendButton) {
			String username = userEdit.getText().toString();
			String password = passEdit.getText().toString();
			
			// Only empty fields are rejected; a single character or a space in each field is
			// enough to start the request.
			if (username.length() < 1 || password.length() < 1) {

				activity.showMessageDialog(
						0, R.string.printAboLoginOrPasswordTooShort, R.string.ok, null);
			} else {
				// No progress is shown here; it appears when the task calls onRequestStarted.
				new PrintAboTask(new SubscriptionValidator(username, password), this).execute((Void) null);
			}
		} else if (v == showHideButton) {
			// Every input type other than the visible password switches to it, so the first tap
			// depends on the layout's type. The icon changes together with the type.
			if (passEdit.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				showHideButton.setImageResource(R.drawable.ic_password_show);
			} else {
				passEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				showHideButton.setImageResource(R.drawable.ic_password_hide);
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onRequestStarted() {
		activity.showProgress();
	}

	@Override
	public void onPrintAboResult(AboManager.PrintAboResult result) {
				
		activity.hideProgress();
		switch (result) {
		case SUCCESS: 
			activity.showMessageDialog(0, 
					R.string.printAboSuccess, 
					R.string.ok, 
					new PrintAboSuccessListener(this));
			break;
		// Invalid credentials and a failed request show the same message.
		case INVALID:
		case FAILED:
			activity.showMessageDialog(0, 
					R.string.printAboFailed, 
					R.string.ok, 
					null);
			break;
		}
		
		// The menu is refreshed after every result, also after failures.
		activity.refreshMenu();		
	}
}
