// Stand-in servers for local runs: they take the place of the vendor's account server (with its
// sign-in service) and, in HmrcBridge.kt, of the vendor's HMRC bridge and HMRC's sign-in page. Nothing
// here is the real service; state lives in memory for as long as the process runs.
package stubs

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import kotlinx.serialization.json.Json

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

fun Application.jsonContent() = install(ContentNegotiation) { json(json) }

/** Ports: STUB_ACCOUNT_PORT (8124), STUB_BRIDGE_PORT (8123); all listen on 127.0.0.1 only. */
fun main() {
    val state = StubState()
    val accountPort = System.getenv("STUB_ACCOUNT_PORT")?.toInt() ?: 8124
    val bridgePort = System.getenv("STUB_BRIDGE_PORT")?.toInt() ?: 8123
    embeddedServer(CIO, port = accountPort, host = "127.0.0.1") { jsonContent(); accountServer(state, "http://127.0.0.1:$accountPort") }
        .start(wait = false)
    embeddedServer(CIO, port = bridgePort, host = "127.0.0.1") { jsonContent(); hmrcBridge(state, "http://127.0.0.1:$bridgePort") }
        .start(wait = false)
    println("Stand-ins: account server http://127.0.0.1:$accountPort, HMRC bridge http://127.0.0.1:$bridgePort")
    Thread.currentThread().join()
}
