/*
 * Combines two optional winter fuel charge results into one WinterFuelResults, which is built only
 * when both results are present.
 */
package unnamed

data object ResultCombiner2 : suspend (Result<WinterFuelCharges>?, Result<WinterFuelCharges>?) -> WinterFuelResults? {
    override suspend fun invoke(
        firstResult: Result<WinterFuelCharges>?,
        secondResult: Result<WinterFuelCharges>?
    ): WinterFuelResults? = when {
        // If either result is missing, null is returned, so a single available result is dropped.
        firstResult == null || secondResult == null -> null
        else -> WinterFuelResults(firstResult, secondResult)
    }
}
