/*
 * Holds either a string resource ID or literal text and turns it into a display string; resolve
 * uses the resource only when messageResId is positive, so 0 selects text, which may be null.
 */
package net.zalneza.commonlib.events;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class MessageText {

    private int messageResId;
    private String text;

    public final String resolve(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String text;
        if (this.messageResId > 0) {
            text = context.getString(this.messageResId);
            Intrinsics.checkExpressionValueIsNotNull(text, "context.getString(messageResId)");
        } else {
            text = this.text;
        }
        return text;
    }
}
