package de.torremex.diezeit.epaper.android;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import de.torremex.wissen.epaper.R;

import java.util.WeakHashMap;

public class GCMIntentService extends PushService {

	/**
	 * Weak keys let finished activities drop out without explicit removal; true means the
	 * activity is in the foreground, where push notifications are suppressed.
	 */
	private static WeakHashMap<ZeitActivity, Boolean> activeActivities = new WeakHashMap<ZeitActivity, Boolean>();

	//static methods
	public static void markBackground(ZeitActivity activity) {
		activeActivities.put(activity, false);
	}

	public static void markForeground(ZeitActivity activity) {
		activeActivities.put(activity, true);
	}


	@Override
	public final boolean isAppInForeground() {
		// The app counts as foreground when at least one tracked activity is set to true; an empty
		// map counts as background.
		return activeActivities.size() > 0 && activeActivities.containsValue(true);
	}

	@Override
	public final Class<?> getLaunchActivityClass() {
		return App.get().getMainActivityClass();
	}

	@Override
	protected final String getDefaultMessage() {
		return this.getString(R.string.push_default_msg_new_issue_available);
	}

	@Override
	public final void configure() {
	}

	@Override
	public final void cleanup() {
	}

	@Override
	public final String getNotificationTitle(App app) {
		return app.getString(R.string.app_name_natification);
	}

}
