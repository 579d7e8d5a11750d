package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row of data titles followed by filter chips that toggle display control options;
// chips whose key is in excludeChipList, or all chips when printing, are left out.
@Composable
fun DataTitleChipButtonsRow(titles: List<String>,
                            displayControl: DisplayControl,
                            onDisplayControlChange: (DisplayControl) -> Unit,
                            excludeChipList: List<String> = listOf("hideUnchanged")) {
    // titles needs at least three entries; indices 0, 1 and 2 are read unconditionally, so a
    // shorter list throws IndexOutOfBoundsException.
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(start = 16.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights 350, 250 and 420 split the row out of 1020: about 34% for the first title, 25%
        // for the second, and 41% for the chips plus the third title.
        titleLarge(
            modifier = Modifier.weight(350f),
            s = titles[0]
        )
        Row(modifier = Modifier.weight(250f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top) {
            titleLarge(
                s = titles[1]
            )
        }
        Row(
            modifier = Modifier.weight(420f),
            horizontalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.End),
            verticalAlignment = Alignment.CenterVertically) {
            // The default excludeChipList contains "hideUnchanged", so this chip appears only when
            // a caller passes a list without that key. Print mode drops every chip regardless of
            // the list.
            if (!excludeChipList.contains("hideUnchanged") && !displayControl.isPrint) {
                // Selection is inverted here: the chip shows as selected while showUnchanged is
                // false.
                FilterChip(
                    onClick = { toggleAllFlags(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.hideUnchangedText,
                    selected = !displayControl.showUnchanged,
                    leadingIcon =
                        if (!displayControl.showUnchanged) {
                            // The leading icon appears only while the chip is selected; null means
                            // no icon.
                            WidgetLambdas.hideUnchangedIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            if (!excludeChipList.contains("hideNotPresent") && !displayControl.isPrint) {
                // The same inversion applies, driven by showGreyed instead of showUnchanged.
                FilterChip(
                    onClick = { toggleEnabledFlag(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.hideNotPresentText,
                    selected = !displayControl.showGreyed,
                    leadingIcon =
                        if (!displayControl.showGreyed) {
                            WidgetLambdas.hideNotPresentIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            if (!excludeChipList.contains("path") && !displayControl.isPrint) {
                FilterChip(
                    onClick = { toggleSelectedFlag(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.pathText,
                    selected = displayControl.showFilePath,
                    leadingIcon =
                        if (displayControl.showFilePath) {
                            WidgetLambdas.showFilePathIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            // Unlike the other chips, this one uses the secondary container colours.
            if (!excludeChipList.contains("sheetName") && !displayControl.isPrint) {
                FilterChip(
                    onClick = { toggleVisibleFlag(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.nameText,
                    selected = displayControl.showSheetName,
                    leadingIcon =
                        if (displayControl.showSheetName) {
                            WidgetLambdas.showSheetNameIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                )
            }
            // The third title comes after the chips inside the end-arranged row, so it sits at the
            // far right with the same 8.dp spacing.
            titleLarge(
                s = titles[2]
            )
        }
    }
}
