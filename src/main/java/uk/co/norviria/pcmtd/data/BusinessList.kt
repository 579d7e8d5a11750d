/*
 * Serializable wrapper holding a list of business summaries under listOfBusinesses.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessList(
    val listOfBusinesses: List<BusinessSummary>
) {
    companion object
}
