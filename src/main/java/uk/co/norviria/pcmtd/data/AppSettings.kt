package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/** The app-wide settings of one signed-in user, kept as AppSettings.json in the user's settings folder. */
@Serializable
data class AppSettings(
    val activeAccountName: String = "",
    val isTestMode: Boolean = false,
    val deviceUUID: String = "",
    val windowParams: WindowParams? = null,
    val encAppRefreshToken: String = "",
    /** The ids of the account server's info messages dismissed with "Don't show again". */
    val seenInfoMessages: Set<Int> = emptySet(),
)

/** The main window's last position and size, in dp. */
@Serializable
data class WindowParams(
    val xPos: Int,
    val yPos: Int,
    val width: Int,
    val height: Int,
)
