/*
 * Checks that the data-folder zip names each entry by its path inside the folder and keeps file
 * contents, and that the PDF built from page images has one page per image with the footer text
 * and a page count.
 */
package unnamed

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.openpdf.text.pdf.PdfReader
import org.openpdf.text.pdf.parser.PdfTextExtractor

/** About's data export and the print preview's PDF. */
class PrintAndExportTest {
    @Test
    fun dataFolderZipHoldsEveryFileByItsPathInTheFolder() {
        val folder = Files.createTempDirectory("pcmtd-data")
        folder.resolve("AppSettings.json").writeText("{\"activeAccountName\":\"Ann\"}")
        folder.resolve("Accounts/Ann").createDirectories().resolve("AccountSettings.dat").writeText("secret")
        val target = folder.resolve("export.zip")

        // The zip is written inside the folder being zipped, yet export.zip does not appear among
        // the entries below.
        val names = AppDataZip.zipFolder(folder, target)

        ZipFile(target.toFile()).use { zip ->
            assertEquals(listOf("Accounts/Ann/AccountSettings.dat", "AppSettings.json"), zip.entries().toList().map { it.name })
            // The returned names match the zip's entries, in the same order.
            assertEquals(names, zip.entries().toList().map { it.name })
            assertEquals("secret", zip.getInputStream(zip.getEntry("Accounts/Ann/AccountSettings.dat")).readBytes().decodeToString())
        }
    }

    @Test
    fun pdfHasAPagePerImageWithTheFooter() {
        val pages = List(2) { BufferedImage(400, 560, BufferedImage.TYPE_INT_RGB) }
        // footerText is built by PdfExport when showFooter is true; onError does nothing in this
        // test.
        val export = PdfExport(pages, showFooter = true, onError = {})

        val reader = PdfReader(PrintUtil.renderPdf(pages, export.footerText))

        assertEquals(2, reader.numberOfPages)
        // Reading the second page checks that the footer and a page number other than the first
        // are printed there.
        val text = PdfTextExtractor(reader).getTextFromPage(2)
        assertTrue(export.footerText!!.startsWith("Printed from 100PcMTD at"))
        assertTrue(export.footerText in text && "Page 2 of 2" in text, text)
    }
}
