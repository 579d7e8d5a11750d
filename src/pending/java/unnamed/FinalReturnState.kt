package unnamed

/**
 * Immutable state of the final return.
 *
 * Contains a map of section snapshots keyed by enum,
 * allowing multiple sections to be tracked independently.
 */
data class FinalReturnState(
    val sections: Map<ReturnQuestion, SummarySnapshot> = emptyMap( )
) {
    /**
     * Get a section snapshot by enum.
     */
    fun getSection( section: ReturnQuestion ): SummarySnapshot?
        = sections[ section ]
}
