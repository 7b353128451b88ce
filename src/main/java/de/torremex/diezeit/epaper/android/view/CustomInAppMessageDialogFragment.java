package de.torremex.diezeit.epaper.android.view;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.uilib.InAppMessageDialogFragment;

import de.torremex.wissen.epaper.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CustomInAppMessageDialogFragment extends InAppMessageDialogFragment {

    @Override
    protected final View initLegacyLayout(final View view) {
        topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);
        // The toolbar is made INVISIBLE, which keeps its space. The dialog2 branch below changes
        // it to GONE.
        topLayout.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.INVISIBLE);
        messageText = (TextView) view.findViewById(R.id.inAppMsgTxt);
        // The plain text view is never used here; every message is shown in a WebView.
        messageText.setVisibility(View.GONE);

        view.findViewById(R.id.HelloMessageDialog_CloseButton).setOnClickListener(closeListener);

        helloButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_HelloButton);
        helloButton.setOnCheckedChangeListener(helloCheckedListener);
        updateButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_UpdateButton);
        updateButton.setOnCheckedChangeListener(updateCheckedListener);
        eolButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_EOLButton);
        eolButton.setOnCheckedChangeListener(eolCheckedListener);

        helloWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.getSettings().setAllowFileAccess(true);
        helloWebView.setTag(this);
        InappBrowserActivity.setupWebView(helloWebView);

        updateWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.getSettings().setAllowFileAccess(true);
        updateWebView.setTag(this);
        InappBrowserActivity.setupWebView(updateWebView);

        eolWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.setupWebView(eolWebView);
        eolWebView.setVisibility(View.INVISIBLE);
        eolWebView.getSettings().setAllowFileAccess(true);
        eolWebView.setTag(this);

        // Hello wins when present. Update is selected only without hello, and eol only when both
        // others are null. Example: with hello null and update and eol set, update is checked and
        // shown, while eol stays enabled but unchecked and invisible.
        if(helloMessage == null) {
            helloButton.setEnabled(false);
        } else {
            helloButton.setChecked(true);
            helloWebView.setVisibility(View.VISIBLE);
        }
        if(updateMessage == null) {
            updateButton.setEnabled(false);
        } else if(helloMessage == null) {
            updateButton.setChecked(true);
            updateWebView.setVisibility(View.VISIBLE);
        }
        if(eolMessage == null) {
            eolButton.setEnabled(false);
        } else if(helloMessage == null && updateMessage == null) {
            eolButton.setChecked(true);
            eolWebView.setVisibility(View.VISIBLE);
        }

        // Collects only the buttons whose message exists, in hello, update, eol order; this order
        // decides the left-to-right shapes below.
        List<RadioButton> buttons = new ArrayList<RadioButton>(5);

        if(helloMessage == null)
            helloButton.setVisibility(View.GONE);
        else {
            try {
                // Ob Inhalte geladen werden oder eine Asset-Datei
                // muss direkt ueberprueft werden.
                if(helloMessage.startsWith("file:///"))
                    helloWebView.loadUrl(helloMessage);
                else
                    helloWebView.loadData(Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run. If it did, the button would still be added with an empty
                // WebView.
                e.printStackTrace();
            }
            buttons.add(helloButton);
        }
        if(updateMessage == null)
            updateButton.setVisibility(View.GONE);
        else {
            try {
                // Ob Inhalte geladen werden oder eine Asset-Datei
                // muss direkt ueberprueft werden.
                if(updateMessage.startsWith("file:///"))
                    updateWebView.loadUrl(updateMessage);
                else
                    updateWebView.loadData(Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buttons.add(updateButton);
        }
        if(eolMessage == null)
            eolButton.setVisibility(View.GONE);
        else {
            try {
                // Ob Inhalte geladen werden oder eine Asset-Datei
                // muss direkt ueberprueft werden.
                if(eolMessage.startsWith("file:///"))
                    eolWebView.loadUrl(eolMessage);
                else
                    eolWebView.loadData(Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buttons.add(eolButton);
        }

        // In this layout a lone button is made INVISIBLE, not GONE, so it keeps its space.
        if(layoutResId == R.layout.in_app_message_dialog2) {
            toolbarLayout.setVisibility(View.GONE);
            if(buttons.size() == 1)
                buttons.get(0).setVisibility(View.INVISIBLE);
            // getActivity() has to be non-null here, so the fragment must already be attached when
            // this runs.
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

            // Zero buttons changes nothing, and one button is hidden. Two buttons get left and
            // right shapes, and three get left, center and right. Example: with hello and eol
            // present, hello is left and eol is right.
            switch (buttons.size()) {
                case 0:
                    break;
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
}
