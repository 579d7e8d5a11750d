/*
 * Decodes a balance summary and an optional list of charge documents with kotlinx.serialization,
 * each document optionally carrying late-payment interest. Derived getters give callers non-null
 * views, so display code need not handle nulls itself.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class SABalanceAndTransactions(
    val balanceDetails: BalanceDetails,
    val documentDetails: List<DocumentDetail>? = null,
) {
    /**
     * A missing or null documentDetails becomes an empty list, so callers can iterate without a
     * null check.
     */
    val documentList: List<DocumentDetail> get() = documentDetails ?: emptyList()

    /**
     * Every field is nullable and defaults to null, so a payload that omits any amount or date
     * still decodes.
     */
    @Serializable
    data class BalanceDetails(
        val payableAmount: Double? = null,
        val payableDueDate: String? = null,
        val pendingChargeDueAmount: Double? = null,
        val pendingChargeDueDate: String? = null,
        val overdueAmount: Double? = null,
        val earliestPaymentDateOverdue: String? = null,
        val totalBalance: Double? = null,
        val amountCodedOut: Double? = null,
        val unallocatedCredit: Double? = null,
        val allocatedCredit: Double? = null,
        val totalCredit: Double? = null,
        val availableCredit: Double? = null,
    )

    @Serializable
    data class DocumentDetail(
        val taxYear: String? = null,
        val documentId: String? = null,
        val documentDate: String? = null,
        val documentText: String? = null,
        val documentDescription: String? = null,
        val documentDueDate: String? = null,
        val originalAmount: Double? = null,
        val outstandingAmount: Double? = null,
        val isChargeEstimate: Boolean? = null,
        val isCodedOut: Boolean? = null,
        val latePaymentInterest: LatePaymentInterest? = null,
    ) {
        // Falls back from description to text to id, then "-"; with description null and id "X1",
        // the result is "X1".
        val description: String get() = documentDescription ?: documentText ?: documentId ?: "-"
    }

    @Serializable
    data class LatePaymentInterest(
        val accruingInterestAmount: Double? = null,
        val interestOutstandingAmount: Double? = null,
    )
}
