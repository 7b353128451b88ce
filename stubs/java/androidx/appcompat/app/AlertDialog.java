// Stands in for androidx.appcompat.app.AlertDialog (AndroidX AppCompat library), with the member names the code calls.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            this.context = context;
        }

        /** setTitle. */
        public Builder r(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** setMessage. */
        public Builder g(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        /** setPositiveButton. */
        public Builder o(int textId, DialogInterface.OnClickListener listener) {
            return button(0, context.getText(textId), listener);
        }

        /** setNegativeButton. */
        public Builder i(int textId, DialogInterface.OnClickListener listener) {
            return button(1, context.getText(textId), listener);
        }

        /** setNeutralButton with the fixed "later" text. */
        public Builder k(DialogInterface.OnClickListener listener) {
            return button(2, "Später", listener);
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        /** create. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            int[] which = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            return dialog;
        }
    }
}
