package unnamed

import androidx.compose.runtime.State

// Submits the tax year held in the state with the flag set.
class TrueSubmitCoroutine(private val appModel: AppModel, private val state: State<String>) {
    /**
     * The tax year is read from the state when this runs.
     */
    suspend fun runSuspend(): Result<Unit> {
        // The flag is fixed to true, which is all that separates this class from
        // FalseSubmitCoroutine.
        return appModel.submitFlagged(getSelectedTaxYear(state), true)
    }
}
