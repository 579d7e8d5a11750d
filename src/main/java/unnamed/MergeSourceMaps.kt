/*
 * Flattens three maps of periods into one map from key to its from and to dates.
 */
package unnamed

private fun mergeSourceMaps(
    sourcesA: Map<String, SelfEmploymentPeriod>,
    sourcesB: Map<String, UkPropertyPeriod>,
    sourcesC: Map<String, ForeignPropertyPeriod>
): Map<String, Pair<String, String>> {
    return buildMap {
        // A key found in several maps keeps the last write: for example, "x" in both sourcesA and
        // sourcesC ends up with sourcesC's dates.
        sourcesA.forEach { (k, v) -> this[k] = v.fromDate to v.toDate }
        sourcesB.forEach { (k, v) -> this[k] = v.fromDate to v.toDate }
        sourcesC.forEach { (k, v) -> this[k] = v.fromDate to v.toDate }
    }
}
