/*
 * Runs a suspend block that produces a Result, logs any failure as a warning naming the kind and
 * target, and returns that same Result.
 */
package unnamed

import kotlin.Result
import uk.co.norviria.common.log.Log

internal class LogSummaryFailure<T>(
    private val block: suspend () -> Result<T>,
    private val kind: String,
    private val target: String
) {
    suspend fun runAndLog(): Result<T> {
        val result = block()

        // A successful Result gives null here, so only failures reach the logging branch.
        val exception = result.exceptionOrNull()
        if (exception != null) {
            val tag = Log.tag
            // Only log when warnings are enabled
            if (Log.config.minLevel <= LogLevel.Warn) {
                Log.processLog(LogLevel.Warn, tag, exception, "Failed to get $kind BS Adjustable Summary for $target")
            }
        }

        return result
    }
}
