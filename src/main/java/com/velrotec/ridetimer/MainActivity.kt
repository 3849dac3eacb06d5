/*
 * Builds the ride timer screen in code and keeps it in step with the state held by RidePrefs and
 * RideController. Each button first writes through one of those objects and then calls render.
 * While the activity is resumed, a main-thread runnable also calls render once a second. render
 * picks one of three states in a fixed priority (due, counting down, idle) and pushes a label,
 * progress, status and accent color into CountdownRingView.
 */
package com.velrotec.ridetimer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

/** 主界面：倒计时圆环、时长选择、开始与还车。没有布局文件，界面用代码搭。 */
class MainActivity : Activity() {
    /**
     * Ride lengths in minutes; render relies on index i here matching presetButtons[i] to
     * highlight the chosen length.
     */
    private val presets = longArrayOf(15, 30, 45, 60)
    private val handler = Handler(Looper.getMainLooper())
    // 可见时每秒刷新一次圆环
    private val tick = object : Runnable {
        override fun run() {
            render()
            // Reposts itself, so the loop runs until onPause removes it; without that removal,
            // each onResume would add a second loop.
            handler.postDelayed(this, 1000)
        }
    }
    private lateinit var ring: CountdownRingView
    private lateinit var presetButtons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ring = CountdownRingView(this)
        presetButtons = presets.map { m ->
            button("$m 分钟") { RidePrefs.setDurationMin(this, m) }
        }
        val presetRow = LinearLayout(this)
        presetButtons.forEach { presetRow.addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
        val actionRow = LinearLayout(this)
        actionRow.addView(button("开始计时") {
            // A false result from start is reported with a toast; the button helper still calls
            // render afterwards.
            if (!RideController.start(this, RidePrefs.SOURCE_ENTRY))
                Toast.makeText(this, "已在计时中，还车后再开始", Toast.LENGTH_SHORT).show()
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        actionRow.addView(button("我已还车") { RideController.stop(this) },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives the ring all the height that the two button rows leave
            // over.
            addView(ring, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(presetRow)
            addView(actionRow)
        })
        if (!RidePrefs.guided(this)) showGuide()
    }

    // onNewIntent（singleTop）之后也会走到这里，所以从通知回来时显示的是当前状态
    override fun onResume() {
        super.onResume()
        handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        // Renders straight after the action, so the screen changes without waiting up to a second
        // for the tick.
        setOnClickListener { onClick(); render() }
    }

    private fun render() {
        val lengthMin = RidePrefs.durationMin(this)
        val lengthMillis = lengthMin * 60_000L
        val due = RidePrefs.isDue(this)
        // Due is checked before counting down, so once due the ring shows 00:00 and zero progress
        // whatever remainingMillis holds.
        when {
            due -> show(0L, 0f, "已到点 · 请确认还车")
            RidePrefs.isCountingDown(this) -> RidePrefs.remainingMillis(this).let {
                // Progress is the fraction left: for example, 20 of 30 minutes gives 1,200,000 /
                // 1,800,000 ≈ 0.667.
                show(it, it.toFloat() / lengthMillis, "骑行计时中")
            }
            else -> show(lengthMillis, 1f, "待命")
        }
        ring.accentColor = if (due) DUE_COLOR else ACCENT_COLOR
        presetButtons.forEachIndexed { i, b ->
            b.setTextColor(if (presets[i] == lengthMin) ACCENT_COLOR else ring.timeColor)
        }
    }

    private fun show(millis: Long, progress: Float, status: String) {
        // 向上取整到秒：刚开始显示 30:00 而不是 29:59
        val secs = (millis + 999) / 1000
        // Minutes do not wrap at 60, so a 60-minute ride reads 60:00, and 1 ms left still reads
        // 00:01.
        ring.label = "%02d:%02d".format(secs / 60, secs % 60)
        ring.progress = progress
        ring.status = status
    }

    private fun showGuide() {
        AlertDialog.Builder(this)
            .setTitle("用法")
            .setMessage("选好时长，点「开始计时」。通知栏一直显示剩余时间，到点响铃提醒还车，" +
                "之后每 10 分钟再催一次，最多 3 次。还车后点「我已还车」。")
            .setPositiveButton("知道了", null)
            .show()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Marked as soon as the dialog is shown, so a later onCreate skips the guide even if this
        // dialog was never dismissed.
        RidePrefs.markGuided(this)
    }

    private companion object {
        const val ACCENT_COLOR = 0xFF1D9E75.toInt()
        const val DUE_COLOR = 0xFFD9480F.toInt()
    }
}
