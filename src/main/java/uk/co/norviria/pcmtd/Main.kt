/*
 * Works out the first window state for a Compose Desktop application and starts it.
 * loadWindowSettings restores the saved window position and size when getSavedPos accepts them.
 * Otherwise it centres a default size that is clamped to the primary screen size. getSavedPos
 * accepts saved parameters only if their rectangle overlaps the union of every screen
 * configuration's bounds. getPreAppWindowState gives a smaller, explicitly centred window, and
 * main hands the application scope to MainScreen.appContentLambda.
 */
package uk.co.norviria.pcmtd

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AppSettings
import uk.co.norviria.pcmtd.data.WindowParams

import unnamed.LogLevel
import unnamed.MainScreen

@Composable
fun loadWindowSettings(settings: AppSettings): WindowState {
    // Null here means nothing was saved or the saved rectangle lies entirely off every screen.
    val existingParams = getSavedPos(settings)
    return if (null != existingParams) {
        val position = WindowPosition(existingParams.xPos.dp, existingParams.yPos.dp)
        val size = DpSize(existingParams.width.dp, existingParams.height.dp)
        rememberWindowState(position = position, size = size)
    } else {
        val kit = Toolkit.getDefaultToolkit()
        val sz = kit.screenSize
        val (width, height) = Pair(sz.width, sz.height)
        val defaultWidth = 1280
        // The size is clamped to the screen, so on a 1366x768 screen the window is 1280x768.
        val actualWidth = defaultWidth.coerceAtMost(width)
        val defaultHeight = 1010
        val actualHeight = defaultHeight.coerceAtMost(height)
        // These pixel sizes are used directly as dp values; in the 1366x768 example this gives
        // startX 43 and startY 0.
        val startX = (width - actualWidth) / 2
        val startY = (height - actualHeight) / 2
        return if ((startX >= 0) && (startY >= 0)) {
            val size = DpSize(actualWidth.dp, actualHeight.dp)
            rememberWindowState(size = size)
        } else {
            rememberWindowState(placement = WindowPlacement.Maximized)
        }
    }
}

@Composable
fun getPreAppWindowState(): WindowState {
    val kit = Toolkit.getDefaultToolkit()
    val sz = kit.screenSize
    val (width, height) = Pair(sz.width, sz.height)
    val defaultWidth = 1020
    val actualWidth = defaultWidth.coerceAtMost(width)
    val defaultHeight = 720
    val actualHeight = defaultHeight.coerceAtMost(height)
    val startX = (width - actualWidth) / 2
    val startY = (height - actualHeight) / 2
    val size = DpSize(actualWidth.dp, actualHeight.dp)
    // Unlike loadWindowSettings, this sets the position explicitly instead of leaving placement to
    // the window state.
    return rememberWindowState(position = WindowPosition(startX.dp, startY.dp), size = size)
}

fun getSavedPos(appSettings: AppSettings): WindowParams? {
    // Starts as a zero-size rectangle at the origin and grows by union with each configuration's
    // bounds, so it covers all monitors.
    var virtualScreenBounds = Rectangle()
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
    for (gs in ge.screenDevices) {
        val configurations = gs.configurations
        for (gc in configurations.indices) {
            // Only build and emit the message when debug logging is enabled
            val debugTag = Log.tag
            if (Log.config.minLevel <= LogLevel.Debug) {
                Log.processLog(
                    LogLevel.Debug, debugTag, null,
                    "Found screen device ${gs.iDstring} with bounds ${configurations[gc].bounds}"
                )
            }
            val bounds = configurations[gc].bounds
            virtualScreenBounds = virtualScreenBounds.union(bounds)
        }
    }
    val infoTag = Log.tag
    if (Log.config.minLevel <= LogLevel.Info) {
        Log.processLog(LogLevel.Info, infoTag, null, "Total virtual bounds are $virtualScreenBounds")
    }
    val existingParams = appSettings.windowParams
    if (null != existingParams) {
        // This is a strict overlap test. With bounds x=0 and width=1920, xPos 1900 and width 800
        // pass because 1900 < 1920 and 2700 > 0.
        if (
            (existingParams.width > 0) &&
            (existingParams.height > 0) &&
            (existingParams.xPos < virtualScreenBounds.x + virtualScreenBounds.width) &&
            (existingParams.xPos + existingParams.width > virtualScreenBounds.x) &&
            (existingParams.yPos < virtualScreenBounds.y + virtualScreenBounds.height) &&
            (existingParams.yPos + existingParams.height > virtualScreenBounds.y)
        ) {
            return existingParams
        }
    }
    return null
}

/**
 * Entry point for the application.
 */
fun main() = application {
    MainScreen.appContentLambda(this)
}
