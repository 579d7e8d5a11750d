package unnamed

import java.awt.Desktop
import java.net.URI
import uk.co.norviria.common.log.Log

/**
 * Where the desktop cannot browse (e.g. headless), the address is logged and xdg-open is tried.
 */
internal suspend fun openUrlInBrowser(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        // Throws if the URL is malformed.
        Desktop.getDesktop().browse(URI(url))
    } else {
        Log.i("Open this address in a browser: $url")
        runCatching { ProcessBuilder("xdg-open", url).start() }
    }
}
