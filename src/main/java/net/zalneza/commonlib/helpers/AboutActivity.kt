package net.zalneza.commonlib.helpers

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.Calendar
import java.util.Locale
import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.ErrorLogger
import net.zalneza.commonlib.R
import net.zalneza.commonlib.extensions.android.DialogsKt.startActivitySafely
import net.zalneza.commonlib.activities.BaseActivity
import net.zalneza.commonlib.util.AppUtils

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.screen_about)

        // Any failure here, such as a missing elevation dimension, is swallowed so the screen
        // still opens.
        try {
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }

            if (toolbar != null) {
                ViewCompat.setElevation(this.toolbar!!, this.resources.getDimensionPixelSize(R.dimen.toolbar_elevation).toFloat())
            }
        } catch (ex: Exception) {
        }

        // A missing icon extra gives 0.
        val icon_resid = intent.getIntExtra(AboutActivity.EXTRA_ICON_RESID, 0)
        val apps = intent.getParcelableArrayExtra(AboutActivity.EXTRA_APPS)

        val _imgIcon = findViewById(R.id.img_app_icon) as ImageView
        val _txtAppNameAndVersion = findViewById(R.id.txt_app_name_and_version) as TextView
        val _txtCopyright = findViewById(R.id.txt_copyright) as TextView
        val _btnRateApp = findViewById<View>(R.id.btn_rate_app)
        val _btnEmail = findViewById<View>(R.id.btn_email)
        val _panelOtherApps = findViewById(R.id.panel_other_apps) as ViewGroup

        val appName = getString(R.string.app_name) + " " + AppUtils.getVersionName(this)

        val minYear = 2016
        // A device clock that reports a year earlier than minYear still yields 2016.
        val currentYear = Math.max(minYear, Calendar.getInstance().get(Calendar.YEAR))
        // Locale.US keeps the year in Western digits whatever the device locale is.
        val copyright = String.format(Locale.US, "© Example Apps %d", currentYear)

        _imgIcon.setImageResource(icon_resid)
        _txtAppNameAndVersion.text = appName
        _txtCopyright.text = copyright

        _btnRateApp.setOnClickListener {
            startActivitySafely(this,
                AppUtils.createStoreIntent(packageName),
                "Failed to open app store")
        }

        _btnEmail.setOnClickListener {
            // The subject ends with the store this build targets, so support mail shows which
            // build sent it.
            val distributionChannel = if (CommonApplication.isAmazonBuild()) " (Amazon)" else " (Google Play)"
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string._support_email)))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + distributionChannel)
            emailIntent.type = "text/plain"
            startActivity(emailIntent)
        }

        // An empty array hides the panel, and the loop below then adds nothing.
        _panelOtherApps.visibility = if (apps.isEmpty()) View.GONE else View.VISIBLE

        try {
            val appListBuilder = AppListBuilder(this)
                .setUtmCampaign("AboutPage")
            for (app in apps) {
                // Each element must be an App or the cast throws. addApp drops this app's own
                // package.
                appListBuilder.addApp(app as AppListBuilder.App)
            }
            appListBuilder.populate(_panelOtherApps)
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorLogger.logException(e)
        }

        // The title is set to the same name-and-version text as the header.
        title = appName
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const private val EXTRA_ICON_RESID = "icon_resid"
        const private val EXTRA_APPS = "apps_arr"
    }
}
