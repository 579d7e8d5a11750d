/*
 * Joins two disclosure results into one, yielding null unless both are present.
 */
package unnamed

private fun combineResults(first: Result<Disclosures>?, second: Result<Disclosures>?): DisclosuresResult? {
    return if (first != null && second != null) DisclosuresResult(first, second) else null
}
