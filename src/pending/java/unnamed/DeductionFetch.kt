package unnamed

internal class DeductionFetch : suspend (ResponseData?) -> kotlin.Result<InvestmentReliefsResult>? {
    /**
     * Returns null, not a failure, when the receiver is null; otherwise it parses.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { InvestmentReliefsParser.parseInvestmentReliefs(it) }
}
