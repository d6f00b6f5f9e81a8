package net.zalneza.commonlib.notifications

import android.content.Context

/**
 * Keeps each scheduled notification's parameters (by id), so its alarm can be set again after the
 * device restarts and the alarms are gone.
 */
object ScheduledNotificationsRestorer {

    fun saveScheduledNotification(context: Context, exact: Boolean, initialDelay: Int, interval: Int, id: Int) {
        context.getSharedPreferences("_lr_ntrestore", Context.MODE_PRIVATE).edit()
            .putString(id.toString(), "$exact,$initialDelay,$interval")
            .apply()
    }
}
