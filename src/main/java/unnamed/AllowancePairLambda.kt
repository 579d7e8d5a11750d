/*
 * Combines two nullable PartnershipIncome results into a PartnershipIncomeComparison.
 */
package unnamed

private class AllowancePairLambda : suspend (Result<PartnershipIncome>?, Result<PartnershipIncome>?) -> PartnershipIncomeComparison? {
	/**
	 * Null if either input is null; otherwise both pass through in order.
	 */
	override suspend fun invoke(
		first: Result<PartnershipIncome>?,
		second: Result<PartnershipIncome>?,
	): PartnershipIncomeComparison? = if (first == null || second == null) null else PartnershipIncomeComparison(
		first,
		second,
	)
}
