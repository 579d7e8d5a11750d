/*
 * Suspend lambda that waits twenty seconds and then expands the panel whatever the loading
 * progress. It logs the loading state if it has not reached LOADED.
 */
package unnamed

import unnamed.InvitationService.ActionChoice

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import uk.co.norviria.common.log.Log

private class TimeoutWatcher(
    private val panelExpanded: MutableState<Boolean>,
    private val loadingState: State<ActionChoice>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during this wait, the panel is not expanded and nothing is
        // logged.
        delay(20.seconds)
        panelExpanded.value = true
        if (loadingState.value != ActionChoice.LOADED) {
            Log.i { "timedOut with loadingState: ${loadingState.value}" }
        }
    }
}
