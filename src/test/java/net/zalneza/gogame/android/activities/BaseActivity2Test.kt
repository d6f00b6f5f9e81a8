/*
 * Checks that a BaseActivity2 subclass starts with the theme in BaseActivity.darkThemeResID and
 * gets event bus posts only while started. App fills the CommonApplication hooks with null, Screen
 * counts the RefreshEvents it receives, and resetTheme clears the static theme after each test.
 */
package net.zalneza.gogame.android.activities

import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.billing.ProductProvider
import net.zalneza.commonlib.events.RefreshEvent
import net.zalneza.commonlib.helpers.InterstitialManager
import net.zalneza.gogame.R
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A BaseActivity2 screen takes the app's theme (BaseActivity.darkThemeResID) and, subscribing,
 * gets bus events while started.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseActivity2Test.App::class)
class BaseActivity2Test {

    /**
     * Returning null for the ad options and the product provider lets the activity start without
     * either.
     */
    class App : CommonApplication() {
        override fun getAdmobOptions(): InterstitialManager.Options? = null
        override fun getProductProvider(): ProductProvider? = null
    }

    class Screen : BaseActivity2() {
        var received = 0

        @Subscribe
        fun onMessage(event: RefreshEvent) {
            received++
        }
    }

    @After
    fun resetTheme() {
        // darkThemeResID is static, so it is cleared here to keep it out of later tests.
        BaseActivity.darkThemeResID = 0
    }

    @Test
    fun screenTakesTheDarkThemeAndGetsEvents() {
        BaseActivity.darkThemeResID = R.style.Theme_AppCompat
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        val screen = controller.get()

        // isLightTheme read as false, against a default of true, shows the theme set above is
        // applied.
        val attrs = screen.obtainStyledAttributes(intArrayOf(R.attr.isLightTheme))
        assertFalse(attrs.getBoolean(0, true))
        attrs.recycle()

        CommonApplication.getEventBus().post(RefreshEvent())
        assertEquals(1, screen.received)
        // Once paused and stopped, a second post leaves the count at 1.
        controller.pause().stop()
        CommonApplication.getEventBus().post(RefreshEvent())
        assertEquals(1, screen.received)
    }
}
