/*
 * Holds serializable latency values as strings, each defaulting to empty, and turns them into
 * labelled rows for display.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

@Serializable
data class LatencyDetails(
    val latencyEndDate: String = "",
    val taxYear1: String = "",
    val latencyIndicator1: String = "",
    val taxYear2: String = "",
    val latencyIndicator2: String = "",
) {
    /**
     * Rebuilt on each read: each tax year is joined to its indicator by a space, and the end date
     * passes through DateFormatter.formatDate.
     */
    val details: List<Pair<String, String>>
        get() = listOf(
            Pair("Tax Year 1", "$taxYear1 $latencyIndicator1"),
            Pair("Tax Year 2", "$taxYear2 $latencyIndicator2"),
            Pair("Latency End Date", DateFormatter.formatDate(latencyEndDate))
        )
}
