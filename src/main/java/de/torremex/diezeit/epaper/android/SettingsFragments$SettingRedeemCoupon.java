/*
 * Coupon page with only a static layout; the base class wires its back button once rootView is set
 * here, and no other clicks are handled.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.torremex.wissen.epaper.R;

public class SettingsFragments$SettingRedeemCoupon extends SettingsFragments$SettingBaseFragment {

	public final static int DEFAULT_VALUE = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_sett_redeem_coupon, container, false);

		return rootView;
	}

}
