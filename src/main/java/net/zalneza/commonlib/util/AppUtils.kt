/*
 * Reads the app's own package information and caches the first successful lookup for the life of
 * the process. It also builds store links and a short language code. When package info is missing,
 * the version name falls back to "?" and the version code to 0.
 */
package net.zalneza.commonlib.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import net.zalneza.commonlib.CommonApplication

object AppUtils {
    private var cachedPackageInfo: PackageInfo? = null

    /**
     * A failed lookup returns null without caching anything, so the next call tries again.
     */
    fun getPackageInfo(context: Context): PackageInfo? {
        var info = cachedPackageInfo
        if (info != null) {
            return info
        }
        try {
            info = context.packageManager.getPackageInfo(context.packageName, 0)
            cachedPackageInfo = info
            return cachedPackageInfo
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
    }

    fun getVersionName(context: Context): String {
        val packageInfo = getPackageInfo(context)
        return packageInfo?.versionName ?: "?"
    }

    fun getVersionCode(context: Context): Int {
        val packageInfo = getPackageInfo(context)
        return packageInfo?.versionCode ?: 0
    }

    fun createStoreIntent(packageName: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(getStoreUrl(packageName))
        return intent
    }

    fun getStoreUrl(packageName: String, referrer: String? = null): String {
        // Amazon builds use that store's scheme and ignore any referrer.
        if (CommonApplication.isAmazonBuild()) {
            return "amzn://apps/android?p=$packageName"
        }
        val result = "market://details?id=$packageName"
        if (referrer != null) {
            // The referrer is URL-encoded, so "a b" becomes "a%20b".
            return "$result&referrer=${Uri.encode(referrer)}"
        }
        return result
    }

    fun getLanguageCode(context: Context): String {
        var code = context.resources.configuration.locale.language
        // Language codes longer than two letters are cut, so "fil" becomes "fi".
        if (code.length > 2) {
            code = code.substring(0, 2)
        }
        return code
    }
}
