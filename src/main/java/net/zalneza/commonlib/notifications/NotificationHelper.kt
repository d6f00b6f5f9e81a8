/*
 * Creates notification channels and schedules alarm broadcasts to a receiver class that the app
 * supplies. It keeps a comma-separated list of scheduled ids in a private preferences file.
 * alarmReceiverClass must be set before scheduleNotification, because getPendingIntent throws
 * otherwise. Each schedule is also passed to ScheduledNotificationsRestorer. The id is added to
 * the stored list only if it is not already there.
 */
package net.zalneza.commonlib.notifications

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock

object NotificationHelper {

    /**
     * The app sets its alarm receiver here. getPendingIntent throws while this is null, so
     * scheduling fails until it holds a receiver class.
     */
    var alarmReceiverClass: Class<*>? = null

    @TargetApi(Build.VERSION_CODES.O)
    fun createChannel(context: Context, id: String, name: CharSequence, description: String, importance: Int) {
        // Below Android O this does nothing, since notification channels exist only from that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(id, name, mapImportance(importance))
            channel.description = description
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    // Maps the library's own importance levels to the platform's
    @TargetApi(Build.VERSION_CODES.O)
    private fun mapImportance(importance: Int): Int {
        // Only the codes 1001 to 1003 are accepted; any other value throws.
        return when (importance) {
            1001 -> NotificationManager.IMPORTANCE_LOW
            1002 -> NotificationManager.IMPORTANCE_DEFAULT
            1003 -> NotificationManager.IMPORTANCE_HIGH
            else -> throw RuntimeException("Unhandled notification importance: $importance")
        }
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("_lr_ntman2", Context.MODE_PRIVATE)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val prefs = getPrefs(context)
        prefs.edit().putBoolean("NOTIFICATIONS_ENABLED", enabled).apply()
    }

    fun scheduleNotification(context: Context, exact: Boolean, initialDelay: Int, interval: Int, id: Int) {
        val pendingIntent = getPendingIntent(context, id)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Delays and intervals are in seconds and are converted to milliseconds on the
        // elapsed-since-boot clock. Converting to Long before multiplying keeps a value such as
        // 3,000,000 seconds from overflowing Int. With initialDelay 60 and interval 3600, an exact
        // alarm first fires at now + 60,000 ms and then repeats every 3,600,000 ms.
        val now = SystemClock.elapsedRealtime()
        if (exact) {
            alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                now + initialDelay.toLong() * 1000,
                interval.toLong() * 1000,
                pendingIntent
            )
        } else {
            // A non-exact schedule fires only once. The interval is ignored here but is still
            // recorded.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                now + initialDelay.toLong() * 1000,
                pendingIntent
            )
        }
        recordScheduled(context, exact, initialDelay, interval, id)
    }

    private fun getPendingIntent(context: Context, id: Int): PendingIntent {
        val clazz = alarmReceiverClass
            ?: throw RuntimeException("The notification manager was not initialized or given an empty broadcast intent target")
        val intent = Intent(context, clazz)
        // The id serves as the request code, so each id gets its own PendingIntent. Scheduling the
        // same id again replaces its alarm, and FLAG_UPDATE_CURRENT refreshes the existing intent.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getScheduledIdsRaw(context: Context): String {
        val prefs = getPrefs(context)
        return prefs.getString("SCHEDULED_NOTIFICATION_IDS", "")!!
    }

    fun getScheduledIds(context: Context): IntArray {
        val raw = getScheduledIdsRaw(context)
        return if (raw.isEmpty()) {
            IntArray(0)
        } else {
            // For "3,7," the split yields "3", "7" and a trailing empty piece, which dropLastWhile
            // removes, giving [3, 7]. A non-numeric piece throws NumberFormatException.
            raw.split(',')
                .dropLastWhile { it.isEmpty() }
                .map { it.toInt() }
                .toIntArray()
        }
    }

    private fun recordScheduled(context: Context, exact: Boolean, initialDelay: Int, interval: Int, id: Int) {
        ScheduledNotificationsRestorer.saveScheduledNotification(context, exact, initialDelay, interval, id)
        for (existingId in getScheduledIds(context)) {
            if (existingId == id) {
                return
            }
        }
        var ids = getScheduledIdsRaw(context)
        // Adding id 7 to "" gives "7", and adding it to "3" gives "3,7".
        ids += if (ids.isEmpty()) id else ",$id"
        getPrefs(context).edit().putString("SCHEDULED_NOTIFICATION_IDS", ids).apply()
    }
}
