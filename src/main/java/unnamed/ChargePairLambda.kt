/*
 * Combines two nullable OtherSavings results into an OtherSavingsDiff.
 */
package unnamed

private class ChargePairLambda : suspend (Result<OtherSavings>?, Result<OtherSavings>?) -> OtherSavingsDiff? {
	/**
	 * Either null input yields null, so no partial OtherSavingsDiff is built.
	 */
	override suspend fun invoke(
		first: Result<OtherSavings>?,
		second: Result<OtherSavings>?,
	): OtherSavingsDiff? = if (first == null || second == null) null else OtherSavingsDiff(
		first,
		second,
	)
}
