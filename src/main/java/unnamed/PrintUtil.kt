package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.core.context.GlobalContext
import org.openpdf.text.Document
import org.openpdf.text.Element
import org.openpdf.text.Font
import org.openpdf.text.Image
import org.openpdf.text.PageSize
import org.openpdf.text.Phrase
import org.openpdf.text.pdf.ColumnText
import org.openpdf.text.pdf.PdfWriter

/**
 * Shared print-to-PDF utility for rendering any Compose composable to a PDF file.
 *
 * Composable-first API:
 * - [renderToImage]: render any print composable to BufferedImage
 * - [paginate]: split composable page into print-sized BufferedImages
 * - [renderPdf]: assemble BufferedImages into a PDF byte array
 * - [submitPrintRequest]: publish a pending print request
 */
class PrintUtil {
    companion object {

        /** Pending print request; null when there is none. */
        private val printRequestFlow = MutableStateFlow<PdfExport?>(null)

        /** Public read-only view of the pending print request. */
        val printRequestState: StateFlow<PdfExport?> = printRequestFlow.asStateFlow()

        /**
         * These are fractions of the A4 width (595 pt), so a 36 pt margin is about 0.06 of any
         * page width.
         */
        val marginRatio = 36f / PageSize.A4.width
        val a4Ratio = PageSize.A4.width / PageSize.A4.height
        val footerFontRatio = 8f / PageSize.A4.width
        val footerOffsetRatio = 16f / PageSize.A4.width
        val borderColor = Color.GRAY
        private val printDensity = Density(2f)

        fun submitPrintRequest(
            images: List<BufferedImage>,
            flushContent: Boolean = true,
            onError: (Throwable) -> Unit = { t ->
                // The controller's collector logs it and the windows show it.
                GlobalContext.getOrNull()?.getOrNull<MtdController>()?.eventsSink
                    ?.tryEmit(AppMessage("Print Error: ${formatError(t)}", AppMessage.Severity.ERROR))
            }
        ) {
            // An empty list publishes nothing and leaves any pending request in place.
            if (images.isEmpty()) return
            printRequestFlow.value = PdfExport(images, flushContent, onError)
        }

        /**
         * Clears the pending print request.
         */
        fun clearPrintRequest() {
            printRequestFlow.value = null
        }

        /**
         * Flattens [source] onto white and blends each pixel toward the per-channel
         * minimum of its 3x3 neighbourhood, which thickens dark strokes.
         */
        fun softenImage(source: BufferedImage, strength: Float = 0.6f): BufferedImage {
            val width = source.width
            val height = source.height
            val result = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val graphics = result.createGraphics()
            graphics.color = java.awt.Color.WHITE
            graphics.fillRect(0, 0, width, height)
            graphics.drawImage(source, 0, 0, null)
            graphics.dispose()

            // With zero or negative strength, only the white-flattened copy is returned.
            if (strength <= 0f) return result

            val input = result.getRGB(0, 0, width, height, null, 0, width)
            val temp = IntArray(input.size)

            // Horizontal pass
            for (y in 0 until height) {
                val row = y * width
                for (x in 0 until width) {
                    // Edge pixels are clamped to the border, so the first and last columns reuse
                    // themselves as a neighbour instead of reading outside the row.
                    val xm = maxOf(x - 1, 0)
                    val xp = minOf(x + 1, width - 1)
                    temp[row + x] = minChannels(minChannels(input[row + xm], input[row + x]), input[row + xp])
                }
            }

            // Vertical pass
            val output = IntArray(input.size)
            for (y in 0 until height) {
                val ym = maxOf(y - 1, 0) * width
                val yp = minOf(y + 1, height - 1) * width
                val row = y * width
                for (x in 0 until width) {
                    val morph = minChannels(minChannels(temp[ym + x], temp[row + x]), temp[yp + x])
                    // The blend is taken against the flattened input, not `temp`, so `strength`
                    // controls how much of the thickened stroke replaces the original.
                    output[row + x] = blendPixel(input[row + x], morph, strength)
                }
            }

            result.setRGB(0, 0, width, height, output, 0, width)
            return result
        }

        private fun minChannels(a: Int, b: Int): Int {
            val ar = (a shr 16) and 0xFF
            val ag = (a shr 8) and 0xFF
            val ab = a and 0xFF
            val br = (b shr 16) and 0xFF
            val bg = (b shr 8) and 0xFF
            val bb = b and 0xFF
            // Alpha bits are dropped, so the packed result holds only RGB; this is enough because
            // the image was already flattened onto opaque white.
            return (minOf(ar, br) shl 16) or (minOf(ag, bg) shl 8) or minOf(ab, bb)
        }

        private fun blendPixel(original: Int, morphed: Int, strength: Float): Int {
            val r = blendChannel(original, morphed, strength, 16)
            val g = blendChannel(original, morphed, strength, 8)
            val b = blendChannel(original, morphed, strength, 0)
            return r or g or b
        }

        private fun blendChannel(original: Int, morphed: Int, strength: Float, shift: Int): Int {
            val o = (original shr shift) and 0xFF
            val m = (morphed shr shift) and 0xFF
            // Moves each channel a fraction `strength` toward the neighbourhood minimum and
            // truncates toward zero; for example o=200, m=50, strength=0.6 gives 200 - 90 = 110.
            val blended = (o + ((m - o) * strength)).toInt()
            return blended shl shift
        }

        /**
         * Assemble a list of [BufferedImage]s into a multi-page PDF byte array.
         *
         * Each image gets its own page, scaled to fit A4 with 0.5" margins.
         * Optional [footerText] renders small gray text centred at the bottom
         * with "Page N of M" in the right corner.
         *
         * @param images list of page images
         * @param footerText optional footer text, null = no footer
         * @param title document metadata title
         * @return PDF file bytes
         */
        fun renderPdf(
            images: List<BufferedImage>,
            footerText: String? = null,
            title: String = "PcMTD"
        ): ByteArray {
            val baos = ByteArrayOutputStream()
            val pageSize = PageSize.A4

            val doc = Document(pageSize, 36f, 36f, 36f, 36f)
            val writer = PdfWriter.getInstance(doc, baos)

            // Footer font: small gray Helvetica
            val footerFont = Font(Font.HELVETICA, 8f, Font.NORMAL, borderColor)

            doc.addTitle(title)
            doc.addCreator("PcMTD")
            doc.open()

            // 72 pt is the 36 pt margin on both sides, matching the Document margins.
            val usableWidth = pageSize.width - 72f
            val usableHeight = pageSize.height - 72f

            for ((pageIndex, image) in images.withIndex()) {
                // OpenPDF's origin is the bottom-left corner, so the top-aligned image's lower
                // edge sits at page height minus the 36 pt top margin minus its scaled height.
                doc.newPage()

                // Transparent pixels are replaced with white when the image is embedded.
                val pdfImage = Image.getInstance(image, Color.WHITE).apply {
                    scaleToFit(usableWidth, usableHeight)
                    // Center horizontally, align to the top margin
                    val xOffset = 36f + (usableWidth - scaledWidth) / 2
                    setAbsolutePosition(xOffset, pageSize.height - 36f - scaledHeight)
                }
                doc.add(pdfImage)

                // Render footer on each page
                if (footerText != null) {
                    // 16 pt above the bottom edge keeps the footer inside the 36 pt bottom margin,
                    // below the image area.
                    val footerY = 16f
                    ColumnText.showTextAligned(
                        writer.directContent,
                        Element.ALIGN_CENTER,
                        Phrase(footerText, footerFont),
                        pageSize.width / 2,
                        footerY,
                        0f
                    )
                    // Page number in right corner
                    ColumnText.showTextAligned(
                        writer.directContent,
                        Element.ALIGN_RIGHT,
                        Phrase(formatPageLabel(pageIndex + 1, images.size), footerFont),
                        pageSize.width - 36f,
                        footerY,
                        0f
                    )
                }
            }

            // Closing the document flushes the remaining PDF output into `baos`; the bytes are
            // incomplete before this call.
            doc.close()
            return baos.toByteArray()
        }

        fun formatPageLabel(page: Int, total: Int): String {
            return "Page $page of $total"
        }

        fun formatError(throwable: Throwable): String {
            val message = throwable.message ?: throwable.javaClass.simpleName
            return "Print failed: $message"
        }

        /**
         * Render a composable into a BufferedImage at the given resolution.
         * Uses an offscreen ImageComposeScene — composable is never attached to a window.
         * Manages scene lifecycle internally (creates and closes).
         *
         * @param height render height in pixels (width is fixed at 2118 px)
         * @param density Compose density for the scene
         * @param content the composable to render
         * @return rendered page as BufferedImage
         */
        fun renderToImage(
            height: Int = 3020,
            density: Density = printDensity,
            content: @Composable () -> Unit
        ): BufferedImage {
            val scene = ImageComposeScene(
                width = 2118,
                height = height,
                density = density,
                content = content
            )
            val picture = scene.render()
            // The picture is converted to an AWT image before the scene is closed, so the returned
            // image does not depend on the scene.
            val image = picture.toComposeImageBitmap().toAwtImage()
            scene.close()
            return image
        }

        /**
         * Paginate a composable page into print-sized [BufferedImage]s.
         *
         * Renders a dry run to measure the header and item heights, then allocates
         * items to pages based on actual pixel dimensions.
         *
         * @param items page body items, in order
         * @param control page margins
         * @param itemSpacing spacing between items
         * @param renderScale scale factor applied to the print density
         * @param showFooter composable rendered at the top of each page with (page, totalPages)
         * @return list of BufferedImages, one per calculated page
         */
        fun paginate(
            items: List<@Composable () -> Unit>,
            control: PrintControl = PrintControl(0.dp),
            itemSpacing: Dp = 16.dp,
            renderScale: Float = 1.33f,
            showFooter: @Composable (page: Int, totalPages: Int) -> Unit = PageTemplates.Footer
        ): List<BufferedImage> {
            if (items.isEmpty()) return emptyList()

            // The default render density is 2 x 1.33 = 2.66, and measurement and final rendering
            // both use it, so the measured heights match the rendered pages.
            val density = Density(printDensity.density * renderScale)

            // Phase 1: Measure — single scene, one layout pass with all items
            var headerHeight = 0
            val itemHeights = IntArray(items.size)
            // The scroll modifier lets the column grow past the 3020 px viewport, so each item
            // reports its natural height instead of being squeezed to fit.
            val measureScene = ImageComposeScene(
                width = 2118,
                height = 3020,
                density = density
            ) {
                PrintPage(
                    printControl = control,
                    spacing = itemSpacing,
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    // The header is measured once with page 1 of 1; pagination assumes it keeps
                    // this height on every page.
                    Box(Modifier.onSizeChanged { headerHeight = it.height }, contentAlignment = Alignment.TopStart) { showFooter(1, 1) }
                    items.forEachIndexed { i, item ->
                        Box(
                            Modifier.onSizeChanged { itemHeights[i] = it.height },
                            contentAlignment = Alignment.TopStart
                        ) {
                            item()
                        }
                    }
                }
            }
            // Rendering runs composition and layout, which fires the onSizeChanged callbacks that
            // fill `headerHeight` and `itemHeights`; the heights are only valid after this call.
            measureScene.render()
            measureScene.close()

            // Phase 2: Page break — group items into pages
            val (spacing, bodyMargin) = with(density) {
                // Spacing and margins are converted at the same density as the measure scene, so
                // all values are in the same pixel units.
                itemSpacing.roundToPx() to (control.topMargin + control.bottomMargin).roundToPx()
            }
            val availablePerPage = 3020 - bodyMargin - headerHeight

            val pageItems = mutableListOf<MutableList<Int>>()
            val pageHeights = mutableListOf<Int>()
            itemHeights.forEachIndexed { i, height ->
                val itemTotal = spacing + height // item + trailing spacing
                // An item taller than `availablePerPage` still gets a page of its own; it is never
                // split.
                if (pageItems.isEmpty() || pageHeights.last() + itemTotal > availablePerPage) {
                    pageItems.add(mutableListOf())
                    pageHeights.add(0)
                }
                pageItems.last().add(i)
                pageHeights[pageHeights.lastIndex] += itemTotal
            }

            // Phase 3: Render each page at exact pixel height
            return pageItems.mapIndexed { pageNum, indices ->
                val pageHeight = max(3020, bodyMargin + headerHeight + pageHeights[pageNum])
                renderToImage(height = pageHeight, density = density) {
                    PrintPage(
                        printControl = control,
                        spacing = itemSpacing
                    ) {
                        // The header is emitted first, so it sits at the top of each page,
                        // followed by that page's items in their original order.
                        showFooter(pageNum + 1, pageItems.size)
                        indices.forEach { idx ->
                            Box(Modifier, contentAlignment = Alignment.TopStart) {
                                items[idx]()
                            }
                        }
                    }
                }
            }
        }

        /**
         * Page layout: provides [printControl] to the content and lays the content
         * out in a column padded by the page margins, items spaced by [spacing].
         */
        @Composable
        private fun PrintPage(
            printControl: PrintControl,
            spacing: Dp,
            modifier: Modifier = Modifier,
            content: @Composable ColumnScope.() -> Unit
        ) {
            // Provides `printControl` to page content through `LocalPrintControl`.
            CompositionLocalProvider(LocalPrintControl provides printControl) {
                Column(
                    modifier = modifier
                        .padding(
                            start = printControl.leftMargin,
                            top = printControl.topMargin,
                            end = printControl.rightMargin,
                            bottom = printControl.bottomMargin
                        ),
                    verticalArrangement = Arrangement.spacedBy(spacing)
                ) {
                    content()
                }
            }
        }
    }
}
