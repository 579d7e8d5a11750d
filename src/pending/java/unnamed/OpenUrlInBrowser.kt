package unnamed

import java.awt.Desktop
import java.net.URI

private suspend fun PublicApiClient.openUrlInBrowser(url: String) {
    // Throws if the URL is malformed or desktop browsing is unsupported.
    Desktop.getDesktop().browse(URI(url))
}
