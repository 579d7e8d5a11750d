/*
 * Provides a composable header row that labels two equal-width columns. It is held as a lambda
 * value, so it can be passed anywhere composable content is expected.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object FieldValueRowSingletons {
    // Bold header row with "Field" and "Value" columns of equal width.
    val fieldValueRowLambda: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Both texts get weight 1f, so they split the row's width evenly. Without the weights,
            // each text would take only its own content width.
            Text("Field", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold,)
            Text("Value", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        }
    }
}
