/*
 * Provides the base screen for the app: a right-hand navigation drawer holding a nested expandable
 * menu, progress and update dialogs, and helpers that start other screens, the PDF reader,
 * purchase restore, coupon redemption and a feedback mail. setContentView must run first, because
 * it builds the NavigationMenu, which looks up the drawer and top-bar views in the inflated
 * layout. The menu is a tree of MenuAdapter objects. Each expandable item owns a sub adapter,
 * which is shown as the single child row of its group inside a nested ExpandableListView that a
 * SubMenuController drives. Group clicks from every level go to NavigationMenu.onGroupClick, which
 * dispatches on the item id to the activity's launch and settings-fragment methods. The restore
 * and coupon tasks report back through the progress and onCouponRedeemed callbacks.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;
import com.obnomex.p4p.DeviceInfo;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PConfig;
import com.obnomex.p4p.PurchaseApi;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.p4p.RestorePurchasesTask;
import com.obnomex.p4p.StorageManager;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.pdf.PdfReader;
import com.urbanairship.UAirship;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.diezeit.epaper.android.view.CustomInAppMessageDialogFragment;
import de.torremex.wissen.epaper.R;
import de.torremex.wissen.epaper.StartZeitApplication;

import cache.IssueCache;
import events.EventHandler;
import model.Config;
import model.HelloMessages;
import model.Issue;
import model.PrintAboAccounts;
import model.StoredIssue;
import push.PushManager;
import reader.ReaderSettings;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Subclasses supply a layout through setContentView that may contain the drawer, menu list and
 * top-bar buttons. The empty hooks onMenuInitialized, onMenuShown, handleEvent and
 * onBuyAfterPreview are left for subclasses to fill in.
 */
public class ZeitActivity extends P4PActivity implements RestorePurchasesTask.Callback, RedeemCouponTask.Callback, EventHandler {
    /**
     * Created in onCreate, so showProgress and hideProgress do nothing when they are called before
     * that.
     */
    private ProgressDialog progressDialog;
    /**
     * A list dialog built once in onCreate. Its two choices act on pendingIssue, not on an
     * argument.
     */
    private AlertDialog updateDialog;
    /**
     * Set by showUpdateDialog just before the dialog shows. The dialog's click listener hands it
     * to updateIssue or openIssue, both of which cast it to Issue.
     */
    private Object pendingIssue;
    /**
     * The issue last passed to openPdfViewer. onActivityResult uses it to offer a purchase after a
     * preview.
     */
    private Issue currentIssue;
    /**
     * The fragment that showSettingsFragment placed most recently. onBackBtnSettingsClick and
     * closeMenu remove it again.
     */
    protected SettingsFragments$SettingBaseFragment currentSettingsFragment;
    /**
     * Created in setContentView. onResume and onBackPressed call into it directly, so
     * setContentView has to run before the activity resumes.
     */
    private NavigationMenu menu;

    /**
     * Called at the end of the NavigationMenu constructor, after all drawer and button wiring, and
     * before the back button is hidden.
     */
    protected void onMenuInitialized() {
    }

    /**
     * Called by the menu button's listener just before the drawer is opened.
     */
    protected void onMenuShown() {
    }

    /**
     * Returns false for every event here. Subclasses override it to react to EventBus dispatches.
     */
    @Override
    public boolean handleEvent(Object obj, String str) {
        return false;
    }

