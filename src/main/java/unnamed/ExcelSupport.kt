package unnamed

import java.io.File
import java.io.InputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.zip.ZipException
import java.util.zip.ZipFile
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants.CDATA
import javax.xml.stream.XMLStreamConstants.CHARACTERS
import javax.xml.stream.XMLStreamConstants.END_ELEMENT
import javax.xml.stream.XMLStreamConstants.START_ELEMENT
import javax.xml.stream.XMLStreamReader
import org.apache.poi.ss.SpreadsheetVersion
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.util.CellReference
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import uk.co.norviria.common.log.Log

/**
 * Loads OpenDocument (.ods / .fods) spreadsheets as an Apache POI [Workbook].
 *
 * OpenDocument spreadsheets are converted to an in-memory [XSSFWorkbook] by streaming the
 * content.xml part of the .ods zip package, or the single-document .fods format. The STAX
 * parser has DTD support and external entities disabled.
 */
object ExcelSupport {

    /** The largest number of rows a loaded sheet may contain, the Excel 2007+ limit. */
    private val maxRows: Int = SpreadsheetVersion.EXCEL2007.maxRows

    /** The largest number of columns a loaded sheet may contain, the Excel 2007+ limit. */
    private val maxColumns: Int = SpreadsheetVersion.EXCEL2007.maxColumns

    /** Accepts a single cell reference, optionally absolute, ie C5, $C$5, C$5, $c5, etc */
    private val cellReferenceRegex = Regex("""^\$?([A-Za-z]{1,3})\$?(\d+)$""")
    /** Unwraps a plain formula name, ie converts "[BoqRange]" or "of:=[BoqRange]" into BoqRange. */
    private val formulaRegex = Regex("""^(?:of:)?=?\s*\[([^]]+)]\s*$""")

    /**
     * Case-insensitive, so "Book.ODS" matches.
     */
    fun isOdsFile(file: File): Boolean = file.extension.lowercase() in listOf("ods", "fods")

    /**
     * Loads the given OpenDocument file as an [XSSFWorkbook]. The caller takes responsibility
     * for closing the returned workbook.
     */
    fun loadWorkbook(file: File): Workbook =
        if (file.extension.equals("fods", true))
            /**
             * A .fods file is a single XML document, not a zip package, so it is parsed directly.
             */
            file.inputStream().buffered().use { parseWorkbook(it) }
        else (try {
            ZipFile(file)
        } catch (e: ZipException) {
            // Rethrown as IllegalArgumentException, the same type as the other invalid-file errors
            // here.
            throw IllegalArgumentException("File is not a valid OpenDocument spreadsheet (.ods)", e)
        }).use { zip ->
            // Encrypted OpenDocument packages are not supported.
            val encrypted = zip.getEntry("META-INF/manifest.xml")
                ?.let { zip.getInputStream(it).use { s -> s.readBytes().toString(Charsets.UTF_8) }
                    .contains("encryption-data") } == true
            // Detected by a plain text search of the manifest for encryption-data elements.
            if (encrypted) throw IllegalArgumentException(
                "Password protected OpenDocument spreadsheets are not supported.\n" +
                "Please save the file without a password, or as a password protected .xlsx workbook."
            )
            val content = zip.getEntry("content.xml")
                ?: throw IllegalArgumentException("File is not a valid OpenDocument spreadsheet (no content.xml)")
            zip.getInputStream(content).buffered().use { parseWorkbook(it) }
        }

