/*
 * Holds serializable underpayment data in two optional groups; each group keeps per-kind item
 * lists plus one in-year adjustment item, and its itemList property turns that group into
 * kind-tagged pairs.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.UnderpaymentKind

@Serializable
data class CodingOutUnderpayments(
    val taxCodeComponents: Components? = null,
    val unmatchedCustomerSubmissions: Components? = null,
) {
    @Serializable
    data class Components(
        val selfAssessmentUnderpayment: List<Item>? = null,
        val payeUnderpayment: List<Item>? = null,
        val debt: List<Item>? = null,
        /** Note: single object, not array, unlike the other keys. */
        val inYearAdjustment: Item? = null,
    ) {
        /** Flatten the grouped arrays into a single list of (kind, item) pairs. */
        val itemList: List<Pair<UnderpaymentKind, Item>>
            get() = buildList {
                // Pairs come out in this order: self assessment, PAYE, debt, then the in-year
                // adjustment; a null list adds nothing, so an all-null group gives an empty list
                // on each read.
                selfAssessmentUnderpayment?.forEach { add(UnderpaymentKind.SA_UNDERPAYMENT to it) }
                payeUnderpayment?.forEach { add(UnderpaymentKind.PAYE_UNDERPAYMENT to it) }
                debt?.forEach { add(UnderpaymentKind.DEBT to it) }
                inYearAdjustment?.let { add(UnderpaymentKind.IN_YEAR_ADJUSTMENT to it) }
            }
    }

    @Serializable
    data class Item(
        val id: Long? = null,
        val amount: Double = 0.0,
        val relatedTaxYear: String? = null,
        val submittedOn: String? = null,
        val source: String? = null,
    )
}
