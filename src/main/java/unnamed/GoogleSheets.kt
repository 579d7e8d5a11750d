package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Downloads native Google Sheets as a local spreadsheet (xlsx).
 *
 * Google Sheets are not binary workbooks, so they are first remapped via the Google export endpoint
 * and then fetched over HTTP using Ktor's client (and its CIO engine), following redirects.
 *
 * The sheet must be shared as "Anyone with the link" can view for the download to succeed.
 */
object GoogleSheets {

    /** A reference to a Google Sheet, parsed from a URL. */
    data class SheetRef(val docId: String, val resourceKey: String?) {

        /** A normalised http(s) URL for the sheet, suitable for opening in a browser. */
        val url: String get() = "https://docs.google.com/spreadsheets/d/$docId"

        /** The export download; the setting mtd.googleSheets can point it at another server (e.g. a stand-in). */
        val exportUrl: String
            get() = buildString {
                append(serverSetting("mtd.googleSheets", "https://docs.google.com/spreadsheets/d").trimEnd('/'))
                append("/$docId/export?format=xlsx")
                // A blank resource key is omitted. A present one is URL-encoded so its characters
                // can't break the query string.
                if (!resourceKey.isNullOrBlank()) {
                    append("&resourcekey=")
                    append(URLEncoder.encode(resourceKey, Charsets.UTF_8))
                }
            }
    }

    /** The xlsx bytes for a downloaded Google Sheet, plus the sheet's title when available. */
    class SheetDownload(val bytes: ByteArray, val title: String?)

    /**
     * Anchored at the start, with an optional u/N/ account segment. The id stops at the first
     * character outside the set, so trailing /edit is ignored.
     */
    private val sheetUrlPattern =
        Regex("""^https?://docs\.google\.com/spreadsheets/(?:u/\d+/)?d/([a-zA-Z0-9_-]+)""")

    /**
     * Searched anywhere in the link, including the fragment. The value ends at the next & or #.
     */
    private val resourceKeyPattern = Regex("""[?&#]resourcekey=([^&#]+)""")

    /** True if the given value is an http(s) Google Sheets URL. */
    fun isSheetUrl(value: String): Boolean =
        sheetUrlPattern.containsMatchIn(value.trim())

    /** True if the given value looks like a Google Sheets link (URL or `.gsheet` shortcut file). */
    fun isSheetLink(value: String): Boolean =
        isSheetUrl(value) || value.trim().endsWith(".gsheet", ignoreCase = true)

    /** A title for a sheet when no name is otherwise specified. */
    fun resolveTitle(source: String, provided: String?): String = when {
        !provided.isNullOrBlank() -> provided
        /**
         * Uses at most the first 12 characters of the document id.
         */
        isSheetUrl(source) -> "Google Sheet ${parseSheetUrl(source)?.docId?.take(12) ?: ""}…"
        else -> File(source).nameWithoutExtension
    }

    /** Parse the Sheets reference out of a URL or `.gsheet` shortcut file, returning a failure with a user-facing message. */
    fun tryParseRef(value: String): Result<SheetRef> = runCatching {
        val trimmed = value.trim()
        // Anything that isn't a Sheets URL is treated as a shortcut file path, so a mistyped URL
        // reports a missing file.
        if (isSheetUrl(trimmed)) {
            parseSheetUrl(trimmed)
                ?: throw IllegalArgumentException("Not a valid Google Sheets link: $trimmed")
        } else {
            readShortcutFile(File(trimmed))
        }
    }

    private fun parseSheetUrl(value: String): SheetRef? {
        val docId = sheetUrlPattern.find(value.trim())?.groupValues?.get(1) ?: return null
        val resourceKey = resourceKeyPattern.find(value)?.groupValues?.get(1)
        return SheetRef(docId, resourceKey)
    }

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Read a Google Drive .gsheet shortcut file and extract the sheet reference from it.
     * .gsheet files are small JSON documents with a url, doc_id and resource_key.
     */
    private fun readShortcutFile(file: File): SheetRef {
        if (!file.exists()) {
            throw IllegalArgumentException("Google Sheet shortcut file not found: ${file.absolutePath}")
        }
        val root = try {
            json.parseToJsonElement(file.readText()).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("Unable to read Google Sheet shortcut file ${file.name}: ${e.message}", e)
        }
        // The url field is preferred. The file's resource_key fills in only when the URL lacks
        // one, and doc_id is the fallback when url is missing or unparsable.
        root.string("url")?.let { url ->
            parseSheetUrl(url)?.let { ref -> return ref.copy(resourceKey = ref.resourceKey ?: root.string("resource_key")) }
        }
        val docId = root.string("doc_id")
            ?: throw IllegalArgumentException("Google Sheet shortcut file ${file.name} does not contain a document id")
        return SheetRef(docId, root.string("resource_key"))
    }

