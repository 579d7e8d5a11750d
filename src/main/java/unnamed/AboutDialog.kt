/*
 * Shows the desktop app's About dialog: logo, name, version, a button that reveals the settings
 * folder, an export button, and links to two policy documents. AboutDialog builds remembered
 * callbacks and passes them to the private content composable inside showAppDialog. Link clicks go
 * to openUrl and the reveal button goes to revealPath. Both use java.awt.Desktop and quietly do
 * nothing when the platform lacks desktop support or the needed action. The export work is left
 * entirely to the caller's onZipData.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import java.awt.Desktop
import java.net.URI
import java.nio.file.Path

@Composable
fun AboutDialog(
    settingsRootFolder: Path,
    onZipData: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember returns the same function reference on every recomposition, so the content gets an
    // equal callback each time.
    val openUrlLambda: (String) -> Unit = remember { ::openUrl }
    // Keyed on settingsRootFolder, so a different folder creates a new lambda instead of keeping
    // the first path captured.
    val reveal: () -> Unit = remember(settingsRootFolder) { { revealPath(settingsRootFolder) } }
    showAppDialog(
        title = stringResource(Res.string.about),
        width = 600.dp,
        height = 600.dp,
        onDismiss = onDismiss,
    ) {
        AboutDialogContent(reveal, onZipData, openUrlLambda)
    }
}

@Composable
private fun AboutDialogContent(onReveal: () -> Unit, onZipData: () -> Unit, openUrl: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(start = 30.dp),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // The 0.4/0.6 weights here match the version and link rows below, so the left and
            // right columns line up across all three rows.
            Image(
                painter = painterResource(Res.drawable.app_100pc_mtd_filled),
                contentDescription = "logo",
                modifier = Modifier.size(100.dp)
                .weight(0.4f),
            )

            Text(
                text = stringResource(Res.string.app_name),
                modifier = Modifier
                    .weight(0.6f),
                fontWeight = FontWeight.Bold,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Called directly during composition, so the version is read again whenever this row
            // recomposes.
            val version = MtdController.version()
            Text(
                text = stringResource(Res.string.app_version),
                modifier = Modifier.weight(0.4f)
            )
            Text(
                text = version,
                modifier = Modifier.weight(0.6f),
                fontWeight = FontWeight.Bold,
            )
        }
           // Goes through runAction, which just invokes onReveal when the button is clicked.
           Button(onClick = { runAction(onReveal) }) {
               Row {

                   Text(
                       text = stringResource(Res.string.open_app_data_folder)
                   )
               }
           }
        // The callback is passed straight through, so the export happens wherever the caller
        // decides.
        Button(onClick = onZipData) {
            Row {

                Text(
                    text = "Export Data to Zip"
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each link sends a fixed URL to the openUrl callback, which AboutDialog supplies as
            // the remembered openUrl function.
            Text(
                text = "Privacy Policy",
                modifier = Modifier
                    .weight(0.4f)
                    .clickable { openPrivacyPolicy(openUrl) },
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            )
            Text(
                text = "Terms & Conditions",
                modifier = Modifier
                    .weight(0.6f)
                    .clickable { openTermsAndConditions(openUrl) },
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            )
        }

    }
}

/**
 * Invokes the action directly, with no extra handling around it.
 */
private fun runAction(action: () -> Unit) {
    action()
}

private fun openPrivacyPolicy(onOpenUrl: (String) -> Unit) {
    onOpenUrl("https://app.company.example/doc/PrivacyPolicy.pdf")
}

private fun openTermsAndConditions(onOpenUrl: (String) -> Unit) {
    onOpenUrl("https://app.company.example/doc/TermsAndConditions.pdf")
}

/**
 * Returns without effect if Desktop is unavailable or BROWSE is unsupported. Otherwise the default
 * browser opens the URL.
 */
private fun openUrl(url: String) {
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
        desktop.browse(URI(url))
    }
}

/**
 * Prefers BROWSE_FILE_DIR, which opens the containing folder in the system file manager with the
 * item selected. If only BROWSE is supported, it opens the path's file URI with the default
 * handler instead. If neither is supported, nothing happens.
 */
private fun revealPath(path: Path) {
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
        desktop.browseFileDirectory(path.toFile())
    } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
        desktop.browse(path.toUri())
    }
}
