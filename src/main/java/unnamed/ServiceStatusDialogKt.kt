/*
 * Shows a ServerDowntime in an 800 by 500 dp dialog built by showAppDialog: a header row with the
 * app logo and bold app name, then the downtime title and its reason. onDismiss is passed straight
 * through to showAppDialog.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.ServerDowntime

@Composable
fun ServiceStatusDialog(
    downtime: ServerDowntime,
    onDismiss: () -> Unit
) = showAppDialog(
    title = "Service Status",
    width = 800.dp,
    height = 500.dp,
    onDismiss = onDismiss
) {
    // Stacks the header, title and reason from top to bottom with 24 dp gaps, inside 16 dp of
    // padding on every side.
    Column(
        modifier = Modifier.fillMaxHeight().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Padding comes after size, so the box stays 100 dp and the logo draws in the
            // remaining 68 dp width, leaving a 32 dp gap before the name.
            Image(
                painterResource(Res.drawable.app_100pc_mtd_filled),
                contentDescription = "logo",
                modifier = Modifier.size(100.dp).padding(end = 32.dp)
            )
            Text(stringResource(Res.string.app_name), fontWeight = FontWeight.Bold, fontSize = 24.sp)
        }
        TitleLarge(downtime.title)
        // The reason text carries escaped line breaks
        TitleMedium(downtime.reason.replace("\\n", "\n"))
    }
}
