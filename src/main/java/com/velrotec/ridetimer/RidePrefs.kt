/*
 * Stores ride timer state in a private SharedPreferences file: duration in minutes, end time,
 * start source, warning count and a guided flag. Running state is never stored; it is derived by
 * comparing the end time with the clock, so a positive end means riding, a future end means
 * counting down, and a past end means due. start and setDurationMin write a new end time and then
 * call RideAlarm.schedule, while stop removes it and calls RideAlarm.cancel.
 */
package com.velrotec.ridetimer

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.max

object RidePrefs {
    private const val PREF = "ride_v3"
    private const val K_DURATION = "durationMin"
    private const val K_END_AT = "endAt"        // 終了予定Epoch(ms)。0=停止
    private const val K_SOURCE = "source"       // 開始元
    private const val K_WARN_COUNT = "warnCount"// 警告済み回数
    private const val K_GUIDED = "guided"

    private const val DEFAULT_MIN = 30L
    const val SOURCE_ENTRY = "entry"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun durationMin(c: Context): Long = prefs(c).getLong(K_DURATION, DEFAULT_MIN)
    fun setDurationMin(c: Context, m: Long) {
        prefs(c).edit().putLong(K_DURATION, m).apply()
        if (isCountingDown(c)) {
            // Restarts the full duration from now rather than from the original start: ten minutes
            // into a ride, setting 45 ends it 45 minutes from now. A due ride keeps its expired
            // end time.
            prefs(c).edit().putLong(K_END_AT, System.currentTimeMillis() + m * 60_000L).apply()
            RideAlarm.schedule(c)
        }
    }

    fun endAt(c: Context): Long = prefs(c).getLong(K_END_AT, 0L)
    /** 計測が動いているか（カウントダウン中 or 要対応中） */
    fun isRiding(c: Context): Boolean = endAt(c) > 0L
    /** カウントダウン中か（終了時刻がまだ未来） */
    fun isCountingDown(c: Context): Boolean = endAt(c) > System.currentTimeMillis()
    /** 要対応中か（計測中だが時間切れ） */
    fun isDue(c: Context): Boolean = isRiding(c) && !isCountingDown(c)
    fun remainingMillis(c: Context): Long = max(0L, endAt(c) - System.currentTimeMillis())

    fun source(c: Context): String =
        prefs(c).getString(K_SOURCE, SOURCE_ENTRY) ?: SOURCE_ENTRY

    /**
     * カウントダウン開始。
     * 既に計測中なら何もせず false。
     */
    fun start(c: Context, source: String): Boolean {
        // A due ride also counts as riding, so it must be stopped before a new one can start.
        if (isRiding(c)) return false
        prefs(c).edit()
            .putLong(K_END_AT, System.currentTimeMillis() + durationMin(c) * 60_000L)
            .putString(K_SOURCE, source)
            .putInt(K_WARN_COUNT, 0)
            .apply()
        RideAlarm.schedule(c)
        return true
    }

    /** 計測を終了・リセット */
    fun stop(c: Context) {
        prefs(c).edit().remove(K_END_AT).putInt(K_WARN_COUNT, 0).apply()
        RideAlarm.cancel(c)
    }

    fun warnCount(c: Context): Int = prefs(c).getInt(K_WARN_COUNT, 0)
    fun bumpWarn(c: Context) = prefs(c).edit().putInt(K_WARN_COUNT, warnCount(c) + 1).apply()

    fun guided(c: Context): Boolean = prefs(c).getBoolean(K_GUIDED, false)
    fun markGuided(c: Context) = prefs(c).edit().putBoolean(K_GUIDED, true).apply()

    fun clearCurrent(c: Context) {
        prefs(c).edit().remove(K_END_AT).remove(K_WARN_COUNT).apply()
    }
}
