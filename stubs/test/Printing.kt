// Stand-ins for what printing ends in, which Robolectric lacks: the WebView renderer's print
// adapter (no renderer runs here, so the adapter can lay out nothing) and the print spooler,
// which keeps each job's name and attributes in ShadowPrintManager.jobs. Named in
// robolectric.properties, so every Robolectric run uses them.
package `in`.eldevel.app

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPrintingWebView : ShadowWebView() {
    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) =
            callback.onLayoutFailed("No WebView renderer here to lay out $documentName")

        override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                             callback: WriteResultCallback) =
            callback.onWriteFailed("No WebView renderer here to write $documentName")
    }
}

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(printJobName to attributes)
        return null
    }

    companion object {
        val jobs = mutableListOf<Pair<String, PrintAttributes?>>()
    }
}
