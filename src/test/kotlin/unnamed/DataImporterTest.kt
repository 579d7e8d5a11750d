/*
 * Exercises DataImporter.loadPairs by writing one four-row table into a temp directory as xlsx
 * (plain or password-encrypted), flat ODS, zipped ODS, CSV and TSV. Each file is loaded, and the
 * test checks the VAT rows and the VAT_BOX1 named range in the returned DataRepository. Passwords
 * in a FilePair are crypto.encrypt output or an empty string, and the importer is built with the
 * same HttpConfig. Other tests read the importer's events, status and sources flows. The last test
 * builds a SettingsStore, DataImporter and InvitationService chain and counts reloads caused by
 * editing a watched file.
 */
package unnamed

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.apache.poi.poifs.crypt.EncryptionInfo
import org.apache.poi.poifs.crypt.EncryptionMode
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.FilePair

/**
 * Data sources through DataImporter.loadPairs as the Home tab loads them: each file kind's MTD_ sheet
 * rows and named ranges land in the DataRepository; an encrypted workbook opens with its stored
 * password and reports itself for the password prompt when the password is wrong. The model follows
 * the account's files on disk across reloads.
 */
class DataImporterTest {
    /**
     * Shared by the importer and the tests, so passwords encrypted here are decrypted by the
     * importer with the same key.
     */
    private val crypto = HttpConfig(StandardPBEStringEncryptor().apply { setPassword("test-only") })
    /**
     * One importer serves every load in a test, so status and sources after the last load can be
     * read from it.
     */
    private val importer = DataImporter(SchemaDefinitions, SettingsStore(), crypto)
    private val dir = createTempDirectory("mtd-data").toFile()
    private val nino = "AA123456A"

    /** An MTD_ sheet holding a VAT Returns record, a sheet that is not read, and the named range VAT_BOX1. */
    private val rows = listOf(
        listOf("VAT Returns"),
        listOf("Box1 VAT Due On Sales", 100.0, 250.5),
        listOf("Box4 VAT Reclaimed On Purchases", 20.0, "!!", 99.0),
        listOf("Unknown row", 1.0),
    )

    private fun xlsx(file: File, password: String? = null): File {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet("MTD_Data")
        rows.forEachIndexed { r, values ->
            val row = sheet.createRow(r)
            // Doubles become numeric cells and everything else becomes a string cell, so the "!!"
            // in the Box4 row is a string between two numbers. Every non-Double in rows is a
            // String, which is why the cast holds.
            values.forEachIndexed { c, v -> row.createCell(c).apply { if (v is Double) setCellValue(v) else setCellValue(v as String) } }
        }
        // A second sheet whose name lacks the MTD_ prefix, repeating the Box1 label with no
        // values.
        wb.createSheet("Notes").createRow(0).createCell(0).setCellValue("Box1 VAT Due On Sales")
        // C2 is row index 1, column index 2 of MTD_Data, which holds 250.5, the value assertLoaded
        // expects for VAT_BOX1.
        wb.createName().apply { nameName = "VAT_BOX1"; refersToFormula = "MTD_Data!\$C\$2" }
        if (password == null) return file.also { f -> f.outputStream().use { wb.write(it) } }
        POIFSFileSystem().use { fs ->
            val info = EncryptionInfo(EncryptionMode.agile)
            info.encryptor.confirmPassword(password)
            // Closing the encrypting stream with use finishes the encrypted package inside fs,
            // which must happen before fs is written out below.
            info.encryptor.getDataStream(fs).use { wb.write(it) }
            file.outputStream().use { fs.writeFilesystem(it) }
        }
        return file
    }

    /**
     * The root is "document" for a single-file .fods and "document-content" for content.xml inside
     * a zipped .ods. Doubles become float cells carrying office:value, other values become string
     * cells with a text:p. Each ${'$'} emits a literal dollar sign inside the raw string, giving
     * the ODF address $MTD_Data.$C$2, the same cell as the xlsx name.
     */
    private fun odsContent(root: String): String {
        fun cell(v: Any) = if (v is Double) "<table:table-cell office:value-type=\"float\" office:value=\"$v\"/>"
            else "<table:table-cell office:value-type=\"string\"><text:p>$v</text:p></table:table-cell>"
        val body = rows.joinToString("") { r -> "<table:table-row>${r.joinToString("") { cell(it) }}</table:table-row>" }
        return """<?xml version="1.0" encoding="UTF-8"?>
            <office:$root xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
              xmlns:table="urn:oasis:names:tc:opendocument:xmlns:table:1.0"
              xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0"><office:body><office:spreadsheet>
            <table:table table:name="MTD_Data">$body</table:table>
            <table:named-expressions><table:named-range table:name="VAT_BOX1" table:cell-range-address="${'$'}MTD_Data.${'$'}C${'$'}2"/></table:named-expressions>
            </office:spreadsheet></office:body></office:$root>"""
    }

