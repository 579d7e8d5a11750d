/*
 * Wraps the createTestUser call with the given names as a coroutine block for a caller to launch.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal fun submitTestUser(controller: HmrcApi, names: List<String>): suspend CoroutineScope.() -> Unit = {
    controller.createTestUser(names)
}
