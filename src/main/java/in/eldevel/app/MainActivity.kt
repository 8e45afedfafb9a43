/*
 * Hosts the student site in a full-screen WebView inside a pull-to-refresh layout and adds native
 * services that pages reach through a JavaScript bridge: storing the student id, sending the
 * messaging token, printing, and exporting or sharing the page's paper elements as a PDF.
 * Navigation stays in the WebView only for the site's host; other links go to outside apps. File
 * inputs and in-page camera requests go through activity-result launchers. Their pending callback,
 * params, photo uri or camera request wait in fields until the result arrives, and each is cleared
 * once used. At start-up the camera permission is asked first, and the notification permission
 * only after it is settled.
 */
package `in`.eldevel.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : AppCompatActivity() {

    companion object {
        const val LOGIN_URL = "https://tutoring.example/student/login.php"
        /**
         * First page loaded by onCreate.
         */
        const val DASH_URL  = "https://tutoring.example/student/dashboard.php"
        /**
         * Used as the base address for the update prompt, and as the back-button target when every
         * earlier history entry is a login page.
         */
        const val SITE_URL = "https://tutoring.example"
        /**
         * One preferences file holds both the cache-clear marker and the student id, which is
         * written by the bridge login call and by onPageFinished under the same key.
         */
        const val PREFS_NAME = "PalMathsPrefs"
    }

    /**
     * Set by the first back press on a login page and reset by a post 2000 ms later, so only a
     * second press inside that window exits.
     */
    private var backPressedOnce = false
    /**
     * The WebView's callback for the open file input. Each path answers it and then nulls it, and
     * a new chooser answers any older one with null first.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Held only while the camera permission dialog opened for a capture input is showing.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * A page's camera request waiting on the system dialog. It is answered in
     * cameraPermissionLauncher, or dropped when the page cancels it.
     */
    private var pendingCameraRequest: PermissionRequest? = null
    /**
     * FileProvider uri of the temp photo file. It is the fallback result when the camera app
     * returns without a data uri.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Lazy, so the prompt is built on first use, after the activity exists.
     */
    private val appUpdatePrompt by lazy {
        AppUpdatePrompt(this, SITE_URL, "student", "/student/dashboard.php")
    }
    /**
     * All launchers are registered as field initializers, so they exist before the activity
     * starts, as the result API requires.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = if (result.resultCode == RESULT_OK) result.data else null
            // Checks sources in order: several picked files in clipData, then a single data uri,
            // then the camera's output file. For example, a camera app that returns OK with no
            // data intent yields pendingCameraUri.
            val uris = if (result.resultCode == RESULT_OK) {
                when {
                    data?.clipData != null -> {
                        val clipData = data.clipData!!
                        Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
                    }
                    data?.data != null -> arrayOf(data.data!!)
                    pendingCameraUri != null -> arrayOf(pendingCameraUri!!)
                    else -> null
                }
            } else {
                // A null value tells the WebView the input got nothing, which frees it to open a
                // chooser again later.
                null
            }

            fileUploadCallback?.onReceiveValue(uris)
            fileUploadCallback = null
            // Cleared so a later chooser cannot hand back an old photo.
            pendingCameraUri = null
        }

    private val fileChooserCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pendingParams = pendingFileChooserParams
            // Read and cleared before use, so a repeated result cannot relaunch the chooser.
            pendingFileChooserParams = null

            if (granted && pendingParams != null) {
                launchFileChooser(pendingParams)
            } else {
                // Denial still answers the callback, with null, so the page's input is released.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
                Toast.makeText(
                    this,
                    "Camera permission denied. Enable Camera in PMC App permissions.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Turns every character other than letters, digits, dot, underscore, space and hyphen into
     * "_", trims, then removes one trailing lowercase ".pdf". For example, "Term 1/Paper.pdf"
     * becomes "Term 1_Paper". A name that ends up empty falls back to the fixed default. The
     * suffix check is case-sensitive, so "Paper.PDF" keeps its ending.
     */
    private fun safePdfName(fileName: String): String {
        val cleaned = fileName
            .replace(Regex("[^A-Za-z0-9._ -]"), "_")
            .trim()
            .removeSuffix(".pdf")
        return cleaned.ifEmpty { "PMC_Question_Paper" }
    }

    /**
     * Builds a content-picker intent from the input's params and may add a camera intent. It then
     * launches either the camera alone or a chooser, and the result lands in fileChooserLauncher.
     */
    private fun launchFileChooser(params: WebChromeClient.FileChooserParams) {
        // An input without an accept attribute gives an empty list, which is treated as accepting
        // images.
        val acceptTypes = params.acceptTypes.filter { it.isNotBlank() }
        // For example, ["application/pdf"] gives false and no camera is offered, while [] or
        // ["image/png"] gives true.
        val acceptsImages = acceptTypes
            .let { types -> types.isEmpty() || types.any { it == "*/*" || it.startsWith("image/") } }
        val baseIntent = params.createIntent().apply {
            // Only an input that takes images alone is narrowed to images. One that takes several
            // types gets them all, since createIntent keeps only the first.
            if (acceptTypes.isNotEmpty() && acceptTypes.all { it.startsWith("image/") }) {
                type = "image/*"
            } else if (acceptTypes.size > 1) {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
            // Limits results to uris that can be opened as a stream.
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        val captureIntents = mutableListOf<Intent>()

        // The camera option is added only when permission is already held. onShowFileChooser asks
        // for permission first only for capture inputs.
        if (acceptsImages &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // The photo goes to a temp file under the cache dir. The FileProvider authority must
            // match the one declared for the app, or getUriForFile throws.
            val imagePath = File(cacheDir, "camera_images").apply { mkdirs() }
            val imageFile = File.createTempFile("pmc_qr_", ".jpg", imagePath)
            val imageUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                imageFile
            )
            // Stored before launch so the result handler can use it when the camera returns no
            // data.
            pendingCameraUri = imageUri
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Putting the uri in clipData makes the grant flags apply to it, so the camera app
                // may write the file.
                clipData = ClipData.newRawUri("PMC QR photo", imageUri)
            }
            // resolveActivity returns null when no app handles image capture, and then no camera
            // intent is offered.
            if (cameraIntent.resolveActivity(packageManager) != null) {
                captureIntents.add(cameraIntent)
            }
        }

        // A capture input with a camera intent opens the camera directly. Otherwise, including a
        // capture input without camera permission granted, a chooser opens with the camera as an
        // extra initial option when one exists.
        if (params.isCaptureEnabled && captureIntents.isNotEmpty()) {
            fileChooserLauncher.launch(captureIntents.first())
        } else {
            val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, baseIntent)
                putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toTypedArray())
            }
            fileChooserLauncher.launch(chooser)
        }
    }

    /**
     * Shared by the start-up request, which has no pending page request, and by page camera
     * requests.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = pendingCameraRequest
            pendingCameraRequest = null
            if (granted) {
                // Only video capture is granted, even if the page also asked for other resources.
                request?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                request?.deny()
                Toast.makeText(
                    this,
                    "Camera permission denied. Enable Camera in PMC App Info > Permissions.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // The start-up request has no page request. Android drops a second permission
            // request while one is open, so notifications are asked for once it is answered.
            if (request == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

    /**
     * The user picks the file to create. Cancelling gives null and nothing is rendered.
     */
    private val pdfSaveLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
            if (uri != null) writeCurrentPageToPdf(uri)
        }

    /**
     * Lets the user pick an existing PDF and share it. The read grant flag passes access on to the
     * receiving app.
     */
    private val shareSavedPdfLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(shareIntent, "Share saved question paper PDF"))
            }
        }

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Compared against the stored marker. Changing this value clears the WebView cache once on the
     * next launch.
     */
    private val cacheClearVersion = "v5"

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            // Delayed 500 ms. The update check runs on every resume as well as after each page
            // finish.
            webView.postDelayed({ appUpdatePrompt.check(webView) }, 500)
        }
    }

    // Pages where pull-to-refresh should NOT work
    private fun allowPullToRefresh(url: String): Boolean {
        // Only the lowercased path is checked, so query strings do not matter. A parse failure or
        // a missing path gives "", which is not blocked.
        val path = runCatching { Uri.parse(url).path?.lowercase() ?: "" }.getOrDefault("")
        val blocked = listOf(
            "/student/exam.php",
            "/student/practice.php",
            "/student/view_scanned_paper.php",
            "/student/scan_paper_qr.php"
        )
        // For example, a path of "/student/exam.php" from "…/student/exam.php?id=3" ends with a
        // blocked entry, so refresh is disabled there.
        return blocked.none { path.endsWith(it) }
    }

    private fun saveFcmToken(uid: String) {
        // The token arrives asynchronously. The POST then runs on a new thread, because network
        // calls on the main thread throw NetworkOnMainThreadException.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Thread {
                var conn: HttpURLConnection? = null
                try {
                    val url = URL("https://tutoring.example/save_fcm_token.php")
                    conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = 10000
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Both fields are URL-encoded UTF-8 in a form body.
                    val body = "student_uid=${java.net.URLEncoder.encode(uid, "UTF-8")}" +
                               "&fcm_token=${java.net.URLEncoder.encode(token, "UTF-8")}"
                    conn.outputStream.write(body.toByteArray())
                    // Opening the input stream sends the request and waits for the reply. The text
                    // is discarded, and any exception is swallowed.
                    conn.inputStream.bufferedReader().readText()
                } catch (_: Exception) {}
                // Runs whether the request succeeded or not.
                conn?.disconnect()
            }.start()
        }
    }

    /**
     * Builds the view tree in code, applies WebView settings, installs the bridge and both
     * clients, then loads the dashboard.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets draw() render the whole page, used for PDF export
        WebView.enableSlowWholeDocumentDraw()

        // ── Root layout ──────────────────────────────────────────────
        val root = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // ── SwipeRefreshLayout wraps WebView ─────────────────────────
        swipeRefresh = SwipeRefreshLayout(this).apply {
            id = 1
            setColorSchemeResources(android.R.color.holo_blue_bright)
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // ── WebView ──────────────────────────────────────────────────
        webView = WebView(this)
        swipeRefresh.addView(webView)

        // ── Progress bar ─────────────────────────────────────────────
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            id = 3
            max = 100
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 8
            )
        }

        root.addView(swipeRefresh)
        // Added after the refresh layout, so the bar is drawn on top of the WebView.
        root.addView(progressBar)
        setContentView(root)

        // Request camera permission up front, before QR/scanner pages need it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // When this dialog is needed, its result handler later asks for the notification
            // permission.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // Clear cache once per cache-clear version
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The default "" never equals the version string, so a fresh install always clears once.
        if (prefs.getString("cache_cleared_v", "") != cacheClearVersion) {
            webView.clearCache(true)
            webView.clearHistory()
            prefs.edit().putString("cache_cleared_v", cacheClearVersion).apply()
        }

        // ── Enable cookies ────────────────────────────────────────────
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled for this WebView only.
            setAcceptThirdPartyCookies(webView, true)
        }

        // ── WebView settings ──────────────────────────────────────────
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            cacheMode = WebSettings.LOAD_NO_CACHE  // No caching — always fresh content
            // The suffix is appended to the default agent, so every request from this WebView
            // carries it.
            userAgentString += " PalMathsApp/1.0"
        }

        // ── JavaScript bridge ─────────────────────────────────────────
        // Page calls AndroidBridge.onStudentLogin(uid) after login
        // Page calls AndroidBridge.printPage() to print
        webView.addJavascriptInterface(object {
            // Bridge methods run on a WebView background thread, not the main thread, so any UI
            // work is posted with runOnUiThread.
            @JavascriptInterface
            fun onStudentLogin(uid: String) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit().putString("student_uid", uid).apply()
                saveFcmToken(uid)
                // Hyphens become underscores in the topic name. For example, uid "ab-12"
                // subscribes to "student_ab_12".
                FirebaseMessaging.getInstance().subscribeToTopic("student_${uid.replace("-", "_")}")
            }

            @JavascriptInterface
            fun getStudentUid(): String {
                // Returns "" when no id has been saved.
                return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getString("student_uid", "") ?: ""
            }

            @JavascriptInterface
            fun printPage() {
                // Prints through the WebView's own print adapter, set to A4 with no margins and in
                // colour. The system print dialog takes over.
                runOnUiThread {
                    val pm = getSystemService(PRINT_SERVICE) as PrintManager
                    val adapter = webView.createPrintDocumentAdapter("PMC Question Paper")
                    val attrs = PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build()
                    pm.print("PMC Question Paper", adapter, attrs)
                }
            }

            @JavascriptInterface
            fun shareSavedPdf() {
                runOnUiThread {
                    shareSavedPdfLauncher.launch(arrayOf("application/pdf"))
                }
            }

            @JavascriptInterface
            fun downloadPdf(fileName: String) {
                runOnUiThread {
                    val cleanName = safePdfName(fileName)
                    // safePdfName strips only a lowercase ".pdf", so this check matters for names
                    // like "Paper.PDF", which pass through unchanged. Other names get ".pdf"
                    // added.
                    pdfSaveLauncher.launch(if (cleanName.endsWith(".pdf", ignoreCase = true)) {
                        cleanName
                    } else {
                        "$cleanName.pdf"
                    })
                }
            }

            @JavascriptInterface
            fun sharePdf(fileName: String) {
                runOnUiThread {
                    // The suffix is always appended. For example, "Paper.PDF" becomes
                    // "Paper.PDF.pdf".
                    shareCurrentPagePdf("${safePdfName(fileName)}.pdf")
                }
            }
        }, "AndroidBridge")

        // ── WebViewClient — handle navigation ─────────────────────────
        webView.webViewClient = object : WebViewClient() {

            // Returning true means the app handled the link and the WebView does not load it.
            // Returning false lets the WebView load it.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Open WhatsApp, YouTube and Facebook links in external app
                if (url.startsWith("https://wa.me") ||
                    url.startsWith("https://www.youtube.com") ||
                    url.startsWith("https://www.facebook.com") ) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: ActivityNotFoundException) {}
                    // Returns true even when no app can open the link, so the link is dropped.
                    return true
                }
                // Keep all site URLs inside the app
                val host = request.url.host?.lowercase().orEmpty()
                // Matches the site's host or any subdomain. The leading dot stops a different host
                // that merely ends in the same letters.
                if (host == "tutoring.example" || host.endsWith(".tutoring.example")) {
                    return false
                }
                // Everything else → external browser; a link that no app handles is dropped.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: ActivityNotFoundException) {}
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Each finished page schedules an update check 500 ms later.
                view.postDelayed({ appUpdatePrompt.check(view) }, 500)
                swipeRefresh.isRefreshing = false
                // Enable pull-to-refresh only on safe pages
                swipeRefresh.isEnabled = allowPullToRefresh(url)

                // Also hidden in onProgressChanged at 100. This covers a load that finishes
                // without reporting 100.
                progressBar.visibility = View.GONE
                // Flush cookies to disk after every page load
                CookieManager.getInstance().flush()

                // Extract student UID from body data-student-uid and save to SharedPreferences
                view.evaluateJavascript(
                    "(function(){var b=document.body;return b?b.getAttribute('data-student-uid')||'':'';})()"
                ) { result ->
                    val uid = result?.trim('"')?.trim() ?: ""
                    if (uid.isNotEmpty() && uid != "null") {
                        // The token is sent on every page load that carries an id, not only after
                        // login.
                        saveFcmToken(uid)
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .edit().putString("student_uid", uid).apply()
                    }
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures replace the page. A failed image or script leaves the
                // page as it is.
                if (request.isForMainFrame) {
                    view.loadDataWithBaseURL(
                        null,
                        offlinePage(),
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            }
        }

        // ── WebChromeClient — file upload support ─────────────────────
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // For example, 40 shows the bar at 40 percent, and 100 hides it.
                progressBar.visibility =
                    if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // An older callback still waiting is answered with null before the new one takes
                // its place.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = callback
                pendingCameraUri = null

                // A capture input without camera permission asks first. Any other input opens at
                // once, and the camera option is simply left out without permission.
                if (params.isCaptureEnabled &&
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    pendingFileChooserParams = params
                    fileChooserCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                } else {
                    launchFileChooser(params)
                }
                // True tells the WebView the app will answer the callback itself.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val host = request.origin.host?.lowercase().orEmpty()
                    val isSchoolSite = host == "tutoring.example" ||
                        host.endsWith(".tutoring.example")
                    val wantsCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

                    // Requests from other hosts, or requests without video capture, are denied
                    // outright.
                    if (!isSchoolSite || !wantsCamera) {
                        request.deny()
                        return@runOnUiThread
                    }

                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        // Any earlier request still waiting is denied, so at most one waits on the
                        // system dialog.
                        pendingCameraRequest?.deny()
                        pendingCameraRequest = request
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Forgets the request if the page withdraws it, so a later dialog result does not
                // answer it.
                if (pendingCameraRequest == request) pendingCameraRequest = null
            }
        }

        // ── Pull-to-refresh ───────────────────────────────────────────
        // Only allow pull-to-refresh when WebView is scrolled to the very top
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
        // Drag distance in pixels needed to trigger a refresh
        swipeRefresh.setDistanceToTriggerSync(180)
        // Each refresh clears the in-memory cache and reloads the page. The spinner is stopped
        // later, either by onPageFinished or by the fallback.
        swipeRefresh.setOnRefreshListener {
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webView.clearCache(false)   // clear in-memory cache only; cookies are kept
            webView.reload()
            // Fallback — always stop spinner after 1.5 seconds even if onPageFinished misses
            webView.postDelayed({ swipeRefresh.isRefreshing = false }, 1500)
        }

        // ── FCM — subscribe to all students + notification permission ─
        FirebaseMessaging.getInstance().subscribeToTopic("all_students")

        // While the start-up camera request is open, the camera result asks instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            // Reached only when camera permission is already held, so no start-up camera dialog
            // can be open at this point.
            if (checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101
                )
            }
        }

        // ── Load start URL ───────────────────────────────────────────
        webView.loadUrl(DASH_URL)
    }

    // Flush cookies when app goes to background or is closed
    override fun onPause() {
        super.onPause()
        // Cookies are written to storage so a session survives the process being killed.
        CookieManager.getInstance().flush()
    }

    // Clear the in-memory cache when the system reports memory pressure
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The background trim levels have higher values, so they also clear the cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            webView.clearCache(false)
        }
    }

    // ── Back button behaviour ────────────────────────────────────
    // On login pages: a second press within 2 seconds exits
    // Elsewhere: go back in WebView history, skipping login pages
    override fun onBackPressed() {
        // Login pages are recognised by substrings of the URL, and the same test is used for
        // history entries below.
        val currentUrl = webView.url ?: ""
        val isLoginPage = currentUrl.contains("/student/login") ||
                            currentUrl.contains("/login.php")

        if (isLoginPage) {
            if (backPressedOnce) {
                super.onBackPressed()
            } else {
                backPressedOnce = true
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
                Handler(Looper.getMainLooper()).postDelayed(
                    { backPressedOnce = false }, 2000
                )
            }
        } else if (webView.canGoBack()) {
            // Walk back through history to find first non-login page
            val history = webView.copyBackForwardList()
            // The search starts one entry behind the current one.
            var targetIndex = history.currentIndex - 1
            while (targetIndex >= 0) {
                val targetUrl = history.getItemAtIndex(targetIndex).url ?: ""
                // For example, with history [dashboard, login, results] and current index 2, index
                // 1 is skipped and index 0 is chosen.
                if (!targetUrl.contains("/student/login") && !targetUrl.contains("/login.php")) {
                    break
                }
                targetIndex--
            }
            if (targetIndex >= 0) {
                // The step is negative. In the example above it is 0 - 2 = -2.
                webView.goBackOrForward(targetIndex - history.currentIndex)
            } else {
                // All history is login pages — go to homepage
                webView.loadUrl(SITE_URL)
            }
        } else {
            super.onBackPressed()
        }
    }

    // ── Render the current interactive page as a printable PDF ────
    private fun shareCurrentPagePdf(fileName: String) {
        // Files go to a fixed cache folder, so a share with the same name overwrites the earlier
        // file.
        val pdfDir = File(cacheDir, "shared_pdfs").apply { mkdirs() }
        val pdfFile = File(pdfDir, fileName)

        // Rendering is asynchronous. The file is written and the share sheet opened only after
        // every paper page has been drawn.
        renderCurrentPagePdf(
            writeDocument = { document ->
                FileOutputStream(pdfFile).use { document.writeTo(it) }
            },
            onSuccess = {
                val shareUri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    pdfFile
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, shareUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(shareIntent, "Share question paper PDF"))
            }
        )
    }

    /**
     * Writes into the document the user chose. A null stream throws inside finishExport, and the
     * failure is shown as a toast.
     */
    private fun writeCurrentPageToPdf(uri: Uri) {
        renderCurrentPagePdf(
            writeDocument = { document ->
                contentResolver.openOutputStream(uri, "w")?.use { document.writeTo(it) }
                    ?: error("Could not open selected file")
            },
            onSuccess = {
                Toast.makeText(this, "PDF saved successfully", Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * Collects the document-space top of every ".paper" element. For each one it scrolls the
     * WebView to it, waits 350 ms, reads its viewport rectangle and draws the WebView onto an A4
     * page. The 595 × 842 size is A4 in PostScript points.
     */
    private fun renderCurrentPagePdf(
        writeDocument: (PdfDocument) -> Unit,
        onSuccess: () -> Unit
    ) {
        val returnScrollY = webView.scrollY
        val pdfWidth = 595
        val pdfHeight = 842
        val document = PdfDocument()

        webView.evaluateJavascript(
            """
                JSON.stringify(Array.from(document.querySelectorAll('.paper')).map(function(p) {
                    var r = p.getBoundingClientRect();
                    return {top:r.top + window.scrollY};
                }))
            """.trimIndent()
        ) { rawJson ->
            try {
                // JSON.stringify returns a string, so the raw value is a quoted JSON string.
                // nextValue unwraps it to the array text, and any non-string result becomes "[]".
                val jsonString = JSONTokener(rawJson).nextValue() as? String ?: "[]"
                val papers = JSONArray(jsonString)
                // An empty list ends the export with an error, and nothing is written.
                if (papers.length() == 0) {
                    finishExport(
                        writeDocument,
                        document,
                        onSuccess,
                        returnScrollY,
                        "No paper pages found"
                    )
                    return@evaluateJavascript
                }

                Toast.makeText(
                    this,
                    "Preparing ${papers.length()} PDF page${if (papers.length() == 1) "" else "s"}",
                    Toast.LENGTH_SHORT
                ).show()

                // Each page is drawn before the next one is scheduled, and an index past the end
                // finishes the export.
                fun renderPage(index: Int) {
                    if (index >= papers.length()) {
                        finishExport(writeDocument, document, onSuccess, returnScrollY)
                        return
                    }

                    val targetTop = papers.getJSONObject(index).getDouble("top").toFloat()
                    // Tops are in CSS pixels, and scale converts them to view pixels. For example,
                    // top 1200 at scale 2.0 scrolls to 2400.
                    val scrollY = (targetTop * webView.scale).toInt()
                    webView.scrollTo(0, scrollY)
                    // The delay gives the WebView time to paint the new scroll position before the
                    // bounds are read and drawn.
                    webView.postDelayed({
                        webView.evaluateJavascript(
                            """
                                (function(){
                                    var p=document.querySelectorAll('.paper')[$index];
                                    if(!p)return '';
                                    var r=p.getBoundingClientRect();
                                    return JSON.stringify({left:r.left,top:r.top,width:r.width,height:r.height});
                                })()
                            """.trimIndent()
                        ) { bounds ->
                            try {
                                // The same unwrapping as above. An empty result from a missing
                                // element makes JSONObject throw, which ends the export.
                                val boundsJson = JSONTokener(bounds).nextValue() as? String ?: ""
                                val rect = JSONObject(boundsJson)
                                val scale = webView.scale
                                val left = rect.getDouble("left").toFloat() * scale
                                val top = rect.getDouble("top").toFloat() * scale
                                val width = rect.getDouble("width").toFloat() * scale
                                val height = rect.getDouble("height").toFloat() * scale
                                // Fits the paper inside the page while keeping its aspect ratio.
                                // For example, 1000 × 1600 gives min(0.595, 0.526) = 0.526, so the
                                // drawn width is 526 and the left margin is (595 - 526) / 2 =
                                // 34.5.
                                val zoom = minOf(pdfWidth / width, pdfHeight / height)
                                val pageInfo = PdfDocument.PageInfo.Builder(
                                    pdfWidth,
                                    pdfHeight,
                                    index + 1
                                ).create()
                                // Pages are numbered index + 1.
                                val page = document.startPage(pageInfo)
                                page.canvas.drawColor(android.graphics.Color.WHITE)
                                page.canvas.save()
                                page.canvas.translate(
                                    (pdfWidth - width * zoom) / 2f,
                                    (pdfHeight - height * zoom) / 2f
                                )
                                page.canvas.scale(zoom, zoom)
                                // webView.draw paints in document coordinates, so the viewport's
                                // scroll position is added to the viewport-relative bounds.
                                page.canvas.translate(-left - webView.scrollX, -top - webView.scrollY)
                                webView.draw(page.canvas)
                                // Restores the canvas before finishPage, which must run before the
                                // next startPage.
                                page.canvas.restore()
                                document.finishPage(page)
                                renderPage(index + 1)
                            } catch (e: Exception) {
                                // A failure on any page ends the export, and pages already drawn
                                // are not written.
                                finishExport(
                                    writeDocument,
                                    document,
                                    onSuccess,
                                    returnScrollY,
                                    e.message ?: "Page capture failed"
                                )
                            }
                        }
                    }, 350)
                }

                renderPage(0)
            } catch (e: Exception) {
                finishExport(
                    writeDocument,
                    document,
                    onSuccess,
                    returnScrollY,
                    e.message ?: "Could not read paper pages"
                )
            }
        }
    }

    /**
     * Single exit for every export path. It writes and reports success only when there is no
     * error. An exception from the writer or onSuccess becomes a toast. The document is always
     * closed and the scroll position restored.
     */
    private fun finishExport(
        writeDocument: (PdfDocument) -> Unit,
        document: PdfDocument,
        onSuccess: () -> Unit,
        returnScrollY: Int,
        error: String? = null
    ) {
        try {
            if (error != null) {
                Toast.makeText(this, "PDF save failed: $error", Toast.LENGTH_LONG).show()
            } else {
                writeDocument(document)
                onSuccess()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "PDF save failed: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            document.close()
            webView.scrollTo(0, returnScrollY)
        }
    }

    // ── Inline offline error page ────────────────────────────────
    private fun offlinePage() = """
        <!DOCTYPE html><html><head><meta charset="UTF-8">
        <style>body{font-family:sans-serif;background:#0f1f45;display:flex;
        align-items:center;justify-content:center;height:100vh;margin:0;color:white;text-align:center;}
        h2{color:#f0c060;}button{background:#c8972a;color:#0f1f45;border:none;
        padding:14px 32px;border-radius:8px;font-size:16px;font-weight:700;cursor:pointer;margin-top:16px;}
        </style></head><body><div>
        <div style="font-size:48px;">📡</div>
        <h2>No Internet</h2>
        <p>Check your connection and try again.</p>
        <button onclick="window.location.reload()">🔄 Try Again</button>
        </div></body></html>
    """.trimIndent()
}
