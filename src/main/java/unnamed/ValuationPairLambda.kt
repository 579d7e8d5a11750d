/*
 * Combines two nullable OtherCapitalGainsData results into an OtherCapitalGainsResult.
 */
package unnamed

private class ValuationPairLambda : suspend (Result<OtherCapitalGainsData>?, Result<OtherCapitalGainsData>?) -> OtherCapitalGainsResult? {
	/**
	 * If either result is missing, this yields null instead of a partial OtherCapitalGainsResult;
	 * otherwise argument order is kept.
	 */
	override suspend fun invoke(
		first: Result<OtherCapitalGainsData>?,
		second: Result<OtherCapitalGainsData>?,
	): OtherCapitalGainsResult? = if (first == null || second == null) null else OtherCapitalGainsResult(
		first,
		second,
	)
}
