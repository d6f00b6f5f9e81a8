package net.zalneza.gogame.android.activities

import android.os.Bundle

/**
 * Base of the app's screens: commonlib's BaseActivity (toolbar, EventBus registration between
 * onStart and onStop) with the app's theme, BaseActivity.darkThemeResID, when one is set.
 */
abstract class BaseActivity2 : net.zalneza.commonlib.activities.BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (BaseActivity.darkThemeResID != 0) {
            setTheme(BaseActivity.darkThemeResID)
        }
        super.onCreate(savedInstanceState)
    }
}
