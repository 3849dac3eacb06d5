/*
 * Broadcast entry point that passes every delivery to MeituanLauncher.open and never reads the
 * intent.
 */
package com.velrotec.ridetimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 通知上的「去美团还车」「打开骑行页」和强提醒的通知体 */
class OpenMeituanReceiver : BroadcastReceiver() {
    /**
     * Expression body, so whatever open returns becomes onReceive's return value.
     */
    override fun onReceive(c: Context, i: Intent) = MeituanLauncher.open(c)
}
