package unnamed

internal class DeductionFetch : suspend (DataRepository?) -> kotlin.Result<InvestmentReliefsResult>? {
    /**
     * Returns null, not a failure, when the receiver is null; otherwise it parses.
     */
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { InvestmentReliefsParser.parseInvestmentReliefs(it) }
}
