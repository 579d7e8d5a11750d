package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

// Clears the flag again two seconds after it was raised.
internal fun hideCopyNoticeAfterDelay(userCopyNoticeVisibility: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    if (userCopyNoticeVisibility.value) {
        // If the scope is cancelled during this wait, the next line never runs and the flag stays
        // true.
        delay(2000.milliseconds)
        userCopyNoticeVisibility.value = false
    }
}
