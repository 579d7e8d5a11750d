package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * HMRC VAT penalties response; only the late payment penalties are read.
 */
@Serializable
data class VatPenalties(
    val latePaymentPenalty: LatePaymentPenalty? = null
) {
    @Serializable
    data class LatePaymentPenalty(
        val details: List<VatPenaltyDetail>? = null
    ) {
        @Serializable
        data class VatPenaltyDetail(
            val penaltyCategory: String? = null,
            val penaltyStatus: String? = null,
            val penaltyAmountOutstanding: Double? = null,
            val penaltyChargeDueDate: String? = null,
            val principalChargeDueDate: String? = null,
            /** The charge whose financial details HMRC gives. */
            val penaltyChargeReference: String? = null
        )
    }
}
