/*
 * Validates a repository against the savings schedule through FinalReturnChecker, and null input
 * yields null.
 */
package unnamed

class OtherSavingsMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<Any>? = when (raw) {
        null             -> null
        else             -> FinalReturnChecker.validateFromSavingsSchedule(raw)
    }
}
