/*
 * Parses other reliefs from a repository, and a null repository gives null instead of a Result.
 */
package unnamed

class OtherReliefsMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<OtherReliefs>? = when (raw) {
        null             -> null
        else             -> OtherReliefsResult.parseOtherReliefs(raw)
    }
}
