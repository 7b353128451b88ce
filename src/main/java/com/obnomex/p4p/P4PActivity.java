/*
 * Gives every screen shared dialogs, keyboard hiding, message dialogs, the feedback mail, PDF
 * launching and the app-data callbacks. On resume a screen makes itself the app's current one and
 * asks App to deliver the app data to it. refresh shows a loading indicator that stays up until
 * onAppDataLoaded or onAppDataFailed hides it. A failed load's dialog can only be closed with OK,
 * which calls refresh again.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.pdf.PdfReader;
import com.obnomex.uilib.InAppMessageDialogFragment;

import de.torremex.wissen.epaper.R;

import java.io.File;
import java.util.ArrayList;

import model.Config;
import model.HelloMessage;
import model.HelloMessages;
import model.Issue;

/**
 * Base of every screen: dialogs, keyboard, message dialogs, the PDF launcher and the app-data callback.
 */
public class P4PActivity extends FragmentActivity {

    /**
     * Created on the first showProgress and reused, so one dialog serves every call.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept apart from progressDialog, so hideProgress and hideLoadingIndicator never close each
     * other's dialog.
     */
    private ProgressDialog loadingIndicator;

    /** The app data this screen was last given through onAppDataLoaded. */
    AppData deliveredData;

    @Override
    protected void onResume() {
        super.onResume();
        App.get().setCurrentActivity(this);
        // Posted to the main looper so delivery runs after onResume returns; the check skips it
        // when another screen became current in the meantime.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (App.get().getCurrentActivity() == P4PActivity.this) {
                    App.get().deliverAppData(P4PActivity.this);
                }
            }
        });
    }

    public static boolean hasHelloMessages() {
        return HelloMessages.hasHelloMessages();
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.appLoading));
            progressDialog.setIndeterminate(true);
            // Not cancelable: only hideProgress closes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showMessageDialog(int titleRes, int messageRes, int buttonRes, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A zero resource id leaves the title or message out; a zero button id falls back to
        // R.string.ok.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        builder.setPositiveButton(buttonRes != 0 ? buttonRes : R.string.ok, onOk);
        builder.create().show();
    }

    protected void showAlert(String content, String finishActivity) {
        new AlertDialog.Builder(this)
                .setMessage(content)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A dialog that keeps the screen and its menu from being used until the app data arrives.
     */
    public void showLoadingIndicator() {
        // A new dialog is made only when none is showing, so repeated calls keep a single
        // indicator.
        if (loadingIndicator == null || !loadingIndicator.isShowing()) {
            // Indeterminate and not cancelable, so Back cannot close it.
            loadingIndicator = ProgressDialog.show(this, null, getText(R.string.appLoading), true, false);
        }
    }

    public void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
    }

    public void refresh() {
        // The indicator goes up before the reload starts, so the screen is blocked while it runs.
        showLoadingIndicator();
        App.get().reload();
    }

    /**
     * The app data could not be loaded: tells the user, whose OK loads it again.
     */
    public void onAppDataFailed() {
        hideLoadingIndicator();
        // Not cancelable: the user has to press OK, and OK starts another load.
        new AlertDialog.Builder(this)
                .setMessage(R.string.networkErrorTryAgain)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh();
                    }
                })
                .create()
                .show();
    }

    /**
     * Overrides that skip this call leave the loading indicator showing.
     */
    public void onAppDataLoaded(AppData appData) {
        hideLoadingIndicator();
    }

    /**
     * Mail to the feedback address for the device language ("de" when there is none).
     */
    public void sendFeedbackMail(int bodyTemplateRes) {
        // Without app data or config the address stays null and the mail has an empty recipient.
        // Example: language "fr" with no "fr" entry falls back to the "de" address.
        AppData data = App.get().getAppData();
        Config config = data == null ? null : data.getConfig();
        String email = null;
        if (config != null) {
            email = config.getFeedbackEmails().get(DeviceInfo.getInstance().getLanguageCode());
            if (email == null) {
                email = config.getFeedbackEmails().get("de");
            }
        }
        // The template receives, in order, the app version, Android release, model, build info,
        // app name and an empty string.
        String text = getString(bodyTemplateRes, App.get().getAppVersion(), Build.VERSION.RELEASE,
                P4PConfig.getDeviceModel(), DeviceInfo.getInstance().getBuildInfo(), getString(R.string.app_name), "");
        // SENDTO with a bare mailto: URI is answered only by apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email == null ? "" : email});
        intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.feedbackMailSubject));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // When no app handles the intent, the exception is dropped and nothing happens.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public PdfReader.LaunchBuilder createPdfLauncher(Issue issue, int page, boolean previewMode) {
        // The stored issue's download folder gives the preview file or the full file, depending on
        // previewMode.
        File file = App.get().getDownloadFolder(App.get().getDocumentStore().getStoredIssue(issue)).getFile(previewMode);
        return new PdfReader.LaunchBuilder(this, issue.getId(), file.getPath(), page, previewMode);
    }

    public void layoutShowAllHelloMessages(View view) {
        HelloMessage hello = HelloMessages.getHelloMessage();
        if (hello == null || hello.getMessage() == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("helloMessageString", hello.getMessage());
        showMessageFragment(args);
        // The message is marked read after its dialog has been handed to the fragment manager.
        hello.markAsRead();
    }

    public void layoutShowAllInappMessages(View view) {
        // Copied into an ArrayList because a bundle takes parcelable lists only as an ArrayList;
        // an empty list shows nothing.
        ArrayList<InappMessage> messages = new ArrayList<InappMessage>(InAppMessages.getInstance().getMessages());
        if (messages.isEmpty()) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("pendingMessages", messages);
        showMessageFragment(args);
    }

    /**
     * Hook after the app data arrived; the home screen shows an unread hello message here.
     */
    public void layoutShowNewHelloMessages(View view) {
    }

    private void showMessageFragment(Bundle args) {
        // Both message kinds use the same full-screen layout, added here on top of the caller's
        // arguments.
        args.putInt("dialogLayoutResId", R.layout.hello_message_dialog_fullscreen);
        args.putBoolean("shouldDialogBeFullScreen", true);
        InAppMessageDialogFragment fragment = new InAppMessageDialogFragment();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "");
    }
}
