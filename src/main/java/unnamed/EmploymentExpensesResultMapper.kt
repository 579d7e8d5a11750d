/*
 * Builds an employment expenses result from an optional repository, or gives null when no
 * repository is given.
 */
package unnamed

data object EmploymentExpensesResultMapper : suspend (DataRepository?) -> Result<EmploymentExpensesData?>? {
    override suspend fun invoke(repository: DataRepository?): Result<EmploymentExpensesData?>? = when (repository) {
        null -> null
        else -> EmploymentExpensesResult.create(repository)
    }
}
