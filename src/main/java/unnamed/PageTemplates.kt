package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** The parts that [PrintUtil.paginate] puts on every printed page. */
object PageTemplates {
    /** The page's running line: where it was printed from and its place among the pages. */
    val Footer: @Composable (page: Int, totalPages: Int) -> Unit = { page, totalPages ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Printed from 100PcMTD", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
            Text(PrintUtil.formatPageLabel(page, totalPages), style = MaterialTheme.typography.labelMedium, color = Color.Gray)
        }
    }
}
