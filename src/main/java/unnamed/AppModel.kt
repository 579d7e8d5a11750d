package unnamed

/** The main window's model under the name most screens use: it is [InvitationService]. */
typealias AppModel = InvitationService
