/*
 * Asks the content resolver to keep read and write access to a URI across restarts, logging and
 * swallowing any failure, so callers get no result.
 */
package net.zalneza.gogame.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import net.zalneza.commonlib.ErrorLogger;

public class UriPermissionHelper {

    public static void takePersistablePermission(Context context, Uri uri) {
        // The persistable-permission API exists only from API level 19, so older devices skip the
        // call.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                ErrorLogger.logException(ex);
            }
        }
    }

}
