/*
 * Caps the measure specs the parent passes in before RelativeLayout measures, so the layout never
 * measures beyond the bounds. The public bound fields are read on each measure pass, and a change
 * takes effect on the next one.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that never measures larger than the bounds set in {@link #maxWidthSpec} and
 * {@link #maxHeightSpec}, both measure specs; 0 means no bound.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {

    public int maxWidthSpec;
    public int maxHeightSpec;

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(clamp(widthMeasureSpec, maxWidthSpec), clamp(heightMeasureSpec, maxHeightSpec));
    }

    /**
     * Only the size of the bound is used, never its mode; with a bound of 600, EXACTLY 800 becomes
     * EXACTLY 600, UNSPECIFIED becomes AT_MOST 600, and AT_MOST 500 is returned unchanged.
     */
    private static int clamp(int spec, int bound) {
        // A spec of 0 equals size 0 in UNSPECIFIED mode, so a zero-size bound cannot be expressed
        // and means no bound.
        if (bound == 0) {
            return spec;
        }
        int max = MeasureSpec.getSize(bound);
        int mode = MeasureSpec.getMode(spec);
        // UNSPECIFIED carries no usable size to compare, so it turns into an AT_MOST limit.
        if (mode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        if (MeasureSpec.getSize(spec) > max) {
            return MeasureSpec.makeMeasureSpec(max, mode);
        }
        return spec;
    }
}
