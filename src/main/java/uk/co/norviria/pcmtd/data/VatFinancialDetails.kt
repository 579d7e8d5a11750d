/*
 * Holds a serializable tree of financial figures: the root carries overall totals, interest totals
 * and a list of documents, each document has its own interest totals and line items, and each line
 * item has its interest details. Every property is nullable with a null default, so decoding input
 * that leaves out any field still builds an object.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class VatFinancialDetails(
    val totalisations: Totalisations? = null,
    val additionalReceivableTotalisations: AdditionalReceivableTotalisations? = null,
    val documentDetails: List<DocumentDetail>? = null
) {
    /**
     * Amounts are Double, so adding these fields together can carry binary rounding error.
     */
    @Serializable
    data class Totalisations(
        val totalOverdue: Double? = null,
        val totalNotYetDue: Double? = null,
        val totalBalance: Double? = null,
        val totalCredit: Double? = null,
        val totalCleared: Double? = null
    )

    @Serializable
    data class AdditionalReceivableTotalisations(
        val interestPostedAmount: Double? = null,
        val interestAccruingAmount: Double? = null
    )

    /**
     * Dates stay as raw strings; nothing here parses or checks their format.
     */
    @Serializable
    data class DocumentDetail(
        val postingDate: String? = null,
        val issueDate: String? = null,
        val documentInterestTotals: DocumentInterestTotals? = null,
        val documentTotalAmount: Double? = null,
        val documentClearedAmount: Double? = null,
        val documentOutstandingAmount: Double? = null,
        val lineItemDetails: List<LineItemDetail>? = null
    )

    @Serializable
    data class DocumentInterestTotals(
        val interestPostedAmount: Double? = null,
        val interestAccruingAmount: Double? = null
    )

    @Serializable
    data class LineItemDetail(
        val chargeDescription: String? = null,
        val periodFromDate: String? = null,
        val periodToDate: String? = null,
        val netDueDate: String? = null,
        val amount: Double? = null,
        val lineItemInterestDetails: LineItemInterestDetails? = null
    )

    /**
     * The rate is a bare Double, with no unit or scale fixed by this type.
     */
    @Serializable
    data class LineItemInterestDetails(
        val interestStartDate: String? = null,
        val currentInterestRate: Double? = null,
        val interestPostedAmount: Double? = null,
        val interestAccruingAmount: Double? = null
    )
}
