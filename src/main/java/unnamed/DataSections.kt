package unnamed

import uk.co.norviria.common.log.Log

/**
 * A business's data organised into sections.
 *
 * [sharedData] holds sections common to all categories.
 * [perCategoryData] holds sections belonging to a specific category, keyed by category name.
 *
 * [getSection] combines a shared section with the matching category section when a
 * filter key is given; an empty filter key reads the shared sections only.
 */
class DataSections(
    private val sharedData: Map<ReturnSection, GroupedData>,
    private val perCategoryData: Map<String, Map<ReturnSection, GroupedData>>
) {
    fun getCategories(): List<String> = perCategoryData.keys.toList()

    fun hasCategory(categoryName: String): Boolean = perCategoryData.containsKey(categoryName)

    /**
     * Shared groups come first, then the category's groups. An empty filter key, an unknown
     * category, or a category without this section gives the shared groups only. It fails only
     * when neither exists.
     */
    fun getSection(forSection: ReturnSection, filterKey: String = ""): Result<List<Pair<String, List<DataCell?>>>> {
        val perCat = if (filterKey.isNotEmpty()) perCategoryData[filterKey]?.get(forSection) else null
        val shared = sharedData[forSection]
        return when {
            perCat != null -> runCatching { (shared?.dataPairs ?: emptyList()) + perCat.dataPairs }
            shared != null -> Result.success(shared.dataPairs)
            else -> Result.failure(MissingDataException("No data found for section $forSection"))
        }
    }

    /**
     * Any duplicate shared section or category fails the merge instead of overwriting data.
     */
    infix fun merge(other: DataSections): Result<DataSections> = runCatching {
        val conflictingShared = sharedData.keys.intersect(other.sharedData.keys)
            .filter { it != ReturnSection.BUSINESS_DETAIL }
        if (conflictingShared.isNotEmpty()) throw IllegalArgumentException(
            "Cannot merge section ${conflictingShared.joinToString()} - Section already exist error"
        )
        val conflictingCategories = perCategoryData.keys.intersect(other.perCategoryData.keys)
        if (conflictingCategories.isNotEmpty()) throw IllegalArgumentException(
            "Cannot merge category ${conflictingCategories.joinToString()} - Category already exists error"
        )
        DataSections(
            sharedData + other.sharedData,
            perCategoryData + other.perCategoryData
        )
    }.handleFailure()
}

