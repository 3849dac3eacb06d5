/*
 * Robolectric tests that start MainActivity through the manifest's launch intent and press its
 * real buttons. They then read results back from the view tree, RidePrefs, and the shadow
 * AlarmManager and NotificationManager. Time moves forward by idling the main looper, which fires
 * the activity's one-second tick and so re-renders the ring between assertions.
 */
package com.velrotec.ridetimer

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** As the launcher does: the manifest's launch intent, then the activity it names. */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails early if the manifest's launcher entry stops naming MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start and resume, so the tick is already posted. The label checks
        // right after launch need the first render to have run.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.views(): List<View> {
        val all = mutableListOf<View>()
        // Depth-first walk from the decor view that collects every view, groups included.
        fun walk(v: View) { all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(window.decorView)
        return all
    }
    /**
     * single() fails if the screen ever holds zero rings or more than one.
     */
    private fun MainActivity.ring() = views().filterIsInstance<CountdownRingView>().single()
    /**
     * Exact text match; single() also fails on two buttons with the same text.
     */
    private fun MainActivity.click(text: String) =
        views().filterIsInstance<Button>().single { it.text == text }.performClick()
    /**
     * Advances the main looper's clock and runs every task falling due, so ten minutes means about
     * 600 ticks.
     */
    private fun pass(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)
    /**
     * Null when no alarm is scheduled.
     */
    private fun alarmAt() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()?.triggerAtTime

    @Test fun launchShowsIdleRingAndTheGuideOnce() {
        val a = launch()
        assertEquals("骑行计时", a.title)
        assertEquals("30:00", a.ring().label)
        assertEquals("待命", a.ring().status)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertTrue(RidePrefs.guided(app))
        // The second launch finds the guided flag already stored, so the shown-dialog count stays
        // at one.
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun startShowsTheRideAndRefusesASecond() {
        val a = launch()
        a.click("开始计时")
        val ongoing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifiers.ID_ONGOING)
        assertEquals("骑行计时中 · 还剩 30 分钟", ongoing.extras.getString("android.title"))
        // The reminder alarm is set exactly at the stored end time.
        assertEquals(RidePrefs.endAt(app), alarmAt())
        assertEquals(RideTimerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val end = RidePrefs.endAt(app)
        pass(Duration.ofMinutes(1))
        a.click("开始计时")
        assertEquals("已在计时中，还车后再开始", ShadowToast.getTextOfLatestToast())
        // The refused second start leaves the end time unchanged.
        assertEquals(end, RidePrefs.endAt(app))
    }

    @Test fun ringCountsDownThenTurnsDueUntilReturned() {
        val a = launch()
        val idleAccent = a.ring().accentColor
        a.click("开始计时")
        pass(Duration.ofMinutes(10))
        // Refreshed each second, rounded up to whole seconds.
        assertTrue(a.ring().label in setOf("20:00", "20:01"))
        assertEquals("骑行计时中", a.ring().status)
        // Twenty of thirty minutes left gives 2/3; the 0.01 tolerance covers the tick lagging up
        // to a second.
        assertEquals(2 / 3f, a.ring().progress, 0.01f)
        // Thirty-one minutes in total pass the 30-minute default, so the ring must be in the due
        // state.
        pass(Duration.ofMinutes(21))
        assertEquals("00:00", a.ring().label)
        assertEquals(0f, a.ring().progress)
        assertEquals("已到点 · 请确认还车", a.ring().status)
        assertNotEquals(idleAccent, a.ring().accentColor)
        a.click("我已还车")
        assertEquals("待命", a.ring().status)
        assertEquals(idleAccent, a.ring().accentColor)
    }

    @Test fun newLengthWhileCountingDownRestartsFromNow() {
        val a = launch()
        a.click("15 分钟")
        assertEquals("15:00", a.ring().label)
        // Choosing a length alone starts nothing, so the end time stays 0.
        assertEquals(0L, RidePrefs.endAt(app))
        a.click("开始计时")
        pass(Duration.ofMinutes(10))
        a.click("45 分钟")
        // Picking 45 minutes ten minutes into a ride resets the remaining time to the full 45, not
        // 35.
        assertEquals(45 * 60_000L, RidePrefs.remainingMillis(app))
        // The alarm moves along with the new end time.
        assertEquals(RidePrefs.endAt(app), alarmAt())
        assertEquals("45:00", a.ring().label)
        assertFalse(RidePrefs.isDue(app))
    }
}
