/*
 * Robolectric tests of the ride outside the screen: the foreground service, the reminder alarms
 * and the actions on the ongoing notification. Alarms and notification buttons are fired by
 * sending their PendingIntents, and the main looper is then idled so the receivers run. Time moves
 * forward by idling the looper for a duration. State is read back from RidePrefs and from the
 * shadow AlarmManager, NotificationManager and package manager.
 */
package com.velrotec.ridetimer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RideFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(nm)

    private fun pass(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)
    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)
    /**
     * Action 0 is the stop button and action 1 the open-the-ride-app route, as the tests below use
     * them.
     */
    private fun tap(action: Int) = notifications.getNotification(Notifiers.ID_ONGOING).actions[action].actionIntent.send()

    /** Starts a ride as the screen does, and runs the service that it starts. */
    private fun startRide(): RideTimerService {
        assertTrue(RideController.start(app, RidePrefs.SOURCE_ENTRY))
        // start only records a service start; building the service from that intent and calling
        // startCommand runs the foreground path for real.
        return Robolectric.buildService(RideTimerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    /** Delivers the next alarm as the system would, through the manifest's receiver. */
    private fun ringAlarm() {
        // nextScheduledAlarm removes the alarm from the shadow's list, whereas
        // peekNextScheduledAlarm leaves it in place.
        alarms.nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun serviceKeepsTheRideInTheForeground() {
        val service = startRide()
        assertEquals(Notifiers.ID_ONGOING, shadowOf(service).lastForegroundNotificationId)
        pass(Duration.ofMinutes(1))
        // One minute in, the service has refreshed the ongoing title from 30 to 29 minutes.
        assertEquals("骑行计时中 · 还剩 29 分钟", title(Notifiers.ID_ONGOING))
        alarms.nextScheduledAlarm   // a lost alarm comes back when the service is started again
        // A second startCommand with no alarm left must schedule it again at the end time.
        Robolectric.buildService(RideTimerService::class.java).create().startCommand(0, 2)
        assertEquals(RidePrefs.endAt(app), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test fun serviceStopsItselfWithNoRide() {
        val service = Robolectric.buildService(RideTimerService::class.java).create().startCommand(0, 1).get()
        // Started with no ride, the service stops itself instead of staying in the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun remindsThreeTimesWhenDueAndNoMore() {
        startRide()
        // Peeking keeps the alarm scheduled; firing it before the end time must not raise the
        // strong reminder.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()   // early, still counting down: nothing
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(title(Notifiers.ID_STRONG))
        // Moves past the 30-minute end so the next alarm finds the ride due.
        pass(Duration.ofMinutes(30))
        val end = RidePrefs.endAt(app)
        repeat(3) {
            ringAlarm()
            assertEquals("该还车了！", title(Notifiers.ID_STRONG))
            nm.cancel(Notifiers.ID_STRONG)   // swiped away
            // Each reminder schedules the next one 10 minutes on: end + 10, + 20, then + 30
            // minutes.
            assertEquals(end + (it + 1) * 10 * 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
            // Reaches the time of the alarm just scheduled before it is rung.
            pass(Duration.ofMinutes(10))
        }
        assertEquals("已到点 · 请确认还车", title(Notifiers.ID_ONGOING))
        assertEquals("去美团还车", notifications.getNotification(Notifiers.ID_ONGOING).actions[1].title)
        // The fourth alarm shows nothing and schedules nothing more.
        ringAlarm()
        assertNull(title(Notifiers.ID_STRONG))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun returnedFromTheNotificationEndsTheRide() {
        startRide()
        tap(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, RidePrefs.endAt(app))
        assertNull(alarms.peekNextScheduledAlarm())
        // Stopping clears both the ongoing and any strong notification, and the service stop is
        // recorded.
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals(RideTimerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun tappingTheRideOpensTheScreen() {
        startRide()
        // The notification body's content intent brings up MainActivity.
        notifications.getNotification(Notifiers.ID_ONGOING).contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * Routes are preferred in this order: the app's own URI scheme, then its launcher entry, then
     * a store listing, then a toast. Each step adds a handler and checks that the better route
     * wins.
     */
    @Test fun openMeituanTakesTheFirstRouteThatWorks() {
        val pm = shadowOf(app.packageManager)
        fun handles(pkg: String, action: String, category: String, scheme: String? = null) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(action).apply {
                addCategory(category); scheme?.let { addDataScheme(it) }
            })
        }
        fun opened(): Intent? {
            tap(1)
            shadowOf(Looper.getMainLooper()).idle()
            // Null when no activity was started, which is the case that falls back to the toast.
            return shadowOf(app).nextStartedActivity
        }
        startRide()
        assertNull(opened())
        assertEquals("没找到美团，请手动打开", ShadowToast.getTextOfLatestToast())
        handles("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market")
        // Another package handling the same scheme does not count; the scheme route needs the
        // target package itself.
        handles("com.other.bike", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "imeituan")
        assertEquals("market://details?id=com.sankuai.meituan", opened()!!.dataString)
        handles("com.sankuai.meituan", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        assertEquals(Intent.ACTION_MAIN, opened()!!.action)
        handles("com.sankuai.meituan", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "imeituan")
        assertEquals("imeituan://www.meituan.com/msc?appId=bike_mmp", opened()!!.dataString)
    }
}
