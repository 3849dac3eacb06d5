/*
 * Keeps at most one wake-up alarm to RemindReceiver. set cancels the pending alarm before it
 * registers a new one, whether that is for the stored end time or a follow-up 10 minutes from now.
 */
package com.velrotec.ridetimer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object RideAlarm {
    private const val REQ = 20

    fun schedule(c: Context) {
        val end = RidePrefs.endAt(c)
        // Nothing is scheduled when endAt is zero or negative.
        if (end > 0) set(c, end)
    }

    fun scheduleNext(c: Context) {
        set(c, System.currentTimeMillis() + 10 * 60 * 1000L)
    }

    fun cancel(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(c))
    }

    private fun set(c: Context, at: Long) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(c))
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c))
            else
                @Suppress("DEPRECATION") am.setExact(AlarmManager.RTC_WAKEUP, at, pi(c))
        } catch (_: SecurityException) {
            // Exact alarms can throw SecurityException when they are not permitted, so the alarm
            // is then set inexactly instead.
            am.set(AlarmManager.RTC_WAKEUP, at, pi(c))
        }
    }

    private fun pi(c: Context): PendingIntent = PendingIntent.getBroadcast(
        c, REQ, Intent(c, RemindReceiver::class.java), piFlags())

    /**
     * FLAG_IMMUTABLE is added only from M, the first version that has it. Notifiers uses the same
     * flags.
     */
    fun piFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_IMMUTABLE else 0
}
