/*
 * Combines two savings results into one ReturnState, or null when either is missing.
 */
package unnamed

class FlagsMerge {
    suspend fun runWith(comparison: UkSavingsComparison?, diff: OtherSavingsDiff?): ReturnState? {
        val left = comparison
        val right = diff ?: return null
        if (left == null) return null
        // The file and data flags hold if either side has them, but the data match only when both
        // sides match.
        return ReturnState(
            hasFileData = left.isComplete || right.isComplete,
            hasHmrcData = left.isValid || right.isValid,
            dataMatch = left.isMatched && right.isMatched
        )
    }
}
