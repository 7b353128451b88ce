/*
 * Shows in-app messages in a dialog, using one of two flows chosen by the arguments that onCreate
 * reads before onCreateView runs. When a list of pending messages is given, the messages are paged
 * one at a time. Text content goes to a scrolling TextView, and HTML content goes into the first
 * WebView. Each displayed message is reported to the message registry. Left and right buttons with
 * an "n / total" counter appear only for two or more messages. With no pending messages,
 * initLegacyLayout instead fills up to three WebViews from the hello, update and eol HTML strings,
 * and radio buttons switch between them.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageRegistry;

import de.torremex.wissen.epaper.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class InAppMessageDialogFragment extends P4PDialogFragment {

    /**
     * Comes from the "pendingMessages" argument; null or empty makes onCreateView fall back to
     * initLegacyLayout, otherwise the entries are paged in list order.
     */
    protected ArrayList<InappMessage> pendingMessages = null;
    /**
     * The entry at currentIndex; markMessageShown reports exactly this object, so it must be
     * updated before showCurrentMessage runs.
     */
    protected InappMessage currentMessage = null;

    /**
     * Zero-based position in pendingMessages; navigationListener only moves it within 0 to size-1.
     */
    protected int currentIndex;

    /**
     * Inflated by onCreateView; matching in_app_message_dialog2 gives the WebViews a transparent
     * background instead of white, and in the legacy flow it also hides the toolbar and skips the
     * button background styling.
     */
    protected int layoutResId;
    /**
     * When true, onStart stretches the dialog window to match its parent in both directions.
     */
    protected boolean fullScreen = false;

    /**
     * HTML for the legacy flow; a null value disables and hides the matching radio button and
     * leaves its WebView empty.
     */
    protected String updateMessage;
    protected String helloMessage;
    protected String eolMessage;

    protected View topLayout;
    protected RadioButton helloButton;
    protected RadioButton updateButton;
    protected RadioButton eolButton;

    protected WebView helloWebView;
    protected WebView updateWebView;
    protected WebView eolWebView;

    protected TextView messageText;

    protected View toolbarLayout;
    protected ImageButton leftButton;
    protected ImageButton rightButton;
    protected TextView countText;

    /**
     * Shared by the close button of both flows.
     */
    protected View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }

    };

    /**
     * Reacts only when its button becomes checked: it shows its own WebView and makes the other
     * two invisible, while the unchecking callback of the previous button does nothing.
     */
    protected CompoundButton.OnCheckedChangeListener helloCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                helloWebView.setVisibility(View.VISIBLE);
                updateWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener updateCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener eolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.INVISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        final View view = inflater.inflate(layoutResId, container, false);

        if ( pendingMessages==null || pendingMessages.size()<=0 ) {
            return initLegacyLayout(view);
        }

        topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);

        // In the paging flow, the close button and the toolbar buttons are the only controls given
        // listeners.
        view.findViewById(R.id.HelloMessageDialog_CloseButton).setOnClickListener(this.closeListener);

        helloWebView = view.findViewById(R.id.HelloMessageDialog_HelloWebView);

        // Lets these WebViews read local files, which file URLs passed as message URLs need.
        helloWebView.getSettings().setAllowFileAccess(true);
        // Starts invisible; showCurrentMessage makes it visible only for HTML messages, and it is
        // the only WebView used for paging.
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.setTag(this);

        InappBrowserActivity.setupWebView(helloWebView);

        updateWebView = view.findViewById(R.id.HelloMessageDialog_UpdateWebView);

        updateWebView.getSettings().setAllowFileAccess(true);

        InappBrowserActivity.setupWebView(updateWebView);

        // GONE rather than INVISIBLE, so the two unused WebViews take no space in the paging flow.
        updateWebView.setVisibility(View.GONE);
        updateWebView.setTag(this);

        eolWebView = view.findViewById(R.id.HelloMessageDialog_EOLWebView);

        eolWebView.getSettings().setAllowFileAccess(true);

        InappBrowserActivity.setupWebView(eolWebView);

        eolWebView.setVisibility(View.GONE);
        eolWebView.setTag(this);

        messageText = view.findViewById(R.id.inAppMsgTxt);
        messageText.setVisibility(View.INVISIBLE);
        // Lets long plain-text messages scroll inside the TextView.
        messageText.setMovementMethod(new ScrollingMovementMethod());

        helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The radio button bar belongs to the legacy flow only.
        topLayout.setVisibility(View.GONE);

        // leftButton, rightButton and countText stay null for a single message, which is why
        // showCurrentMessage touches countText only when there is more than one message.
        if ( pendingMessages!=null && pendingMessages.size()>1 ) {
            toolbarLayout.setVisibility(View.VISIBLE);

            leftButton = view.findViewById(R.id.InAppMsgToolbarBtnLeft);
            leftButton.setOnClickListener(navigationListener);

            rightButton = view.findViewById(R.id.InAppMsgToolbarBtnRight);
            rightButton.setOnClickListener(navigationListener);

            countText = view.findViewById(R.id.InAppMsgToolbarCountTxt);
        }
        else {
            // INVISIBLE keeps the toolbar's space in the layout while hiding it.
            toolbarLayout.setVisibility(View.INVISIBLE);
        }

        // The list is known to be non-empty here, so the first message is always displayed and
        // marked shown as the view is created.
        currentIndex = 0;

        if ( pendingMessages!=null && pendingMessages.size()>0 ) {
            currentMessage = pendingMessages.get(currentIndex);
            showCurrentMessage();
        }


        if ( layoutResId==R.layout.in_app_message_dialog2 ) {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        }
        else {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null; a missing int or boolean key falls back to 0 or false,
        // and a missing string gives null.
        layoutResId = getArguments().getInt("dialogLayoutResId");
        pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
        updateMessage = getArguments().getString("updateMessageString");
        helloMessage = getArguments().getString("helloMessageString");
        eolMessage = getArguments().getString("eolMessageString");
        fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
    }

    /**
     * Marks the currently shown inapp message as shown
     */
    protected final void markMessageShown() {
        // Runs after every display, so paging back to a message reports it again.
        InappMessageRegistry.getInstance().markShown(currentMessage);
    }

    /**
     * Builds the radio-button selector from helloMessage, updateMessage and eolMessage. The first
     * non-null one, in that order, starts checked and visible.
     */
    protected View initLegacyLayout(final View view) {
        topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);

        // In the legacy flow the radio button bar is shown and the paging toolbar and text view
        // are not.
        topLayout.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.INVISIBLE);

        messageText = view.findViewById(R.id.inAppMsgTxt);
        messageText.setVisibility(View.GONE);

        view.findViewById(R.id.HelloMessageDialog_CloseButton).setOnClickListener(this.closeListener);
        helloButton = (RadioButton)view.findViewById(R.id.HelloMessageDialog_HelloButton);
        helloButton.setOnCheckedChangeListener(this.helloCheckedListener);

        updateButton = (RadioButton)view.findViewById(R.id.HelloMessageDialog_UpdateButton);
        updateButton.setOnCheckedChangeListener(this.updateCheckedListener);


        eolButton = (RadioButton)view.findViewById(R.id.HelloMessageDialog_EOLButton);
        eolButton.setOnCheckedChangeListener(this.eolCheckedListener);

        helloWebView = (WebView)view.findViewById(R.id.HelloMessageDialog_HelloWebView);
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.setTag(this);

        InappBrowserActivity.setupWebView(helloWebView);

        updateWebView = (WebView)view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.setTag(this);

        InappBrowserActivity.setupWebView(updateWebView);

        eolWebView = (WebView)view.findViewById(R.id.HelloMessageDialog_EOLWebView);

        InappBrowserActivity.setupWebView(eolWebView);

        eolWebView.setVisibility(View.INVISIBLE);
        eolWebView.setTag(this);

        helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Selection priority is hello, then update, then eol; for example, hello null and update
        // set leaves update checked and its WebView visible. setChecked also fires the listener
        // attached above.
        if (helloMessage == null) {
            helloButton.setEnabled(false);
        }
        else {
            helloButton.setChecked(true);
            helloWebView.setVisibility(View.VISIBLE);
        }

        if (updateMessage == null) {
            updateButton.setEnabled(false);
        }
        else {
            if (helloMessage == null) {
                updateButton.setChecked(true);
                updateWebView.setVisibility(View.VISIBLE);
            }
        }

        if (eolMessage == null) {
            eolButton.setEnabled(false);
        }
        else {
            if (helloMessage == null && updateMessage == null) {
                eolButton.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }

        // Collects, in display order, the buttons whose message exists; its size picks the styling
        // below.
        List<RadioButton> buttons = new ArrayList<RadioButton>(5);

        if (helloMessage == null) {
            helloButton.setVisibility(View.GONE);
        }
        else {
            try {
                // Encoding the UTF-8 bytes as base64 keeps non-ASCII text intact and stops
                // loadData from treating characters such as '#' or '%' as URL syntax; on the
                // exception the WebView stays empty but the button is still added.
                String encodedHtml = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
                helloWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            buttons.add(helloButton);
        }

        if (updateMessage == null) {
            updateButton.setVisibility(View.GONE);
        }
        else {
            try {
                String encodedHtml = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
                updateWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            buttons.add(updateButton);
        }

        if (eolMessage == null) {
            eolButton.setVisibility(View.GONE);
        }
        else {
            try {
                String encodedHtml = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                eolWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            buttons.add(eolButton);
        }

        // With only one message there is nothing to switch to, so its button is made invisible
        // while keeping its space.
        if ( layoutResId==R.layout.in_app_message_dialog2 ) {
            toolbarLayout.setVisibility(View.GONE);

            if ( buttons.size()==1 ) {
                buttons.get(0).setVisibility(View.INVISIBLE);
            }

            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        }
        else {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

            // Styles the visible buttons as a segmented bar: one is hidden, two get left and right
            // ends, three get left, centre and right. With zero, all buttons are already GONE and
            // nothing changes.
            switch (buttons.size())
            {
                case 1:
                    buttons.get(0).setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;

                case 3:
                    buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                    buttons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, and then there is no
        // window to resize.
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        if (this.fullScreen) {
            // Done in onStart, after the dialog window exists; setting the layout earlier would be
            // overridden when the dialog is shown.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Renders currentMessage into the paging views and then marks it shown. Any exception while
     * rendering returns early, so a message that failed to render is not marked.
     */
    protected final void showCurrentMessage() {
        if ( currentMessage==null )
        {
            return;
        }

        if ( pendingMessages.size()>1 ) {
            // Shows a one-based position; index 0 of 3 messages reads "1 / 3".
            countText.setText((currentIndex+1)+" / "+pendingMessages.size());
        }

        // Only the exact string "HTML" selects the WebView; any other content type is shown as
        // plain text.
        boolean isHtml = currentMessage.getContentType().equals("HTML");

        if ( isHtml ) {
            messageText.setVisibility(View.INVISIBLE);
            helloWebView.setVisibility(View.VISIBLE);

            try {
                String url = currentMessage.getUrl();
                // Without a URL, the message content itself is passed to loadUrl.
                if ( url==null ) {
                    url = currentMessage.getContent();
                }

                helloWebView.loadUrl(url);
            }
            catch (Exception e) {
                return;
            }
        }
        else {
            try {
                messageText.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                messageText.setText(currentMessage.getContent());
            }
            catch (Exception e) {
                return;
            }
        }

        try {
	        	// A failure while marking is swallowed, so the message stays on screen either way.
	        	markMessageShown();
        }
        catch (Exception e) {
	        	return;
        }
    }

    /**
     * Serves both toolbar buttons and tells them apart by identity. A step that would leave the
     * list is ignored, so at index 2 of 3 messages the right button does nothing. A valid step
     * updates currentIndex and currentMessage before the message is redrawn.
     */
    protected final View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final InAppMessageDialogFragment parent = InAppMessageDialogFragment.this;

            if ( v==leftButton ) {
                boolean isValidIndex = (parent.pendingMessages!=null && (currentIndex-1)>=0 && (currentIndex-1)<parent.pendingMessages.size());
                if ( !isValidIndex ) return;
                currentIndex -= 1;
            }
            else if ( v==rightButton ) {
                boolean isValidIndex = (parent.pendingMessages!=null && (currentIndex+1)>=0 && (currentIndex+1)<parent.pendingMessages.size());
                if ( !isValidIndex ) return;
                currentIndex += 1;
            }
            else {
                return;
            }

            // currentMessage must be set before showCurrentMessage, which renders and marks that
            // field.
            parent.currentMessage = parent.pendingMessages.get(currentIndex);
            showCurrentMessage();
        }
    };

}
