/*
 * Checks the app's start path under Robolectric. The splash screen hands off to MainActivity and
 * finishes. MainActivity then builds its WebView screen, loads the dashboard, and clears the
 * WebView cache and history once per cache version. Activities are built through Robolectric and
 * read back through shadows, using the shared helpers launchMain, webViewOf and swipeRefreshOf.
 */
package `in`.eldevel.app

import android.content.Context
import android.webkit.CookieManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun splashForwardsToMainActivityAndFinishes() {
        // setup() runs create, start, resume and visible, so any forwarding done in those
        // callbacks has already happened when get() returns.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenLoadsTheDashboardAndClearsTheCacheOncePerVersion() {
        val activity = launchMain()

        val webView = webViewOf(activity)
        assertTrue(swipeRefreshOf(activity).parent is RelativeLayout)
        // A max of 100 matches the 0 to 100 scale that WebChromeClient.onProgressChanged reports.
        assertEquals(100, activity.findViewById<ProgressBar>(3)!!.max)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // Only the suffix is checked, so the platform's default user agent in front of it may
        // differ.
        assertTrue(webView.settings.userAgentString.endsWith(" PalMathsApp/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(MainActivity.DASH_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        val prefs = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // The saved marker is what limits the clear to once: a later launch that finds "v5"
        // already stored skips it.
        assertEquals("v5", prefs.getString("cache_cleared_v", null))

        // Preferences persist between launches within one test, so this second activity sees the
        // marker and must not clear the cache.
        assertFalse(shadowOf(webViewOf(launchMain())).wasClearCacheCalled())
    }
}
