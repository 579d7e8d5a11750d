/*
 * Suspend lambda that runs the supplied check and writes its Boolean result into the paid state,
 * replacing any earlier value.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FlagSetterLambda(
    private val check: suspend () -> Boolean,
    private val paid: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        paid.value = check()
    }
}
