/*
 * Ties a ride's stored state to its notifications, reminder alarm and foreground service. start
 * and stop update RidePrefs before touching the notifications and the service.
 */
package com.velrotec.ridetimer

import android.content.Context
import android.content.Intent
import android.os.Build

object RideController {
    fun start(c: Context, source: String): Boolean {
        // If RidePrefs refuses the start, no notification or service is started.
        if (!RidePrefs.start(c, source)) return false
        Notifiers.showOngoing(c)
        startService(c)
        return true
    }

    fun stop(c: Context) {
        RidePrefs.stop(c)
        Notifiers.cancelAll(c)
        c.stopService(Intent(c, RideTimerService::class.java))
    }

    /** 仅更新常驻通知显示，不碰闹钟 */
    fun refresh(c: Context) {
        if (RidePrefs.isRiding(c)) Notifiers.showOngoing(c)
    }

    /** 到点强提醒（未满 3 次才响铃重排，第 3 次响完就停） */
    fun remind(c: Context) {
        if (!RidePrefs.isDue(c)) return
        // A warnCount of 0, 1 or 2 each alerts and rearms the alarm 10 minutes later. At 3 the
        // method returns, so at most three alerts fire.
        if (RidePrefs.warnCount(c) >= 3) return    // 已满 3 次，不再响、不再排闹钟
        Notifiers.showStrong(c)
        RidePrefs.bumpWarn(c)
        RideAlarm.scheduleNext(c)
    }

    fun startService(c: Context) {
        val i = Intent(c, RideTimerService::class.java).setAction(RideTimerService.ACTION_START)
        // From O, a start from the background must use startForegroundService, and the service
        // must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i)
        else c.startService(i)
    }
}
