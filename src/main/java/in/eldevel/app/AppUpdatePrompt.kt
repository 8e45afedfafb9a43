/*
 * Checks a JSON feed on the site for a newer build of this app and, when the WebView shows the
 * dashboard page with no edited form fields, offers a dialog that opens the download link. check()
 * gates on the page and a six-hour throttle, fetches on a background thread, stores the entry in
 * pending and hands it to showIfSafe on the UI thread. showIfSafe validates the entry, honours a
 * per-version 24-hour "Later" snooze kept in shared preferences, and asks the page through
 * JavaScript before building the dialog. An update is required when the installed code is below
 * minimumVersionCode; it cannot be snoozed, and its negative button finishes the activity.
 */
package `in`.eldevel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AppUpdatePrompt(
    private val activity: AppCompatActivity,
    private val siteUrl: String,
    private val appKey: String,
    private val dashboardPath: String,
) {
    private val prefs = activity.getSharedPreferences("pmc_updates", Context.MODE_PRIVATE)
    /**
     * Measured with elapsedRealtime; 0 means no fetch has started yet.
     */
    private var lastCheck = 0L
    /**
     * Stops a second fetch from starting while one is still running.
     */
    private var checking = false
    /**
     * The last entry fetched, reused by check() without network access until showIfSafe finds it
     * invalid and clears it.
     */
    private var pending: JSONObject? = null
    private var dialog: AlertDialog? = null

    private fun getInstalledCode(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info)
    }

    /**
     * True only for an https URL on siteUrl's host, with the default port, a path exactly equal to
     * dashboardPath and no query, while the activity is alive and focused; for example, a URL with
     * port 8443 or "?tab=x" fails.
     */
    private fun safePage(webView: WebView): Boolean {
        val raw = webView.url ?: return false
        val page = Uri.parse(raw)
        val site = Uri.parse(siteUrl)
        val samePage = page.scheme == "https" &&
            page.host == site.host &&
            (page.port == -1 || page.port == 443) &&
            page.path == dashboardPath &&
            page.query.isNullOrEmpty()
        return samePage && !activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus()
    }

    fun check(webView: WebView) {
        if (!safePage(webView)) return
        if (dialog?.isShowing == true) return
        pending?.let {
            showIfSafe(webView, it)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Six hours is 21,600,000 ms; the first call always passes because lastCheck is still 0.
        if (checking || (lastCheck != 0L && now - lastCheck < 6 * 60 * 60 * 1000L)) return
        checking = true
        // Set before the fetch, so a failed fetch also waits six hours before retrying.
        lastCheck = now
        Thread {
            var connection: HttpURLConnection? = null
            val info = runCatching {
                val http = URL("$siteUrl/app_updates/versions.json?t=${System.currentTimeMillis()}")
                    .openConnection() as HttpURLConnection
                connection = http
                http.connectTimeout = 8000
                http.readTimeout = 8000
                http.useCaches = false
                http.instanceFollowRedirects = false
                http.setRequestProperty("Cache-Control", "no-cache")
                // Redirects are not followed, so a 3xx or any other non-200 status throws, and
                // runCatching turns that into a null info.
                require(http.responseCode == HttpURLConnection.HTTP_OK)
                // Read at most 32 KiB; one extra byte detects an oversized response
                val body = http.inputStream.use { input ->
                    val buffer = ByteArray(32769)
                    var size = 0
                    // Fills up to 32769 bytes; reaching 32769 means the body exceeded the limit
                    // and the next check rejects it.
                    while (size < buffer.size) {
                        val count = input.read(buffer, size, buffer.size - size)
                        if (count < 0) break
                        size += count
                    }
                    require(size <= 32768)
                    String(buffer.copyOf(size), Charsets.UTF_8)
                }
                // Throws if appKey is missing, which also yields null.
                JSONObject(body).getJSONObject(appKey)
            }.getOrNull()
            connection?.disconnect()
            // The state fields are only changed on the UI thread.
            activity.runOnUiThread {
                checking = false
                if (info != null) {
                    pending = info
                    showIfSafe(webView, info)
                }
            }
        }.start()
    }

    private fun showIfSafe(webView: WebView, info: JSONObject) {
        if (!safePage(webView)) return
        if (dialog?.isShowing == true) return
        // A missing versionCode defaults to 0, which can never exceed the installed code, so the
        // entry is rejected.
        val latest = info.optLong("versionCode", 0L)
        val minimum = info.optLong("minimumVersionCode", 0L)
        val downloadUrl = Uri.parse(info.optString("downloadUrl", ""))
        val official = downloadUrl.host == Uri.parse(siteUrl).host || downloadUrl.host == "play.google.com"
        val valid = info.optBoolean("enabled", false) &&
            info.optString("packageId") == activity.packageName &&
            latest > getInstalledCode() &&
            minimum <= latest &&
            downloadUrl.scheme == "https" &&
            official &&
            downloadUrl.userInfo.isNullOrEmpty() &&
            (downloadUrl.port == -1 || downloadUrl.port == 443)
        if (!valid) {
            pending = null
            return
        }
        // Example: with installed 5, minimum 7 and latest 9 the update is required; with installed
        // 8 it is optional.
        val required = getInstalledCode() < minimum
        // The snooze key includes the version, so a newer release prompts again right away.
        if (!required && prefs.getLong("later_$latest", 0L) > System.currentTimeMillis()) return
        // Only prompt when the page has no focused or modified form fields
        webView.evaluateJavascript(
            """(function(){
  var active=document.activeElement;
  if(active && (active.matches('input,textarea,select') || active.isContentEditable)) return false;
  return !Array.from(document.querySelectorAll('input,textarea,select')).some(function(el){
    if(el.type==='checkbox'||el.type==='radio') return el.checked!==el.defaultChecked;
    if(el.tagName==='SELECT') return Array.from(el.options).some(function(o){return o.selected!==o.defaultSelected;});
    return el.value!==el.defaultValue;
  });
})()""",
        ) { result ->
            if (result != "true" || !safePage(webView) || dialog?.isShowing == true) return@evaluateJavascript
            // Caps the lengths so a long feed value cannot flood the dialog.
            val versionName = info.optString("versionName", latest.toString()).take(60)
            val message = info.optString("message", "A newer version of the app is available.").take(1500)
            dialog = AlertDialog.Builder(activity)
                .setTitle(if (required) "App update required" else "App update available")
                .setMessage("Version $versionName\n\n$message\n\nAndroid will ask you to confirm installation.")
                .setPositiveButton("Update now", null)
                .setNegativeButton(if (required) "Close app" else "Later") { _, _ ->
                    if (required) activity.finish() else prefs.edit().putLong("later_$latest", System.currentTimeMillis() + 24 * 60 * 60 * 1000L).apply()
                }
                .setCancelable(false)
                .create()
            // Replacing the button's listener after show bypasses the default dismiss, so the
            // dialog stays open after the link is launched.
            dialog?.setOnShowListener {
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, downloadUrl)) }
                        .onFailure { Toast.makeText(activity, "Could not open the update link.", Toast.LENGTH_LONG).show() }
                }
            }
            dialog?.show()
        }
    }
}
