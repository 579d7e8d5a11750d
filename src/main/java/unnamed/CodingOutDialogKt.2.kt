package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun headerRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Column weights add up to 1.00 (0.25+0.16+0.12+0.08+0.19+0.20).
        Text("Type", modifier = Modifier.weight(0.25f), fontWeight = FontWeight.Bold)
        Text("ID", modifier = Modifier.weight(0.16f), fontWeight = FontWeight.Bold)
        Text("Related Tax Year", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold)
        Text("Source", modifier = Modifier.weight(0.08f), fontWeight = FontWeight.Bold)
        Text("Submitted", modifier = Modifier.weight(0.19f), fontWeight = FontWeight.Bold)
        Text(
            "Amount",
            modifier = Modifier.weight(0.20f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        // The fixed 90dp is measured first, so the six weights share only what remains after it
        // and the six 8dp gaps (48dp).
        Spacer(Modifier.width(90.dp))
    }
}