    /**
     * Doubles are written with toString (100.0 becomes "100.0") and strings are quoted, one row
     * per line. These formats carry no named ranges.
     */
    private fun delimited(file: File, sep: String) = file.also { f ->
        f.writeText(rows.joinToString("\n") { r -> r.joinToString(sep) { if (it is Double) it.toString() else "\"$it\"" } })
    }

    /**
     * getOrThrow turns a failed Result into a test failure rather than an empty repository.
     */
    private fun load(vararg pairs: FilePair) = runBlocking { importer.loadPairs(pairs.toList(), nino).getOrThrow() }

    /**
     * Finds the row by its key: the assertions use labels lowercased with spaces removed, so "Box1
     * VAT Due On Sales" becomes "box1vatdueonsales". drop(1) removes the label cell, and commas
     * are stripped so a grouped number such as "1,000.0" still parses.
     */
    private fun DataRepository.vatRow(key: String): List<Double> =
        findData(ReturnSection.VAT_RETURNS).getOrThrow().first { it.first == key }.second.drop(1)
            .map { it.toString().replace(",", "").toDouble() }

    private fun assertLoaded(repo: DataRepository, namedRange: Boolean = true) {
        // Both numeric columns of the Box1 row survive.
        assertEquals(listOf(100.0, 250.5), repo.vatRow("box1vatdueonsales"))
        assertEquals(listOf(20.0), repo.vatRow("box4vatreclaimedonpurchases"), "a !! cell ends the row")
        // Skipped for CSV and TSV, which cannot hold a named range.
        if (namedRange) assertEquals(250.5, repo.values["VAT_BOX1"]?.toDouble())
    }

