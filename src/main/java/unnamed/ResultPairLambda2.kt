/*
 * Pairs two dividend results into a comparison, giving null unless both are present.
 */
package unnamed

private suspend fun pairResults(
    first: Result<UkDividendsIncome>?,
    second: Result<UkDividendsIncome>?,
): UkDividendsComparison? {
    val firstResult = first ?: return null
    val secondResult = second ?: return null
    return UkDividendsComparison(firstResult, secondResult)
}
