/*
 * Models the stages of a submission as a sealed hierarchy. Every stage passes its test-mode flag
 * up to the base class, and the Failure and Success stages also record an instant that defaults to
 * the current clock time.
 */
package unnamed

import kotlin.time.Clock
import kotlin.time.Instant

sealed class SubmissionProgress(val isTestMode: Boolean) {
    data class UserWait(private val testMode: Boolean): SubmissionProgress(testMode)
    data class Pending(private val testMode: Boolean): SubmissionProgress(testMode)
    data class HmrcWait(private val testMode: Boolean): SubmissionProgress(testMode)
    data class Failure(val error: Throwable, private val testMode: Boolean, val instant: Instant = Clock.System.now()): SubmissionProgress(testMode)
    data class Success(val resultId: String, val testMode: Boolean, val instant: Instant = Clock.System.now()): SubmissionProgress(testMode)
}

/** The name most screens use for [SubmissionProgress]. */
typealias SubmitStatus = SubmissionProgress
