package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo

/** About's "Export Data to Zip": the app's data folder as one zip archive. */
object AppDataZip {
    /**
     * Writes every file under [folder] to the zip [target], each entry named by its path inside the
     * folder with '/' separators; the target itself is left out when it lies in the folder.
     * Gives the entry names written.
     */
    fun zipFolder(folder: Path, target: Path): List<String> {
        val files = Files.walk(folder).use { paths ->
            paths.filter { it.isRegularFile() && it.toAbsolutePath() != target.toAbsolutePath() }.sorted().toList()
        }
        ZipOutputStream(target.outputStream()).use { zip ->
            for (file in files) {
                zip.putNextEntry(ZipEntry(file.relativeTo(folder).joinToString("/")))
                Files.copy(file, zip)
                zip.closeEntry()
            }
        }
        return files.map { it.relativeTo(folder).joinToString("/") }
    }
}
