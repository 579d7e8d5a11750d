/*
 * Combines a repository and an optional list of foreign property details into one pair.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

// Pairs the repository with the foreign property details
internal class PairWithForeignDetailsLambda :
        suspend (DataRepository, List<ForeignPropertyDetail>?) -> Pair<DataRepository, List<ForeignPropertyDetail>?> {
    /**
     * A null details list stays null here and is not replaced by an empty list.
     */
    override suspend fun invoke(
        address: DataRepository,
        details: List<ForeignPropertyDetail>?,
    ): Pair<DataRepository, List<ForeignPropertyDetail>?> =
        address to details
}
