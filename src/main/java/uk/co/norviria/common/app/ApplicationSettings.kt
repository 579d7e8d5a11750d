package uk.co.norviria.common.app

import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.createDirectories

object ApplicationSettings {
    /** Names the settings folder and the log file; set once at start-up by configureAppName. */
    var appName: String = ""
        private set

    fun configureAppName(name: String) {
        appName = name
    }
}

/** The application's settings folder, ~/.appName, created when missing. */
fun appSettingsFolder(): Path =
    Path(System.getProperty("user.home"), ".${ApplicationSettings.appName}").createDirectories()

/** The folder that holds one user's settings files, inside the application's settings folder. */
fun appSettingsFolder(userId: String): Path = appSettingsFolder().resolve(userId).createDirectories()
