/*
 * Holds page images and an error callback, and derives a timestamped file name and optional footer
 * text from one creation instant.
 */
package unnamed

import java.awt.image.BufferedImage
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class PdfExport(
    val pages: List<BufferedImage>,
    showFooter: Boolean,
    val onError: (Throwable) -> Unit,
) {
    /**
     * Captured once, so the file name and the footer show the same moment.
     */
    private val createdAt = LocalDateTime.now()
    val fileName = "PcMTD-" + createdAt.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".pdf"
    val footerText: String?

    init {
        // Footer text is null when showFooter is false.
        footerText = if (showFooter) {
            createdAt.format(footerFormatter)
        }
        else {
            null
        }
    }

    companion object {
        private val footerFormatter = DateTimeFormatter.ofPattern("'Printed from 100PcMTD at' HH:mm 'on' dd-MMM-yyyy", Locale.UK)
    }
}
