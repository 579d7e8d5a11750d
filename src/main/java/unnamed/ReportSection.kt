/*
 * Combines a sales result and a return result for one section and decides what to submit. When the
 * sales data carries a non-empty type name, it takes precedence: the return data, its error and
 * the warning are all hidden, and the sales entry is returned. Otherwise the return result is
 * used. It is replaced by a subclass-built empty return flagged with zeroAdjustments when it has
 * no data, and then passed through finalizeReturn.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * Base class for report sections
 */
abstract class ReportSection<S : SubmissionSection<A>, A : Completable>(
    val summary: BusinessSummary,
    val key: String,
    private val source: AdjustableSummaries.AdjustableSummary,
    private val salesResult: Result<S>?,
    private val returnResult: Result<A>?,
    private val warning: String? = null
) {
    val sourceName: String
        get() = source.calculationId

    val salesData: S?
        get() = salesResult?.getOrNull()
    val salesError: String?
        get() = salesResult?.exceptionOrNull()?.message
    val hasSalesText: Boolean
        get() = (salesData?.typeName?.isNotEmpty() ?: false)
    /**
     * Empty when no sales result was recorded, or when the sales data has no type name and no
     * return result was recorded either.
     */
    val isEmpty: Boolean
        get() = salesResult == null || (!hasSalesText && returnResult == null)
    val returnData: A?
        get() = if (hasSalesText) null else returnResult?.getOrNull()
    val returnError: String?
        get() = if (hasSalesText) null else returnResult?.exceptionOrNull()?.message
    val currentWarning: String?
        get() = if (hasSalesText) null else warning
    val hasData: Boolean
        get() = returnData?.hasData() ?: false
    val salesReturn: A?
        get() = salesData?.entry

    protected abstract fun createEmptyReturn(): A

    /**
     * The return data, or an empty return marked as having zero adjustments when there is no data
     */
    val orCreateReturn: A?
        get() {
            // A missing or failed return gives null, which also makes isComplete false. A return
            // whose hasData is false is swapped for a fresh empty return from createEmptyReturn.
            val adjustments = returnData ?: return null
            if (adjustments.hasData()) return adjustments
            return createEmptyReturn().apply {
                tryAddDataValue("zeroAdjustments", BooleanCell(true, "direct", ""))
            }
        }

    /**
     * Final check before returning the return. Allows final reconfiguration of the return if necessary.
     */
    open fun finalizeReturn(adjustments: A): A {
        return adjustments
    }

    /**
     * hasSalesText alone makes this false, even though finalReturn then yields the sales entry.
     */
    val isComplete: Boolean
        get() = !(isEmpty ||
                returnError != null ||
                salesError != null ||
                hasSalesText || orCreateReturn == null)

    val finalReturn: A?
        get() = if (hasSalesText) salesReturn else orCreateReturn?.let { finalizeReturn(it) }

    val salesId: String
        get() = salesData?.title ?: ""
}
