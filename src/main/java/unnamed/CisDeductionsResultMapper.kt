/*
 * Maps an optional repository to a CisDeductions result. A null repository skips the comparison
 * and gives null.
 */
package unnamed

data object CisDeductionsResultMapper : suspend (DataRepository?) -> Result<CisDeductions>? {
    override suspend fun invoke(repository: DataRepository?): Result<CisDeductions>? = when (repository) {
        null -> null
        else -> CisDeductionsComparison.fromResult(repository)
    }
}
