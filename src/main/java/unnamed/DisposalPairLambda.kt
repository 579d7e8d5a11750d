/*
 * Combines two nullable OtherReliefs results into an OtherReliefsResult.
 */
package unnamed

private class DisposalPairLambda : suspend (Result<OtherReliefs>?, Result<OtherReliefs>?) -> OtherReliefsResult? {
	/**
	 * Returns null unless both results are present, and keeps the argument order.
	 */
	override suspend fun invoke(
		first: Result<OtherReliefs>?,
		second: Result<OtherReliefs>?,
	): OtherReliefsResult? = if (first == null || second == null) null else OtherReliefsResult(
		first,
		second,
	)
}
