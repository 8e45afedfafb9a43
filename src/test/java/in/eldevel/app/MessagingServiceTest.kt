/*
 * Calls MyFirebaseMessagingService.onMessageReceived directly with hand-built RemoteMessage
 * objects and reads the posted notifications from the shadow NotificationManager. The first test
 * fixes the precedence for title and text: the message's notification payload first, then its data
 * map, then fixed defaults. The second test posts two messages and fires both content intents, to
 * show that each notification still reaches MainActivity.
 */
package `in`.eldevel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    @Test
    fun eachMessageIsANotificationThatOpensTheApp() {
        // create() alone is enough, since onMessageReceived needs no start command.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Three cases in order: both payloads present, data map only, and neither.
        val messages = listOf(
            RemoteMessage(mapOf("title" to "data title", "body" to "data body"), RemoteMessage.Notification("Test 4", "Results are out")),
            RemoteMessage(mapOf("title" to "Holiday", "body" to "No class today")),
            RemoteMessage(),
        )
        val shown = messages.map { message ->
            manager.cancelAll()
            service.onMessageReceived(message)
            val notification = shadowOf(manager).allNotifications.single()
            // From Android 8 on a notification is shown only through a channel, so each one must
            // carry this channel id.
            assertEquals("pmc_notifications", notification.channelId)
            assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
            // Collects title and text as a pair, in message order, for the single comparison after
            // the loop.
            notification.extras.getString(Notification.EXTRA_TITLE) to notification.extras.getString(Notification.EXTRA_TEXT)
        }

        // "Test 4" winning over "data title" shows that the notification payload outranks the data
        // map; the empty message falls back to fixed defaults.
        assertEquals(listOf("Test 4" to "Results are out", "Holiday" to "No class today",
            "Pal Maths Classes" to "You have a new notification"), shown)
    }

    @Test
    fun everyNotificationShownKeepsOpeningTheApp() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val app = RuntimeEnvironment.getApplication()
        service.onMessageReceived(RemoteMessage(mapOf("body" to "first")))
        // The notification id is the time it is shown.
        SystemClock.sleep(1)
        service.onMessageReceived(RemoteMessage(mapOf("body" to "second")))

        // Two entries mean the second post did not replace the first. Without the sleep, both
        // posts could fall in the same millisecond, share an id, and leave only one.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(2, shown.size)
        // Each sent PendingIntent queues an activity start on the application, so there must be
        // one start per notification.
        shown.forEach { it.contentIntent.send() }
        repeat(2) { assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className) }
    }
}
