/*
 * Resolves the process data for a return key against the given state, giving null when either is
 * missing.
 */
package unnamed

import uk.co.norviria.pcmtd.data.NiReturnsState

class StateResolver {
    suspend fun runWith(key: IEReturnKey?, state: NiReturnsState?): IEReturnProcessData? {
        val returnKey = key ?: return null
        return state?.resolve(returnKey)
    }
}
