// Stands in for androidx.drawerlayout.widget.DrawerLayout (AndroidX DrawerLayout library), with the member names the code calls.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** The drawer is the child with a left/right/start/end layout_gravity, else the last child. No animation. */
public class DrawerLayout extends FrameLayout {

    /** SimpleDrawerListener: a() opened, c(offset) slide, d() closed. */
    public abstract static class f_2 {
        public f_2() {
        }

        public void a() {
        }

        public void c(float slideOffset) {
        }

        public void d() {
        }
    }

    private f_2 listener;
    private boolean open;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = findDrawer();
        if (drawer != null && !open) {
            drawer.setVisibility(View.INVISIBLE);
        }
    }

    private View findDrawer() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
                if (gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                    int h = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                    if (h == Gravity.LEFT || h == Gravity.RIGHT) {
                        return child;
                    }
                }
            }
        }
        return count > 1 ? getChildAt(count - 1) : null;
    }

    /** openDrawer. */
    public void r() {
        if (open) {
            return;
        }
        open = true;
        View drawer = findDrawer();
        if (drawer != null) {
            drawer.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.c(1f);
            listener.a();
        }
    }

    /** closeDrawers. */
    public void d() {
        if (!open) {
            return;
        }
        open = false;
        View drawer = findDrawer();
        if (drawer != null) {
            drawer.setVisibility(View.INVISIBLE);
        }
        if (listener != null) {
            listener.c(0f);
            listener.d();
        }
    }

    /** isDrawerOpen. */
    public boolean n() {
        return open;
    }

    /** setScrimColor(transparent): there is no scrim here. */
    public void w() {
    }

    /** setDrawerListener. */
    public void t(f_2 listener) {
        this.listener = listener;
    }
}
