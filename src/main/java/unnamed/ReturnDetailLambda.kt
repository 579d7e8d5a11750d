/*
 * Builds a property period status, or null when return data is missing or the business is not UK
 * property.
 */
package unnamed

private fun buildReturnDetail(
    result: Result<UkPropertyPeriod>?,
    results: Map<String, Result<UkPropertyPeriod>>?,
    returnData: IEReturnProcessData?,
): UkPropertyPeriodStatus? {
    val source = returnData ?: return null
    return if (source.businessSummary.isUKProperty()) {
        UkPropertyPeriodStatus(
            processData = source,
            firstResult = result,
            secondResult = results?.let { it[source.businessSummary.businessId] ?: Result.success(null) },
        )
    } else {
        null
    }
}
