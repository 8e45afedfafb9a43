/*
 * Exercises the update check. About half a second after the dashboard loads, the app fetches
 * versions.json from Site and validates the "student" entry. If a newer valid version is found, it
 * asks the page whether its form is untouched before showing a dialog. promptOnDashboard walks
 * that order step by step. entry() changes single fields of the shipped versions to build each
 * case. The tests also cover snoozing with Later, required updates, pages that must not prompt,
 * and the six-hour gap between fetches.
 */
package `in`.eldevel.app

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {

    @Before
    fun startSite() {
        Site.start()
        // Every test starts from the shipped versions and an empty request log.
        Site.versions = Site.shippedVersions
        Site.versionRequests.clear()
    }

    /** Launches the dashboard, lets the update check fetch versions.json and answers the page's form check. */
    private fun promptOnDashboard(formUntouched: String = "true"): Pair<MainActivity, AlertDialog?> {
        val activity = launchMain()
        val webView = webViewOf(activity)
        // Remembers the last script before the check, so the form check can be told apart once it
        // arrives.
        val scripts = shadowOf(webView).lastEvaluatedJavascript
        // Advances 500 ms, then waits for the fetch to reach Site.
        idleUntil(500) { Site.versionRequests.isNotEmpty() }
        // Waits for a new script, the form check the app sends once the entry passes.
        idleUntil(0) { shadowOf(webView).lastEvaluatedJavascript != scripts }
        // "true" reports the form as untouched, which lets the dialog show.
        answerPage(webView, formUntouched)
        idleUntil()
        // Yields null when no dialog was shown.
        return activity to ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun titleOf(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Copies the shipped versions.json, changing only the given fields of its "student" entry.
     */
    private fun entry(vararg changes: Pair<String, Any>): ByteArray {
        val json = org.json.JSONObject(String(Site.shippedVersions))
        changes.forEach { (key, value) -> json.getJSONObject("student").put(key, value) }
        return json.toString().toByteArray()
    }

    @Test
    fun newerVersionOffersUpdateAndLaterSnoozesIt() {
        val (activity, dialog) = promptOnDashboard()

        assertTrue(dialog!!.isShowing)
        assertEquals("App update available", titleOf(dialog))
        // The positive button opens the entry's download URL in an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://tutoring.example/app_updates/student-1.1.apk", view.dataString)

        val before = System.currentTimeMillis()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil()
        // Later stores a time one day ahead; the bounds allow for the time spent between the click
        // and this read.
        val snooze = activity.getSharedPreferences("pmc_updates", Context.MODE_PRIVATE).getLong("later_2", 0L)
        assertTrue(snooze >= before + 24 * 60 * 60 * 1000L && snooze <= System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
    }

    @Test
    fun belowMinimumRequiresUpdateAndCloseFinishes() {
        // Raising minimumVersionCode to 2 makes the update required, and that dialog's negative
        // button closes the app.
        Site.versions = entry("minimumVersionCode" to 2)
        val (activity, dialog) = promptOnDashboard()

        assertEquals("App update required", titleOf(dialog!!))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun invalidEntriesShowNothing() {
        // Each entry fails a different check: disabled, another package, versionCode 1, plain
        // http, another host, a user name in the URL, and a non-default port.
        val invalid = listOf(
            entry("enabled" to false),
            entry("packageId" to "in.eldevel.other"),
            entry("versionCode" to 1),
            entry("downloadUrl" to "http://tutoring.example/app.apk"),
            entry("downloadUrl" to "https://elsewhere.example/app.apk"),
            entry("downloadUrl" to "https://user@tutoring.example/app.apk"),
            entry("downloadUrl" to "https://tutoring.example:8443/app.apk"),
        )
        for (versions in invalid) {
            Site.versions = versions
            Site.versionRequests.clear()
            val webView = webViewOf(launchMain())
            val scripts = shadowOf(webView).lastEvaluatedJavascript
            idleUntil(500) { Site.versionRequests.isNotEmpty() }
            // Gives any follow-up work time to run, then checks that no form-check script was
            // sent.
            idleAwhile()
            // The failure message is the versions text, so the failing case can be identified.
            assertEquals(String(versions), scripts, shadowOf(webView).lastEvaluatedJavascript)
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun noPromptOffTheDashboardOrOverAnEditedForm() {
        // A dashboard URL with a query and a non-dashboard page both load without triggering a
        // fetch.
        for (page in listOf("https://tutoring.example/student/dashboard.php?tab=2", "https://tutoring.example/student/exam.php")) {
            webViewOf(launchMain()).loadUrl(page)
            idleUntil(500)
            idleAwhile()
        }
        assertTrue(Site.versionRequests.isEmpty())

        // "false" reports an edited form, so no dialog appears.
        assertNull(promptOnDashboard(formUntouched = "false").second)
    }

    @Test
    fun aSecondCheckWithinSixHoursDoesNotFetch() {
        // A disabled entry keeps any dialog out of the timing checks.
        Site.versions = entry("enabled" to false)
        val webView = webViewOf(launchMain())
        idleUntil(500) { Site.versionRequests.size == 1 }
        idleAwhile()

        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.DASH_URL)
        idleUntil(500)
        idleAwhile()
        // A second dashboard finish within six hours makes no new request.
        assertEquals(1, Site.versionRequests.size)

        // Advances six hours of looper time; after that the next dashboard finish fetches again.
        idleUntil(6 * 60 * 60 * 1000L)
        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.DASH_URL)
        idleUntil(500) { Site.versionRequests.size == 2 }
    }
}
