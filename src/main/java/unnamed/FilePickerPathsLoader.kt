/*
 * Opens a multi-file picker and returns the chosen files' absolute paths as a Result.
 */
package unnamed

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.openFilePicker
import kotlin.Result

class FilePickerPathsLoader {
    suspend operator fun invoke() : Result<List<String>> {
        val files = FileKit.openFilePicker(mode = FileKitMode.Multiple())

        // A null from the picker becomes a failure, while a non-null list, even an empty one,
        // succeeds.
        return files?.let { validFiles ->
            Result.success(validFiles.map { it.absolutePath() })
        } ?: Result.failure(Exception("No file selected"))
    }
}
