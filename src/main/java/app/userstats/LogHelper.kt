package app.userstats

import android.os.Environment

object LogHelper {

    /**
     * Resolved once, on first access to LogHelper. The paths below are relative to this directory.
     */
    private val externalStorageDir = Environment.getExternalStorageDirectory().toString()
    private const val logFilePath = "/FindMap/logs/logs.txt"
    private const val userPlacesLogDir = "/FindMap/logs/userPlacesLogs"

    // Logging is disabled; messages are discarded.
    fun logMessage(logStr: String) {
    }

    // Logging is disabled; messages are discarded.
    fun logMessageWithSuffix(logStr: String, suffix: String) {
    }
}
