/*
 * Wraps a text message with a severity level and a timestamp, and pushes it into a shared flow
 * that the caller supplies. Each companion helper builds one message at a fixed severity and emits
 * it. Because emit suspends, the helpers must run inside a coroutine and may wait until the flow
 * can accept the value. No helper covers TRACE or DEBUG.
 */
package unnamed

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow

data class AppMessage(
    val message: String,
    val severity: Severity,
    val instant: Instant = Clock.System.now()
) {
    enum class Severity {
        TRACE,
        DEBUG,
        INFO,
        TOAST,
        ALERT,
        WARN,
        ERROR
    }

    companion object emitter {
        suspend fun emitInfo(flow: MutableSharedFlow<AppMessage>, message: String) {
            flow.emit(value = AppMessage(message = message, severity = Severity.INFO))
        }

        suspend fun emitToast(flow: MutableSharedFlow<AppMessage>, message: String) {
            flow.emit(value = AppMessage(message = message, severity = Severity.TOAST))
        }

        suspend fun emitWarn(flow: MutableSharedFlow<AppMessage>, message: String) {
            flow.emit(value = AppMessage(message = message, severity = Severity.WARN))
        }

        suspend fun emitAlert(flow: MutableSharedFlow<AppMessage>, message: String) {
            flow.emit(value = AppMessage(message = message, severity = Severity.ALERT))
        }

        suspend fun emitError(flow: MutableSharedFlow<AppMessage>, message: String) {
            flow.emit(value = AppMessage(message = message, severity = Severity.ERROR))
        }
    }
}
