/*
 * Opens a dialog through showAppDialog, titled with the about string resource. Its content shows
 * one fixed line of text and starts appModel.fetchFPHeaders() as the content appears.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

@Composable
fun FPHeadersDialog(
    appModel: InvitationService,
    onDismiss: () -> Unit,
) {
    showAppDialog(
        stringResource(Res.string.about),
        null,
        600.dp,
        600.dp,
        false,
        onDismiss
    ) {
        DialogContent(appModel)
    }
}

@Composable
private fun DialogContent(
    appModel: InvitationService,
) {
    // With SpaceAround and Text as the only laid-out child, the text sits vertically centred in
    // the full height.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(start = 30.dp),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Doing it")

        // Keyed on Unit, so the effect launches once on entering composition and recomposition
        // does not restart it. The coroutine is cancelled if the content leaves composition.
        LaunchedEffect(Unit) {
            appModel.fetchFPHeaders()
        }
    }
}
