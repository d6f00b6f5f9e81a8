package net.zalneza.commonlib.activities

import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.R
import net.zalneza.commonlib.billing.ProductProvider
import net.zalneza.commonlib.events.RefreshEvent
import net.zalneza.commonlib.helpers.InterstitialManager
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A screen built on commonlib's BaseActivity that only declares a @Subscribe method (as the app's
 * DatabaseActivity does) gets bus events between its onStart and onStop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseActivityEventTest.App::class)
class BaseActivityEventTest {

    class App : CommonApplication() {
        override fun getAdmobOptions(): InterstitialManager.Options? = null
        override fun getProductProvider(): ProductProvider? = null
    }

    class Screen : BaseActivity() {
        var received = 0

        @Subscribe
        fun onMessage(event: RefreshEvent) {
            received++
        }
    }

    @Test
    fun busReachesStartedScreen() {
        val controller = Robolectric.buildActivity(Screen::class.java)
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        val screen = controller.setup().get()

        CommonApplication.getEventBus().post(RefreshEvent())
        assertEquals(1, screen.received)

        controller.pause().stop()
        CommonApplication.getEventBus().post(RefreshEvent())
        assertEquals(1, screen.received)
    }
}
