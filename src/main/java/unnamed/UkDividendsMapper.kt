/*
 * Parses dividends income from a repository with parseUkDividends, and a null repository yields
 * null.
 */
package unnamed

class UkDividendsMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<UkDividendsIncome>? = when (raw) {
        null             -> null
        else             -> UkDividendsComparison.parseUkDividends(raw)
    }
}
