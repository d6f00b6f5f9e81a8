/*
 * Small Context helpers: a one-button alert dialog and an activity launch that reports failure
 * through its return value and an optional toast. The five-argument showAlert forwards to the
 * three-argument one after applying its mask.
 */
package net.zalneza.commonlib.extensions.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import net.zalneza.commonlib.R;

public final class DialogsKt {

    // Default-argument variant: bit 0 of the mask drops the title
    public static void showAlert(final Context context, final String title, final String message, final int mask, final Object marker) {
        // The marker argument is ignored.
        showAlert(context, (mask & 0x1) != 0x0 ? null : title, message);
    }

    public static final void showAlert(final Context context, final String title, final String message) {
        Intrinsics.checkParameterIsNotNull(context, "receiver$0");
        Intrinsics.checkParameterIsNotNull(message, "message");
        // A null title shows the dialog without a title; the OK button has no listener, so it only
        // dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static final boolean startActivitySafely(final Context context, final Intent intent, final String text) {
        Intrinsics.checkParameterIsNotNull(context, "receiver$0");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            if (text != null && text.length() != 0) {
                // The toast appears only for non-empty text.
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
            ex.printStackTrace();
            return false;
        }
    }
}
