package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

// Clears the flag again two seconds after it was raised.
internal fun clearCopiedAfterDelay(isCopied: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    if (isCopied.value) {
        // A flag that is already false is left alone. Cancelling during the wait leaves it true.
        delay(2000.milliseconds)
        isCopied.value = false
    }
}
