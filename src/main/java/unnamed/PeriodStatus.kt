/*
 * Judges how a return's primary summary relates to an earlier secondary one, each held as a Result
 * that is null until fetched. Flags built from the return's open and fulfilled state, and from
 * comparing the two summaries, feed isUsable, isComparable, the display pair and the status text.
 * The variance check tests cumulative amounts against a straight-line projection of the earlier
 * figures.
 */
package unnamed

import kotlin.math.roundToInt
import unnamed.DateFormatter.Companion.toInstantOrNull

open class PeriodStatus<T : PeriodSummary>(
    val periodData: IEReturnProcessData,
    private val primary: Result<T>?,
    private val secondary: Result<T?>?
) {
    /**
     * Null means that side has not been fetched, while a failed fetch is a non-null Result holding
     * an exception.
     */
    val isIncomplete: Boolean
        get() = primary == null || secondary == null

    val isOpen: Boolean
        get() = periodData.ieReturn.isOpen()

    val isFulfilled: Boolean
        get() = periodData.ieReturn.isFulfilled()

    fun getPrimary(): T? = primary?.getOrNull()
    fun getSecondary(): T? = secondary?.getOrNull()

    fun getPrimaryError(): String? = primary?.exceptionOrNull()?.message
    fun getSecondaryError(): String? = secondary?.exceptionOrNull()?.message

    /**
     * Compares only the submittedOn field of the two structs, and is false when there is no
     * primary.
     */
    val isSubmittedOnMatch: Boolean
        get() = getPrimary()?.dataStruct
            ?.isDataMatch(
                getSecondary()?.dataStruct,
                listOf("submittedOn")
            ) ?: false

    val hasData: Boolean
        get() = (getPrimary() as CellDataSink?)?.hasData() ?: false

    val varianceWarning: String?
        get() {
            val cum = getPrimary() ?: return null
            val prev = getSecondary() ?: return null
            if (isFulfilled) return null

            val dGood = DateFormatter.getGoodDaysBetween(prev.fromDate, prev.toDate)
            val dNow = DateFormatter.getGoodDaysBetween(cum.fromDate, cum.toDate)

            // The check runs only when both spans are positive and the current span is longer
            // than the earlier one.
            if (dNow <= dGood || dNow <= 0 || dGood <= 0) return null

            val errors = mutableListOf<String>()
            for ((key, prevVal) in prev.amountsByLabel) {
                val currVal = cum.amountsByLabel[key] ?: continue
                if (!(prevVal > 0.0 && currVal > 0.0)) continue

                val diff = currVal - prevVal
                // Projects the earlier daily rate over the extra days, rounded to two decimals;
                // for example, 1000 over 100 days with a current span of 150 days gives 10 × 50 =
                // 500.
                val expectedDiff = ((prevVal / dGood) * (dNow - dGood) * 100).roundToInt() / 100.0

                // Continuing the example, a current value of 1200 (a diff of 200, below 250) is
                // reported as expected about 1500.
                if (expectedDiff * 0.5 > diff) { // 50% variance threshold
                    errors.add("For $key: expected about ${prevVal + expectedDiff} but data says $currVal")
                }
            }

            return if (errors.isNotEmpty()) {
                buildString {
                    append("Figures are significantly different from expected:\n\n")
                    errors.forEach { append("$it\n") }
                    append("\nFigures should be cumulative for the period ${cum.periodDescription}.\n")
                }
            } else null
        }

    val isPartial: Boolean
        get() {
            if (isFulfilled) return false
            val secDateStr = getSecondary()?.toDate ?: return false
            val secDate = secDateStr.toInstantOrNull() ?: return false
            val periodEnd = periodData.ieReturn.periodEndIso.toInstantOrNull() ?: return false

            // Partial only when the secondary summary ends 1 to 88 whole days before the period
            // end; a date on or after the end does not count.
            val daysLeft = (periodEnd - secDate).inWholeDays
            return daysLeft in 1..88
        }

    val isUsable: Boolean
        get() = !isIncomplete &&
                getPrimaryError() == null &&
                getSecondaryError() == null &&
                hasData &&
                !isSubmittedOnMatch

    val isComparable: Boolean
        get() = (isFulfilled || isPartial) && getSecondary() != null && getPrimary() != null && !isSubmittedOnMatch

    fun getDisplayPair(): Pair<T?, T?> {
        // Comparable periods show secondary then primary; otherwise a submittedOn match shows only
        // the secondary, and anything else shows only the primary.
        return if (isComparable) Pair(getSecondary(), getPrimary()) else {
            if (isSubmittedOnMatch) Pair(getSecondary(), null) else Pair(getPrimary(), null)
        }
    }

    val statusText: String
        get() = if (isFulfilled) "Fulfilled" else if (isPartial) "Partial to ${getSecondary()?.periodDescription?.substringAfter('-')}" else "Open"
}
