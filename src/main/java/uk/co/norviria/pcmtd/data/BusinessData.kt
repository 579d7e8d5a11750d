/*
 * Serializable bundle of key data, business summaries and details keyed by string; the getters
 * recompute type-filtered summaries and display names from summaries on every access.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessData(
    val keyData: KeyData,
    val summaries: List<BusinessSummary>,
    val detailMap: Map<String, BusinessDetail>
) {
    companion object

    val seSummaries: List<BusinessSummary> get() = summaries.filter { it.typeOfBusiness == "self-employment" }
    val ukpSummaries: BusinessSummary? get() = summaries.firstOrNull { it.typeOfBusiness == "uk-property" }
    val fpSummaries: BusinessSummary? get() = summaries.firstOrNull { it.typeOfBusiness == "foreign-property" }

    /** Map of businessId -> display name; falls back to businessId if descriptions are
     *  blank or not unique across businesses. */
    val displayNames: Map<String, String> get() {
        // E.g. descriptions A, A, B give 2 distinct values against 3 summaries, so every name
        // falls back to its ID.
        val allNonBlankUnique = summaries.map { it.description }.filter { it.isNotBlank() }.toSet().size == summaries.size
        return summaries.associate { it.businessId to if (allNonBlankUnique) it.description else it.businessId }
    }
}
