/*
 * Shows a dialog for building an ordered list of data sources, either local files picked through
 * the app model or Google Sheet links typed by the user. The list is a local copy seeded from
 * appModel.dataFiles(), and FileListContent renders it and reorders or removes entries in place.
 * Edits reach the app model only when OK runs confirmSelection, which either reloads the data or
 * hands over the new list. Sheet titles come from appModel.sheetTitles() and are looked up per row
 * by link.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import java.io.File
import uk.co.norviria.pcmtd.data.FilePair

/** A dialog for selecting / reordering the source data files. */
@Composable
fun SelectDataDialog(appModel: InvitationService, onDismiss: () -> Unit) {
    // Seeded only when the dialog first composes, so later changes to dataFiles() do not refresh
    // it. Being a snapshot list, every add, move or remove recomposes the rows.
    val list = remember {
        mutableStateListOf<FilePair>().also { it.addAll(appModel.dataFiles().value) }
    }
    val scope = rememberCoroutineScope()
    // Google Sheet link being typed in.
    var query by remember { mutableStateOf("") }
    // A map from sheet link to title. It is passed on as State so each row reads the latest value
    // when it recomposes.
    val displayNames = appModel.sheetTitles().collectAsState()

    showAppDialog(
        title = "Select Accounts Data Files",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        titleContent = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel only dismisses, so edits made to the local list are dropped.
                dialogButton(
                    stringResource(Res.string.cancel),
                    onClick = onDismiss,
                )
                Spacer(Modifier.width(24.dp))
                // OK is the only path that passes the edited list to the app model.
                dialogButton(
                    stringResource(Res.string.ok),
                    onClick = { confirmSelection(list, appModel, onDismiss) }
                )
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        ) {
            Text(
                "Accounts Data Files", modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 24.sp, fontWeight = FontWeight.SemiBold
            )
            //surface for list
            Surface(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                tonalElevation = 2.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                FileListContent(list, getDisplayNames = displayNames)
            }
            Spacer(Modifier.height(16.dp))
            // Source selection — add a Google Sheet by URL.
            Row(
                modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // Recomputed on every keystroke. It drives both the error flag on the field and
                // whether the Add button is enabled.
                val sheetUrlValid = GoogleSheets.isSheetUrl(query)

                // isError requires non-blank text, so an empty field is never shown as an error.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    label = AddLinkRowLambda,
                    placeholder = SheetUrlLambda,
                    supportingText = ShareInstructionsLambda,
                    isError = query.isNotBlank() && !sheetUrlValid,
                    singleLine = true,
                )
                Spacer(Modifier.width(16.dp))
                // The check runs on the raw query, but the trimmed text is what gets stored. A
                // link already in the list by exact fileName is skipped silently. The field is
                // cleared either way.
                Button(
                    onClick = {
                        query.trim().let { url ->
                            if (list.none { it.fileName == url }) list.add(
                                FilePair(
                                    url,
                                    ""
                                )
                            )
                        }
                        query = ""
                    },
                    enabled = sheetUrlValid,
                )
                { Text("Add Google Sheet link")}
            }
            Spacer(Modifier.height(16.dp))
            // Browse
            Button(
                onClick = {
                    scope.launch {
                        // Runs in the dialog's remembered scope, so the call is cancelled if the
                        // dialog leaves composition. Each returned path is added once, skipping
                        // any path already present. A failure is reported through showError with
                        // the exception message.
                        appModel.pickFiles()
                            .onSuccess { files ->
                                files.forEach { if (list.none { f -> f.fileName == it }) list.add(FilePair(it, "")) }
                            }.onFailure { e ->
                                appModel.showError("Failed to select files: ${e.message}")
                            }
                    }
                },
                modifier = Modifier.width(280.dp).height(56.dp), // Longer and Taller
                shape = RoundedCornerShape(28.dp),               // Fully Rounded (Pill Shape)
                content = BrowseRowLambda
            )
        }
    }
}

