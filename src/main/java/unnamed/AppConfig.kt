package unnamed

object AppConfig {
    /** Debug mode is switched on by starting the JVM with -Ddebug=true. */
    fun isDebugEnabled(): Boolean = java.lang.Boolean.getBoolean("debug")
}
