/*
 * Pairs an account with a late payment penalty detail so both travel as one value; no field of
 * either is read or changed.
 */
package unnamed

import uk.co.norviria.pcmtd.data.VatPenalties

data object JgPenaltyPairer :
    suspend (ActiveAccount, VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Pair<ActiveAccount, VatPenalties.LatePaymentPenalty.VatPenaltyDetail> {
    override suspend fun invoke(
        account: ActiveAccount,
        penaltyDetail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail
    ): Pair<ActiveAccount, VatPenalties.LatePaymentPenalty.VatPenaltyDetail> = account to penaltyDetail
}
