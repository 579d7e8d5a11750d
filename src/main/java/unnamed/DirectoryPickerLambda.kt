/*
 * Suspend lambda that shows FileKit's directory picker and hands the chosen directory, as a Path,
 * to the invitation service.
 */
package unnamed

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope

private class DirectoryPickerLambda(
    private val invitation: InvitationService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val picked = FileKit.openDirectoryPicker()
        // When the picker returns nothing, the invitation service is not called at all.
        if (picked != null) {
            invitation.onDirectoryPicked(Paths.get(picked.absolutePath()))
        }
    }
}
