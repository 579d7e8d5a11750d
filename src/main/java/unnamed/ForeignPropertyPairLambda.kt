/*
 * Combines two nullable OtherDeductions results into an OtherDeductionsComparison.
 */
package unnamed

private class ForeignPropertyPairLambda : suspend (Result<OtherDeductions>?, Result<OtherDeductions>?) -> OtherDeductionsComparison? {
	/**
	 * A null on either side short-circuits to null; if both are non-null they go in as given.
	 */
	override suspend fun invoke(
		first: Result<OtherDeductions>?,
		second: Result<OtherDeductions>?,
	): OtherDeductionsComparison? = if (first == null || second == null) null else OtherDeductionsComparison(
		first,
		second,
	)
}
