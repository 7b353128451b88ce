package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import abo.AboManager;
import de.torremex.wissen.epaper.R;

/**
 * Settings page for active subscriptions. The list and the text view come from the same layout,
 * and onResume() keeps exactly one of them visible.
 */
public class SettingsFragments$SettingActiveAbos extends SettingsFragments$SettingBaseFragment {

	public final static int DEFAULT_VALUE = 0;
	
	/*
	 * members
	 */
	ListView listView;
	TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_sett_active_abos,container, false);
		listView = (ListView)rootView.findViewById(R.id.settActiveAbosListView);
		emptyView = (TextView) rootView.findViewById(R.id.settActiveAbosTextView);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (AboManager.getActiveAbos().size() <= 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// A new adapter is built on each onResume() call rather than reused.
			listView.setAdapter(new ActiveAbosAdapter(activity));
		}				
	}
}
