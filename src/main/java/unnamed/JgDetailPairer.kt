/*
 * Pairs an account with a business detail and ignores the third Unit argument, so each call only
 * combines the first two values.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessDetail

data object JgDetailPairer : suspend (ActiveAccount, BusinessDetail, Unit) -> Pair<ActiveAccount, BusinessDetail> {
    override suspend fun invoke(
        account: ActiveAccount,
        detail: BusinessDetail,
        trigger: Unit
    ): Pair<ActiveAccount, BusinessDetail> = account to detail
}
