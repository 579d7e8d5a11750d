/*
 * Requests a refresh by emitting one Unit on refreshSignal.
 */
package unnamed

internal class SubmitRefreshSignalLambda(
    private val viewModel: AppModel
) {
    suspend fun runSuspend() {
        viewModel.refreshSignal.emit(Unit)
    }
}
