/*
 * Opens a plain-text email to the support address when the about dialog's email button is clicked.
 * The subject is the about title with the target store appended.
 */
package net.zalneza.commonlib.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.commonlib.R;

final class SupportEmailListener implements android.view.View.OnClickListener {
    final Context context;
    final String title;

    SupportEmailListener(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent("android.intent.action.SEND");
        // The EMAIL extra takes an array of addresses, so the single address is wrapped in one.
        intent.putExtra("android.intent.extra.EMAIL", new String[]{this.context.getString(R.string._support_email)});
        StringBuilder subject = new StringBuilder();
        // For example, a title of "App 1.0" becomes "App 1.0 (Google Play)", or "App 1.0 (Amazon)"
        // on an Amazon build.
        subject.append(this.title).append(CommonApplication.Companion.isAmazonBuild() ? " (Amazon)" : " (Google Play)");
        intent.putExtra("android.intent.extra.SUBJECT", subject.toString());
        intent.setType("text/plain");
        this.context.startActivity(intent);
    }
}
