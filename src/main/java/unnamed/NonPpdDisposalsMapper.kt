/*
 * Parses a repository with ResidentialDisposalsResult.parseNonPpd, and a null repository gives
 * null instead of a Result.
 */
package unnamed

class NonPpdDisposalsMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<ResidentialDisposalsSection>? = when (raw) {
        null             -> null
        else             -> ResidentialDisposalsResult.parseNonPpd(raw)
    }
}
