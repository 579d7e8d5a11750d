/*
 * Routes each app message to the platform log and appends a coloured, timestamped line to the
 * shared warnings list on MtdController. Each line carries a one-letter prefix for its severity.
 * Errors, warnings and alerts are also kept in logMessages, while toasts are emitted to
 * eventsSharedState. emit simply delegates to collectLog, so this class can be used as a flow
 * collector.
 */
package unnamed

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.common.log.Log
import unnamed.AppMessage.Severity as AlertLevel

internal class LogFlowCollector(
    private val mtd: MtdController
) : FlowCollector<AppMessage> {

    override suspend fun emit(value: AppMessage) {
        collectLog(value)
    }

    suspend fun collectLog(alert: AppMessage) {
        val ts = AgentPaths.formatTimestamp(alert.instant)
        // Newlines are flattened so each entry stays on one line; for example, "Disk\nfull"
        // becomes the timestamp followed by "Disk full".
        val t = ts + " " + alert.message.replace("\n", " ")
        when (alert.severity) {
            AlertLevel.ERROR -> {
                Log.e(alert.message)
                mtd.logMessages.add(alert)
                // A new value is assigned rather than the old one being changed in place.
                mtd.warningsState.value = mtd.warningsState.value + AnnotatedString(
                    text = "E $t", spanStyle = SpanStyle(color = AppColors.swatch12)
                )
            }
            AlertLevel.WARN -> {
                Log.w(alert.message)
                mtd.warningsState.value = mtd.warningsState.value + AnnotatedString(
                    text = "W $t", spanStyle = SpanStyle(color = AppColors.swatch9)
                )
                mtd.logMessages.add(alert)
            }
            AlertLevel.ALERT -> {
                Log.i(alert.message)
                mtd.logMessages.add(alert)
                mtd.warningsState.value = mtd.warningsState.value + AnnotatedString(
                    text = "A $t", spanStyle = SpanStyle(color = AppColors.swatch11)
                )
            }
            AlertLevel.TOAST -> {
                Log.i(alert.message)
                mtd.eventsSharedState.emit(alert)
                mtd.warningsState.also { ws ->
                    ws.value = ws.value + AnnotatedString(
                        text = "P $t", spanStyle = SpanStyle(color = AppColors.swatch14)
                    )
                }
            }
            // Info and debug lines appear only in warningsState, not in logMessages.
            AlertLevel.INFO -> {
                Log.i(alert.message)
                mtd.warningsState.value = mtd.warningsState.value + AnnotatedString(
                    text = "I $t", spanStyle = SpanStyle(color = AppColors.swatch14)
                )
            }
            AlertLevel.DEBUG -> {
                Log.d(alert.message)
                mtd.warningsState.value = mtd.warningsState.value + AnnotatedString(
                    text = "D $t", spanStyle = SpanStyle(color = AppColors.swatch4)
                )
            }
            else -> {
                // Any remaining severity falls through to verbose logging with a V prefix.
                Log.v { alert.message }
                mtd.warningsState.value = mtd.warningsState.value + AnnotatedString(
                    text = "V $t", spanStyle = SpanStyle(color = AppColors.swatch3)
                )
            }
        }
    }
}
