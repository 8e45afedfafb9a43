/*
 * Covers MainActivity's screen behaviour: permission prompts at start, pull-to-refresh, link
 * routing, load errors and progress, the file chooser and camera, camera requests from pages, back
 * navigation and memory trimming. Tests call the WebViewClient and WebChromeClient callbacks
 * directly through shadows, using fake requests and file-input parameters. answerPermission turns
 * a grant or denial into the result intent Android would deliver. Grants live on the shared
 * application, so tests set them before launchMain to steer which prompt the start shows.
 */
package `in`.eldevel.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * One application per test; grants made on it carry over to every activity launched in the
     * same test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * mainFrame decides whether an error counts as the whole page failing or only one of its
     * resources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun fileInput(vararg accept: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        // Multiple mode lets a pick return several Uris, as in the ClipData round below.
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.firstOrNull { it.isNotBlank() } ?: "*/*")
    }

    /** Keeps each answer the page's file input receives. */
    private class Answers : ValueCallback<Array<Uri>> {
        /**
         * A null entry records a cancelled or refused choice, so the order of answers is kept too.
         */
        val received = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { received.add(value?.toList()) }
    }

    /**
     * Registers an activity for ACTION_IMAGE_CAPTURE, so a capture intent resolves to something in
     * the package manager.
     */
    private fun withCameraApp() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } },
    )

    /**
     * Records what the app grants or whether it denies, since the real request has no observable
     * state.
     */
    private fun cameraRequest(origin: String, vararg resources: String) = object : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*resources)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /** Answers the last runtime permission request, as the system's dialog would. */
    private fun answerPermission(activity: Activity, granted: Boolean) {
        // The names in the last request are echoed back in the result, as the system dialog does.
        val asked = shadowOf(activity).lastRequestedPermission
        // Granting on the application makes later permission checks agree with the answer; a
        // denial leaves earlier grants untouched.
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The permission request shows up as a started-for-result intent, and answering it with
        // names and one result per name reaches the app's permission callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { result }))
    }

    /**
     * Android handles one permission request at a time; with notifications granted, the start asks
     * only for the camera, and the user turns it down.
     */
    private fun launchedWithCameraTurnedDown(): MainActivity {
        // With notifications already granted, only the camera is left to ask about at start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return launchMain().also { answerPermission(it, granted = false) }
    }

    @Test
    fun startUpAsksForCameraThenNotificationsAndSubscribesAllStudents() {
        // Nothing is granted yet, so the start asks for the camera first.
        val activity = launchMain()
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The topic subscription is already in place before any permission is answered.
        assertTrue("all_students" in FirebaseMessaging.getInstance().topics)
        answerPermission(activity, granted = false)
        // Turning down the camera makes the app ask next for notifications, one request at a time.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With notifications granted, a fresh launch still asks for the camera.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(launchMain()).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Once both are granted, no prompt is shown at all.
        assertNull(shadowOf(launchMain()).lastRequestedPermission)
    }

    @Test
    fun finishedPageSetsPullToRefreshHidesProgressAndStopsTheSpinner() {
        val activity = launchMain()
        val webView = webViewOf(activity)
        val swipeRefresh = swipeRefreshOf(activity)
        // Starts the spinner, so the test can see onPageFinished stop it.
        swipeRefresh.isRefreshing = true

        // An exam page, even with an upper-case path, turns pull-to-refresh off; finishing the
        // dashboard below turns it back on.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://tutoring.example/STUDENT/Exam.php?id=3")
        assertFalse(swipeRefresh.isEnabled)
        assertFalse(swipeRefresh.isRefreshing)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(3)!!.visibility)

        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.DASH_URL)
        assertTrue(swipeRefresh.isEnabled)
    }

    @Test
    fun siteLinksStayInTheAppAndOthersOpenOutside() {
        val activity = launchMain()
        val client = shadowOf(webViewOf(activity)).webViewClient
        // Site pages, including the www host, return false, so the WebView loads them itself.
        for (url in listOf("https://tutoring.example/student/exam.php", "https://www.tutoring.example/a")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webViewOf(activity), request(url)))
        }
        // A host that merely ends with the site's name counts as outside, along with other sites;
        // each is handed to an ACTION_VIEW intent carrying the same URL.
        for (url in listOf("https://xtutoring.example/", "https://wa.me/911234", "https://www.youtube.com/watch?v=1", "https://example.org/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webViewOf(activity), request(url)))
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
        // From here startActivity throws when nothing resolves the intent. The app must still
        // report these links as handled rather than crash.
        shadowOf(app).checkActivities(true)
        for (url in listOf("https://wa.me/911234", "market://details?id=x")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webViewOf(activity), request(url)))
        }
    }

    @Test
    fun refreshReloadsErrorsShowTheOfflinePageAndProgressFollowsTheLoad() {
        val activity = launchMain()
        val webView = webViewOf(activity)
        // SwipeRefreshLayout exposes no getter for its listener, so the private field is read by
        // reflection to fire a refresh.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipeRefreshOf(activity)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a sub-resource leaves the page alone, so no offline page is loaded.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://tutoring.example/logo.png", mainFrame = false), error)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        // A main-frame error replaces the page with built-in offline HTML through
        // loadDataWithBaseURL.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(MainActivity.DASH_URL), error)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<h2>No Internet</h2>"))

        val progressBar = activity.findViewById<ProgressBar>(3)!!
        // Progress below 100 shows the bar at that value; 100 hides it.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, progressBar.progress)
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun fileChooserOffersPickerAndCameraAndHandsThePageWhatWasChosen() {
        // With the camera granted and a camera app present, the chooser offers both the picker and
        // the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        withCameraApp()
        val activity = launchMain()
        val chrome = shadowOf(webViewOf(activity)).webChromeClient
        val picked = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // A multiple pick comes back as ClipData, not as the data Uri.
        val several = Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        val answers = Answers()
        val photos = mutableListOf<Uri>()
        // Four rounds: several picked, one picked, OK with no data (the camera took a photo), and
        // cancelled.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to several, Activity.RESULT_OK to Intent().setData(picked[0]),
                                         Activity.RESULT_OK to null, Activity.RESULT_CANCELED to null)) {
            // A new chooser each round; the one Answers object collects each result in order.
            chrome.onShowFileChooser(webViewOf(activity), answers, fileInput("image/*"))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            // Each round gets a new photo Uri, so photos[2] belongs to the third round.
            photos += camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertTrue(photos.last().toString().startsWith("content://in.eldevel.app.fileprovider/camera_images/pmc_qr_"))
            shadowOf(activity).receiveResult(chooser, resultCode, data)
        }
        // OK with no data hands the page that round's photo Uri, and a cancel hands it null.
        assertEquals(listOf(picked, picked.take(1), listOf(photos[2]), null), answers.received)

        for ((accept, types) in listOf(arrayOf("image/*", "application/pdf") to arrayOf("image/*", "application/pdf"), arrayOf("") to null)) {
            chrome.onShowFileChooser(webViewOf(activity), answers, fileInput(*accept))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("*/*", picker.type)
            assertArrayEquals(types, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        }

        // With capture set, the camera starts directly, with no chooser.
        chrome.onShowFileChooser(webViewOf(activity), answers, fileInput("image/*", capture = true))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun captureWithoutCameraPermissionAsksFirst() {
        withCameraApp()
        val activity = launchedWithCameraTurnedDown()
        val chrome = shadowOf(webViewOf(activity)).webChromeClient
        val answers = Answers()

        // Without the camera permission, a capture request asks for it first instead of opening
        // the camera.
        chrome.onShowFileChooser(webViewOf(activity), answers, fileInput("image/*", capture = true))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermission(activity, granted = false)
        // On denial the page's input gets null, so it is not left waiting, and a toast explains
        // why.
        assertEquals(listOf(null), answers.received)
        assertEquals("Camera permission denied. Enable Camera in PMC App permissions.", ShadowToast.getTextOfLatestToast())

        chrome.onShowFileChooser(webViewOf(activity), answers, fileInput("image/*", capture = true))
        // Granting goes straight on to the capture intent.
        answerPermission(activity, granted = true)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun pageCameraIsGrantedToTheSiteOnly() {
        val activity = launchedWithCameraTurnedDown()
        val chrome = shadowOf(webViewOf(activity)).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE

        // Other origins and audio requests are denied outright, without any Android prompt.
        val foreign = cameraRequest("https://example.org/", video).also { chrome.onPermissionRequest(it) }
        val audio = cameraRequest("https://tutoring.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertTrue(foreign.denied && audio.denied)

        // A subdomain of the site counts as the site.
        val site = cameraRequest("https://scan.tutoring.example/", video)
        chrome.onPermissionRequest(site)
        // Nothing is granted until Android's own prompt is answered.
        assertNull(site.granted)
        answerPermission(activity, granted = true)
        assertEquals(listOf(video), site.granted)

        // Revokes the grant just given, so the next site request has to prompt again.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val cancelled = cameraRequest("https://tutoring.example/", video)
        chrome.onPermissionRequest(cancelled)
        // Once the page cancels, a later grant is not passed to the dropped request.
        chrome.onPermissionRequestCanceled(cancelled)
        answerPermission(activity, granted = true)
        assertNull(cancelled.granted)
    }

    @Test
    fun backOnLoginPagesNeedsASecondPressWithinTwoSeconds() {
        val activity = launchMain()
        // The shadow WebView reports the last loaded URL as the current one, so back sees a login
        // page.
        webViewOf(activity).loadUrl(MainActivity.LOGIN_URL)

        // The first press only shows the toast.
        activity.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // After two seconds the earlier press no longer counts, so this one starts over as a first
        // press.
        idleUntil(2000)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // A second press within two seconds finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWalksHistoryPastLoginPages() {
        val activity = launchMain()
        val webView = webViewOf(activity)
        // The shadow does not build history from loads, so each URL is also pushed onto its
        // history by hand.
        fun visit(vararg urls: String) = urls.forEach { webView.loadUrl(it); shadowOf(webView).pushEntryToHistory(it) }

        visit(MainActivity.DASH_URL, MainActivity.LOGIN_URL, "https://tutoring.example/student/exam.php")
        // Back from the exam page skips the login entry and lands on the dashboard.
        activity.onBackPressed()
        assertEquals(MainActivity.DASH_URL, webView.copyBackForwardList().currentItem!!.url)

        webView.clearHistory()
        visit(MainActivity.LOGIN_URL, "https://tutoring.example/student/results.php")
        // The only earlier entry is a login page, so back loads the site's root instead.
        activity.onBackPressed()
        assertEquals("https://tutoring.example", shadowOf(webView).lastLoadedUrl)

        webView.clearHistory()
        // With an empty history, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun memoryPressureFromRunningLowClearsTheCache() {
        // The first launch stores the cache marker, so the second launch does not clear the cache
        // itself, and any clear seen below comes from trimming.
        launchMain()
        val activity = launchMain()
        // TRIM_MEMORY_RUNNING_MODERATE is not enough; only RUNNING_LOW clears the cache.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertFalse(shadowOf(webViewOf(activity)).wasClearCacheCalled())
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertTrue(shadowOf(webViewOf(activity)).wasClearCacheCalled())
    }
}
