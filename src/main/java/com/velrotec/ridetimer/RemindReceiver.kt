/*
 * Hands every delivered alarm broadcast to RideController.remind; the intent's action and extras
 * are never read.
 */
package com.velrotec.ridetimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** RideAlarm 的闹钟：到点强提醒，每 10 分钟一次，最多 3 次 */
class RemindReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = RideController.remind(c)
}
