/*
 * Lets a dialog be placed at a requested screen position and size. The request methods store each
 * value both in a field and in the arguments bundle, so onCreate can restore them after the
 * fragment is recreated. onResume applies whatever was requested to the dialog window and, when
 * the root view is a StrictBoundsRelativeLayout, caps its measuring to the space left in the
 * display frame. Integer.MIN_VALUE marks a value that was never requested. Subclasses decide
 * through isCancelHandled whether a cancel also dismisses.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.P4PDialogFragment;

import de.torremex.wissen.epaper.R;

public abstract class PositionableDialogFragment extends P4PDialogFragment {
    /**
     * Visible display frames captured by requestX and requestY; unlike the final values they are
     * not written to the arguments.
     */
    private Rect displayFrameX;
    private Rect displayFrameY;
    /**
     * Integer.MIN_VALUE means "not requested", for this and the four fields below.
     */
    private int finalX = Integer.MIN_VALUE;
    private int finalY = Integer.MIN_VALUE;
    private int finalGravity = Integer.MIN_VALUE;
    private int finalWidth = Integer.MIN_VALUE;
    private int finalHeight = Integer.MIN_VALUE;

    @Override
    public void onResume() {
        super.onResume();

        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        // A touch outside the dialog cancels it, which then reaches onCancel.
        dialog.setCanceledOnTouchOutside(true);

        final View view = getView();
        final boolean isRequestedByUser =
                (finalX != Integer.MIN_VALUE) ||
                (finalY != Integer.MIN_VALUE) ||
                (finalGravity != Integer.MIN_VALUE) ||
                (finalWidth != Integer.MIN_VALUE) ||
                (finalHeight != Integer.MIN_VALUE);
        // With no request at all, the window keeps the position and size its theme gives it.
        if (!isRequestedByUser) {
            return;
        }

        final Window window = getDialog().getWindow();
        // Defaults to top-left, so x and y count from the window's top-left corner.
        window.setGravity(finalGravity == Integer.MIN_VALUE ? Gravity.LEFT | Gravity.TOP : finalGravity);

        // Requested position and size
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Each unrequested value keeps what the window already had.
        layoutParams.x = (finalX == Integer.MIN_VALUE) ? layoutParams.x : finalX;
        layoutParams.y = (finalY == Integer.MIN_VALUE) ? layoutParams.y : finalY;
        layoutParams.width = (finalWidth == Integer.MIN_VALUE) ? layoutParams.width : finalWidth;
        layoutParams.height = (finalHeight == Integer.MIN_VALUE) ? layoutParams.height : finalHeight;

        // Remaining space right of and below the final position. Example: a frame spanning 0..1080
        // with x = 200 gives maxWidth 880. An axis without a display frame (only a width or gravity
        // requested, or requests restored after recreation) stays unbounded (0).
        final int maxWidth = (displayFrameX == null) ? 0 : displayFrameX.right - displayFrameX.left - layoutParams.x;
        final int maxHeight = (displayFrameY == null) ? 0 : displayFrameY.bottom - displayFrameY.top - layoutParams.y;
        window.setAttributes(layoutParams);

        if (view instanceof StrictBoundsRelativeLayout) {
            ((StrictBoundsRelativeLayout)view).maxHeightSpec = (displayFrameY == null) ? 0 : View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            ((StrictBoundsRelativeLayout)view).maxWidthSpec = (displayFrameX == null) ? 0 : View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        }
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // When the subclass reports that it has not handled the cancel, the dialog is dismissed
        // here.
        if (!isCancelHandled()) {
            dismiss();
        }
    }

    public abstract boolean isCancelHandled();

    /**
     * Stores the same top-left gravity that onResume uses as its default.
     */
    public final void requestTopLeftGravity(int n) {
        finalGravity = Gravity.LEFT | Gravity.TOP;
        ensureArguments().putInt("REQUESTED_GRAVITY", finalGravity);
    }

    /**
     * The view supplies both the visible display frame and its own on-screen rectangle; a null
     * view throws IllegalArgumentException.
     */
    public final void requestX(final View view, final int screenX) {
        if (view == null) {
            throw new IllegalArgumentException();
        }
        view.getWindowVisibleDisplayFrame(displayFrameX = new Rect());
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // When the view's visible rectangle is not fully inside the frame, the frame is moved so
        // its top is 0, keeping its left edge and size.
        if (!displayFrameX.contains(rect)) {
            displayFrameX.offsetTo(displayFrameX.left, 0);
        }
        // Converts an absolute screen x into an offset within the visible frame. Example: frame
        // left 40 and screenX = 300 gives 260.
        finalX = screenX - displayFrameX.left;
        ensureArguments().putInt("REQUESTED_X", finalX);
    }

    public final void requestY(final View view, final int screenY) {
        if (view == null) {
            throw new IllegalArgumentException();
        }
        view.getWindowVisibleDisplayFrame(displayFrameY = new Rect());
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        if (!displayFrameY.contains(rect)) {
            displayFrameY.offsetTo(displayFrameY.left, 0);
        }
        // Same conversion as requestX on the vertical axis: a frame top of 60 and screenY = 500
        // gives 440.
        finalY = screenY - displayFrameY.top;
        ensureArguments().putInt("REQUESTED_Y", finalY);
    }

    /**
     * Creates the arguments bundle on first use, so requests survive recreation; setArguments is
     * refused once the fragment's state has been saved.
     */
    private Bundle ensureArguments() {
        Bundle bundle;
        if ((bundle = getArguments()) == null) {
            setArguments(bundle = new Bundle());
        }
        return bundle;
    }

    /**
     * The width is stored as given, including layout constants such as MATCH_PARENT.
     */
    public final void requestWidth(final int width) {
        finalWidth = width;
        ensureArguments().putInt("REQUESTED_WIDTH", width);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created; onCreate comes before onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.PositionableDialogTheme);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Reloads the requests after recreation; a key that is absent leaves its value as not
            // requested.
            finalX = arguments.getInt("REQUESTED_X", Integer.MIN_VALUE);
            finalY = arguments.getInt("REQUESTED_Y", Integer.MIN_VALUE);
            finalWidth = arguments.getInt("REQUESTED_WIDTH", Integer.MIN_VALUE);
            finalHeight = arguments.getInt("REQUESTED_HEIGHT", Integer.MIN_VALUE);
            finalGravity = arguments.getInt("REQUESTED_GRAVITY", Integer.MIN_VALUE);
        }
    }
}
