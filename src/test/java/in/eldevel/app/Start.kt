package `in`.eldevel.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README: `mvn -q test -Dtest=Start`), not a test: opens the app the way the launcher
 * does, with the site stand-in up, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Site.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
        ).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        println("launcher activity: ${launcher.javaClass.name} (finishing: ${launcher.isFinishing})")
        println("it started: ${next.component?.className}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().windowFocusChanged(true).get()
        println("WebView loaded: ${shadowOf(webViewOf(main)).lastLoadedUrl}")
        println("user agent: ${webViewOf(main).settings.userAgentString}")
        println("views:")
        printViews(main.findViewById<View>(android.R.id.content)!!, "  ")
        // Half a second after the start the update check asks the site (its stand-in) for versions.json.
        idleUntil(500) { Site.versionRequests.isNotEmpty() }
    }

    private fun printViews(view: View, indent: String) {
        val visibility = if (view.visibility == View.VISIBLE) "visible" else "hidden"
        println("$indent${view.javaClass.name} id=${view.id} $visibility")
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }
}
