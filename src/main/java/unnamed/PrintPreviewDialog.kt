/*
 * Shows a print preview dialog whenever PrintUtil holds a pending PdfExport, turns its page images
 * into on-screen bitmaps and PDF bytes, then lets the user open or save that PDF. PrintPreviewHost
 * watches the request state, and PrintPreviewDialog renders inside an effect keyed on the model.
 * Its open and save buttons stay disabled until pdfBytes is set. Closing the dialog clears the
 * request, which removes the dialog again. savePdf and openPdf run in the dialog's coroutine
 * scope, and their failures go to model.onError.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.openFileSaver
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.norviria.common.log.Log

@Composable
fun PrintPreviewHost() {
    // A null value means no print request is pending, so nothing is composed.
    val pdf by PrintUtil.printRequestState.collectAsState()
    // onDismiss clears the request, the collected state turns null, and the dialog leaves
    // composition.
    pdf?.let { p ->
        PrintPreviewDialog(model = p, onDismiss = { PrintUtil.clearPrintRequest() })
    }
}

@Composable
private fun PrintPreviewDialog(model: PdfExport, onDismiss: () -> Unit) {
    // Keyed on model, so a new request starts again from an empty page list and shows no pages
    // from the previous request.
    var pageBitmaps by remember(model) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Null also means rendering is still in progress; it drives the spinner and the enabled state
    // of the open and save buttons.
    var pdfBytes by remember(model) { mutableStateOf<ByteArray?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered with no key, so it is computed once per composition and later changes to
    // borderColor are not seen here.
    val textColor = remember { Color(PrintUtil.borderColor.rgb) }

    // Render bitmaps off the main thread, then put them into state on the UI thread
    LaunchedEffect(model) {
        // runCatching also catches the CancellationException thrown when the effect is cancelled
        // by a model change or by leaving composition, which is why onFailure rethrows it.
        runCatching {
            withContext(Dispatchers.IO) {
                // Soften images before rendering
                val softenedImages = model.pages.map { img ->
                    PrintUtil.softenImage(img)
                }

                // Build Compose ImageBitmaps
                val bitmaps = softenedImages.map { it.toComposeImageBitmap() }

                // Render PDF bytes off the main thread
                val bytes = PrintUtil.renderPdf(
                    images     = softenedImages,
                    footerText = model.footerText
                )

                // The bitmaps and bytes are returned together so both state values are set in one
                // success branch, after all rendering has finished.
                Pair(bitmaps, bytes)
            }
        }
            .onSuccess { (bmps, bytes) ->
                pageBitmaps = bmps
                pdfBytes    = bytes
            }
            .onFailure {
                // Rethrowing keeps a normal cancellation from being reported as an error and from
                // closing the dialog.
                if (it is CancellationException) throw it
                // A rendering failure is reported and the dialog is closed, so the spinner never
                // stays up after a failure.
                model.onError(it)
                onDismiss()
            }
    }

    showAppDialog(
        title = "Print Preview",
        width = 900.dp,
        height = 1100.dp,
        onDismiss = onDismiss,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner shows only while bytes are missing; once rendering succeeds it
                // disappears and the buttons become enabled.
                if (pdfBytes == null) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }

                // The bytes are read before launch, so the coroutine uses the value present at the
                // time of the click.
                dialogButton(
                    text = "Open in PDF Viewer to Print",
                    enabled = pdfBytes != null,
                    onClick = {
                        val bytes = pdfBytes ?: return@dialogButton
                        scope.launch {
                            // Failures from opening are reported, but the dialog stays open so the
                            // user can still choose Save PDF.
                            runCatching { openPdf(bytes, model.fileName) }.onFailure { model.onError(it) }
                        }
                    }
                )
                dialogButton(
                    text   = "Save PDF…",
                    enabled = pdfBytes != null,
                    onClick = {
                        val bytes = pdfBytes ?: return@dialogButton
                        scope.launch {
                            // Cancelling the save picker is not a failure; savePdf just returns
                            // and nothing is reported.
                            runCatching { savePdf(bytes, model.fileName) }.onFailure { model.onError(it) }
                        }
                    }
                )
                dialogButton("Close", onClick = onDismiss)
            }
        },
        content = {
            Text(
                text = "${model.pages.size} page${if (model.pages.size == 1) "" else "s"}",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                val listState = rememberLazyListState()

                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Stays empty until rendering finishes, while the page count above uses
                    // model.pages.size and so appears at once.
                    itemsIndexed(pageBitmaps) { index, bmp ->
                        BoxWithConstraints(
                            modifier = Modifier
                                .widthIn(max = 800.dp)
                                .fillMaxWidth()
                                .aspectRatio(PrintUtil.a4Ratio)
                                .shadow(4.dp)
                                .background(Color.White)
                        ) {
                            // 1) Page content first
                            androidx.compose.foundation.Image(
                                bitmap = bmp,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(maxWidth * PrintUtil.marginRatio),
                                alignment = Alignment.TopCenter,
                                contentScale = ContentScale.Fit
                            )

                            // 2) Footer LAST (drawn above the image)
                            model.footerText?.let { footer ->
                                // compute font size in SP
                                val fontSp = with(LocalDensity.current) {
                                    (maxWidth * PrintUtil.footerFontRatio).toSp()
                                }

                                // Font size and baseline offset are fractions of maxWidth, so the
                                // footer scales with the preview page. For example, an 800 dp wide
                                // page with ratio r gets a font of 800·r dp, converted to sp.
                                Text(
                                    text = footer,
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .paddingFromBaseline(
                                            bottom = maxWidth * PrintUtil.footerOffsetRatio
                                        ),
                                    color = textColor,
                                    fontSize = fontSp
                                )

                                // The label takes a 1-based page number, so the third of five
                                // pages passes (3, 5). It is drawn only when footerText is
                                // present.
                                Text(
                                    text = PrintUtil.formatPageLabel(
                                        index + 1,
                                        pageBitmaps.size
                                    ),
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(
                                            end = maxWidth * PrintUtil.marginRatio // small right margin
                                        )
                                        .paddingFromBaseline(
                                            bottom = maxWidth * PrintUtil.footerOffsetRatio
                                        ),
                                    color = textColor,
                                    fontSize = fontSp
                                )
                            }
                        }
                    }
                }

                // Shares listState with the LazyColumn so the thumb follows its scrolling; the
                // column's 12 dp end padding leaves room for it.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState = listState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    )
}

private suspend fun savePdf(bytes: ByteArray, suggestedName: String) {
    // Only an exact ".pdf" suffix is removed, so "report.pdf" becomes "report" while "report.PDF"
    // is kept as is; the saver then adds the pdf extension.
    val base = suggestedName.removeSuffix(".pdf")
    // Null when the user cancels the picker, in which case nothing is written or logged.
    val file = FileKit.openFileSaver(
        suggestedName = base,        // base (no extension)
        extension = "pdf"
    ) ?: return
    // The write runs on the IO dispatcher; a write error propagates to the caller's runCatching.
    withContext(Dispatchers.IO) { file.file.writeBytes(bytes) }
    Log.i("Saved print PDF to ${file.file.absolutePath}")
}

private suspend fun openPdf(bytes: ByteArray, suggestedName: String) =
    withContext(Dispatchers.IO) {
        // The temp file is named directly after suggestedName, so a later preview with the same
        // name overwrites it. deleteOnExit keeps the file until the JVM exits, so the external
        // viewer can still read it.
        val tmp = File(System.getProperty("java.io.tmpdir"), suggestedName).apply {
            writeBytes(bytes)
            deleteOnExit()
        }
        // On Unix-like systems xdg-open is started without waiting, so only a failure to start the
        // process is seen here.
        if (AgentPaths.isUnixLike()) {
            ProcessBuilder("xdg-open", tmp.absolutePath).start()
        } else if (java.awt.Desktop.isDesktopSupported() &&
            java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
            java.awt.Desktop.getDesktop().open(tmp)
        } else {
            // error throws IllegalStateException, which the caller's runCatching passes to
            // model.onError.
            error("Opening files is not supported on this system, please use Save PDF instead")
        }
    }