    /**
     * A non-primitive value makes jsonPrimitive throw, which yields null here. Blank strings also
     * count as absent.
     */
    private fun JsonObject.string(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Created on first download and shared by all later calls.
     */
    private val client: HttpClient by lazy {
        HttpClient(CIO) {
            followRedirects = true
            expectSuccess = false // surface friendly messages ourselves rather than throwing.
            // 20 s to connect and 60 s for the whole request, including redirects and the body.
            install(HttpTimeout) {
                connectTimeoutMillis = 20_000
                requestTimeoutMillis = 60_000
            }
        }
    }

    /**
     * Download the sheet as xlsx bytes.
     * Sheets that aren't shared publicly are inaccessible; a friendly error is returned.
     */
    suspend fun download(ref: SheetRef): Result<SheetDownload> = runCatching {
        val response =  client.get(ref.exportUrl)
        // The body is read before the status checks so the login-page and zip-signature checks can
        // inspect it.
        val bytes = response.bodyAsBytes()

        // Order matters. A login page can arrive as HTTP 200 after redirects, so the access check
        // must run before the generic status and zip checks.
        when {
            response.status.value == 404 ->
                throw IllegalStateException(
                    "Google Sheet not found: ${ref.url}\n\nCheck the link is correct and that the sheet is shared as 'Anyone with the link can view'."
                )

            response.status.value in listOf(401, 403) ||
                isLoginRedirect(response, bytes) ->
                throw IllegalStateException(
                    "Unable to access Google Sheet ${ref.url}\n\n" +
                        "The sheet must be shared as 'Anyone with the link can view' (Share > General access) for it to be read."
                )

            response.status.value !in 200..299 ->
                throw IllegalStateException("Failed to download Google Sheet (HTTP ${response.status.value})\n${ref.url}")

            !isZipArchive(bytes) ->
                throw IllegalStateException("Google did not return a spreadsheet for ${ref.url}")
            else -> {}
        }

        val disposition = response.headers[HttpHeaders.ContentDisposition]
        val title = disposition?.let { parseFileName(it) }
        SheetDownload(bytes, title)
    }

    /** Extract a title from a Content-Disposition header (filename/filename*). */
    fun parseFileName(disposition: String): String? {
        // Matches the encoded form filename*=charset'lang'value. A literal '+' becomes %2B so
        // URLDecoder keeps it instead of turning it into a space. For example,
        // UTF-8''My%20Sheet.xlsx gives "My Sheet".
        val filenameStar = Regex("""filename\*\s*=\s*[^']*'[^']*'([^;]+)""", RegexOption.IGNORE_CASE)
            .find(disposition)?.groupValues?.get(1)?.trim()?.let { encoded ->
                runCatching { URLDecoder.decode(encoded.replace("+", "%2B"), Charsets.UTF_8) }.getOrNull()
            }
        val filename = Regex("""filename\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE).find(disposition)
            ?.groupValues?.get(1)
        // filename* wins over filename, the .xlsx suffix is removed, and a blank result becomes
        // null.
        return (filenameStar ?: filename)?.removeSuffix(".xlsx")?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun isLoginRedirect(response: HttpResponse, bytes: ByteArray): Boolean {
        // This is the host of the final request after redirects, so a bounce to the sign-in page
        // is detected.
        val host = response.request.url.host
        val isHtml = response.contentType()?.match(ContentType.Text.Html) == true
        return host.startsWith("accounts.google.") || (isHtml && !isZipArchive(bytes))
    }

    /** xlsx files are zip archives, which always start with the 'PK' magic number. */
    private fun isZipArchive(bytes: ByteArray): Boolean =
        bytes.size > 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() &&
            bytes[2] == 3.toByte() && bytes[3] == 4.toByte()
}
