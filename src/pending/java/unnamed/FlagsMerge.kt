package unnamed

class FlagsMerge {
    suspend fun runWith(comparison: UkSavingsComparison?, diff: OtherSavingsDiff?): ReturnState? {
        val left = comparison
        val right = diff ?: return null
        if (left == null) return null
        // Both inputs are required. Complete or valid if either side is, but matched only if both
        // are.
        return ReturnState(
            isComplete = left.isComplete || right.isComplete,
            isValid = left.isValid || right.isValid,
            isMatched = left.isMatched && right.isMatched
        )
    }
}
