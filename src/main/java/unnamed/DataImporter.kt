/*
 * Loads MTD data from spreadsheets, delimited text files and Google Sheets links into a
 * DataRepository. loadPairs creates a fresh repository and sends each FilePair to one reader
 * chosen by its source: downloadSheet, parseDelimited, loadWorkbook for ODS files, or loadPair for
 * other workbooks. The downloaded-sheet and loadPair readers go through readWorkbook, and ODS goes
 * straight to loadWorkbookData. loadWorkbookData reads named ranges into dataStore.values and then
 * the rows of sheets whose names start with "MTD_". Row-level problems come back as message
 * strings in the Result, and loadPairs emits them as warnings on events. The dataStore must be
 * assigned by loadPairs before any reader is called.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.PrintStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.apache.poi.EncryptedDocumentException
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Name
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.ss.util.AreaReference
import org.apache.poi.ss.util.CellReference
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.FilePair

/**
 * schemas decides which first-column fields a delimited file may load, settings stores the file
 * pairs, and apiClient encrypts and decrypts their passwords.
 */
@Suppress("SameParameterValue")
class DataImporter(
        private val schemas: SchemaDefinitions,
        private val settings: SettingsStore,
        private val apiClient: HttpConfig
) {
    /**
     * These helpers hold no instance state, and parseDelimited calls splitCsvLine from here.
     */
    companion object ImportUtils {
        /**
         * Returns the index of the first header whose first seven characters match "quarter" under
         * namesEquivalent and whose digits equal targetQuarter. This only happens when field is
         * equivalent to cumulativePeriodEnding; otherwise the result is null.
         */
        fun findPeriodIndex(
            field: String,
            headerKeys: List<DataCell?>,
            targetQuarter: Int
        ): Int? {
            if (field.namesEquivalent("cumulativePeriodEnding")) {
                headerKeys.forEachIndexed { idx, cell ->
                    val str = cell?.toString()?.take(7)
                    if (str?.namesEquivalent("quarter") == true) {
                        // Digits are taken from the whole cell text and joined, so "Quarter 3"
                        // gives 3 but "Quarter 1 (2)" gives 12.
                        val qNum = cell.toString().filter { it.isDigit() }.toIntOrNull()
                        if (qNum != null && targetQuarter == qNum) {
                            return idx
                        }
                    }
                }
            }
            return null
        }

        /**
         * Both returned DateCells reuse fileEndDate's cell reference and path, so later errors
         * point back to that source cell. The first holds period and the second holds the chosen
         * date.
         */
        fun buildKeyPair(
            period: String,
            endDate: String,
            partialQuarter: Boolean,
            fileEndDate: DataCell
        ): Pair<DateCell, DateCell> {
            val periodEndDate =
                DateCell(
                    period,
                    fileEndDate.cellReference,
                    fileEndDate.path
                )
            // If endDate is at least 10 days away by daysUntil and the quarter is not partial,
            // today's date is used; otherwise endDate is kept.
            val validEndDate =
                if (DateFormatter.daysUntil(endDate) >= 10 && !partialQuarter) {
                    DateFormatter.currentDate()
                } else {
                    endDate
                }
            val periodStartDate =
                DateCell(
                    validEndDate,
                    fileEndDate.cellReference,
                    fileEndDate.path
                )
            return Pair(periodEndDate, periodStartDate)
        }

        /**
         * Splits one line on sep, keeping separators that sit inside double quotes and trimming
         * each token. For example, a,"b,""c""",d gives a, then b,"c", then d. An unclosed quote
         * takes the rest of the line into the last token.
         */
        fun splitCsvLine(
            line: String,
            sep: Char
        ): List<String> {
            val tokens = mutableListOf<String>()
            val sb = StringBuilder()
            var inQuotes = false
            var ix = 0
            while (ix < line.length) {
                val c = line[ix]
                when {
                    inQuotes -> when {
                        // A doubled quote inside a quoted section stands for one literal quote, so
                        // the second quote is skipped here and again at the loop end.
                        c == '"' && ix + 1 < line.length && line[ix + 1] == '"' -> {
                            sb.append('"')
                            ix++
                        }
                        c == '"' -> inQuotes = false
                        else -> sb.append(c)
                    }
                    // A quote outside a quoted section opens one even in mid-token, and the quote
                    // character itself is not kept.
                    c == '"' -> inQuotes = true
                    c == sep -> {
                        tokens.add(sb.toString().trim())
                        sb.clear()
                    }
                    else -> sb.append(c)
                }
                ix++
            }
            // The final token is always added, so an empty line gives one empty token and a line
            // with no separator gives one token.
            tokens.add(sb.toString().trim())
            return tokens
        }
    }

    /**
     * Set to the path of a file that failed as an encrypted document. addFile and removeFile reset
     * it to an empty string.
     */
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    /**
     * Maps a Google Sheets link to its downloaded title. Entries build up across loads, and
     * loadPairs reads them when naming a sheet in messages.
     */
    private val _sources = MutableStateFlow<Map<String, String>>(emptyMap())
    val sources: StateFlow<Map<String, String>> = _sources.asStateFlow()

    /**
     * Has no replay, so messages emitted before a collector subscribes are not kept for it.
     */
    private val _events = MutableSharedFlow<AppMessage>()
    val events: SharedFlow<AppMessage> = _events.asSharedFlow()

    /**
     * Assigned only by loadPairs. Any reader or the data getter used before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dataStore: DataRepository

    /**
     * checkLoaded is called again on every read of data.
     */
    val data get() = dataStore.checkLoaded()

    suspend fun loadPairs(
            dataPairs: List<FilePair>,
            nino: String
    ): Result<DataRepository> {
        // Each call starts a new repository, so data from an earlier call is dropped even if every
        // source then fails.
        dataStore = DataRepository(schemas, nino)
        // Each source's failure is handled inside its own fold, so one bad file does not stop the
        // loop. A CancellationException rethrown from the sheet branch ends the loop and becomes
        // this call's failed Result.
        return runCatching {
            for (pair in dataPairs) {
                val dataFile = pair.fileName
                // Links are tested before any file extension, since a URL is not a local file.
                if (GoogleSheets.isSheetLink(dataFile)) {
                    downloadSheet(dataFile).fold(
                            onSuccess = { msgs ->
                                for (msg in msgs) {
                                    AppMessage.emitter.emitWarn(_events, msg)
                                }
                                val title = GoogleSheets.resolveTitle(dataFile, sources.value[dataFile])
                                AppMessage.emitter.emitInfo(
                                        _events,
                                        "Loaded data $title with NINO $nino"
                                )
                            },
                            onFailure = { err ->
                                if (err is CancellationException) {
                                    throw err
                                }
                                AppMessage.emitter.emitWarn(
                                        _events,
                                        "Failed to load data from ${pair.fileName}\n\n${err.message}"
                                )
                            }
                    )
                    continue
                }
                val dataExt = File(dataFile)
                val ext = dataExt.extension.lowercase()
                // The extension is lowercased first, so ".CSV" and ".TSV" are matched too.
                if (ext in listOf("csv", "tsv")) {
                    val delimiter = if (ext == "csv") ',' else '\t'
                    parseDelimited(dataExt, delimiter).fold(
                            onSuccess = { msgs ->
                                for (msg in msgs) {
                                    AppMessage.emitter.emitWarn(_events, msg)
                                }
                                AppMessage.emitter.emitInfo(_events, "Loaded data ${pair.fileName} with NINO $nino")
                            },
                            onFailure = {
                                    err -> Log.i("Failed to load data from ${dataExt.name} : ${err.message} ")
                                    AppMessage.emitter.emitWarn(
                                            _events,
                                            "Failed to load data from ${pair.fileName}\n\n${err.message}"
                                    )
                            }
                    )
                    continue
                }
                // ODS files are opened through ExcelSupport with no password, not through
                // WorkbookFactory.
                if (ExcelSupport.isOdsFile(dataExt)) {
                    loadWorkbook(dataExt).fold(
                            onSuccess = { msgs ->
                                for (msg in msgs) {
                                    AppMessage.emitter.emitWarn(_events, msg)
                                }
                                AppMessage.emitter.emitInfo(_events, "Loaded data ${pair.fileName} with NINO $nino")
                            },
                            onFailure = { err: Throwable ->
                                AppMessage.emitter.emitWarn(
                                        _events,
                                        "Failed to load data from ${pair.fileName}\n\n${err.message}"
                                )
                            }
                    )
                    continue
                }
                // Every remaining file is treated as a workbook and opened with its stored,
                // decrypted password.
                loadPair(pair).fold(
                    onSuccess = { msgs ->
                    for (msg in msgs) {
                        AppMessage.emitter.emitWarn(_events, msg)
                    }
                    AppMessage.emitter.emitInfo(_events, "Loaded data ${pair.fileName} with NINO $nino")
                    },
                onFailure = { err ->
                    if (err is EncryptedDocumentException) {
                        _status.emit(dataFile)
                    } else {
                        AppMessage.emitter.emitWarn(
                            _events,
                            "Failed to load data from ${pair.fileName}\n\n${err.message}"
                        )
                    }
                }
                )
            }
            // The repository is returned even when some sources failed; those failures only show
            // up as warnings.
            dataStore
        }
    }

    /**
     * A line is loaded only when its first token, reduced to lowercase letters and digits, is a
     * field schemas knows. For example, "Box 1" becomes "box1". Cell references imitate a
     * spreadsheet, such as "data.csv!B3".
     */
    fun parseDelimited(
            dataExt: File,
            delimiter: Char
    ) = runCatching {
        var added = 0
        val msgs = mutableListOf<String>()
        dataExt.readLines().forEachIndexed { i, line ->
            try {
                // Trailing delimiters are removed first, so empty columns at the end of a line
                // produce no cells.
                val tokens = splitCsvLine(line.trim().trimEnd(delimiter), delimiter)
                val field = tokens.getOrNull(0)?.filter { it.isLetterOrDigit() }?.lowercase() ?: ""
                if (field.isNotEmpty() && schemas.isKnownField(field)) {
                    val cells = buildList {
                        var ix = 0
                        while (ix < tokens.size) {
                            val token = tokens[ix++]
                            // ix has already been incremented, so the first token gets column 'A'
                            // (1 + 64 = 65), and i + 1 makes the row number start at 1.
                            val cellRef =
                                "${dataExt.name}!${(ix + 64).toChar()}${i + 1}"
                            val dataCell =
                                StringCell(
                                    token,
                                    cellRef,
                                    dataExt.parent
                                )
                            // a cell starting with "!!" ends the row
                            if (dataCell.toString().trim().startsWith("!!")) {
                                break
                            }
                            add(dataCell)
                        }
                    }
                    Log.d("Adding ${cells.size} columns of data from file ${dataExt.name} for row ${i + 1}")
                    // One is subtracted for the field-name column, so only value cells are
                    // counted.
                    added += cells.size - 1
                    // A repository rejection is recorded as a message and the next line is still
                    // processed.
                    dataStore.load(cells).onFailure { err ->
                        msgs.add(
                            "Failed to load data from file ${dataExt.name} for row ${i + 1} : ${err.message}"
                        )
                    }
                }
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                msgs.add(
                    "Failed to parse line ${i + 1}:'$line' in file ${dataExt.name} : ${err.message}"
                )
            }
        }
        // loadAll runs once, after every line of the file has been loaded.
        dataStore.loadAll().onFailure { err ->
            msgs.add("Failed to finalise business data in file ${dataExt.name} : ${err.message}")
        }
        Log.i("Adding $added value cells of data from file ${dataExt.name}")
        msgs
    }

    /**
     * A password that fails to decrypt to a value is replaced by an empty string before the
     * workbook is opened.
     */
    fun loadPair(pair: FilePair) = runCatching {
        val file = File(pair.fileName)
        val password = apiClient.decrypt(pair.encPassword)?: ""

        // An opener is passed instead of a stream, so readWorkbook controls when the file is
        // opened and closed.
        readWorkbook({openStream(file)}, file.absolutePath, password).getOrThrow()
    }


    fun loadWorkbook(file: File) = runCatching {
            // use closes the workbook after its data is read, whether or not reading succeeds.
            ExcelSupport.loadWorkbook(file).use {wb ->
                loadWorkbookData(wb, file.absolutePath).getOrThrow()
            }
    }

    private fun openStream(file: File) =
            FileInputStream(file)


    /**
     * The download and parsing run on the IO dispatcher.
     */
    suspend fun downloadSheet(uri: String): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val sheetRef = GoogleSheets.tryParseRef(uri).getOrThrow()
            val loaded = GoogleSheets.download(sheetRef).getOrThrow()
            Log.i("Downloaded ${loaded.bytes.size} bytes from Google Sheet ${sheetRef.docId} '${loaded.title}'")
            // The title is stored under the original link text, which is the key loadPairs uses
            // when it builds the loaded message.
            loaded.title?.let {
                _sources.update { sourceMap -> sourceMap + (uri to it) }
            }
            // The downloaded bytes are read as a workbook with no password.
            readWorkbook(
                open = { ByteArrayInputStream(loaded.bytes) },
                name = sheetRef.url,
                password = ""
            ).getOrThrow()
        }
    }

    fun addFile(
        file: String,
        password: String
    ) {
        // Clearing status discards any pending encrypted-file path before the pair is saved.
        _status.value = ""
        // Only the encrypted form of the password is passed to settings.
        val encPassword = apiClient.encrypt(password)
        settings.upsertFilePair(
            FilePair(file, encPassword)
        )
    }

    fun removeFile(file: String) {
        _status.value = ""
        settings.removeFilePair(file)
    }


    /**
     * System.err is redirected for the whole process while the workbook is created. Anything other
     * threads write there during that time is captured too.
     */
    private fun readWorkbook(
        open: () -> InputStream,
        name: String,
        password: String
    ): Result<List<String>> = runCatching {
        val errBuf = ByteArrayOutputStream()
        val originalErr = System.err
        System.setErr(PrintStream(errBuf))
        val wb = try {
            // The stream is closed once WorkbookFactory.create returns.
            open().use { stream ->
                WorkbookFactory.create(stream, password)
            }
        } finally {
            // System.err is restored in finally, so it is put back even when create throws.
            System.setErr(originalErr)
        }

        // A workbook can open yet still have logged "Unsupported BOF". In that case it is closed
        // and the load is rejected with guidance.
        if (errBuf.toString().contains("Unsupported BOF")) {
            wb.close()
            throw IllegalArgumentException(
                "File is not a supported Excel workbook format.\n" +
                        "It may contain a VBA macro module or use an unsupported legacy format.\n" +
                        "Please save it as .xlsm or .xlsx workbook and try again."
            )
        }
        // use closes the workbook after both loading passes.
        wb.use { loadWorkbookData(it, name).getOrThrow() }
    }




    /**
     * Named ranges are read before sheet rows, and their messages come first. A hard failure in
     * either pass fails the whole workbook.
     */
    private fun loadWorkbookData(
        wb: Workbook,
        name: String
    ): Result<List<String>> = runCatching {
        val namedMsgs = loadNamedRanges(wb, name).getOrThrow()
        val sheetMsgs = loadSheetRows(wb, name).getOrThrow()
        namedMsgs + sheetMsgs

    }


    private fun loadNamedRanges(wb: Workbook,
                                name: String
    ): Result<List<String>>
    {
        // values are cleared for every workbook read, so after several workbooks only the named
        // ranges of the last one remain.
        dataStore.values.clear()

        return runCatching {
            val msgs = mutableListOf<String>()
            val namedBlocks = mutableMapOf<String, MutableList<Name>>()

            // first pass: group the workbook's names by upper-case name and keep those matching known obligation identifiers
            wb.allNames.forEach { namedBlock ->
                val id = namedBlock.nameName.uppercase()
                // Names that differ only in case or scope fall into the same upper-case group,
                // which lets duplicate definitions be detected.
                namedBlocks.getOrPut(id) { mutableListOf() }.add(namedBlock)
            }
            // Only names that match the VAT box pattern are processed.
            val knownCodeBlocks = namedBlocks.filter { (code) ->
                VatObligationRecord.vatBoxPattern.matches(code)
            }
            // second pass: process these definitions
            for (rangeName in knownCodeBlocks.keys.sorted()) {
                val namedBlock = knownCodeBlocks[rangeName.uppercase()] ?: continue

                when (namedBlock.size) {
                    1 -> {
                        val cellRef = namedBlock[0].refersToFormula
                        // A missing reference, or one turned into #REF! by deleting the target, is
                        // reported and skipped.
                        if (cellRef == null || cellRef.equals("#REF!", ignoreCase = true)) {
                            msgs.add("Range $rangeName is ignored as the reference is invalid")
                            continue
                        }

                        // Only the top-left cell of the referenced area is read.
                        val cellLoc = AreaReference(cellRef,
                            wb.spreadsheetVersion
                        ).firstCell
                        val sheet = wb.getSheet(cellLoc.sheetName)
                        val rowRef = sheet?.getRow(cellLoc.row)
                        // A missing sheet, row or cell skips the name without any message.
                        val rawCell = rowRef?.getCell(cellLoc.col.toInt()) ?: continue
                        // Blank, error and other unsupported cell types also skip the name
                        // silently.
                        val cell = readCell(rawCell, name) ?: continue

                        dataStore.values[rangeName] =
                            if (rangeName.endsWith("VAT_PERIOD_START") || rangeName.endsWith("VAT_PERIOD_END")) {
                                DateCell(cell)
                            } else {
                                cell
                            }
                        // The value is masked in the log.
                        Log.i("Loaded range $rangeName with value ***")
                    }

                    0 -> {

                    }

                    else -> {
                        // A name defined more than once is ignored as a whole instead of picking
                        // one definition.
                        msgs.add("Ignored multiple cell range definition $rangeName in sheet $name")
                    }
                }
            }
            msgs
        }
    }

    private fun loadSheetRows(
        wb: Workbook,
        name: String
    ): Result<List<String>> = runCatching {
        val msgs = mutableListOf<String>()

        for (sheet in wb.sheetIterator().asSequence()) {
            var added = 0
            val sheetEntity = sheet.sheetName.lowercase()
            // The "MTD_" prefix is compared after lowercasing, so it is case-insensitive.
            if (!sheetEntity.startsWith("mtd_")) {
                Log.i("Ignoring sheet ${sheet.sheetName} as it does not start with 'MTD_'")
                continue
            }

            var rowValues = sheet.rowIterator()
            for ((i : Int, row : Row) in rowValues.withIndex()) {
                // A row is used only when its first cell holds literal text; formula text results
                // do not qualify.
                row.getCell(0)?.takeIf { it.cellType == CellType.STRING }
                        ?: continue

                val cells = mutableListOf<DataCell?>()
                // lastCellNum is one past the last cell index, and it is negative for a row with
                // no cells, so this range is then empty.
                for (cellInt in 0 until row.lastCellNum) {
                    // Blank cells become null, so the positions of later columns are kept.
                    val cellRef = row.getCell(cellInt, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)
                    val dataCell = cellRef?.let { readCell(it, name) }
                    // A "!!" marker ends the row, and nulls just before it are removed. For
                    // example, field, 5, blank, blank, !! becomes field, 5. A null cell prints as
                    // "null" and so never matches.
                    if (dataCell.toString().trim().startsWith("!!")) {
                        while(cells.isNotEmpty() && cells.last() == null) {
                            cells.removeAt(cells.lastIndex)
                        }
                        break
                    }
                    cells.add(dataCell)
                }
                // This list is empty only when the first cell is itself a "!!" marker.
                if (cells.isEmpty()) {
                    continue
                }
                Log.d("Adding ${cells.size} columns of data from sheet ${sheet.sheetName} for row ${i + 1}")
                added += cells.size - 1
                dataStore.load(cells).onFailure { err ->
                    msgs.add(
                            "Failed to load data from sheet ${sheet.sheetName} for row ${i + 1} : ${err.message}"
                    )
                }
            }
            // loadAll runs once per MTD sheet, after all of that sheet's rows are loaded.
            dataStore.loadAll().onFailure { err ->
                msgs.add(
                    "Failed to finalise business data from sheet ${sheet.sheetName} : ${err.message}"
                )
            }
            Log.i("Adding $added value cells of data from sheet ${sheet.sheetName}")

        }
        msgs
    }

    /**
     * References include the sheet name, such as "'MTD_Data'!$B$3". Numbers are rounded to 2
     * decimals from the exact binary value: 2.675 is stored as 2.67499… and becomes 2.67.
     * Date-formatted cells are numeric in POI, so they arrive as rounded serial numbers.
     */
    private fun readCell(
        cell: Cell,
        name: String
    ): DataCell?
    {
        val cellRef = CellReference(cell)
        val ref = cellRef.formatAsString(true)

        return when(cell.cellType) {
            CellType.STRING -> StringCell(
                cell.stringCellValue, ref, name)
            CellType.NUMERIC -> NumericCell(
                BigDecimal(cell.numericCellValue).setScale(2, RoundingMode.HALF_UP).toDouble(), ref, name
            )
            CellType.BOOLEAN -> BooleanCell(
                cell.booleanCellValue, ref, name)
            // Formulas are read from their cached results, and cached errors or blanks give null.
            CellType.FORMULA -> {
                when(cell.cachedFormulaResultType) {
                    CellType.STRING -> StringCell(
                        cell.stringCellValue, ref, name
                    )
                    CellType.NUMERIC -> NumericCell(
                        BigDecimal(cell.numericCellValue).setScale(2, RoundingMode.HALF_UP).toDouble(), ref, name
                    )
                    CellType.BOOLEAN -> BooleanCell(
                        cell.booleanCellValue, ref, name
                    )
                    else -> null
                }
            }
            else -> null
        }
    }
}