    /**
     * Callback for the restore and coupon tasks. It has no effect until onCreate has created the
     * dialog.
     */
    @Override
    public final void showProgress() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog == null) {
            return;
        }
        progressDialog.show();
    }

    /**
     * Picks one of three outcomes. A failed request gives the network-error message. A successful
     * request with an empty entitlement list gives couponCodeFailed. Only success with at least
     * one entitlement shows couponCodeSuccess together with ZeitActivity$CouponRedeemedListener.
     * For example, success true with size 0 shows couponCodeFailed.
     */
    @Override
    public final void onCouponRedeemed(PurchaseApi.Response<Vector<PurchaseApi.Entitlement>> response) {
        // Because of short-circuiting, response.data is read only when success is true.
        if (!response.success || response.data.size() <= 0) {
            showMessageDialog(0, response.success ? R.string.couponCodeFailed : R.string.networkErrorTryAgain, 0, null);
        } else {
            showMessageDialog(0, R.string.couponCodeSuccess, 0, new ZeitActivity$CouponRedeemedListener());
        }
    }

    /**
     * Dismisses only a dialog that is showing, so calling it twice, or without a matching
     * showProgress, is harmless.
     */
    @Override
    public final void hideProgress() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Re-downloads an issue. The stored record is reset and persisted, the issue's download folder
     * is cleared, any cached entry is dropped, a new download is started, and then listeners are
     * told through "evDocUpdated". Any exception stops the sequence silently where it occurred, so
     * the steps that follow it do not run.
     */
    protected void updateIssue(Object obj) {
        if (obj == null) {
            return;
        }
        Issue indexDoc = (Issue) obj;
        try {
            StoredIssue document = App.get().getDocumentStore().getStoredIssue(indexDoc);
            App.get().getDocumentStore().resetIssue(document);
            App.get().getDocumentStore().persist();
            App.get().getDownloadFolder(document).clear();
            // IssueCache.getInstance() can return null; in that case there is nothing to
            // invalidate and the step is skipped.
            if (IssueCache.getInstance() != null) {
                IssueCache.getInstance().invalidate(document.getId());
            }
            // The download is started before markUpdated and the event, so handlers of
            // "evDocUpdated" see a document whose download has already begun.
            App.get().startDownload(document);
            document.markUpdated();
            EventBus.dispatch(document, "evDocUpdated");
        } catch (Exception unused) {
        }
    }

    /**
     * Opens the issue in full (non-preview) mode at the page that PdfReader last recorded for the
     * issue's id.
     */
    protected void openIssue(Object obj) {
        if (obj == null) {
            return;
        }
        Issue indexDoc = (Issue) obj;
        openPdfViewer(indexDoc, PdfReader.getInstance().getLastPage(indexDoc.getId()), false);
    }

    /**
     * Called from onActivityResult when the reader returns the "buyAfterPreview" action for
     * currentIssue.
     */
    protected void onBuyAfterPreview(Issue indexDoc) {
    }

    /**
     * Wires the top-bar back, menu and close buttons and the end-edge DrawerLayout, and builds the
     * root menu tree. Every view it looks up may be missing from the layout, and each use is
     * null-checked. It listens to group clicks and expansions on the root list, and the nested
     * lists also send their group clicks here.
     */
    private final class NavigationMenu implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener {
        /**
         * Position of the root group that was expanded last, -1 for none. onGroupExpand uses it so
         * that at most one root group stays open.
         */
        int expandedGroup;
        private MenuAdapter menuAdapter;
        private DrawerLayout drawerLayout;
        private ExpandableListView menuListView;
        private ImageButton closeButton;
        private ImageButton backButton;
        private View contentFrame;
        private View menuButton;
        /**
         * Assigned in the constructor. It finishes the activity and is attached to the back
         * button.
         */
        private View.OnClickListener closeListener;

        /**
         * Goes through closeMenu, so closing from the button also removes the open settings
         * fragment.
         */
        private View.OnClickListener closeButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawerLayout != null)
                    closeMenu();
            }
        };
        /**
         * Opens the drawer from the end edge after the onMenuShown hook. A failure in analytics is
         * caught after the drawer call, so it cannot stop the drawer from opening.
         */
        private View.OnClickListener menuListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawerLayout != null) {
                    onMenuShown();
                    drawerLayout.openDrawer(Gravity.END);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", null, null, null, "open");
                    } catch (Exception mapE) {
                    }
                }
            }
        };

        /**
         * Drives one nested sub-menu list. It is stored as the child row's tag, so a recycled row
         * keeps its controller and only gets a new adapter. It keeps one group open at a time and
         * copies the open position into the adapter's openGroup, so the choice survives when the
         * row is rebound.
         */
        private final class SubMenuController implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
            /**
             * The last expanded position in this nested list, -1 for none.
             */
            int expandedGroup;
            private ExpandableListView subListView;

            public SubMenuController(View view) {
                expandedGroup = -1;
                subListView = (ExpandableListView) view.findViewById(R.id.menuSubListView);
                // Group clicks in nested lists are routed to the same handler as the root list, so
                // sub items are dispatched by NavigationMenu.onGroupClick.
                subListView.setOnGroupClickListener(NavigationMenu.this);
                subListView.setOnGroupExpandListener(this);
                subListView.setOnGroupCollapseListener(this);
            }

            /**
             * A new or rebound row opens the group the user left open in this sub menu, so the list
             * around it, which measures its rows from fresh copies, gives the row the height it shows.
             */
            public void setSubMenuAdapter(MenuAdapter subMenu) {
                subListView.setAdapter(subMenu);
                if (subMenu.openGroup >= 0)
                    subListView.expandGroup(subMenu.openGroup);
            }

            /**
             * Clears openGroup only when the collapsed group is the one that was remembered. When
             * onGroupExpand collapses the old group, this runs before the new position is
             * recorded, so the new position is then set on top of -1.
             */
            @Override
            public void onGroupCollapse(int groupPosition) {
                MenuAdapter subMenu = (MenuAdapter) subListView.getExpandableListAdapter();
                if (subMenu.openGroup == groupPosition)
                    subMenu.openGroup = -1;
            }

            /**
             * Collapses the previously expanded group before recording the new one. For example,
             * with group 0 open, expanding 2 first collapses 0, which sets openGroup to -1. Then
             * expandedGroup becomes 2 and openGroup becomes 2.
             */
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != expandedGroup)
                    subListView.collapseGroup(expandedGroup);
                expandedGroup = groupPosition;
                ((MenuAdapter) subListView.getExpandableListAdapter()).openGroup = groupPosition;
            }
        }

        /**
         * Caches the views of one group row. It is stored as the row's tag so getGroupView can
         * reuse inflated rows.
         */
        private final class MenuGroupViewHolder {
            private View rowView;
            private View divider;
            private TextView titleView;
            private ImageView iconView;

            public MenuGroupViewHolder(View view) {
                this.rowView = view;
                this.divider = view.findViewById(R.id.menuDevider);
                this.titleView = (TextView) view.findViewById(R.id.menuTitleTextView);
                this.iconView = (ImageView) view.findViewById(R.id.menuExpandableIcon);
            }

            /**
             * A level-0 row is drawn disabled while it is
             * expanded. Deeper rows are always enabled. The arrow icon follows the title's enabled
             * state.
             */
            public void bind(MenuItem item, boolean isExpanded) {
                if (item != null) {
                    this.titleView.setText(item.getTitle());
                    this.titleView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                    this.titleView.setEnabled(item.getLevel() > 0 || !isExpanded);
                    this.iconView.setEnabled(this.titleView.isEnabled());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.titleView.getLayoutParams();
                    // Titles without an icon get the menu_item_indent_icon left margin. Titles
                    // with an icon start at zero margin.
                    layoutParams.setMargins(item.getIconRes() == 0 ? this.titleView.getResources().getDimensionPixelSize(R.dimen.menu_item_indent_icon) : 0, 0, 0, 0);
                    // Levels 2 and deeper use the smaller sub-item height. Levels 0 and 1 use the
                    // standard item height.
                    layoutParams.height = item.getLevel() > 1 ? this.titleView.getResources().getDimensionPixelSize(R.dimen.menu_sub_item_height) : this.titleView.getResources().getDimensionPixelSize(R.dimen.menu_item_height);
                    int arrowRes = 0;
                    // Only expandable items get an arrow, pointing up while the group is expanded.
                    // Other items get resource 0, and the icon view is hidden.
                    if (item instanceof MenuExpandableItem) {
                        arrowRes = isExpanded ? R.drawable.menu_arrow_button_up : R.drawable.menu_arrow_button_down;
                    }

                    this.iconView.setImageResource(arrowRes);
                    if (arrowRes != 0) {
                        this.iconView.setVisibility(View.VISIBLE);
                    } else {
                        this.iconView.setVisibility(View.GONE);
                    }

                    // Colours follow depth: level 0 uses the level1 colours, level 1 uses level2,
                    // and every deeper level uses level3. Each case returns right after setting
                    // them.
                    switch (item.getLevel()) {
                        case 0:
                            this.rowView.setBackgroundResource(R.color.menu_background_sm_level1);
                            this.divider.setBackgroundResource(R.color.menu_devider_sm_level1);
                            return;
                        case 1:
                            this.rowView.setBackgroundResource(R.color.menu_background_sm_level2);
                            this.divider.setBackgroundResource(R.color.menu_devider_sm_level2);
                            return;
                        default:
                            this.rowView.setBackgroundResource(R.color.menu_background_sm_level3);
                            this.divider.setBackgroundResource(R.color.menu_devider_sm_level3);
                            return;
                    }
                } else {
                    this.rowView.setBackgroundResource(R.color.menu_background_sm_level1);
                    this.divider.setBackgroundResource(R.color.menu_devider_sm_level1);
                    this.titleView.setText(null);
                    this.titleView.setEnabled(true);
                    this.iconView.setVisibility(View.GONE);
                    this.iconView.setEnabled(true);
                }

            }
        }

        /**
         * Adapter for one menu level. Each group is a MenuItem. An expandable item has exactly one
         * child, and that child is its whole sub adapter shown as a nested list. Group positions
         * index visibleItems, which is a filtered subset of allItems.
         */
        public final class MenuAdapter extends BaseExpandableListAdapter {
            /**
             * Every item of this level in construction order. The constructor fills it, and
             * nothing changes it afterwards.
             */
            private ArrayList allItems = new ArrayList();
            /**
             * The items currently shown. getGroup, getGroupCount and the click handler all index
             * this list, not allItems.
             */
            private ArrayList visibleItems = new ArrayList();
            /** The group open in the sub list that shows this menu, -1 for none. */
            int openGroup = -1;

            /**
             * Every item gets the same level. Ids 0, 1, 7 and 8 become expandable items, and
             * each builds its own sub menu on construction, so the whole tree is built here.
             */
            public MenuAdapter(int[] itemIds, int level) {
                for (int itemId : itemIds) {
                    // settings (0), payments (1), messages (7) and privacy (8) own a sub menu
                    if (itemId == 0 || itemId == 7 || itemId == 1 || itemId == 8) {
                        this.allItems.add(new MenuExpandableItem(itemId, level));
                    } else {
                        this.allItems.add(new MenuItem(itemId, level));
                    }
                }

                // Fills visibleItems right away, so counts and positions are valid before the list
                // is first bound.
                rebuildVisibleItems();
            }

            /**
             * Rebuilds the visible list in allItems order. An expandable item is hidden when its
             * own rebuilt sub menu shows nothing. Item 12 is hidden without hello messages, and
             * item 13 is hidden when in-app messages are unavailable or empty. For example, the
             * messages sub menu 11, 12, 13 with neither kind of message shows only 11, and the
             * messages group stays because its sub menu is not empty.
             */
            public final void rebuildVisibleItems() {
                this.visibleItems.clear();

                for (Object element : this.allItems) {
                    MenuItem menuItem = (MenuItem) element;

                    try {
                        // Refreshed before filtering, so the login item shows login or logout
                        // according to the current accounts.
                        menuItem.refreshTitle();
                        if (menuItem instanceof MenuExpandableItem) {
                            MenuAdapter subMenu = ((MenuExpandableItem) menuItem).getSubMenu();
                            // The child level is rebuilt first, so this level's emptiness check
                            // sees the current state. This makes the rebuild depth-first over the
                            // whole tree.
                            subMenu.rebuildVisibleItems();

                            if (subMenu.getGroupCount() <= 0) {
                                continue;
                            }
                        } else if (menuItem.getItemId() == 12) {
                            if (!P4PActivity.hasHelloMessages()) {
                                continue;
                            }
                        } else if (menuItem.getItemId() == 13) {
                            if (!(InAppMessages.isAvailable() && InAppMessages.getInstance().getMessages().size() > 0)) {
                                continue;
                            }
                        }
                        this.visibleItems.add(menuItem);
                    } catch (Throwable th) {
                        // an item that fails to update is left out
                    }
                }

                // Notifies once, after every item of this level has been decided.
                notifyDataSetChanged();
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public MenuItem getGroup(int groupPosition) {
                return (MenuItem) this.visibleItems.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return this.visibleItems.size();
            }

            @Override
            public long getGroupId(int groupPosition) {
                // Ids are positions in visibleItems, so an item's id changes when an item before
                // it is hidden or shown.
                return groupPosition;
            }

            /**
             * Reuses convertView only if its tag is a group holder. Child rows carry a
             * SubMenuController tag and are inflated afresh instead.
             */
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                MenuGroupViewHolder holder;
                MenuItem group = getGroup(groupPosition);
                if (convertView == null || !(convertView.getTag() instanceof MenuGroupViewHolder)) {
                    convertView = LayoutInflater.from(ZeitActivity.this).inflate(R.layout.menu_group_item, parent, false);
                    holder = new MenuGroupViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (MenuGroupViewHolder) convertView.getTag();
                }

                holder.bind(group, isExpanded);
                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                // One child for an expandable group, which is the nested list, and none for a
                // plain item.
                return getGroup(groupPosition) instanceof MenuExpandableItem ? 1 : 0;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                MenuItem group = getGroup(groupPosition);
                if (group instanceof MenuExpandableItem) {
                    // The child object is the sub adapter itself. Plain items get null.
                    return ((MenuExpandableItem) group).getSubMenu();
                }
                return null;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            /**
             * Builds the single child row of an expandable group as a nested ExpandableListView
             * bound to that group's sub adapter. A row is reused only when its tag is a
             * SubMenuController.
             */
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                SubMenuController subMenuController;
                MenuItem group = getGroup(groupPosition);
                MenuAdapter subMenu = group instanceof MenuExpandableItem ? ((MenuExpandableItem) group).getSubMenu() : null;
                if (convertView == null || !(convertView.getTag() instanceof SubMenuController)) {
                    convertView = LayoutInflater.from(ZeitActivity.this).inflate(R.layout.menu_child_item, parent, false);
                    subMenuController = new SubMenuController(convertView);
                    convertView.setTag(subMenuController);
                } else {
                    subMenuController = (SubMenuController) convertView.getTag();
                }

                subMenuController.setSubMenuAdapter(subMenu);
                return convertView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        }

        /**
         * An item whose sub menu is built in the constructor at level + 1. Because the sub ids can
         * themselves be expandable, the whole tree is built at once. For example, settings (0) at
         * level 0 builds a level-1 menu of 1, 5, 7, 8, 14, and its item 1 in turn builds 2, 3, 4
         * at level 2.
         */
        private final class MenuExpandableItem extends MenuItem {
            private MenuAdapter subMenu;

            public MenuExpandableItem(int itemId, int level) {
                super(itemId, level);
                int[] subItemIds;
                switch (itemId) {
                    case 0:
                        // Storage selection (6) is included only when StorageManager reports more
                        // than one storage directory at the moment this item is built.
                        // rebuildVisibleItems does not check this again.
                        if (StorageManager.getInstance().getStorageDirs(false).length > 1) {
                            subItemIds = new int[]{1, 5, 6, 7, 8, 14};
                        } else {
                            subItemIds = new int[]{1, 5, 7, 8, 14};
                        }
                        break;
                    case 1:
                        subItemIds = new int[]{2, 3, 4};
                        break;
                    case 7:
                        subItemIds = new int[]{11, 12, 13};
                        break;
                    case 8:
                        subItemIds = new int[]{9, 10};
                        break;
                    // Any other id gets an empty sub menu, and rebuildVisibleItems would then hide
                    // the item.
                    default:
                        subItemIds = new int[0];
                        break;
                }
                this.subMenu = new MenuAdapter(subItemIds, level + 1);
            }

            public MenuAdapter getSubMenu() {
                return this.subMenu;
            }
        }

        /**
         * A single menu entry. Its id decides its title, its icon, and what onGroupClick does with
         * it. Only the login item (18) recomputes its title after construction.
         */
        private class MenuItem {
            private int itemId;
            private String title;
            private int iconRes;
            private int level;

            public MenuItem(int itemId, int level) {
                this.itemId = itemId;
                this.title = resolveTitle(itemId);
                int iconRes;
                // Only settings (0) and the ids 15 to 21 get an icon. All other ids get 0, and
                // bind then indents their title.
                if (itemId != 0) {
                    switch (itemId) {
                        case 15:
                            iconRes = R.drawable.menu_pinnwand_icon;
                            break;
                        case 16:
                            iconRes = R.drawable.menu_archive_icon;
                            break;
                        case 17:
                            iconRes = R.drawable.menu_info_icon;
                            break;
                        case 18:
                            iconRes = R.drawable.menu_login_icon;
                            break;
                        case 19:
                            iconRes = R.drawable.menu_demo_icon;
                            break;
                        case 20:
                            iconRes = R.drawable.faq;
                            break;
                        case 21:
                            iconRes = R.drawable.ic_tutorial;
                            break;
                        default:
                            iconRes = 0;
                            break;
                    }
                } else {
                    iconRes = R.drawable.menu_settings_icon;
                }

                this.iconRes = iconRes;
                this.level = level;
            }

            /**
             * Maps an id to its string resource. For 18, the result is the login label when
             * PrintAboAccounts has no accounts and the logout label otherwise. Unknown ids give a
             * null title.
             */
            private String resolveTitle(int itemId) {
                int titleRes;
                switch (itemId) {
                    case 0:
                        titleRes = R.string.menu_settings_item;
                        break;
                    case 1:
                        titleRes = R.string.menu_settings_payments;
                        break;
                    case 2:
                        titleRes = R.string.menu_settings_payments_restore;
                        break;
                    case 3:
                        titleRes = R.string.menu_settings_payments_appid;
                        break;
                    case 4:
                        titleRes = R.string.menu_settings_payments_all_abos;
                        break;
                    case 5:
                        titleRes = R.string.menu_settings_coupons;
                        break;
                    case 6:
                        titleRes = R.string.menu_settings_sdcard;
                        break;
                    case 7:
                        titleRes = R.string.menu_settings_messages;
                        break;
                    case 8:
                        titleRes = R.string.menu_settings_privacy;
                        break;
                    case 9:
                        titleRes = R.string.menu_settings_privacy_info;
                        break;
                    case 10:
                        titleRes = R.string.menu_settings_privacy_switch;
                        break;
                    case 11:
                        titleRes = R.string.menu_settings_messages_push;
                        break;
                    case 12:
                        titleRes = R.string.menu_settings_messages_hello;
                        break;
                    case 13:
                        titleRes = R.string.menu_settings_messages_inapp;
                        break;
                    case 14:
                        titleRes = R.string.menu_settings_feedback;
                        break;
                    case 15:
                        titleRes = R.string.menu_pinnwand_item;
                        break;
                    case 16:
                        titleRes = R.string.menu_archive_item;
                        break;
                    case 17:
                        titleRes = R.string.menu_impressum_item;
                        break;
                    case 18:
                        titleRes = PrintAboAccounts.getAccounts().isEmpty() ? R.string.menu_login_button : R.string.menu_logout_button;
                        break;
                    case 19:
                        titleRes = R.string.menu_demo_item;
                        break;
                    case 20:
                        titleRes = R.string.menu_faq_item;
                        break;
                    case 21:
                        titleRes = R.string.menu_tutorial_button;
                        break;
                    default:
                        return null;
                }

                return ZeitActivity.this.getString(titleRes);
            }

            public final int getIconRes() {
                return this.iconRes;
            }

            public final int getLevel() {
                return this.level;
            }

            public final int getItemId() {
                return this.itemId;
            }

            public final String getTitle() {
                return this.title;
            }

            // the login item switches between login and logout
            public final void refreshTitle() {
                if (this.itemId == 18) {
                    this.title = resolveTitle(this.itemId);
                }
            }
        }

        /**
         * Runs from setContentView after the layout is inflated, so findViewById can find the
         * views. The root adapter is created here but is attached to the list lazily from the
         * drawer callbacks.
         */
        public NavigationMenu() {

            expandedGroup = -1;
            closeListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            };
            // The back button finishes the activity, but it is hidden at the end of this
            // constructor.
            backButton = (ImageButton) findViewById(R.id.top_back_button);
            if (backButton != null)
                backButton.setOnClickListener(closeListener);
            menuButton = findViewById(R.id.top_menu_button);
            if (menuButton != null)
                menuButton.setOnClickListener(menuListener);
            closeButton = (ImageButton) findViewById(R.id.top_close_button);
            if (closeButton != null)
                closeButton.setOnClickListener(closeButtonListener);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            contentFrame = findViewById(R.id.content_frame);
            menuListView = (ExpandableListView) findViewById(R.id.menuListViewiew);
            if (menuListView != null) {
                // No group indicator is drawn by the list. MenuGroupViewHolder draws its own arrow
                // instead.
                menuListView.setGroupIndicator(null);
                menuListView.setOnGroupClickListener(this);

                menuListView.setOnGroupExpandListener(this);
                // This array sets the top-level order: settings, favourites, archive, demo,
                // imprint, FAQ, tutorial, login.
                menuAdapter = new MenuAdapter(new int[]{0, 15, 16, 19, 17, 20, 21, 18}, 0);
            }
            // The drawer listener is installed only when both the drawer and the content frame
            // exist, because the slide callback moves the content frame.
            if (drawerLayout != null && contentFrame != null) {
                View rightDrawer = findViewById(R.id.right_drawer);

                // The content is not dimmed. Instead, the slide callback shifts it sideways.
                drawerLayout.setScrimColor(Color.TRANSPARENT);
                drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        if (rightDrawer != null) {
                            // Moves the content left by the drawer width times the offset. For
                            // example, a 300 px drawer at offset 0.5 gives -150 px, and at full
                            // open it gives -300 px.
                            float w = -((float) rightDrawer.getWidth() * slideOffset);
                            contentFrame.setTranslationX(w);
                        }
                        // The adapter is attached on the first slide, so the list is already
                        // filled while the drawer moves in.
                        if (menuListView != null && menuListView.getAdapter() == null)
                            menuListView.setAdapter(menuAdapter);
                        // The buttons swap as soon as the drawer leaves the edge, and swap back
                        // only at offset 0.
                        if (slideOffset > 0.0F) {
                            if (closeButton != null)
                                closeButton.setVisibility(View.VISIBLE);
                            if (menuButton != null)
                                menuButton.setVisibility(View.GONE);
                        } else {
                            if (closeButton != null)
                                closeButton.setVisibility(View.GONE);
                            if (menuButton != null)
                                menuButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        if (menuListView != null) {
                            if (menuListView.getAdapter() == null)
                                menuListView.setAdapter(menuAdapter);
                            // Rebuilt on every open, so the login title and the message items
                            // reflect the state at that moment.
                            menuAdapter.rebuildVisibleItems();
                        }
                        if (closeButton != null)
                            closeButton.setVisibility(View.VISIBLE);
                        if (menuButton != null)
                            menuButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        if (closeButton != null)
                            closeButton.setVisibility(View.GONE);
                        if (menuButton != null)
                            menuButton.setVisibility(View.VISIBLE);
                        try {
                            AnalyticsTracker.logClick("#navigation", "app-menu", null, null, null, "close");
                        } catch (Exception mapE) {
                        }
                        try {
                            // Hides any keyboard left open by a settings fragment, for example the
                            // coupon field. Errors are ignored.
                            hideKeyboard(getWindow().getDecorView());
                        } catch (Exception ex) {
                        }
                        // Removes the settings fragment shown inside the drawer, so it is not
                        // shown again the next time the drawer opens.
                        onBackBtnSettingsClick(null);
                    }


                });
            }
            // The back button is hidden after the hook runs, so the hook cannot leave it visible.
            onMenuInitialized();
            if (backButton != null)
                backButton.setVisibility(View.GONE);
        }

        /**
         * Handles group clicks from both the root list and the nested lists. It returns true for
         * plain items, which consumes the click, and false for expandable items, so the list
         * expands them. Items that lead to another screen or dialog set isActionExecuted, and the
         * drawer closes. Settings-fragment items leave the drawer open, showing the fragment in
         * menuFragmentContainer.
         */
        @Override
        public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Only adapters of this class are handled. Any other list gets the default behaviour
            // through the final return false.
            if (parent != null && parent.getExpandableListAdapter() != null && (parent.getExpandableListAdapter() instanceof MenuAdapter)) {
                MenuAdapter menuAdapter = (MenuAdapter) parent.getExpandableListAdapter();
                if (menuAdapter != null) {
                    MenuItem menuItem = menuAdapter.getGroup(groupPosition);
                    boolean isActionExecuted = false;
                    switch (menuItem.getItemId()) {
                        case 0:
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", null, null, "einstellungen");
                            } catch (Exception mapE) {
                            }
                            break;

                        case 18:
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", null, null, "anmelden");
                            } catch (Exception mapE) {
                            }
                            // Without accounts, the print-subscription login fragment is shown.
                            // With accounts, a yes/no dialog confirms logout through
                            // PrintAboLogoutClickListener.
                            if (PrintAboAccounts.getAccounts().isEmpty()) {
                                // An existing instance under this tag is removed first, and then a
                                // new one replaces whatever menuFragmentContainer holds. The same
                                // pattern repeats for items 5, 10, 11, 3 and 4.
                                SettingsFragments$SettingPrintAbo fragment = (SettingsFragments$SettingPrintAbo) getSupportFragmentManager().findFragmentByTag("SettingsFragments$SettingPrintAbo");
                                if (fragment != null) {
                                    FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                                    tx.remove(fragment);
                                    tx.commitAllowingStateLoss();
                                }
                                showSettingsFragment(new SettingsFragments$SettingPrintAbo(), "SettingsFragments$SettingPrintAbo");
                            } else {
                                (new AlertDialog.Builder(ZeitActivity.this)).setMessage(R.string.printAboLogoutConfirmText).setPositiveButton(R.string.yes, new PrintAboLogoutClickListener(this))
                                        .setNegativeButton(R.string.no, new DismissClickListener()).create().show();
                            }
                            break;

                        case 1:
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1", null, "einkaufen");
                            } catch (Exception mapE) {
                            }
                            break;

                        case 5: {
                            SettingsFragments$SettingRedeemCoupon fragment = (SettingsFragments$SettingRedeemCoupon) getSupportFragmentManager().findFragmentByTag("SettingsFragments$SettingRedeemCoupon");
                            if (fragment != null) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.remove(fragment);
                                transaction.commitAllowingStateLoss();
                            }
                            showSettingsFragment(new SettingsFragments$SettingRedeemCoupon(), "SettingsFragments$SettingRedeemCoupon");
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "2", null, "aktivierungscode_einloesen");
                            } catch (Exception mapE) {
                            }
                            break;
                        }

                        case 6:
                            // Reachable only when the storage item was built, that is, when more
                            // than one storage directory existed.
                            StorageManager.getInstance().showStorageSelection(ZeitActivity.this);
                            break;

                        case 2:
                            (new RestorePurchasesTask(ZeitActivity.this, ZeitActivity.this)).execute(new Boolean[]{true});
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1", "1", "einkaufe_wiederherstellen");
                            } catch (Exception mapE) {
                            }
                            break;

                        case 10: {
                            SettingsFragments$SettingPrivacySwitch fragment = (SettingsFragments$SettingPrivacySwitch) getSupportFragmentManager().findFragmentByTag("SettingsFragments$SettingPrivacySwitch");
                            if (fragment != null) {
                                FragmentTransaction ftTransaction = getSupportFragmentManager().beginTransaction();
                                ftTransaction.remove(fragment);
                                ftTransaction.commitAllowingStateLoss();
                            }
                            showSettingsFragment(new SettingsFragments$SettingPrivacySwitch(), "SettingsFragments$SettingPrivacySwitch");
                            break;
                        }

                        case 11: {
                            SettingsFragments$SettingPush fragment = (SettingsFragments$SettingPush) getSupportFragmentManager().findFragmentByTag("SettingsFragments$SettingPush");
                            if (fragment != null) {
                                FragmentTransaction ftTransaction = getSupportFragmentManager().beginTransaction();
                                ftTransaction.remove(fragment);
                                ftTransaction.commitAllowingStateLoss();
                            }
                            showSettingsFragment(new SettingsFragments$SettingPush(), "SettingsFragments$SettingPush");
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "3", "1", "push_nachrichten");
                            } catch (Exception mapE) {
                            }
                            break;
                        }

                        case 9:
                            // Opens the privacy page but does not set isActionExecuted, so the
                            // drawer stays open underneath.
                            launchPrivacyActivity(v);
                            break;

                        case 3: {
                            SettingsFragments$SettingAppId idFragment = (SettingsFragments$SettingAppId) getSupportFragmentManager().findFragmentByTag("SettingsFragments$SettingAppId");
                            if (idFragment != null) {
                                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                                tx.remove(idFragment);
                                tx.commitAllowingStateLoss();
                            }
                            showSettingsFragment(new SettingsFragments$SettingAppId(), "SettingsFragments$SettingAppId");
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1", "2", "app-id_verwalten");
                            } catch (Exception mapE) {
                            }
                            break;
                        }

                        case 4: {
                            SettingsFragments$SettingActiveAbos fragment = (SettingsFragments$SettingActiveAbos) getSupportFragmentManager().findFragmentByTag("SettingsFragments$SettingActiveAbos");
                            if (fragment != null) {
                                FragmentTransaction ftTransaction = getSupportFragmentManager().beginTransaction();
                                ftTransaction.remove(fragment);
                                ftTransaction.commitAllowingStateLoss();
                            }
                            showSettingsFragment(new SettingsFragments$SettingActiveAbos(), "SettingsFragments$SettingActiveAbos");
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1", "3", "meine_kaufe_anzeigen");
                            } catch (Exception mapE) {
                            }
                            break;
                        }

                        case 12:
                            // Hello and in-app messages (12, 13) close the drawer once their
                            // screens are shown.
                            layoutShowAllHelloMessages(v);
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "3", "2", "willkommensnachrichten");
                            } catch (Exception mapE) {
                            }
                            isActionExecuted = true;
                            break;

                        case 13:
                            layoutShowAllInappMessages(v);
                            isActionExecuted = true;
                            break;

                        case 14:
                            launchFeedback(v);
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "feedback", null, null, "feedback");
                            } catch (Exception mapE) {
                            }
                            isActionExecuted = true;
                            break;

                        case 15:
                            launchBookmarksActivity(v);
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "favoriten", null, null, "favoriten");
                            } catch (Exception mapE) {
                            }
                            isActionExecuted = true;
                            break;

                        case 16:
                            launchMeineAusgabenActivity(v);
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "meine_ausgaben", null, null, "meine_ausgaben");
                            } catch (Exception mapE) {
                            }
                            isActionExecuted = true;
                            break;

                        case 17:
                            launchInfoActivity(v);
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "impressum", null, null, "impressum");
                            } catch (Exception mapE) {
                            }
                            isActionExecuted = true;
                            break;

                        case 20:
                            launchFAQActivity(v);
                            isActionExecuted = true;
                            break;

                        case 19:
                            showDemoPdfView(v);
                            try {
                                AnalyticsTracker.logClick("#navigation", "app-menu", "demoausgabe", null, null, "demoausgabe");
                            } catch (Exception mapE) {
                            }
                            isActionExecuted = true;
                            break;

                        case 21:
                            // The tutorial dialog is shown only when app data is loaded, the
                            // config has a tutorial, and HelloMessages supplies a message string.
                            // The string and a full-screen layout are passed as fragment
                            // arguments. The drawer closes even when nothing is shown, because the
                            // flag is set after the try.
                            try {
                                AppData appInfo = App.get().getAppData();
                                if (appInfo != null && appInfo.isLoaded() && appInfo.getConfig().getTutorial() != null) {
                                    String helloMsgString = HelloMessages.getTutorialMessage();
                                    if (helloMsgString != null) {
                                        CustomInAppMessageDialogFragment customInAppDialog = new CustomInAppMessageDialogFragment();
                                        Bundle args = new Bundle();
                                        args.putInt("dialogLayoutResId", R.layout.hello_message_dialog_fullscreen);
                                        args.putString("helloMessageString", helloMsgString);
                                        args.putBoolean("shouldDialogBeFullScreen", true);
                                        customInAppDialog.setArguments(args);
                                        customInAppDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
                                        customInAppDialog.show(getSupportFragmentManager(), "");
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            isActionExecuted = true;
                            break;

                        // Ids without a case, such as the messages and privacy groups 7 and 8, do
                        // nothing here beyond the list's own expand.
                        default:
                            break;
                    }
                    // closeMenu also removes the current settings fragment before closing.
                    if (isActionExecuted && drawerLayout != null)
                        closeMenu();
                    // expandable items are left to the list to expand
                    return !(menuItem instanceof MenuExpandableItem);
                }
            }
            return false;
        }

        /**
         * Keeps at most one root group open. For example, with group 0 expanded, expanding group 3
         * collapses 0, and expandedGroup becomes 3.
         */
        @Override
        public void onGroupExpand(int groupPosition) {
            if (groupPosition != expandedGroup)
                menuListView.collapseGroup(expandedGroup);
            expandedGroup = groupPosition;
        }

        /**
         * Removes the settings fragment first and then closes every drawer. Callers must have
         * checked that drawerLayout is non-null.
         */
        private void closeMenu() {
            onBackBtnSettingsClick(null);
            drawerLayout.closeDrawers();
        }

        /**
         * Returns true only when an open drawer was closed. onBackPressed relies on this, so back
         * first closes the menu and only then finishes.
         */
        public final boolean tryCloseMenu() {
            boolean result = drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END);
            if (result)
                closeMenu();
            return result;
        }

        /**
         * Used by onResume so a returning screen never shows the menu still open.
         */
        public final void closeMenuIfOpen() {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END))
                closeMenu();
        }

        public final void refreshMenu() {
            // menuAdapter stays null when the layout has no menu list.
            if (menuAdapter == null)
                return;
            else {
                menuAdapter.rebuildVisibleItems();
                return;
            }
        }

    }

    public ZeitActivity() {
        this.currentIssue = null;
        this.currentSettingsFragment = null;
    }

    /**
     * Builds a new NavigationMenu after every layout change, because its constructor looks up
     * views in the layout just set.
     */
    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.menu = new ZeitActivity.NavigationMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Small screens are held in portrait. If the current orientation is not portrait,
        // portrait is requested first. The activity is then fixed without the sensor.
        if (this.isSmallScreen()) {
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // Pressing back on the progress dialog cancels it and finishes the activity. Touching
        // outside does not cancel it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getText(R.string.appLoading));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                ZeitActivity.this.finishActivity();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Choice 0 re-downloads pendingIssue, choice 1 opens it, and any other choice does
        // nothing.
        builder.setItems(R.array.updateIssuePopupOptions, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which != 0) {
                    if (which == 1) {
                        ZeitActivity.this.openIssue(ZeitActivity.this.pendingIssue);
                    }
                } else {
                    ZeitActivity.this.updateIssue(ZeitActivity.this.pendingIssue);
                }

            }
        });
        builder.setTitle(R.string.updateIssuePopupMessage);
        this.updateDialog = builder.create();
        // Initialised on every create with this activity and the Firebase Analytics instance.
        AnalyticsTracker.init(this, FirebaseAnalytics.getInstance(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the application's current activity.
        ZeitApplication.getInstance().setCurrentActivity(this);
        // While a screen is resumed the app is in the foreground and shows no push notification.
        GCMIntentService.markForeground(this);
        ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).cancel(GCMIntentService.NOTIFICATION_ID);
        // Closes a drawer left open when the activity paused.
        this.menu.closeMenuIfOpen();
        PushManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with markForeground in onResume, so the background state holds only while no
        // screen is resumed.
        GCMIntentService.markBackground(this);
        PushManager.getInstance().onActivityPaused(this);
    }

    // on small screens the given activity replaces this one unless it is already shown
    protected final boolean redirectOnSmallScreen(Class activityClass) {
        // Uses the same threshold of 530 as isSmallScreen. When the current class already is the
        // target, nothing happens and the method returns false.
        if (this.getResources().getInteger(R.integer.screenSWdp) < 530 && !this.getClass().equals(activityClass)) {
            // This activity finishes before the target starts, and the target receives a copy of
            // this activity's intent extras when there are any.
            this.finishActivity();
            Intent intent = new Intent(this.getBaseContext(), activityClass);
            if (this.getIntent() != null && this.getIntent().getExtras() != null) {
                intent.putExtras(this.getIntent().getExtras());
            }
            this.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Finishes without a transition animation. Both arguments are 0.
     */
    protected void finishActivity() {
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Reads screenSWdp from resources. For example, 480 counts as small and 600 does not.
     */
    public final boolean isSmallScreen() {
        return this.getResources().getInteger(R.integer.screenSWdp) < 530;
    }

    /**
     * A null issue is ignored. Otherwise the details screen receives the issue id and opens
     * without animation.
     */
    public final void openArchiveDetails(Issue indexDoc) {
        if (indexDoc != null) {
            Intent intent = new Intent(this.getApplicationContext(), ArchiveDetailsActivity.class);
            intent.putExtra("EXTRA_DOCUMENT_ID", indexDoc.getId());
            this.startActivity(intent);
            this.overridePendingTransition(0, 0);
        }
    }

    protected final void showUpdateDialog(StoredIssue indexDoc) {
        AlertDialog dialog = this.updateDialog;
        // When the dialog is already showing, pendingIssue is not replaced, so the choice applies
        // to the issue it was opened for.
        if (dialog != null && !dialog.isShowing()) {
            this.pendingIssue = indexDoc;
            this.updateDialog.show();
        }
    }

    public final void refreshMenu() {
        NavigationMenu navigationMenu = this.menu;
        // The menu is null until setContentView has run.
        if (navigationMenu == null) {
            return;
        }
        navigationMenu.refreshMenu();
    }

    /**
     * Takes a View so a layout's onClick attribute can call it.
     */
    public void finishFromLayout(View view) {
        this.finishActivity();
    }

    public void launchHomeActivity(View view) {
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Removes the fragment that showSettingsFragment last placed. Exceptions from the transaction,
     * such as an IllegalStateException for a commit after the state was saved, are dropped.
     */
    public void onBackBtnSettingsClick(View view) {
        try {
            if (this.currentSettingsFragment != null) {
                FragmentTransaction tx = this.getSupportFragmentManager().beginTransaction();
                tx.setReorderingAllowed(true);
                tx.remove(this.currentSettingsFragment);
                tx.commit();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the URL and title as extras and slides the web view in.
     */
    public final void openWebView(String url, String title) {
        Intent intent = new Intent(this.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("EXTRA_URL", url);
        intent.putExtra("EXTRA_TITLE", title);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in, 0);
    }

    /**
     * From MainActivity the archive opens on top. From any other screen this activity finishes, so
     * the archive replaces it.
     */
    public final void openArchive(boolean showAllItems) {
        Intent intent = new Intent(this.getApplicationContext(), ArchiveActivity.class);
        intent.putExtra("EXTRA_SHOW_ALL_ITEMS", showAllItems);
        this.startActivity(intent);
        if (!(this instanceof MainActivity)) {
            this.finish();
        }

        this.overridePendingTransition(0, 0);
    }

    public void launchMeineAusgabenActivity(View view) {
        this.openArchive(false);
    }

    /**
     * Prefers the configured imprintUrl in a web view and falls back to InfoActivity when the
     * value is null or empty. A SettingsActivity finishes in both cases.
     */
    public void launchInfoActivity(View v) {
        String url = App.get().getAppData().getConfig().getValue("imprintUrl");
        if (url != null && !url.isEmpty()) {
            this.openWebView(url, "Impressum");
            if (this instanceof SettingsActivity) {
                this.finish();
            }
        } else {
            Intent intent = new Intent(this.getApplicationContext(), InfoActivity.class);
            this.startActivity(intent);
            if (this instanceof SettingsActivity) {
                this.finish();
            }

            this.overridePendingTransition(0, 0);
        }

    }

    /**
     * Does nothing when no faqUrl is configured.
     */
    public void launchFAQActivity(View v) {
        String url = App.get().getAppData().getConfig().getValue("faqUrl");
        if (url != null && !url.isEmpty()) {
            this.openWebView(url, "FAQ");
            if (this instanceof SettingsActivity) {
                this.finish();
            }
        }
    }

    /**
     * Uses the configured privacyUrl, or the fixed default page when that value is null or empty.
     */
    public void launchPrivacyActivity(View view) {
        String url = App.get().getAppData().getConfig().getValue("privacyUrl");
        String privacyUrl;
        if (url != null && !url.isEmpty()) {
            privacyUrl = url;
        } else {
            privacyUrl = "https://www.publisher.example/privacy";
        }

        this.openWebView(privacyUrl, "Datenschutz");
        if (this instanceof SettingsActivity) {
            this.finish();
        }

    }

    /**
     * Records the fragment before committing, so onBackBtnSettingsClick can remove it later.
     * replace leaves only this fragment in menuFragmentContainer.
     */
    public final void showSettingsFragment(SettingsFragments$SettingBaseFragment setFragment, String tag) {
        this.currentSettingsFragment = setFragment;
        FragmentTransaction tx = this.getSupportFragmentManager().beginTransaction();
        tx.setReorderingAllowed(true);
        tx.replace(R.id.menuFragmentContainer, setFragment, tag);
        tx.commit();
    }

    /**
     * Opens the fixed password-reset page with the remindPassword title.
     */
    public void resetPassword(View view) {
        this.openWebView("https://account.publisher.example/reset-password", this.getString(R.string.remindPassword));
    }

    /**
     * Other application classes use sendFeedbackMail with the template resource. For
     * StartZeitApplication, the address comes from the config's feedback map keyed by device
     * language, then the "de" entry, then an empty string. For example, a device language "fr"
     * with only a "de" entry uses the "de" address.
     */
    public void launchFeedback(View view) {
        ZeitApplication application = ZeitApplication.getInstance();
        if (!(application instanceof StartZeitApplication)) {
            this.sendFeedbackMail(R.string.feedbackMailBodyTemplate);
        } else if (App.get().getAppData() != null) {
            Config conf = App.get().getAppData().getConfig();
            if (conf != null) {
                String email = conf.getFeedbackEmails().get(DeviceInfo.getInstance().getLanguageCode());
                if (email == null) {
                    email = conf.getFeedbackEmails().get("de");
                }
                if (email == null || email.length() == 0) {
                    email = "";
                }

                // Joins the version name, the build info when DEBUG is set, and the push channel
                // id, separated by " / ".
                String deviceDetails = new StringBuilder().append(DeviceInfo.getInstance().getVersionName())
                        .append(P4PConfig.DEBUG ? " / " + DeviceInfo.getInstance().getBuildInfo() : "").append(" / ")
                        .append(UAirship.shared().getChannel().getId()).toString();
                String mailTemplate = this.getResources().getText(R.string.feedbackMailBodyTemplate).toString();
                Object[] templateArgs = new Object[6];
                templateArgs[0] = App.get().getAppVersion();
                templateArgs[1] = Build.VERSION.RELEASE;
                templateArgs[2] = P4PConfig.getDeviceModel();
                templateArgs[3] = deviceDetails;
                templateArgs[4] = this.getString(R.string.app_name);
                templateArgs[5] = "";
                // Fills the body template in order: app version, OS release, device model, device
                // details, app name, and an empty sixth value.
                String text = String.format(mailTemplate, templateArgs);

                // With ACTION_SENDTO and a mailto URI, only mail apps resolve. When none is
                // installed, ActivityNotFoundException is caught and nothing happens.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getText(R.string.feedbackMailSubject));
                intent.putExtra(Intent.EXTRA_TEXT, text);

                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        }
    }

    /**
     * Same restore task as menu item 2, with this activity as context and callback.
     */
    public void launchRestore(View view) {
        (new RestorePurchasesTask(this, this)).execute(new Boolean[]{true});
    }

    /**
     * Extra names differ from the parameter names: aboAlert is stored as useBigCenterLayout and
     * printAlert as abosEnabled.
     */
    protected final void openBuyActivity(Issue issue, boolean printAlert, boolean aboAlert) {
        Intent intent = new Intent(this.getApplicationContext(), BuyActivity.class);
        intent.putExtra("documentId", issue.getId());
        intent.putExtra("useBigCenterLayout", aboAlert);
        intent.putExtra("abosEnabled", printAlert);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Reads the code field from the clicked view's root. Codes shorter than 8 characters are
     * rejected locally. For example, 7 characters shows couponCodeToShort, while 8 or more are
     * sent to RedeemCouponTask, whose result arrives in onCouponRedeemed.
     */
    public void sendRedeemCoupon(View v) {
        String voucherCode = ((EditText) v.getRootView().findViewById(R.id.couponRedeemAboCodeEdit)).getText().toString();
        if (voucherCode.length() < 8) {
            this.showMessageDialog(0, R.string.couponCodeToShort, 0, null);
        } else {
            (new RedeemCouponTask(this, this)).execute(new String[]{voucherCode});
        }

    }

    /**
     * Like openArchive, only a non-main screen finishes when the bookmarks screen opens.
     */
    public void launchBookmarksActivity(View view) {
        Intent intent = new Intent(this.getApplicationContext(), BookmarksActivity.class);
        this.startActivity(intent);
        if (!(this instanceof MainActivity)) {
            this.finish();
        }

        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result from a reader started by openPdfViewer in preview mode, which uses
        // launchForResult, with the "buyAfterPreview" action and a known currentIssue, triggers
        // the hook. super still receives every result afterwards.
        if (requestCode == PdfReader.REQUEST_CODE && this.currentIssue != null && data != null && "buyAfterPreview".equals(data.getAction())) {
            this.onBuyAfterPreview(this.currentIssue);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showDemoPdfView(View v) {
        Intent intent = new Intent(this.getApplicationContext(), ArchiveDetailsActivity.class);
        // The details screen opens in demo mode without an issue id. Analytics for the demo issue
        // runs afterwards, and its errors are ignored.
        intent.putExtra("EXTRA_DEMO_MODE", true);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);

        try {
            AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(App.get().getAppData().getDemoIssue()), "app-start", null, null, null, "demoausgabe_laden");
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, and only a second back finishes the screen.
        if (!this.menu.tryCloseMenu()) {
            this.finishActivity();
        }

    }

    @Override
    protected final void showAlert(String content, String finishActivity) {
        // The alert cannot be dismissed by back or by touching outside. Only OK closes it, and
        // AlertOkClickListener receives the finishActivity string.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content);
        builder.setPositiveButton(R.string.ok, new AlertOkClickListener(this, finishActivity));
        builder.setCancelable(false);
        builder.create().show();
    }

    public final void openPdfViewer(Issue indexDoc, int index, boolean previewMode) {
        // Recorded before launching, so onActivityResult can link a preview's result to this
        // issue.
        this.currentIssue = indexDoc;
        PdfReader.LaunchBuilder launcher = this.createPdfLauncher(indexDoc, index, previewMode);
        ZeitApplication.getInstance().getReaderSettings();
        indexDoc.getPublication().getName().toUpperCase();
        launcher.setReaderSettings(ReaderSettings.forIssue(indexDoc));
        launcher.getIntent().putExtra("extPdfId", indexDoc.getId());

        try {
            // The analytics name is the publication name with spaces removed and lower-cased, for
            // example "Weekly Edition" becomes "weeklyedition". Failures only skip these two
            // extras.
            launcher.getIntent().putExtra("extAnalyticsIssueName", indexDoc.getPublication().getName().replaceAll(" ", "").toLowerCase());
            launcher.getIntent().putExtra("extAnalyticsIssueDate", indexDoc.getDate());
        } catch (Exception ex) {
        }

        // Preview mode launches for a result, so onActivityResult can offer a purchase. A full
        // read launches normally.
        if (previewMode) {
            launcher.launchForResult(this);
            return;
        }
        launcher.launch();
    }

}
