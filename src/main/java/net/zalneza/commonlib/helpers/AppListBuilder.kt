package net.zalneza.commonlib.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale
import net.zalneza.commonlib.R
import net.zalneza.commonlib.util.AppUtils

/**
 * A simple builder that can be used to display a list of other apps in an about page.
 */
class AppListBuilder(private val context: Context) {
    /**
     * Used to leave the running app out of the list and to derive utm_source.
     */
    private val currentPackageName = context.packageName
    private val inflater = LayoutInflater.from(context)
    private val apps = ArrayList<App>()

    private val excludedPackages = HashSet<String>()

    private fun computeSourceName() : String {
        // Prefixes are tried in array order and the first match wins.
        for (prefix in KNOWN_PACKAGE_PREFIXES) {
            if (currentPackageName.startsWith(prefix)) {
                // For example, net.zalneza.android.go gives AndroidApp.go. A package matching no
                // prefix is used whole.
                return "AndroidApp." + currentPackageName.substring(prefix.length)
            }
        }
        return currentPackageName
    }

    /**
     * When utmSource is still null at click time, the source is computed from the package name.
     */
    private var utmSource : String? = null
    private var utmCampaign : String? = null

    fun setUtmCampaign(utmCampaign: String): AppListBuilder {
        this.utmCampaign = utmCampaign
        return this
    }

    /**
     * Null apps, the current package and excluded packages are skipped. A duplicate app is kept
     * and appears twice.
     */
    fun addApp(app: App?): AppListBuilder {
        if (app != null && currentPackageName != app.packageName && !excludedPackages.contains(app.packageName))
            apps.add(app)

        return this
    }

    /**
     * Views are appended after any children the container already has. The count returned includes
     * every added app.
     */
    fun populate(container: ViewGroup): Int {
        for (app in apps) {
            addAppView(container, app)
        }

        return apps.size
    }

    private fun addAppView(container: ViewGroup, app: App) {
        // Passing the container with attachToRoot false gives the item the container's layout
        // params. addView at the end then attaches it exactly once.
        val appView = inflater.inflate(R.layout.screen_about_app_item, container, false)
        val panelClickable = appView.findViewById<View>(R.id.clickable_panel)
        val imgAppIcon = appView.findViewById(R.id.img_app_item_icon) as ImageView
        val txtAppName = appView.findViewById(R.id.txt_app_item_name) as TextView
        val txtAppDescription = appView.findViewById(R.id.txt_app_item_description) as TextView

        imgAppIcon.setImageResource(app.iconResId)
        txtAppName.setText(app.nameResId)
        txtAppDescription.setText(app.descriptionResId)

        panelClickable.setOnClickListener {
            // The UTM values are read at click time, so calling setUtmCampaign after populate
            // still changes the link.
            val utmSource = this.utmSource ?: computeSourceName()
            val utmCampaign = this.utmCampaign ?: "LRAppList"

            // Example: package net.zalneza.android.go with campaign AboutPage gives
            // utm_source=AndroidApp.go&utm_campaign=AboutPage.
            val queryParameters = String.format(Locale.US,
                "utm_source=%s&utm_campaign=%s",
                utmSource, utmCampaign)
            val storeUrl = AppUtils.getStoreUrl(app.packageName, queryParameters)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(storeUrl))
            context.startActivity(intent)
        }

        container.addView(appView)
    }

    class App(val packageName: String, val nameResId: Int, val descriptionResId: Int, val iconResId: Int) : Parcelable {

        /**
         * Fields are read in the same order writeToParcel writes them. Changing one order without
         * the other mixes up the values.
         */
        constructor(p: Parcel) : this(p.readString()!!, p.readInt(), p.readInt(), p.readInt())

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(packageName)
            dest.writeInt(nameResId)
            dest.writeInt(descriptionResId)
            dest.writeInt(iconResId)
        }

        /**
         * The companion is named CREATOR because Parcelable unmarshalling looks up a static field
         * of that name.
         */
        companion object CREATOR : Parcelable.Creator<App> {
            override fun createFromParcel(p: Parcel): App {
                return App(p)
            }

            /**
             * Returns an array of nulls of the requested size, as Parcelable.Creator expects for
             * newArray.
             */
            override fun newArray(size: Int): Array<App?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * Longer prefixes come first. Swapping the first two would turn net.zalneza.android.go
         * into AndroidApp.android.go.
         */
        private val KNOWN_PACKAGE_PREFIXES = arrayOf("net.zalneza.android.", "net.zalneza.", "zalneza.games.")
    }
}
