package `in`.eldevel.app

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity the way the launcher ends up doing: created, started, resumed, visible and focused. */
fun launchMain(): MainActivity {
    // FileProvider keeps its roots in a static cache; each Robolectric test has a new data folder.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
}

fun swipeRefreshOf(activity: Activity): SwipeRefreshLayout = activity.findViewById(1)!!

fun webViewOf(activity: Activity): WebView =
    swipeRefreshOf(activity).let { layout -> (0 until layout.childCount).map(layout::getChildAt).first { it is WebView } as WebView }

/** Runs the main looper, for the given time first, then until [done] holds (10 s at most). */
fun idleUntil(millis: Long = 0, done: () -> Boolean = { true }) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofMillis(millis))
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        looper.idle()
    }
    check(done()) { "timed out" }
}

/** Runs the main looper for half a second of real time, for background work that should lead nowhere. */
fun idleAwhile() {
    val end = System.currentTimeMillis() + 500
    idleUntil { System.currentTimeMillis() >= end }
}

/** Answers the page's last evaluateJavascript call, as the page would. */
fun answerPage(webView: WebView, result: String) = shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)

/** Calls AndroidBridge as the page's JavaScript does. */
fun callBridge(activity: Activity, method: String, vararg args: String): Any? {
    val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidBridge")
    return bridge.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray()).invoke(bridge, *args)
}
