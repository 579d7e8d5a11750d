/*
 * Packs an account, a business detail and an NI returns state into one Triple, ignoring the Unit
 * argument.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.NiReturnsState

class DetailTripleLambda {
    suspend inline fun invokeWith(account: ActiveAccount, detail: BusinessDetail, returnsState: NiReturnsState, unit: Unit): Triple<ActiveAccount, BusinessDetail, NiReturnsState> = Triple(account, detail, returnsState)
}
