// Stands in for androidx.drawerlayout.widget.DrawerLayout (AndroidX DrawerLayout library), only the members the code calls.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** The drawer is the child with a left/right/start/end layout_gravity, else the last child. No animation. */
public class DrawerLayout extends FrameLayout {

    public abstract static class SimpleDrawerListener {
        public void onDrawerOpened(View drawerView) {
        }

        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        public void onDrawerClosed(View drawerView) {
        }
    }

    private SimpleDrawerListener listener;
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

    /** There is one drawer, whatever the gravity. */
    public void openDrawer(int gravity) {
        if (open) {
            return;
        }
        open = true;
        View drawer = findDrawer();
        // When no drawer view is found this still marks the drawer open and passes null to the
        // listener, where the library throws IllegalArgumentException because no drawer has the
        // given gravity.
        if (drawer != null) {
            drawer.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onDrawerSlide(drawer, 1f);
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawers() {
        if (!open) {
            return;
        }
        open = false;
        View drawer = findDrawer();
        if (drawer != null) {
            drawer.setVisibility(View.INVISIBLE);
        }
        if (listener != null) {
            listener.onDrawerSlide(drawer, 0f);
            listener.onDrawerClosed(drawer);
        }
    }

    /**
     * The gravity is ignored and the single open flag is returned, where the library checks the
     * drawer at that gravity.
     */
    public boolean isDrawerOpen(int gravity) {
        return open;
    }

    /** There is no scrim here. */
    public void setScrimColor(int color) {
    }

    public void setDrawerListener(SimpleDrawerListener listener) {
        this.listener = listener;
    }
}
