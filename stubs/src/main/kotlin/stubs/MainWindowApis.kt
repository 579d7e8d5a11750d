// Stand-in for Google Sheets' export download (not the real service): a sheet's "export as xlsx"
// address answers with the workbook file <docId>.xlsx of this machine's folder STUB_SHEETS_DIR
// (default <java.io.tmpdir>/stub-sheets), named like Google names it; 404 when there is none.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import java.io.File

val sheetsDir: File get() = File(System.getenv("STUB_SHEETS_DIR") ?: File(System.getProperty("java.io.tmpdir"), "stub-sheets").path)

fun Routing.googleSheetRoutes() {
    get("/spreadsheets/d/{docId}/export") {
        val docId = call.parameters["docId"] ?: ""
        val file = File(sheetsDir, "$docId.xlsx")
        if (call.request.queryParameters["format"] != "xlsx" || !docId.matches(Regex("[A-Za-z0-9_-]+")) || !file.isFile) {
            return@get call.respondText("Not found", ContentType.Text.Html, HttpStatusCode.NotFound)
        }
        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"${file.name}\"; filename*=UTF-8''${file.name}")
        call.respondBytes(file.readBytes(), ContentType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
    }
}
