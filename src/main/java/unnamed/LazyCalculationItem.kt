package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.norviria.pcmtd.data.TaxCalculations

@Suppress("Unused")
class LazyCalculationItem(
    private val list: List<TaxCalculations.Calculation>,
    private val onSelect: (item: TaxCalculations.Calculation) -> Unit,
    private val onEdit: (item: TaxCalculations.Calculation) -> Unit
) {

    @Composable
    fun LazyItemScope.ItemContent(i: Int) {
        val item = list[i]
        // Keyed on both callback and item, so the lambda keeps its identity across recompositions
        // and the row can skip; it changes only when either key changes.
        val selectCallback = remember(onSelect, item) { { onSelect(item) } }
        val editCallback = remember(onEdit, item) { { onEdit(item) } }
        showTaxCalculationRow(item, selectCallback, editCallback)
    }
}
