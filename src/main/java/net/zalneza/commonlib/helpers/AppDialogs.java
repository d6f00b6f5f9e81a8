/*
 * Shows the app's rate and about dialogs, wiring their buttons to the listener classes in this
 * package. The rate dialog is skipped while the rate preference is disabled. Its buttons open the
 * store, turn the prompt off for good, or just dismiss it. The about dialog's title, the app name
 * plus version, is also handed to the support email button as its subject.
 */
package net.zalneza.commonlib.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.commonlib.R;
import net.zalneza.commonlib.util.AppUtils;

public final class AppDialogs {

    public static final AppDialogs INSTANCE = new AppDialogs();

    private AppDialogs() {

    }

    /**
     * With showMaybeLater the user gets three choices: open the store, never ask again, or later.
     * Without it only open and later are offered, so the prompt cannot be turned off from this
     * variant.
     */
    public final void showRateDialog(Context context, int iconResId, boolean showMaybeLater) {
        if (!CommonApplication.Companion.getRatePreference().isEnabled()) {
            return;
        }

        // The message text depends on which store this build targets, and its format argument is
        // the app name.
        int messageStringResId = CommonApplication.Companion.isAmazonBuild() ? R.string.dialog_rate_app_message_amazon : R.string.dialog_rate_app_message_googleplay;
        AlertDialog.Builder adb = new AlertDialog.Builder(context)
                .setIcon(iconResId)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(messageStringResId, context.getString(R.string.app_name)))
                .setPositiveButton(android.R.string.ok, new RateAppPositiveListener(context));

        if (showMaybeLater) {
            adb.setNegativeButton(R.string.dialog_rate_never, RateNeverListener.INSTANCE).setNeutralButton(R.string.dialog_rate_later, null);
        } else {
            adb.setNegativeButton(R.string.dialog_rate_later, null);
        }

        adb.show();
    }

    public final void showAboutDialog(Context context, int iconResId) {
        String title = context.getString(R.string.app_name) + ' ' + AppUtils.INSTANCE.getVersionName(context);
        // The view is inflated with no parent because the dialog builder attaches it through
        // setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);
        view.findViewById(R.id.btn_rate_app).setOnClickListener(new RateAppButtonListener(context));
        view.findViewById(R.id.btn_email).setOnClickListener(new SupportEmailListener(context, title));

        new AlertDialog.Builder(context).setIcon(iconResId).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).show();
    }

}
