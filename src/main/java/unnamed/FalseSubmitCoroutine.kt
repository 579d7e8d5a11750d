package unnamed

import androidx.compose.runtime.State

// Submits the tax year held in the state with the flag cleared.
class FalseSubmitCoroutine(private val appModel: AppModel, private val state: State<String>) {
    suspend fun runSuspend(): Result<Unit> {
        // The flag is fixed to false, which is all that separates this class from
        // TrueSubmitCoroutine.
        return appModel.submitFlagged(getSelectedTaxYear(state), false)
    }
}
