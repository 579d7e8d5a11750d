/*
 * Emits a single Unit on the model's refreshSignal when run.
 */
package unnamed

internal class DeleteRefreshSignalLambda(
    private val viewModel: AppModel
) {
    suspend fun runSuspend() {
        viewModel.refreshSignal.emit(Unit)
    }
}
