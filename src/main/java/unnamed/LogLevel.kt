package unnamed

/** Severity of a log message, least severe first, so `minLevel <= level` means enabled. */
enum class LogLevel {
    Verbose,
    Debug,
    Info,
    Warn,
    Error
}
