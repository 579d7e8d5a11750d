/*
 * Sorts return questions by their selection flag, reading the shared state afresh for each
 * comparison.
 */
package unnamed

import androidx.compose.runtime.State
import uk.co.norviria.pcmtd.data.FinalReturnConfig

/** Orders selected questions before unselected ones. */
class SelectionComparator<T>(
    private val config: FinalReturnConfig,
    private val state: State<*>,
) : Comparator<ReturnQuestion> {
    override fun compare(a: ReturnQuestion, b: ReturnQuestion): Int {
        // The cast throws ClassCastException if the state holds anything other than a
        // FinalReturnState.
        val declA = state.value as FinalReturnState
        val aNotSelected = !isItemSelected(a, config, declA.getSection(a))

        val declB = state.value as FinalReturnState
        val bNotSelected = !isItemSelected(b, config, declB.getSection(b))
        // Booleans order false before true, so selected questions (false here) come first; equal
        // flags give 0.
        return compareValues(aNotSelected, bNotSelected)
    }
}
