/*
 * Combines two nullable OtherExpensesClaims results into an OtherExpensesComparison.
 */
package unnamed

private class IncomePairLambda : suspend (Result<OtherExpensesClaims>?, Result<OtherExpensesClaims>?) -> OtherExpensesComparison? {
	/**
	 * Only two non-null inputs produce a comparison; the Results are not unwrapped, so failures
	 * reach it too.
	 */
	override suspend fun invoke(
		first: Result<OtherExpensesClaims>?,
		second: Result<OtherExpensesClaims>?,
	): OtherExpensesComparison? = if (first == null || second == null) null else OtherExpensesComparison(
		first,
		second,
	)
}