    private fun parseWorkbook(stream: InputStream): Workbook {
        val factory = XMLInputFactory.newInstance().apply {
            // With DTDs and external entities off, a DOCTYPE in the content cannot pull in other
            // files or expand declared entities.
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
            // Needed because elements are matched by namespaceURI, not by prefix.
            setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true)
            // Coalescing delivers adjacent text and CDATA as a single event, so readTextContent
            // sees whole runs of text.
            setProperty(XMLInputFactory.IS_COALESCING, true)
        }
        val reader = factory.createXMLStreamReader(stream)
        try {
            return OdsContentParser(reader).parse()
        } finally {
            // XMLStreamReader.close does not close the underlying stream; the caller's use block
            // does.
            reader.close()
        }
    }

    /** The values an ODS cell can contain. */
    private sealed class CellValue {
        data class NumValue(val value: Double) : CellValue() {
            override fun toString() = "Num(value=$value)"
        }
        data class StrValue(val value: String) : CellValue() {
            override fun toString() = "Str(value=$value)"
        }
        data class BoolValue(val value: Boolean) : CellValue() {
            override fun toString() = "Bool(value=$value)"
        }
    }

    /**
     * A named range defined in the ODS content. The address is either a range in the
     * form "Sheet1.$A$2:.$C$10" or the reference inside a plain formula name like "[BoqRange]".
     * A name defined inside a table is scoped to that table's sheet ([localSheet]).
     */
    private class NamedRange(val name: String, val address: String, val baseAddress: String?, val localSheet: String?)

    /**
     * Parses the ODS content.xml stream directly into a POI [XSSFWorkbook], streaming it row by row.
     * Rows are written once the end of the row has been read.
     * Named ranges are defined once all the sheets are discovered.
     **/
    private class OdsContentParser(private val reader: XMLStreamReader) {
        private val TABLE_NS = "urn:oasis:names:tc:opendocument:xmlns:table:1.0"
        private val OFFICE_NS = "urn:oasis:names:tc:opendocument:xmlns:office:1.0"
        private val TEXT_NS = "urn:oasis:names:tc:opendocument:xmlns:text:1.0"
        private val CALC_NS = "urn:org:documentfoundation:names:experimental:calc:xmlns:calcext:1.0"
        private val DRAW_NS = "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0"

        private val workbook = XSSFWorkbook()
        // ODS sheet names are not guaranteed to be valid Excel sheet names ("20/12/2025"), so this
        // maps each ODS name to the safe name the sheet was created with.
        private val sheetNames = mutableMapOf<String, String>()
        private val namedRanges = mutableListOf<NamedRange>()

        private var currentTable: String? = null
        private var currentSheet: Sheet? = null
        private var rowIndex = 0
        private var rowRepeat = 1
        private var colIndex = 0
        private val pendingCells = mutableListOf<Pair<Int, CellValue>>()

        // Sanity limit on the number of cells written to the workbook
        private var cellCount = 0

        fun parse(): Workbook {
            try {
                while (reader.hasNext())
                    when (reader.next()) {
                        START_ELEMENT -> handleStartElement()
                        END_ELEMENT -> handleEndElement()
                    }

                // Once all the sheets are created, the named ranges can be defined
                namedRanges.forEach { defineName(it) }
                return workbook
            } catch (e: Exception) {
                // The partly built workbook is closed before rethrowing, since the caller can only
                // close a workbook that was returned.
                workbook.close()
                throw e
            }
        }

        private fun getAttribute(ns: String, name: String): String? = reader.getAttributeValue(ns, name)
        /**
         * A missing, non-numeric, zero or negative count reads as 1: "0" and "abc" both give 1.
         */
        private fun getAttributeInt(ns: String, name: String): Int =
            (getAttribute(ns, name)?.toIntOrNull() ?: 1).coerceAtLeast(1)

        private fun handleStartElement() {
            // Only elements of the table namespace are handled here
            if (reader.namespaceURI != TABLE_NS) return
            when (reader.localName) {
                "table" -> {
                    // An unnamed table is named after its position, eg the third sheet becomes
                    // Sheet3; addSheet resolves any clash.
                    val name = getAttribute(TABLE_NS, "name") ?: "Sheet${workbook.numberOfSheets + 1}"
                    addSheet(name)
                }
                "table-row" -> {
                    // Reset per row; a row without the attribute counts once.
                    rowRepeat = getAttributeInt(TABLE_NS, "number-rows-repeated")
                    colIndex = 0
                    pendingCells.clear()
                }
                "table-cell" -> readCell()
                "covered-table-cell" -> {
                    // A cell spanned by a merged cell, skipping columns.
                    colIndex += getAttributeInt(TABLE_NS, "number-columns-repeated")
                    skipElement()
                }
                // Ranges defined inside a table are scoped to the current table.
                "named-range" -> {
                    val name = getAttribute(TABLE_NS, "name")
                    if (name != null)
                        getAttribute(TABLE_NS, "cell-range-address")?.let {
                            namedRanges.add(NamedRange(name, it, getAttribute(TABLE_NS, "base-cell-address"), currentTable))
                        }
                }
                // Only named expressions that are a plain bracketed reference are kept.
                "named-expression" -> {
                    val name = getAttribute(TABLE_NS, "name")
                    if (name != null) {
                        val expression = getAttribute(TABLE_NS, "expression")
                            ?.let { formulaRegex.find(it.trim()) }
                        if (expression != null)
                            namedRanges.add(NamedRange(name, expression.groupValues[1],
                                getAttribute(TABLE_NS, "base-cell-address"), currentTable))
                    }
                }
            }
        }

        private fun handleEndElement() {
            // Only elements of the table namespace are handled here
            if (reader.namespaceURI != TABLE_NS) return
            when (reader.localName) {
                "table-row" -> flushRow()
                "table" -> {
                    // Names declared after the last table get a null localSheet and become
                    // workbook-wide.
                    currentSheet = null
                    currentTable = null
                }
            }
        }

        private fun addSheet(name: String) {
            var safe = WorkbookUtil.createSafeSheetName(name)
            var i = 2
            // take(26) leaves room for "_" and up to four digits within the 31-character sheet
            // name limit: two ODS sheets "Data" become "Data" and "Data_2".
            while (workbook.getSheet(safe) != null) safe = WorkbookUtil.createSafeSheetName("${name.take(26)}_${i++}")
            // A later sheet with the same ODS name replaces the earlier entry, so names resolve to
            // the later sheet.
            sheetNames[name] = safe
            currentTable = name
            currentSheet = workbook.createSheet(safe)
            rowIndex = 0
        }

        private fun flushRow() {
            val sheet = currentSheet
            if (sheet != null && pendingCells.isNotEmpty()) {
                // Every column from 0 to the last filled one gets a cell, blank where nothing was
                // read, and all of them count toward the limit: values in columns 0 and 5 count as
                // 6 cells per row.
                val lastColumn = pendingCells.maxOf { it.first }
                // If a column appears twice, toMap keeps the later value.
                val cells = pendingCells.toMap()
                repeat(rowRepeat) { r ->
                    val row = rowIndex + r
                    if (row < maxRows) {
                        val excelRow = sheet.createRow(row)
                        for (c in 0..lastColumn) {
                            val cell = excelRow.createCell(c)
                            when (val value = cells[c]) {
                                // Excel text cells are capped at 32767 chars.
                                is CellValue.StrValue -> cell.setCellValue(value.value.take(32767))
                                is CellValue.NumValue -> cell.setCellValue(value.value)
                                is CellValue.BoolValue -> cell.setCellValue(value.value)
                                null -> Unit
                            }
                        }
                        // Each repetition is counted, so a 10-column row repeated 300000 times
                        // (3000000 cells) fails; rows at or past maxRows are neither written nor
                        // counted.
                        cellCount += (lastColumn + 1)
                        if (cellCount > 2_000_000)
                            throw IllegalArgumentException("Spreadsheet is too large to load (more than 2000000 cells)")
                    }
                }
            }
            // Advances even when the row was empty or there is no sheet, so later rows keep their
            // ODS positions; a long repeated run of empty rows writes nothing.
            rowIndex += rowRepeat
            pendingCells.clear()
        }

        private fun readCell() {
            val colRepeat = getAttributeInt(TABLE_NS, "number-columns-repeated")
            val valueType = getAttribute(OFFICE_NS, "value-type")
            // A calcext error cell is dropped even when it also has an office value type.
            val isError = getAttribute(CALC_NS, "value-type") == "error"

            // Every branch consumes the cell through its end tag exactly once, by skipElement or
            // readTextContent, so the main loop resumes after the cell. A typed value that cannot
            // be read falls back to the cell's text.
            val cell: CellValue? = when {
                valueType.isNullOrEmpty() || isError -> {
                    skipElement()
                    null
                }
                // The string-value attribute is preferred, the text content is always consumed
                valueType == "string" -> {
                    // Attributes must be read before readTextContent, which moves the reader past
                    // this start tag; after that the cell's attributes are no longer available.
                    val sv = getAttribute(OFFICE_NS, "string-value")
                    val text = readTextContent()
                    (sv ?: text).takeIf { it.isNotEmpty() }?.let { CellValue.StrValue(it) }
                }
                else -> readTypedValue(valueType)?.also { skipElement() }
                    ?: readTextContent().takeIf { it.isNotEmpty() }?.let { CellValue.StrValue(it) }
            }

            // A repeated cell is added once per column, up to the column limit
            cell?.let { c -> repeat(colRepeat) { if (colIndex + it < maxColumns) pendingCells.add(colIndex + it to c) } }
            // Advances for empty cells and for repeats past maxColumns too, keeping later columns
            // aligned.
            colIndex += colRepeat
        }

        /** Handles the typed value attributes (`office:value`, `office:<type>-value`) */
        private fun readTypedValue(type: String?): CellValue? = when (type) {
            "float", "percentage", "currency" ->
                getAttribute(OFFICE_NS, "value")?.toDoubleOrNull()?.let { CellValue.NumValue(it) }
            "date" -> getAttribute(OFFICE_NS, "date-value")?.let { parseDateValue(it) }?.let { CellValue.NumValue(it) }
            "time" -> getAttribute(OFFICE_NS, "time-value")?.let { parseTimeValue(it) }?.let { CellValue.NumValue(it) }
            "boolean" -> getAttribute(OFFICE_NS, "boolean-value")?.let { CellValue.BoolValue(it.trim() == "true") }
            else -> null
        }

        /**
         * DateUtil.getExcelDate returns a negative number for dates before 1900, so takeIf turns
         * them into null and the cell keeps its text instead.
         */
        private fun parseDateValue(s: String): Double? = runCatching {
            val value = s.trim()
            DateUtil.getExcelDate(if (value.contains('T')) {
                // A trailing 'Z' or '+hh:mm' offset is dropped and the wall-clock time is kept, eg
                // 10:30:00+01:00 stays 10:30.
                LocalDateTime.parse(value.substringBefore('Z').substringBefore('+'))
            } else LocalDate.parse(value).atStartOfDay())
        }.getOrNull()?.takeIf { it > 0 } // Only dates within Excel's date range are kept

        private fun parseTimeValue(s: String): Double? = runCatching {
            // Converts the ISO-8601 duration to a fraction of a day: PT12H gives 0.5, PT36H gives
            // 1.5. An unparsable value falls back to the cell text.
            java.time.Duration.parse(s.trim()).toMillis() / (24.0 * 60 * 60 * 1000)
        }.getOrNull()

        /**
         * Reads the text content of the current element up to its end tag. Runs of spaces come from
         * <text:s> elements (c attribute, up to 1000). Annotations and drawing elements are skipped.
         * Top-level paragraphs are separated by new lines.
         */
        private fun readTextContent(): String {
            val sb = StringBuilder()
            var paragraphs = 0
            // The cell element itself is not text; the loop ends at its end tag.
            val context = ArrayDeque<Boolean>().apply { addLast(false) }
            // context holds one flag per open element saying whether its text is kept. The initial
            // false stands for the cell element, so text outside text:p or text:h is ignored, and
            // the loop ends when the cell's end tag removes that entry.
            while (context.isNotEmpty()) when (reader.next()) {
                START_ELEMENT -> {
                    val inText = context.last()
                    val ns = reader.namespaceURI
                    val local = reader.localName
                    val inIgnore = (ns == OFFICE_NS && local == "annotation") || ns == DRAW_NS
                    // Top-level paragraphs are separated by new lines, nested ones are not.
                    val splitParagraphs = ns == TEXT_NS && (local == "p" || local == "h")
                    if (inIgnore) {
                        // skipElement consumes the ignored element through its end tag, so nothing
                        // is pushed and continue keeps context balanced.
                        skipElement()
                        continue
                    }
                    // A newline goes before every top-level paragraph except the first: paragraphs
                    // "a" and "b" give "a\nb".
                    if (splitParagraphs && context.size == 1 && paragraphs++ > 0) sb.append('\n')
                    if (inText || splitParagraphs)
                        // text:s yields repeated spaces - according to the c attribute up to 1000
                        if (ns == TEXT_NS && local == "s")
                            // A missing or non-numeric c gives one space; other values are
                            // clamped, so "0" gives 1 and "5000" gives 1000.
                            sb.append(" ".repeat(getAttribute(TEXT_NS, "c")?.toIntOrNull()?.coerceIn(1, 1000) ?: 1))
                        else if (ns == TEXT_NS && local == "tab") sb.append('\t')
                        else if (ns == TEXT_NS && local == "line-break") sb.append('\n')
                    context.addLast(inText || splitParagraphs)
                }
                END_ELEMENT -> context.removeLast()
                CHARACTERS, CDATA -> if (context.last()) sb.append(reader.text)
            }
            return sb.toString()
        }

        /** Skips to the end of the current element */
        private fun skipElement() {
            var depth = 1
            while (depth > 0)
                when (reader.next()) {
                    // Starts at depth 1 for the element already opened and returns just after its
                    // matching end tag.
                    START_ELEMENT -> depth++
                    END_ELEMENT -> depth--
                }
        }

        /**
         * Defines a POI name for the specified named range, scoped to its sheet if it was
         * defined inside a table. Named ranges that cannot be mapped are logged and ignored.
         */
        private fun defineName(range: NamedRange) {
            // Any failure, including a name POI rejects, skips only this name.
            runCatching {
                val (sheet, cell) = splitSheetAddress(range.address)
                    ?: throw IllegalArgumentException("unsupported address '${range.address}'")
                // The sheet comes from the address, then from the base cell address, then from the
                // table the name was defined in.
                val sheetName = sheet
                    ?: range.baseAddress?.let { splitSheetAddress(it)?.first }
                    ?: range.localSheet
                    ?: throw IllegalArgumentException("no sheet in address '${range.address}'")
                val safeSheetName = sheetNames[sheetName] ?: throw IllegalArgumentException("unknown sheet '$sheetName'")
                val cellMatch = cellReferenceRegex.find(cell) ?: throw IllegalArgumentException("invalid cell '$cell'")
                val col = CellReference.convertColStringToIndex(cellMatch.groupValues[1].uppercase())
                // ODS rows are 1-based and POI rows 0-based: "$C$5" gives column 2, row 4.
                val row = cellMatch.groupValues[2].toInt() - 1
                // Both parts are absolute; CellReference quotes a sheet name that needs it, eg
                // 'Sheet 1'!$A$2.
                val formula = CellReference(safeSheetName, row, col, true, true).formatAsString()
                workbook.createName().apply {
                    nameName = range.name
                    // Names defined inside a table are scoped to that table's sheet.
                    range.localSheet?.let { sheetNames[it] }?.let { sheetIndex = workbook.getSheetIndex(it) }
                    refersToFormula = formula
                }
            }.onFailure {
                Log.i { "Ignoring ODS named range ${range.name} (${range.address}) : ${it.message}" }
            }
        }

        /** Returns the part of the string before the first space that is not inside quotes. */
        private fun unquotedPrefix(s: String): String {
            var inQuote = false
            for ((i, ch) in s.withIndex()) when {
                ch == '\'' -> inQuote = !inQuote
                ch == ' ' && !inQuote -> return s.substring(0, i)
            }
            return s
        }

        /**
         * Splits a range address into its sheet name (null if there is none) and its first cell:
         * "Sheet1.$A$2", "'Sheet 1'.A2:.A3", "'Sheet''1'.A2:.A3", etc, returning null if the
         * input address is invalid.
         */
        private fun splitSheetAddress(address: String): Pair<String?, String>? {
            // Only the first of several space-separated ranges is used; a leading "$" on the sheet
            // name is dropped.
            val trimmed = unquotedPrefix(address.trim()).removePrefix("$")
            val sheet: String?
            val rest: String

            if (trimmed.startsWith("'")) {
                val sb = StringBuilder()
                var i = 1
                // A doubled quote inside a quoted sheet name stands for a single quote.
                terminator@ while (i < trimmed.length) when {
                    trimmed[i] != '\'' -> {
                        sb.append(trimmed[i])
                        i++
                    }
                    i + 1 < trimmed.length && trimmed[i + 1] == '\'' -> {
                        sb.append('\'')
                        i += 2
                    }
                    else -> break@terminator
                }
                sheet = sb.toString()
                // Skips the closing quote; with no closing quote rest is empty and the check below
                // returns null.
                rest = trimmed.substring(minOf(i + 1, trimmed.length))
            } else {
                val dot = trimmed.indexOf('.')
                if (dot < 0) return null // Neither unquoted sheet name nor full address
                // ".$A$1" has an empty sheet part, giving null so defineName falls back to the
                // base address or the enclosing table.
                sheet = trimmed.substring(0, dot).ifEmpty { null }
                rest = trimmed.substring(dot)
            }
            if (!rest.startsWith(".")) return null
            // Only the first cell of a range is kept: "Sheet1.$A$2:.$C$10" gives ("Sheet1",
            // "$A$2"), so the name refers to a single cell.
            return sheet to rest.removePrefix(".").substringBefore(':')
        }
    }
}
