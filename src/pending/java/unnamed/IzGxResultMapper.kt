package unnamed

data object IzGxResultMapper : suspend (DataRepository?) -> Result<CharitableGivingComparison>? {
    override suspend fun invoke(repository: DataRepository?): Result<CharitableGivingComparison>? = when (repository) {
        // No repository yet means a null result rather than a failure.
        null -> null
        else -> CharitableGivingComparisonFactory.create(repository)
    }
}
