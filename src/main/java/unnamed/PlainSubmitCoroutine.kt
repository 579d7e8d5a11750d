package unnamed

import androidx.compose.runtime.State

// Submits the tax year held in the state.
class PlainSubmitCoroutine(private val appModel: AppModel, private val state: State<String>) {
    /**
     * Returns appModel's Result unchanged, using the year selected at call time.
     */
    suspend fun runSuspend(): Result<Unit> {
        return appModel.submitTaxYear(getSelectedTaxYear(state))
    }
}
