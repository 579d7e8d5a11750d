/*
 * Parses investment reliefs from a repository through a suspend function value; a null repository
 * gives null.
 */
package unnamed

internal class InvestmentReliefsFetch : suspend (DataRepository?) -> kotlin.Result<InvestmentReliefs>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { InvestmentReliefsResult.parseInvestmentReliefs(it) }
}
