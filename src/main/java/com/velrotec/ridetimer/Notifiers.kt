/*
 * Builds and posts the ride notifications: a silent ongoing one that shows remaining minutes or a
 * due state, and a loud alarm-category one. Both carry a stop action that broadcasts to
 * StopRideReceiver and an action that broadcasts to OpenMeituanReceiver. Posting uses fixed IDs,
 * so each show call replaces the earlier notification of that kind, and cancelAll removes both.
 * ensureChannels runs before every post so the channels exist on O and later.
 */
package com.velrotec.ridetimer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object Notifiers {
    private const val CH_ONGOING = "ride_ongoing"   // 常驻：计时进度，静音
    private const val CH_STRONG = "ride_strong"     // 强提醒：响、震、heads-up
    const val ID_ONGOING = 100
    const val ID_STRONG = 101

    /**
     * Recreating a channel with an existing ID does not change its importance or sound, so calls
     * after the first leave user settings as they are.
     */
    fun ensureChannels(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CH_ONGOING, "骑行计时",
            NotificationManager.IMPORTANCE_LOW).apply {
            description = "常驻计时，不响铃"
            // Low importance with no sound or vibration keeps repeated updates quiet.
            setSound(null, null); enableVibration(false)
        })
        nm.createNotificationChannel(NotificationChannel(CH_STRONG, "还车强提醒",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "到点响铃震动，每 10 分钟催一次，最多 3 次"
        })
    }

    fun showOngoing(c: Context) {
        ensureChannels(c)
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(ID_ONGOING, ongoingNotification(c))
    }

    fun showStrong(c: Context) {
        ensureChannels(c)
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(ID_STRONG, buildStrong(c))
    }

    fun cancelAll(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(ID_ONGOING); nm.cancel(ID_STRONG)
    }

    fun ongoingNotification(c: Context): Notification {
        // Rounds up to whole minutes: 61_000 ms gives (61_000 + 59_999) / 60_000 = 2, and 0 ms
        // gives 0.
        val mins = (RidePrefs.remainingMillis(c) + 59_999) / 60_000
        val b = builder(c, CH_ONGOING)
        // When due, the title, the text and the second action's label switch to the return prompt.
        val due = RidePrefs.isDue(c)
        b.setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(if (due) "已到点 · 请确认还车" else "骑行计时中 · 还剩 $mins 分钟")
            .setContentText(if (due) "点到「我已还车」关闭提醒" else "美团单车 · 到点响铃提醒")
            .setOngoing(true)
            .setContentIntent(openApp(c))
            .addAction(action(android.R.drawable.ic_menu_close_clear_cancel,
                "我已还车", stopPi(c)))
            .addAction(action(android.R.drawable.ic_menu_send,
                if (due) "去美团还车" else "打开骑行页", openMeituanPi(c)))
        return b.build()
    }

    private fun buildStrong(c: Context): Notification {
        val b = builder(c, CH_STRONG)
        // Before O there are no channels, so the notification's own priority drives heads-up
        // display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH)
        return b.setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("该还车了！")
            .setContentText("点「去美团还车」确认还车，点「我已还车」关闭提醒")
            .setCategory(Notification.CATEGORY_ALARM)
            .setVibrate(longArrayOf(0, 600, 250, 600))
            .setAutoCancel(true)
            .setContentIntent(openMeituanPi(c))   // 点通知体也直接去美团
            .addAction(action(android.R.drawable.ic_menu_close_clear_cancel,
                "我已还车", stopPi(c)))
            .addAction(action(android.R.drawable.ic_menu_send,
                "去美团还车", openMeituanPi(c)))
            .build()
    }

    private fun builder(c: Context, ch: String) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            /**
             * The channel constructor exists only from O, so older versions use the deprecated
             * one.
             */
            Notification.Builder(c, ch) else @Suppress("DEPRECATION") Notification.Builder(c)

    private fun action(icon: Int, title: String, pi: PendingIntent) =
        Notification.Action.Builder(icon, title, pi).build()

    /**
     * Distinct request codes (0, 2 and 3 here, 20 in RideAlarm) keep these PendingIntents apart.
     * FLAG_UPDATE_CURRENT reuses and refreshes an existing PendingIntent with the same code and
     * intent.
     */
    private fun stopPi(c: Context): PendingIntent = PendingIntent.getBroadcast(
        c, 2, Intent(c, StopRideReceiver::class.java), RideAlarm.piFlags())

    private fun openMeituanPi(c: Context): PendingIntent = PendingIntent.getBroadcast(
        c, 3, Intent(c, OpenMeituanReceiver::class.java), RideAlarm.piFlags())

    private fun openApp(c: Context): PendingIntent = PendingIntent.getActivity(
        c, 0, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        RideAlarm.piFlags())
}
