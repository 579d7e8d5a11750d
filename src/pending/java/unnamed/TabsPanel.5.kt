package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private fun hideFlagOnDismiss(
    flagState: MutableState<Boolean>
) {
    flagState.setDialogShown(false)
}

private fun launchActionInScope(
    scope: kotlinx.coroutines.CoroutineScope,
    invitationService: InvitationService
) {
    // The load runs in the caller's scope, so this returns before loading finishes, and it is
    // cancelled if that scope is cancelled.
    scope.launch {
        invitationService.loadFileWithPassword(null)
    }
}

private fun hideFlagE(
    flagState: MutableState<Boolean>
) {
    flagState.writeSwitchTwo(false)
}

private fun hideFlagF(
    flagState: MutableState<Boolean>
) {
    flagState.writeSwitchThree(false)
}

// Re-runs the panel when its scope is recomposed
@Composable
private fun menuButtonsWrapper(
    invitationService: InvitationService,
    onShowFileChooser: () -> Unit,
    onLoadFile: (String) -> Unit,
    onNewInvitation: () -> Unit,
    onLoadJsonString: (String) -> Unit,
    onGetInvitationFromEmail: (String) -> Unit,
    onScanQr: (String) -> Unit,
    onScanZBar: (String) -> Unit,
    onEditBusinessSummary: (BusinessSummary, String) -> Unit,
    onReset: (String) -> Unit
) {
    // Arguments are passed by position. Several callbacks share the type (String) -> Unit, so
    // swapping two of them still compiles but sends events to the wrong handler. Keep this order
    // in step with TabsPanel's parameters.
    TabsPanel(
        invitationService,
        onShowFileChooser,
        onLoadFile,
        onNewInvitation,
        onLoadJsonString,
        onGetInvitationFromEmail,
        onScanQr,
        onScanZBar,
        onEditBusinessSummary,
        onReset
    )
}

private fun noOp() {
}

private fun showFlagOnClick(
    flagState: MutableState<Boolean>
) {
    flagState.showBannerState(true)
}

private fun hideFlagOnDismissPasswordDialog(
    flagState: MutableState<Boolean>
) {
    flagState.showBannerState(false)
}

/**
 * The menu flag is cleared before the action runs, so an action that opens its own dialog or menu
 * starts with this menu already closed. The four functions that follow do the same thing in the
 * same order.
 */
private fun dismissAndRunFirst(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    flagState.showBannerState(false)
    onClick()
}

private fun dismissAndRunSecond(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    flagState.showBannerState(false)
    onClick()
}

private fun dismissAndRunThird(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    flagState.showBannerState(false)
    onClick()
}

private fun dismissAndRunFourth(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    flagState.showBannerState(false)
    onClick()
}

private fun dismissAndRunFifth(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    flagState.showBannerState(false)
    onClick()
}

@Composable
private fun menuDropdownItems(
    onShowFileChooser: () -> Unit,
    activeAccount: ActiveAccount?,
    onGetInvitationFromEmail: () -> Unit,
    onLoadFile: () -> Unit,
    onShowJsonDialog: () -> Unit,
    onLoadJsonString: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    column: ColumnScope
) {
    DropdownMenuItem(
        text = TabsPanelSingletons.showFileChooserText(),
        onClick = { dismissAndRunFirst(onShowFileChooser, menuExpanded) }
    )
    // Only offered when the account has a non-blank NINO
    activeAccount?.nino?.takeIf { it.isNotBlank() }?.let {
        DropdownMenuItem(
            text = TabsPanelSingletons.invitationFromEmailText(),
            onClick = { dismissAndRunSecond(onGetInvitationFromEmail, menuExpanded) }
        )
    }
    DropdownMenuItem(
        text = TabsPanelSingletons.loadFileText(),
        onClick = { dismissAndRunThird(onLoadFile, menuExpanded) }
    )
    DropdownMenuItem(
        text = TabsPanelSingletons.jsonDialogText(),
        onClick = { dismissAndRunFourth(onShowJsonDialog, menuExpanded) }
    )
    DropdownMenuItem(
        text = TabsPanelSingletons.loadJsonStringText(),
        onClick = { dismissAndRunFifth(onLoadJsonString, menuExpanded) }
    )
}

@Composable
private fun menuDropdownItemsWrapper(
    activeAccount: ActiveAccount?,
    onShowFileChooser: () -> Unit,
    onLoadFile: () -> Unit,
    onNewInvitation: () -> Unit,
    onLoadJsonString: () -> Unit,
    onGetInvitationFromEmail: () -> Unit,
    onScanQr: () -> Unit
) {
    // Also positional. The five () -> Unit callbacks here can be swapped without a compile error.
    menuButtons(
        activeAccount,
        onShowFileChooser,
        onLoadFile,
        onNewInvitation,
        onLoadJsonString,
        onGetInvitationFromEmail,
        onScanQr
    )
}

private fun invokeWithPasswordText(
    onPasswordEntered: (String) -> Unit,
    passwordText: MutableState<String>
) {
    // The draft is read at click time, not at composition, so the latest keystrokes are included.
    // The text is passed untrimmed.
    onPasswordEntered(passwordText.getDraftText())
}

@Composable
private fun confirmPasswordButton(
    onPasswordEntered: (String) -> Unit,
    passwordText: MutableState<String>
) {
    // A blank or whitespace-only entry cannot be confirmed. Other text, including surrounding
    // spaces, is passed through unchanged.
    Button(
        onClick = { invokeWithPasswordText(onPasswordEntered, passwordText) },
        enabled = passwordText.getDraftText().isNotBlank(),
        content = TabsPanelSingletons.confirmButtonContent()
    )
}

@Composable
private fun passwordFileDialogWrapper(
    filePath: String,
    onPasswordEntered: (String) -> Unit,
    onCancel: () -> Unit
) {
    PasswordFileDialog(filePath, onPasswordEntered, onCancel)
}

@Composable
private fun cancelButton(onCancel: () -> Unit) {
    TextButton(
        onClick = onCancel,
        content = TabsPanelSingletons.cancelButtonContent()
    )
}

private fun updatePasswordText(
    passwordText: MutableState<String>,
    value: String
) {
    passwordText.setDraftText(value)
}

@Composable
private fun passwordFileDialogContent(
    filePath: String,
    passwordText: MutableState<String>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("The file $filePath is encrypted. Please enter the password:")
        Spacer(modifier = Modifier.height(8.dp))
        // The field is masked and single-line. Its value lives in passwordText, so it survives
        // recomposition for as long as the caller keeps that state.
        OutlinedTextField(
            value = passwordText.getDraftText(),
            onValueChange = { updatePasswordText(passwordText, it) },
            modifier = Modifier.fillMaxWidth(),
            label = TabsPanelSingletons.passwordLabel(),
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
    }
}

@Composable
private fun actionChoiceWrapper(actionChoice: InvitationService.ActionChoice) {
    LoadingScreen(actionChoice)
}

@Composable
private fun subscribeButtonLabel(
    hasSubscription: Boolean,
    row: RowScope
) {
    // The label depends only on hasSubscription.
    Text(
        text = if (hasSubscription) "Upgrade or renew" else "Subscribe"
    )
}
