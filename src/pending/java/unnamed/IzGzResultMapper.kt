package unnamed

data object IzGzResultMapper : suspend (DataRepository?) -> Result<CisDeductionsComparison>? {
    override suspend fun invoke(repository: DataRepository?): Result<CisDeductionsComparison>? = when (repository) {
        // A null repository gives null, so no Result is built yet.
        null -> null
        else -> CisDeductionsComparisonFactory.create(repository)
    }
}
