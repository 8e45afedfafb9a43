// Stand-in for the native side of android.graphics.pdf.PdfDocument, which Robolectric lacks: the
// real PdfDocument code runs on top of it, and writeTo hands the finished pages (their count and
// sizes) to Apache PDFBox. What is drawn on a page is the renderer's work and is not rebuilt, so
// the pages come out blank. Named in robolectric.properties, so every Robolectric run uses it.
package `in`.eldevel.app

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var document: PdfDocument

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) {}

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            document.pages.forEach { pdf.addPage(PDPage(PDRectangle(it.pageWidth.toFloat(), it.pageHeight.toFloat()))) }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun nativeClose(nativeDocument: Long) {}

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(nativeDocument: Long, pageWidth: Int, pageHeight: Int,
                                      contentLeft: Int, contentTop: Int, contentRight: Int, contentBottom: Int): Long =
            // The page's canvas is a plain Robolectric canvas with no bitmap.
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}
