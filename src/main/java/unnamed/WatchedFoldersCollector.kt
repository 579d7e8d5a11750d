/*
 * Syncs the owner's watched files and folder watcher with a list of file pairs, skipping Google
 * Sheets URLs. Every kept path is added to directories, which then replaces owner.watchedFiles.
 * Folders are rewatched only when the set of parent folders differs from the watcher's current
 * folders.
 */
package unnamed

import java.nio.file.Paths
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.FilePair

class WatchedFoldersCollector(
    private val knownFolders: MutableSet<String>,
    private val owner: InvitationService,
    private val directories: MutableSet<String>
) {
    suspend fun handleFiles(files: List<FilePair>) {
        files.filterNot { GoogleSheets.isSheetUrl(it.fileName) }.forEach { fileName ->
            val watchedFilePath = Paths.get(fileName.fileName).toString()
            // remove returns false for a path not already in knownFolders, which marks it as newly
            // watched.
            if (!knownFolders.remove(watchedFilePath)) {
                Log.i { "Now watching file $watchedFilePath" }
            }
            directories.add(watchedFilePath)
        }
        knownFolders.forEach { file ->
            Log.i { "No longer watching file $file" }
        }
        owner.watchedFiles.clear()
        owner.watchedFiles.addAll(directories)
        // Each path's parent folder, e.g. /data/a.csv gives /data; a path without a parent
        // contributes nothing.
        val requiredParents = directories.mapNotNull { file -> Paths.get(file).parent?.toString() }.toSet()
        if (owner.folderWatcher.currentFolders().toSet() != requiredParents) {
            owner.folderWatcher.refresh()
            requiredParents.forEach { folder ->
                Log.i { "Watching folder $folder" }
                owner.folderWatcher.watch(arrayOf(folder))
            }
        }
    }
}
