package `in`.eldevel.app

import android.app.Activity
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric

/** Starts MainActivity the way the launcher ends up doing: created, started, resumed and visible. */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun swipeRefreshOf(activity: Activity): SwipeRefreshLayout = activity.findViewById(1)!!

fun webViewOf(activity: Activity): WebView =
    swipeRefreshOf(activity).let { layout -> (0 until layout.childCount).map(layout::getChildAt).first { it is WebView } as WebView }
