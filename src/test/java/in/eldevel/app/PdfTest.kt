/*
 * Drives the page's PDF and print actions through the AndroidBridge JavaScript interface,
 * answering by hand each evaluateJavascript call and system dialog the app raises. A PDF flow
 * starts with a bridge call. For downloads the save dialog is answered next with answerSaveDialog.
 * Then answerPapers replies to the script that lists `.paper` positions and to one bounds script
 * per paper. The bytes written are parsed with PDFBox to check page count and size. Printing is
 * checked through the jobs ShadowPrintManager records.
 */
package `in`.eldevel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import org.apache.pdfbox.Loader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own freshly launched
     * activity.
     */
    private val activity = launchMain()
    private val webView = webViewOf(activity)

    /** Answers the export's scripts as a page with a `.paper` element at each of [tops] would. */
    private fun answerPapers(tops: List<Int>) {
        // evaluateJavascript hands back a JSON-encoded value, so the list is sent as a quoted
        // string. For example, tops [0, 1200] arrive as the quoted text of
        // [{"top":0},{"top":1200}].
        answerPage(webView, JSONObject.quote(JSONArray(tops.map { JSONObject().put("top", it) }).toString()))
        // Each answer goes to whichever script was evaluated last, so the looper runs 350 ms first
        // to let the app issue that paper's script.
        tops.forEach { _ ->
            idleUntil(350)
            // Every paper reports the same 800 by 1100 box at the origin.
            answerPage(webView, JSONObject.quote("""{"left":0,"top":0,"width":800,"height":1100}"""))
        }
        // Runs the remaining queued work, so the file write and toast are done before the
        // assertions.
        idleUntil()
    }

    /** Answers the save dialog with [chosen], whose content the returned stream collects. */
    private fun answerSaveDialog(chosen: Uri): ByteArrayOutputStream {
        // Takes the queued save intent off the list, so it is answered exactly once.
        val save = shadowOf(activity).nextStartedActivityForResult
        val written = ByteArrayOutputStream()
        // Anything the app writes through the content resolver to this Uri lands in written.
        shadowOf(activity.contentResolver).registerOutputStream(chosen, written)
        // The result is matched to the request by its intent, so it reaches the app's handler for
        // the save dialog.
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(chosen))
        return written
    }

    /**
     * Sizes are in PDF points, where A4 is 595 by 842.
     */
    private fun pageSizes(pdf: ByteArray) = Loader.loadPDF(pdf).use { document ->
        document.pages.map { it.mediaBox.width to it.mediaBox.height }
    }

    @Test
    fun downloadPdfWritesOneA4PagePerPaperToTheChosenFile() {
        // The slash in the name becomes an underscore in the suggested file title, as checked
        // below.
        callBridge(activity, "downloadPdf", "Paper 3/A.pdf")

        // peek leaves the intent queued, so answerSaveDialog can still take it.
        val save = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        assertEquals("Paper 3_A.pdf", save.getStringExtra(Intent.EXTRA_TITLE))
        val written = answerSaveDialog(Uri.parse("content://documents/Paper%203_A.pdf"))
        // Tops 0 and 1200 give two papers, hence two A4 pages.
        answerPapers(listOf(0, 1200))

        assertEquals("PDF saved successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(595f to 842f, 595f to 842f), pageSizes(written.toByteArray()))
    }

    @Test
    fun aPageWithoutPaperWritesNothing() {
        callBridge(activity, "downloadPdf", "x")
        val written = answerSaveDialog(Uri.parse("content://documents/x.pdf"))
        // With no papers the save fails, and the chosen file is left with zero bytes.
        answerPapers(emptyList())

        assertEquals("PDF save failed: No paper pages found", ShadowToast.getTextOfLatestToast())
        assertEquals(0, written.size())
    }

    @Test
    fun sharePdfWritesItToTheCacheAndSharesItsProviderUri() {
        // Sharing has no save dialog; the file goes into shared_pdfs under the cache folder.
        callBridge(activity, "sharePdf", "x")
        answerPapers(listOf(0))

        val pdf = File(activity.cacheDir, "shared_pdfs/x.pdf")
        assertEquals(listOf(595f to 842f), pageSizes(pdf.readBytes()))
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream is exposed through the app's FileProvider authority, not as a file path.
        assertEquals(Uri.parse("content://in.eldevel.app.fileprovider/shared_pdfs/x.pdf"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun shareSavedPdfSharesThePickedDocument() {
        // No arguments, so callBridge looks up the zero-parameter method.
        callBridge(activity, "shareSavedPdf")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val picked = Uri.parse("content://documents/saved.pdf")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        // The Uri picked in the open dialog is shared unchanged.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(picked, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun printPagePrintsTheQuestionPaperOnA4WithoutMargins() {
        callBridge(activity, "printPage")

        // last() takes the most recent recorded job, a pair of job name and print attributes.
        val (name, attributes) = ShadowPrintManager.jobs.last()
        assertEquals("PMC Question Paper", name)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes!!.mediaSize)
        assertEquals(PrintAttributes.Margins.NO_MARGINS, attributes.minMargins)
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.colorMode)
    }
}
