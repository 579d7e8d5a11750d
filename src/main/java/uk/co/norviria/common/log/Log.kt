/*
 * Sends each call through log, which drops messages below config.minLevel before building their
 * text, and then into processLog. processLog formats one line, prints it and appends it to the log
 * file once an app name is set. The string overloads take a ready message, and the lambda
 * overloads defer building it and accept another tag.
 */
package uk.co.norviria.common.log

import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.LocalDateTime
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder
import unnamed.AppConfig
import unnamed.LogLevel

/**
 * Writes each message at or above config.minLevel to the console and, once the application name
 * is configured, appends it to appName.log in the application's settings folder.
 */
object Log {
    class Config(var minLevel: LogLevel)

    /**
     * Decided once, when Log is first used; minLevel is a var, so it can be changed afterwards.
     */
    val config = Config(if (AppConfig.isDebugEnabled()) LogLevel.Debug else LogLevel.Info)

    /**
     * Read on every call, so the default tag follows appName once configureAppName has run.
     */
    val tag: String
        get() = ApplicationSettings.appName

    /**
     * Serializes callers, so lines from different threads never interleave on the console or in
     * the file.
     */
    @Synchronized
    fun processLog(level: LogLevel, tag: String, throwable: Throwable?, message: String) {
        val line = buildString {
            append("${LocalDateTime.now()} ${level.name.first()}/$tag: $message")
            // trimEnd drops the trace's trailing newline, so the entry ends with exactly one
            // newline.
            throwable?.let { append('\n').append(it.stackTraceToString().trimEnd()) }
        }
        if (level >= LogLevel.Warn) System.err.println(line) else println(line)
        val appName = ApplicationSettings.appName
        if (appName.isNotBlank()) {
            // A log file that cannot be written must not stop the caller; the console still has the line.
            runCatching {
                Files.writeString(appSettingsFolder().resolve("$appName.log"), line + "\n", CREATE, APPEND)
            }
        }
    }

    private fun log(level: LogLevel, tag: String, throwable: Throwable?, message: () -> String) {
        if (config.minLevel <= level) processLog(level, tag, throwable, message())
    }

    fun v(throwable: Throwable? = null, tag: String = this.tag, message: () -> String) =
        log(LogLevel.Verbose, tag, throwable, message)

    fun d(message: String, throwable: Throwable? = null) = log(LogLevel.Debug, tag, throwable) { message }
    fun d(throwable: Throwable? = null, tag: String = this.tag, message: () -> String) =
        log(LogLevel.Debug, tag, throwable, message)

    fun i(message: String, throwable: Throwable? = null) = log(LogLevel.Info, tag, throwable) { message }
    fun i(throwable: Throwable? = null, tag: String = this.tag, message: () -> String) =
        log(LogLevel.Info, tag, throwable, message)

    fun w(message: String, throwable: Throwable? = null) = log(LogLevel.Warn, tag, throwable) { message }
    fun w(throwable: Throwable? = null, tag: String = this.tag, message: () -> String) =
        log(LogLevel.Warn, tag, throwable, message)

    fun e(message: String, throwable: Throwable? = null) = log(LogLevel.Error, tag, throwable) { message }
    fun e(throwable: Throwable? = null, tag: String = this.tag, message: () -> String) =
        log(LogLevel.Error, tag, throwable, message)
}
