package unnamed

import java.nio.file.FileSystemException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.moveTo

import uk.co.norviria.common.log.Log

/**
 * The existing backup is replaced; if the second move fails, the original file survives only as
 * the backup.
 */
fun swapFiles(source: Path, target: Path, backup: Path) {
    // retain a copy of the original file
    if (target.exists()) {
        moveWithRetry(target, backup)
    }
    // this file becomes the main selection
    moveWithRetry(source, target)
}

/**
 * Retries the move, up to 10 attempts, until it succeeds or there is
 * no longer a file to move.
 */
private fun moveWithRetry(source: Path, target: Path) {
    var i = 1
    while (true) {
        try {
            source.moveTo(target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return
        } catch (e: FileSystemException) {
            // At most 10 attempts, 50 ms apart; a missing source ends retrying at once, as there
            // is nothing left to move.
            if (i >= 10 || !source.exists()) {
                throw e
            }
            if (i == 1) {
                Log.w { "Retrying move of $source -> $target: $e" }
            }
            Thread.sleep(50)
            i++
        }
    }
}
