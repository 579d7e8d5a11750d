/*
 * Parses pension reliefs from a repository response, and a null repository gives null rather than
 * a Result.
 */
package unnamed

class PensionReliefsMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<PensionReliefsSection>? = when (raw) {
        null             -> null
        else             -> PensionReliefsResult.parseResponse(raw)
    }
}
