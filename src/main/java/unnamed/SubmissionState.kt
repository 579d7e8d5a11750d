package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * State of a submission with two sides: the data side and the HMRC side,
 * each loaded as a [Result].
 */
open class SubmissionState<T : SubmissionKeys>(
    val summary: BusinessSummary,
    val taxYear: String,
    private val dataResult: Result<T>?,
    private val hmrcResult: Result<T>?,
    val dataLoadWarning: String? = null
) {
    /** True when either side has no result yet. */
    val isIncomplete: Boolean
        get() = dataResult == null || hmrcResult == null

    /** Successful payload from the data side, or null. */
    val dataSubmission: T? get() = dataResult?.getOrNull()

    /** Successful payload from the HMRC side, or null. */
    val hmrcSubmission: T? get() = hmrcResult?.getOrNull()

    /** Error message on the data side, or null if it succeeded or has no result. */
    val dataError: String? get() = dataResult?.exceptionOrNull()?.message

    /** Error message on the HMRC side, or null if it succeeded or has no result. */
    val hmrcError: String? get() = hmrcResult?.exceptionOrNull()?.message

    /** Whether the HMRC side has any entries. */
    val hasHmrcData: Boolean
        get() = hmrcSubmission?.hasData() == true

    /** Whether the data side has any entries. */
    val hasDataSubmissionData: Boolean
        get() = dataSubmission?.hasData() == true

    /**
     * False without a data side; without an HMRC side, true when the data side is empty;
     * otherwise the result of comparing the data side with the HMRC side.
     */
    val isMatched: Boolean
        get() {
            // A failed or unloaded data side is never reported as matched. isSuccessful still
            // rejects that case through its error and completeness checks.
            val data = dataSubmission ?: return false
            val hmrc = hmrcSubmission ?: return !data.hasData()
            return data.matchesPeriod(hmrc)
        }

    /** True when both sides have a result without errors and [isMatched] is false. */
    fun isSuccessful(): Boolean =
        !isIncomplete && dataError == null && hmrcError == null && !isMatched

    /** True when HMRC has data, the data side is present and [isMatched] is false. */
    fun isConfirmed(): Boolean =
        hasHmrcData && dataSubmission != null && !isMatched

    /**
     * Both submission objects available for evaluation.
     * When confirmed: (HMRC, data).
     * Otherwise: (HMRC if it has data else data, null).
     */
    val submissions: Pair<T?, T?> get() {
        // When confirmed, HMRC comes first. Otherwise the second slot is always null, even when
        // both sides have a payload.
        return if (isConfirmed()) {
            Pair(hmrcSubmission, dataSubmission)
        } else {
            val primary = if (hasHmrcData) hmrcSubmission else dataSubmission
            Pair(primary, null)
        }
    }

    /** Status label. */
    val declaredStatus: String
        get() = if (hasHmrcData) "Declared" else "Undeclared"

    /** Deadline: 31st January two years after the first year of the tax year. */
    val deadline: String
        get() {
            // For "2023-24", 2023 + 2 gives "31st Jan 2025". When the first four characters are
            // not a number, the -2 fallback gives "31st Jan 0".
            val taxYear = taxYear.take(4).toIntOrNull() ?: -2
            val year = taxYear + 2
            return "31st Jan $year"
        }
}
