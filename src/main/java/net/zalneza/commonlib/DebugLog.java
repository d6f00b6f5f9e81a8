/*
 * Wraps android.util.Log so that messages are written only while CommonApplication's isDebug()
 * returns true, and a null message is logged as "[null]".
 */
package net.zalneza.commonlib;

import android.util.Log;

public class DebugLog {
    public DebugLog() {
    }

    public static void logVerbose(String tag, String msg) {
        if(CommonApplication.Companion.isDebug()) {
            Log.v(tag, msg != null?msg:"[null]");
        }

    }

    public static void logInfo(String tag, String msg) {
        if(CommonApplication.Companion.isDebug()) {
            Log.i(tag, msg != null?msg:"[null]");
        }

    }

    public static void logWarning(String tag, String msg) {
        if(CommonApplication.Companion.isDebug()) {
            Log.w(tag, msg != null?msg:"[null]");
        }

    }

    /**
     * Verbose level with the fixed tag AppDebug, for callers that have no tag of their own.
     */
    public static void logAppVerbose(String msg) {
        if(CommonApplication.Companion.isDebug()) {
            Log.v("AppDebug", msg != null?msg:"[null]");
        }

    }
}
