/*
 * Foreground service kept alive while a ride is active. Each start command stops the service if
 * RidePrefs shows no ride. Otherwise it promotes the service to the foreground with the ongoing
 * notification, reschedules the alarm, and restarts a main-thread tick that calls
 * RideController.refresh right away and then every 60 seconds.
 */
package com.velrotec.ridetimer

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** 計測中に動くフォアグラウンドサービス。1分毎に状態を更新する。 */
class RideTimerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            RideController.refresh(this@RideTimerService)
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Notifiers.ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!RidePrefs.isRiding(this)) { stopSelf(); return START_NOT_STICKY }
        // Android14以降はフォアグラウンドサービス型を明示する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(Notifiers.ID_ONGOING, Notifiers.ongoingNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(Notifiers.ID_ONGOING, Notifiers.ongoingNotification(this))
        }
        RideAlarm.schedule(this) // アラーム復活
        // Removing first keeps a single tick chain when start commands repeat.
        handler.removeCallbacks(tick); handler.post(tick)
        return START_STICKY
    }

    /**
     * Stops pending ticks so refresh isn't called after destruction.
     */
    override fun onDestroy() { handler.removeCallbacks(tick); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null
    companion object { const val ACTION_START = "com.velrotec.ridetimer.START" }
}
