/*
 * Combines two nullable OtherIncome results into an OtherIncomeComparison.
 */
package unnamed

private class GainPairLambda : suspend (Result<OtherIncome>?, Result<OtherIncome>?) -> OtherIncomeComparison? {
	/**
	 * Null when either argument is null; a failed Result still counts as present.
	 */
	override suspend fun invoke(
		first: Result<OtherIncome>?,
		second: Result<OtherIncome>?,
	): OtherIncomeComparison? = if (first == null || second == null) null else OtherIncomeComparison(
		first,
		second,
	)
}
