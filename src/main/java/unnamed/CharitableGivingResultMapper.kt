/*
 * Maps an optional repository to a charitable giving result. A null repository gives null without
 * calling the comparison.
 */
package unnamed

data object CharitableGivingResultMapper : suspend (DataRepository?) -> Result<CharitableGivingData>? {
    override suspend fun invoke(repository: DataRepository?): Result<CharitableGivingData>? = when (repository) {
        null -> null
        else -> CharitableGivingComparison.fromResult(repository)
    }
}
