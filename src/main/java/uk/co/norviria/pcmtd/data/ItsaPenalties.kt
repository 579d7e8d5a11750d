/*
 * Models a penalties response for kotlinx.serialization as a tree of nested data classes: optional
 * totals, a late-submission section with a summary and details, and a late-payment section with
 * details. Every property is nullable and defaults to null, so a JSON key that is absent decodes
 * to null instead of failing. Two getters flatten the nested, nullable detail lists into plain
 * lists for callers.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class ItsaPenalties(
    val totalisations: Totalisations? = null,
    val lateSubmissionPenalty: LateSubmissionPenalty? = null,
    val latePaymentPenalty: LatePaymentPenalty? = null
) {
    /**
     * Yields an empty list when the section or its details is null, so callers can iterate without
     * null checks. As a getter with no backing field it is computed on each access and is not part
     * of the serialized form.
     */
    val lateSubmissionList: List<LateSubmissionDetail>
        get() = lateSubmissionPenalty?.details ?: emptyList()

    /**
     * Same null-to-empty rule as lateSubmissionList, applied to the late-payment details.
     */
    val latePaymentList: List<LatePaymentDetail>
        get() = latePaymentPenalty?.details ?: emptyList()

    @Serializable
    data class Totalisations(
        val lateSubmissionPenaltyTotalValue: Double? = null,
        val penalisedPrincipalTotal: Double? = null,
        val latePaymentPenaltyPostedTotal: Double? = null,
        val latePaymentPenaltyEstimateTotal: Double? = null
    )

    @Serializable
    data class LateSubmission(
        val taxPeriodStartDate: String? = null,
        val taxPeriodEndDate: String? = null,
        val taxPeriodDueDate: String? = null,
        val returnReceiptDate: String? = null
    )

    @Serializable
    data class AppealInformation(
        val status: String? = null,
        val level: String? = null
    )

    /**
     * Each detail carries its own lists of submissions and appeals; either may be null as well as
     * empty.
     */
    @Serializable
    data class LateSubmissionDetail(
        val penaltyNumber: String? = null,
        val penaltyCategory: String? = null,
        val penaltyStatus: String? = null,
        val penaltyCreationDate: String? = null,
        val penaltyExpiryDate: String? = null,
        val lateSubmissions: List<LateSubmission>? = null,
        val appealInformation: List<AppealInformation>? = null,
        val chargeAmount: Double? = null,
        val chargeOutstandingAmount: Double? = null,
        val chargeDueDate: String? = null
    )

    @Serializable
    data class LateSubmissionPenalty(
        val summary: LateSubmissionSummary? = null,
        val details: List<LateSubmissionDetail>? = null
    )

    @Serializable
    data class LateSubmissionSummary(
        val activePenaltyPoints: Int? = null,
        val inactivePenaltyPoints: Int? = null,
        val periodOfComplianceAchievement: String? = null,
        val regimeThreshold: Int? = null,
        val penaltyChargeAmount: Double? = null
    )

    /**
     * Holds four separate amount fields, each nullable; nothing here derives one from another.
     */
    @Serializable
    data class LatePaymentDetail(
        val penaltyCategory: String? = null,
        val penaltyStatus: String? = null,
        val penaltyAmountAccruing: Double? = null,
        val penaltyAmountPosted: Double? = null,
        val penaltyAmountPaid: Double? = null,
        val penaltyAmountOutstanding: Double? = null,
        val penaltyChargeDueDate: String? = null,
        val principalChargeBillingFrom: String? = null,
        val principalChargeBillingTo: String? = null,
        val principalChargeDueDate: String? = null,
        val appealInformation: List<AppealInformation>? = null
    )

    @Serializable
    data class LatePaymentPenalty(
        val details: List<LatePaymentDetail>? = null
    )
}
