package unnamed

/**
 * Immutable state of the final return.
 *
 * Contains a map of section snapshots keyed by enum,
 * allowing multiple sections to be tracked independently.
 */
data class FinalReturnState(
    val sections: Map<ReturnQuestion, ReturnState?> = emptyMap( )
) {
    /**
     * Get a section snapshot by enum.
     */
    fun getSection( section: ReturnQuestion ): ReturnState?
        = sections[ section ]
}

/**
 * Where [question] comes in the final return's list: sections answered yes or holding figures (in the file
 * or at HMRC) first, then the unanswered ones, then those answered no.
 */
fun uk.co.norviria.pcmtd.data.FinalReturnConfig.sortOrder(question: ReturnQuestion, state: FinalReturnState): Int {
    val held = state.getSection(question)?.let { it.hasFileData || it.hasHmrcData } == true
    return when {
        question.isSelected(this) == true || held -> 0
        question.isSelected(this) == null -> 1
        else -> 2
    }
}
