/*
 * Builds a disclosures result from an optional repository, or gives null when there is none.
 */
package unnamed

data object DisclosuresResultMapper : suspend (DataRepository?) -> Result<Disclosures?>? {
    override suspend fun invoke(repository: DataRepository?): Result<Disclosures?>? = when (repository) {
        // An outer null means there was no repository, which differs from a Result that holds null
        // disclosures.
        null -> null
        else -> DisclosuresResult.create(repository)
    }
}
