/*
 * Rect and Paint helpers: growing a rectangle on all sides with optional clamping to bounds,
 * clamping a rectangle into bounds, and measuring the total width of a string.
 */
package net.zalneza.commonlib.extensions.android;

import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class GraphicsKt {

    /**
     * Moves every edge outward by amount, so a negative amount shrinks the rect. With
     * (10,10,20,20), amount 5 and bounds (0,0,22,30), the result is (5,5,25,25) before clamping
     * and (5,5,22,25) after.
     */
    public static final void inset(final Rect rect, final int amount, final Rect bounds) {
        Intrinsics.checkParameterIsNotNull(rect, "receiver$0");
        rect.left -= amount;
        rect.top -= amount;
        rect.right += amount;
        rect.bottom += amount;
        if (bounds != null) {
            clampTo(rect, bounds);
        }
    }

    public static final void clampTo(final Rect rect, final Rect bounds) {
        Intrinsics.checkParameterIsNotNull(rect, "receiver$0");
        Intrinsics.checkParameterIsNotNull(bounds, "bounds");
        if (rect.left < bounds.left) {
            rect.left = bounds.left;
        }
        if (rect.top < bounds.top) {
            rect.top = bounds.top;
        }
        // Only edges past the bounds move; an edge equal to the bound is rewritten with the same
        // value.
        if (rect.right >= bounds.right) {
            rect.right = bounds.right;
        }
        if (rect.bottom >= bounds.bottom) {
            rect.bottom = bounds.bottom;
        }
    }

    public static final float measureText(final Paint paint, final String text) {
        Intrinsics.checkParameterIsNotNull(paint, "receiver$0");
        Intrinsics.checkParameterIsNotNull(text, "text");
        // The array is twice the string's length, so unused slots stay zero and do not change the
        // sum.
        final float[] array = new float[text.length() * 2];
        paint.getTextWidths(text, array);
        return ArraysKt.sum(array);
    }

}
