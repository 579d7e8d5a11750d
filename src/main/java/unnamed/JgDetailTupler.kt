/*
 * Works exactly like JgDetailPairer: it returns the account and business detail as a pair and
 * ignores the Unit argument.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessDetail

data object JgDetailTupler : suspend (ActiveAccount, BusinessDetail, Unit) -> Pair<ActiveAccount, BusinessDetail> {
    override suspend fun invoke(
        account: ActiveAccount,
        detail: BusinessDetail,
        trigger: Unit
    ): Pair<ActiveAccount, BusinessDetail> = account to detail
}
