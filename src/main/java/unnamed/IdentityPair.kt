/*
 * Returns the first argument unchanged and ignores the Unit argument.
 */
package unnamed

import uk.co.norviria.pcmtd.data.FilePair

internal class IdentityPair {

    suspend operator fun invoke(
        value: Pair<List<FilePair>, String>,
        unit: Unit,
    ): Pair<List<FilePair>, String> =
        value
}
