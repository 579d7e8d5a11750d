/*
 * Serializable payment records, each split into allocations against charges; every field defaults
 * to null so missing JSON keys still decode.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class SAPayments(
    val payments: List<Payment>? = null
) {
    /**
     * Null payments become an empty list, so callers can iterate without null checks.
     */
    val paymentList: List<Payment> get() = payments ?: emptyList()

    @Serializable
    data class Payment(
        val paymentLot: String? = null,
        val paymentLotItem: String? = null,
        val paymentReference: String? = null,
        val paymentAmount: Double? = null,
        val paymentMethod: String? = null,
        val transactionDate: String? = null,
        val allocations: List<Allocation>? = null
    ) {
        // Same null-to-empty rule, applied to allocations.
        val allocationList: List<Allocation> get() = allocations ?: emptyList()
    }

    @Serializable
    data class Allocation(
        val chargeReference: String? = null,
        val periodKeyDescription: String? = null,
        val dueDate: String? = null,
        val chargeDetail: ChargeDetail? = null,
        val amount: Double? = null,
        val clearedAmount: Double? = null
    ) {
        // Charge type with the period in brackets, falling back to the period or the charge reference
        val description: String? get() {
            // Returns early when chargeDetail or its type is null: period "Q1" alone gives "Q1",
            // and with no period the result is chargeReference, which may be null.
            val base = chargeDetail?.chargeTypeDescription ?: return periodKeyDescription ?: chargeReference
            // Type "Interest" with period "Q1" gives "Interest (Q1)".
            return periodKeyDescription?.let { "$base ($it)" } ?: base
        }
    }

    @Serializable
    data class ChargeDetail(
        val documentTypeDescription: String? = null,
        val chargeTypeDescription: String? = null
    )
}
