/*
 * Looks up the top bar's buttons and title once from the inflated view, so callers can reach them
 * directly.
 */
package grid;

import android.view.View;
import android.widget.TextView;

import de.torremex.wissen.epaper.R;

/**
 * The views of the top bar layout grid_item_top_bar.
 */
public class GridTopBar {

    public final View backButton;
    public final View infoButton;
    public final View menuButton;
    public final View settingsButton;
    public final TextView titleText;

    public GridTopBar(View view) {
        // findViewById returns null for an id the layout lacks, so any of these fields can be
        // null.
        backButton = view.findViewById(R.id.gridTopBarBackBtn);
        infoButton = view.findViewById(R.id.gridTopBarInfoBtn);
        menuButton = view.findViewById(R.id.top_menu_button);
        settingsButton = view.findViewById(R.id.gridTopBarSettingsBtn);
        titleText = (TextView) view.findViewById(R.id.gridTopBarTitle);
    }
}