/**
 * Decides whether the confirmed list differs from what the app model already holds, then closes
 * the dialog in both cases.
 */
private fun confirmSelection(
    list: SnapshotStateList<FilePair>,
    appModel: InvitationService,
    onDismiss: () -> Unit
) {
    // Copies the snapshot list so the app model receives a plain list that later dialog edits
    // cannot change.
    val chosen = list.toList()
    // Selection unchanged: reload instead of handing the files over again.
    if (chosen == appModel.dataFiles().value) appModel.reloadData()
    else appModel.dataSource().updateFilePairs(chosen)
    onDismiss()
}

@Composable
private fun FileListContent(list: SnapshotStateList<FilePair>, getDisplayNames: State<Map<String,String>>) {
    // When the list is empty, a hint asking for at least one file or sheet replaces the rows.
    if (list.isEmpty()) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                "You need to add at least one Excel, OpenDocument (.ods), CSV or Google Sheet",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // For a sheet link, the title comes from resolveTitle, given the cached title or null
            // if none is cached yet. For a file, the name after the last separator is used: on
            // Windows, C:\data\accounts.xlsx shows as accounts.xlsx. The full path or link appears
            // underneath in small text.
            itemsIndexed(list) { index, file ->
                val displayText =
                    if(GoogleSheets.isSheetLink(file.fileName)) GoogleSheets.resolveTitle(file.fileName, getDisplayNames.value[file.fileName])
                    else file.fileName.substringAfterLast(File.separator)
                ListItem(headlineContent = {
                    Text(displayText)
                }, supportingContent = {
                    Text(
                        file.fileName, fontSize = 12.sp
                    )
                }, trailingContent = {
                    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        // The lambda is keyed on index, so it is rebuilt when a row shifts
                        // position. It moves the item by removing it and reinserting it one slot
                        // earlier: [A,B,C] at index 2 becomes [A,C,B]. The guard repeats the
                        // button's enabled check.
                        val moveUp = remember(index) { {if (index > 0) {
                            list.add(index - 1, list.removeAt(index))
                        } } }
                        IconButton(
                            onClick = moveUp, enabled = index > 0, content = MoveUpIconLambda
                        )

                        // Reads list.size when clicked, not when remembered. With [A,B,C] at index
                        // 0, removing A gives [B,C], and inserting at 1 gives [B,A,C].
                        val moveDown = remember(index) { {if (index < list.size - 1) {
                            list.add(index + 1, list.removeAt(index))
                        } } }
                        IconButton(
                            onClick = moveDown, enabled = index < list.size - 1, content = MoveDownIconLambda
                        )

                        Spacer(Modifier.width(8.dp))

                        // Removing shifts every later row up by one. Their index keys change, so
                        // their remembered move and remove lambdas are recreated with the new
                        // positions.
                        val remove: () -> Unit = remember(index) { {
                            list.removeAt(index)
                        } }
                        IconButton(
                            onClick = remove, content = RemoveIconLambda
                        )
                    }
                })
                // A divider follows every row, including the last.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
    }
}

/**
 * Composable slot contents are kept as top-level values, so the same instances are passed on every
 * recomposition.
 */
private val AddLinkRowLambda: @Composable () -> Unit = { Text("Google Sheet link") }

private val SheetUrlLambda: @Composable () -> Unit = { Text("https://docs.google.com/spreadsheets/...") }

private val ShareInstructionsLambda: @Composable () -> Unit = { Text("Paste the link of a Google Sheet") }

private val BrowseRowLambda: @Composable RowScope.() -> Unit = { Text("Browse for files") }

/**
 * Used as the move-up button's content, with a description for accessibility services.
 */
private val MoveUpIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move up")
}

private val MoveDownIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move down")
}

/**
 * Delete icon for the remove button. Unlike the move buttons, remove is always enabled.
 */
private val RemoveIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = "Remove")
}
