package unnamed

import kotlinx.coroutines.flow.StateFlow

// The business tabs' actions of the model (issues 12 and 13).

/** The signed-in session, whose licence the fourth quarter's update needs. */
val InvitationService.licenceState: StateFlow<AccountSession?> get() = mtdController().loginSessionFlow

fun InvitationService.selectReturn(processData: IEReturnProcessData?) {
    selectedReturn.value = processData
}

/** Asks the tabs to re-read HMRC's data. */
suspend fun InvitationService.runWithSignal() {
    refreshSignal.emit(Unit)
}
