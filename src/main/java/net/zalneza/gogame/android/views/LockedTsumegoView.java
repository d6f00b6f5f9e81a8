/*
 * An ImageView that shows a centred lock icon and sizes itself as a square when the parent leaves
 * one side open.
 */
package net.zalneza.gogame.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

import net.zalneza.gogame.R;

public final class LockedTsumegoView extends ImageView {


    public LockedTsumegoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Width AT_MOST 300 with height EXACTLY 500 gives 300x300. Width EXACTLY 400 with an
        // unspecified height gives 400x400. Two exact sizes are kept as given.
        if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) {
            int desiredSize = Math.min(desiredWidth, desiredHeight);
            setMeasuredDimension(desiredSize, desiredSize);
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(desiredWidth, desiredWidth);
        } else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(desiredHeight, desiredHeight);
        } else {
            setMeasuredDimension(desiredWidth, desiredHeight);
        }
    }

    public LockedTsumegoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // CENTER scaling draws the icon at its own size in the middle, without stretching it to
        // fill the square.
        this.setScaleType(ScaleType.CENTER);
        this.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_lock));
    }

}
