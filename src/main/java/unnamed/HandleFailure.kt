package unnamed

import uk.co.norviria.common.log.Log

/** Logs a failed result's message and passes the result on unchanged. */
fun <T> Result<T>.handleFailure(): Result<T> = onFailure { Log.e(it.message ?: it.toString()) }