    @Test
    fun `each file kind loads its rows and named ranges into the repository`() {
        // This unencrypted xlsx still gets an encrypted empty password, while the other formats
        // pass a bare empty string.
        assertLoaded(load(FilePair(xlsx(File(dir, "data.xlsx")).path, crypto.encrypt(""))))
        assertLoaded(load(FilePair(File(dir, "data.fods").apply { writeText(odsContent("document")) }.path, "")))
        val ods = File(dir, "data.ods")
        // The mimetype entry goes first and content.xml second, as ODF packages place them.
        ZipOutputStream(ods.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("mimetype")); zip.write("application/vnd.oasis.opendocument.spreadsheet".toByteArray())
            zip.putNextEntry(ZipEntry("content.xml")); zip.write(odsContent("document-content").toByteArray())
        }
        assertLoaded(load(FilePair(ods.path, "")))
        assertLoaded(load(FilePair(delimited(File(dir, "data.csv"), ",").path, "")), namedRange = false)
        assertLoaded(load(FilePair(delimited(File(dir, "data.tsv"), "\t").path, "")), namedRange = false)
    }

    @Test
    fun `a broken named range is skipped and an unreadable csv is reported`() = runBlocking {
        val file = xlsx(File(dir, "broken.xlsx"))
        val wb = XSSFWorkbook(file.inputStream())
        // A name pointing at #REF! cannot resolve, yet the load below must still succeed with the
        // other data.
        wb.createName().apply { nameName = "VAT_BOX2"; refersToFormula = "#REF!" }
        file.outputStream().use { wb.write(it) }
        assertLoaded(load(FilePair(file.path, crypto.encrypt(""))))

        val seen = mutableListOf<String>()
        // UNDISPATCHED starts collecting at once, so the collector is subscribed before loadPairs
        // emits its failure event.
        val watch = launch(start = CoroutineStart.UNDISPATCHED) { importer.events.collect { seen += it.message } }
        // The returned Result is ignored, because the failure is checked through the events flow.
        importer.loadPairs(listOf(FilePair(File(dir, "missing.csv").path, "")), nino)
        // Lets the collector handle the emitted event before it is cancelled.
        yield()
        watch.cancel()
        assertTrue(seen.any { it.startsWith("Failed to load data") }, seen.toString())
    }

    @Test
    fun `an encrypted workbook opens with its stored password and asks again when it is wrong`() {
        val file = xlsx(File(dir, "locked.xlsx"), password = "s3cret")
        assertLoaded(load(FilePair(file.path, crypto.encrypt("s3cret"))))
        // An empty status after a good load means no file awaits a password.
        assertEquals("", importer.status.value)

        // A wrong password still returns a repository rather than throwing, but checkLoaded on it
        // fails.
        val repo = load(FilePair(file.path, crypto.encrypt("wrong")))
        assertEquals(file.path, importer.status.value, "the file is named for the password prompt")
        assertTrue(repo.checkLoaded().isFailure)
    }

    @Test
    fun `a Google Sheet link loads the export from the stand-in with its title`() {
        // The Sheets export base is set as a JVM-wide system property and remains set after this
        // test.
        val bridge = serverSetting("mtd.hmrcBridge", "http://127.0.0.1:8123")
        System.setProperty("mtd.googleSheets", "$bridge/spreadsheets/d")
        // The export is read from STUB_SHEETS_DIR, or from stub-sheets under the JVM temp
        // directory, as "<docId>.xlsx".
        val sheetsDir = File(System.getenv("STUB_SHEETS_DIR") ?: File(System.getProperty("java.io.tmpdir"), "stub-sheets").path)
        // nanoTime keeps the document id distinct between runs, so leftover files cannot be picked
        // up.
        val docId = "test-${System.nanoTime()}"
        xlsx(File(sheetsDir.apply { mkdirs() }, "$docId.xlsx"))
        val link = "https://docs.google.com/spreadsheets/d/$docId/edit#gid=0"
        try {
            assertLoaded(load(FilePair(link, "")))
            // sources maps the link to the sheet's title, which here is expected to equal docId.
            assertEquals(docId, importer.sources.value[link])
        } finally {
            File(sheetsDir, "$docId.xlsx").delete()
        }
    }

    @Test
    fun `one save of a watched file is one reload, and a removed file is not watched`() = runBlocking {
        // Set before SettingsStore is built, so the settings saved below start from an empty
        // directory.
        System.setProperty("user.home", createTempDirectory("home").toString())
        val store = SettingsStore().apply { loadUser("watcher", "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY") }
        val file = delimited(File(dir, "watched.csv"), ",")
        store.saveAccount(AccountSettings(name = "Watcher", nino = nino, dataSourcePairs = listOf(FilePair(file.path, ""))))
        store.selectAccount("Watcher")
        // SupervisorJob keeps one failing child from cancelling the others, and
        // Dispatchers.Default runs the watcher off the runBlocking thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val hmrc = HmrcApi(serverSetting("mtd.hmrcBridge", "http://127.0.0.1:8123"), "mtd", "ItsaBridge", 0)
        val dataImporter = DataImporter(SchemaDefinitions, store, crypto)
        val model = InvitationService(MtdController(store, hmrc, crypto, scope), store, dataImporter)
        // UNLIMITED capacity means send never suspends the event collector.
        val loads = Channel<Unit>(Channel.UNLIMITED)
        scope.launch { dataImporter.events.collect { if (it.message.startsWith("Loaded data")) loads.send(Unit) } }
        /** Saves the file in three writes, as an editor writes a workbook in parts; the loads of the files that follow. */
        suspend fun save(n: Int): Int {
            // The pause lets any reload from the previous step finish, and the loop below drains
            // its signals so only this save's loads are counted.
            delay(1000)
            while (loads.tryReceive().isSuccess) Unit
            file.writeText("VAT Returns\n")
            delay(400)
            file.appendText("Box1 VAT Due On Sales,")
            delay(400)
            file.appendText("$n\n")
            // Three seconds after the last write allows the reload to happen. Three writes 400 ms
            // apart must produce exactly one load.
            delay(3000)
            return generateSequence { loads.tryReceive().getOrNull() }.count()
        }
        try {
            // Waits up to ten seconds for the model to start watching the account's file before
            // saving.
            withTimeout(10_000) { while (file.path !in model.watchedFiles) delay(100) }
            for (n in 1..3) assertEquals(1, save(n), "save $n is seen once, once written")
            // With the data source list emptied, the fourth save must cause no reload.
            store.updateFilePairs(emptyList())
            assertEquals(0, save(4), "a file taken off the list is no longer watched")
        } finally {
            // Both scopes are cancelled so the watcher and collector do not outlive the test.
            scope.cancel()
            model.scope.cancel()
        }
    }
}
