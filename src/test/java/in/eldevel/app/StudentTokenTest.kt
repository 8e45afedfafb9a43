/*
 * Checks how a student uid reaches the app and what follows. The uid comes either from the
 * bridge's onStudentLogin or from a script the app runs after the dashboard finishes. Each path
 * stores the uid and posts it with the messaging token to Site, which records pairs in
 * Site.tokens. The expected pair uses the token that FirebaseMessaging reports in @Before.
 */
package `in`.eldevel.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudentTokenTest {
    /**
     * Filled in by the token listener; it stays empty until that listener runs.
     */
    private var token = ""

    @Before
    fun startSite() {
        Site.start()
        // Cleared, so the list holds only this test's posts.
        Site.tokens.clear()
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
    }

    @Test
    fun loginFromThePageStoresTheUidPostsTheTokenAndSubscribes() {
        val activity = launchMain()
        // With no uid stored yet, the bridge returns an empty string, not null.
        assertEquals("", callBridge(activity, "getStudentUid"))

        callBridge(activity, "onStudentLogin", "ab-12")

        assertEquals("ab-12", callBridge(activity, "getStudentUid"))
        // The post completes later, so the looper runs until Site has recorded it.
        idleUntil { Site.tokens.isNotEmpty() }
        assertEquals(listOf("ab-12" to token), Site.tokens)
        // The topic name swaps the hyphen for an underscore, so "ab-12" becomes student_ab_12.
        assertTrue("student_ab_12" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun finishedPageWithAStudentUidStoresItAndPostsTheToken() {
        val activity = launchMain()
        val webView = webViewOf(activity)

        // Finishing the dashboard makes the app evaluate a script that reads the uid from the
        // page.
        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.DASH_URL)
        // The page's answer is JSON-encoded, hence the quotes around the uid.
        answerPage(webView, "\"cd-34\"")

        val prefs = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals("cd-34", prefs.getString("student_uid", null))
        idleUntil { Site.tokens.isNotEmpty() }
        assertEquals(listOf("cd-34" to token), Site.tokens)
    }
}
