/*
 * Ends the ride by passing every broadcast to RideController.stop, without looking at the intent
 * at all.
 */
package com.velrotec.ridetimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 通知上的「我已还车」 */
class StopRideReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = RideController.stop(c)
}
