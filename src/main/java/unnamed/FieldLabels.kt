package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The labels of the foreign property details dialogs' fields and buttons. */
object FieldLabels {
    fun PropertyName(): @Composable () -> Unit = { Text("Property name") }
    fun CountryCode(): @Composable () -> Unit = { Text("Country or country code") }
    fun EndDate(): @Composable () -> Unit = { Text("End date (YYYY-MM-DD)") }
    fun FinancialYear(): @Composable () -> Unit = { Text("Tax year") }
    fun AddNewProperty(): @Composable RowScope.() -> Unit = { Text("Add New Property") }
}

/** The property list's button contents. */
object PropertyDetailsDialogSingletons {
    val selectButtonContent: @Composable RowScope.() -> Unit = { Text("Edit") }
}
