package unnamed

import androidx.compose.runtime.State
import uk.co.norviria.pcmtd.data.CodingOutAmendment

// Submits the given amendment for the tax year held in the state.
class AmendmentSubmitCoroutine(private val appModel: AppModel, private val amendment: CodingOutAmendment, private val state: State<String>) {
    /**
     * The State is passed in rather than a year, so the year is read when this runs, not when the
     * object is built.
     */
    suspend fun runSuspend(): Result<Unit> {
        return appModel.submitAmendment(getSelectedTaxYear(state), amendment)
    }
}
