/*
 * Combines two nullable PensionCharges results into a PensionChargesResult.
 */
package unnamed

private class ReliefPairLambda : suspend (Result<PensionCharges>?, Result<PensionCharges>?) -> PensionChargesResult? {
	/**
	 * Null if either side is null; otherwise both are passed in order.
	 */
	override suspend fun invoke(
		first: Result<PensionCharges>?,
		second: Result<PensionCharges>?,
	): PensionChargesResult? = if (first == null || second == null) null else PensionChargesResult(
		first,
		second,
	)
}
