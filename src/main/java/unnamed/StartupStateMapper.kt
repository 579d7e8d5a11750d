package unnamed

import uk.co.norviria.pcmtd.data.BusinessData

/**
 * Maps persisted business data to the initial [InvitationService.ActionChoice] state.
 *
 * Returns [InvitationService.ActionChoice.LOADED] if there is existing business data,
 * [InvitationService.ActionChoice.START_UP] otherwise.
 */
internal class StartupStateMapper {
    fun mapState(businessData: BusinessData?): InvitationService.ActionChoice {
        // Only null counts as absent. Any non-null BusinessData maps to LOADED, whatever it
        // contains.
        return if (businessData == null) InvitationService.ActionChoice.START_UP else InvitationService.ActionChoice.LOADED
    }
}
