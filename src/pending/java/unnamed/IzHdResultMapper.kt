package unnamed

data object IzHdResultMapper : suspend (DataRepository?) -> Result<EmploymentExpensesResult>? {
    override suspend fun invoke(repository: DataRepository?): Result<EmploymentExpensesResult>? = when (repository) {
        // Null repository maps to null; the factory only runs with one.
        null -> null
        else -> EmploymentExpensesResultFactory.create(repository)
    }
}
