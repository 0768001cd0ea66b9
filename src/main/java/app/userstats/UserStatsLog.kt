/*
 * Keeps user-stat samples that could not be sent in the "user_stats_log" preference and uploads
 * them later as a batch. uploadUserStats sends one sample and, when it fails, hands it to
 * appendUserStats. uploadLogFile sends a prepared log through a Uri, guarded by the
 * "upload_log_file_started_time" preference that isUploadPending reads. When that upload
 * completes, the stored log is replaced by or merged with the "queued_data" preference, and
 * "log_file_number" and "client_log_id" are advanced or kept. Every upload callback ends with
 * stopLocationService. writeLogFile and compressLogFile turn a string into a gzipped file in the
 * cache directory.
 */
package app.userstats

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import app.model.ApiResponse
import connection.ApiClient
import connection.JsonCallback
import crypto.AesCipher
import org.json.JSONArray
import org.json.JSONObject
import services.SendLocationToServerInBackgroundService
import utilities.getPreference
import utilities.getPreferenceTyped
import utilities.putPreference
import utilities.putPreferenceTyped
import utilities.urlEncode
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.zip.GZIPOutputStream

/**
 * Keeps user-stat records as a JSON array string in a preference keyed by the file name, mirrors
 * each change to LogHelper, and uploads records through ApiClient.
 */
object UserStatsLog {

    /**
     * Both files sit directly in context.cacheDir: writeLogFile writes the plain text file and
     * compressLogFile reads it to produce the gzip file.
     */
    private const val jsonFileName = "JSON.txt"
    private const val gzipFileName = "JSON.gz"

    /**
     * Sends one sample through ApiClient.updateUserStats. If the sample is not accepted, the same
     * fields are saved locally through appendUserStats. The time and timezone arguments only go to
     * the API. The stored copy gets its own current time and timezone from appendUserStats.
     */
    fun uploadUserStats(
        context: Context, statusAutomotive: String? = "",
        statusWalking: String? = "",
        latitude: String,
        longitude: String,
        accuracy: String,
        batteryPercentage: String,
        time: String,
        timezone: String,
        activityMode: String,
        speed: String,
        steps: Int = -1,
        userId: String?,
        actionCalling: String
    ) {

        ApiClient.updateUserStats(
            statusAutomotive,
            statusWalking,
            latitude,
            longitude,
            accuracy,
            batteryPercentage,
            time,
            timezone,
            activityMode,
            speed,
            steps,
            null,
            object : JsonCallback {
                // handleResponse returns a pair: first tells whether the call failed, second
                // whether that failure was left unhandled.
                override fun onSuccess(response: Any?) {
                    val apiResponse = response as ApiResponse<Any>
                    val result = utilities.handleResponse(context, apiResponse, false)
                    val failed = result.first
                    val unhandledError = result.second
                    // The sample is kept only when both flags are true. A failure that
                    // handleResponse handled itself does not add a record.
                    if (failed && unhandledError) {
                        appendUserStats(
                            "user_stats_log", context, statusAutomotive, statusWalking, latitude, longitude,
                            accuracy, batteryPercentage, activityMode, speed, steps, actionCalling
                        )
                    }
                    // This runs whether or not the sample was stored, so every completed request
                    // gives the location service a chance to stop.
                    stopLocationService(context)
                }

                override fun onFailure(response: Any?) {
                    appendUserStats(
                        "user_stats_log", context, statusAutomotive, statusWalking, latitude, longitude,
                        accuracy, batteryPercentage, activityMode, speed, steps, actionCalling
                    )
                    stopLocationService(context)
                }
            })
    }

    /**
     * Does nothing while an earlier upload is pending. The start time is stored before the request
     * so that another call within two minutes is skipped.
     */
    fun uploadLogFile(context: Context, userStatsUri: Uri, timezone: String) {
        if (!isUploadPending(context)) {
            putPreferenceTyped(context, "upload_log_file_started_time", System.currentTimeMillis(), Long::class)

            // The id is reused for every attempt until a successful upload clears it. After that,
            // the next call builds a fresh id from the current milliseconds.
            var logId: String? = utilities.getPreference(context, "client_log_id", false) as String?
            if (TextUtils.isEmpty(logId)) {
                logId = System.currentTimeMillis().toString()
                putPreference(context, "client_log_id", logId)
            }

            ApiClient.logUserStats(userStatsUri, timezone, logId!!, object : JsonCallback {
                override fun onSuccess(response: Any?) {
                    val apiResponse = response as ApiResponse<Any>
                    val result = utilities.handleResponse(context, apiResponse, false)
                    val failed:Boolean = result.first
                    val queuedData: String = utilities.getPreference(context, "queued_data").toString()
                    // When the upload succeeded, the stored log is replaced by the queued
                    // records (or cleared if none are queued). "log_file_number" then advances,
                    // e.g. empty becomes 2 and 2 becomes 3, and later LogHelper output goes under
                    // the new suffix.
                    if (!failed) {
                        utilities.putPreference(context, "user_stats_log", if (TextUtils.isEmpty(queuedData)) null else queuedData)
                        val fileNumber = utilities.getPreference(context, "log_file_number") as String?
                        val logFileNumber = if (TextUtils.isEmpty(fileNumber)) 1 else Integer.parseInt(fileNumber!!)
                        utilities.putPreference(context, "log_file_number", (logFileNumber + 1).toString())
                        utilities.putPreference(context, "client_log_id", null) // null is passed so that a new logId will be generated
                    }else{
                        // On failure, records queued during the upload are added back onto the
                        // stored log.
                        if (!TextUtils.isEmpty(queuedData)) {
                            val dataToAppend = JSONArray(queuedData)
                            appendUserStatsArray("user_stats_log", context, dataToAppend)
                        }
                    }

                    // Both success and failure reach this point, so queued_data is emptied and the
                    // pending flag is reset to -1 before the service stop.
                    putPreference(context, "queued_data", null)
                    putPreferenceTyped(context, "upload_log_file_started_time", -1L, Long::class)
                    stopLocationService(context)
                }

                // Here the request itself failed. The stored log is left untouched, and only the
                // queued records are appended to it.
                override fun onFailure(response: Any?) {
                    val queuedData: String? = getPreference(context, "queued_data").toString()
                    if (!TextUtils.isEmpty(queuedData)) {
                        val dataToAppend = JSONArray(queuedData!!)
                        appendUserStatsArray("user_stats_log", context, dataToAppend)
                        putPreference(context, "queued_data", null)
                    }
                    putPreferenceTyped(context, "upload_log_file_started_time", -1L, Long::class)
                    stopLocationService(context)
                }
            })
        }
    }


    /**
     * -1 means no upload is running. Example: a start time of 100000 with now at 250000 differs by
     * 150000, which is more than 120000, so the flag is reset and false is returned. With now at
     * 200000 the difference is 100000, so true is returned.
     */
    fun isUploadPending(context: Context): Boolean {
        var uploadStartedTime = getPreferenceTyped(
            context, "upload_log_file_started_time",
            Long::class, false, 0, -1L
        ) as Long
        // if more than 2 minutes have passed, reset the start time so that new logs get uploaded
        if (uploadStartedTime != -1L && (System.currentTimeMillis() - uploadStartedTime) > (60000L) * 2) {
            putPreferenceTyped(context, "upload_log_file_started_time", -1L, Long::class)
            uploadStartedTime = -1L
        }
        return uploadStartedTime != -1L
    }

    /**
     * The service is asked to stop only when neither trip-mode flag is set. Otherwise tracking
     * continues.
     */
    fun stopLocationService(context: Context) {
        val isInDrivingTripMode = utilities.getPreferenceTyped(
            context,
            "in_driving_trip_mode",
            Boolean::class
        ) as Boolean
        val isInWalkingTripMode = utilities.getPreferenceTyped(
            context,
            "in_walking_trip_mode",
            Boolean::class
        ) as Boolean
        if (!isInDrivingTripMode && !isInWalkingTripMode) {
            val intent = Intent(
                context.applicationContext,
                SendLocationToServerInBackgroundService::class.java
            )
            intent.action = "action.stopforeground"
            try {
                // On O and later, startForegroundService is tried first and startService is used
                // after any exception. The outer catch only takes IllegalStateException, such as
                // one thrown by startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        context.startForegroundService(intent)
                    } catch (e: Exception) {
                        context.startService(intent)
                    }
                } else {
                    context.startService(intent)
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Builds one record and appends it to the JSON array stored under the filename preference. The
     * whole array is then logged, saved, and returned AES-encrypted and URL-encoded, or "" when
     * encryption returns null.
     */
    fun appendUserStats(filename: String = "user_stats_log", context: Context, statusAutomotive: String? = "",
                                statusWalking: String? = "",
                                latitude: String,
                                longitude: String,
                                accuracy: String,
                                batteryPercentage: String,
                                mode: String,
                                speed: String,
                                steps: Int = -1,
                                actionCalling: String) : String {
        val timezone = utilities.getTimeZoneId()
        // formatted_time is local time on the 24-hour clock; "time" (epoch millis) is the exact
        // timestamp.
        val formattedTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(GregorianCalendar().time)
        // An empty preference starts a new array; otherwise the stored text must parse as a JSON
        // array.
        val userStatsData = utilities.getPreference(context, filename) as String

        val eachObj = JSONObject()
        // Status fields are left out entirely when null or empty, rather than stored as empty
        // strings.
        if (!TextUtils.isEmpty(statusAutomotive)) {
            eachObj.put("status_automotive", statusAutomotive)
        }
        if (!TextUtils.isEmpty(statusWalking)) {
            eachObj.put("status_walking", statusWalking)
        }
        // steps are only added when a value is given (-1 means none)
        if(steps != -1) {
            eachObj.put("steps", steps.toString())
        }
        eachObj.put("longitude", longitude)
        eachObj.put("latitude", latitude)
        eachObj.put("accuracy", accuracy)
        eachObj.put("battery_percentage", batteryPercentage)
        val time = System.currentTimeMillis().toString()
        eachObj.put("time", time)
        eachObj.put("timezone", timezone)
        eachObj.put("formatted_time", formattedTime)
        eachObj.put("mode", mode)
        eachObj.put("speed", speed)
        eachObj.put("action_calling", actionCalling)
        // The record notes the preference key it was written under.
        eachObj.put("file_name", filename)

        val jsonArr = if (TextUtils.isEmpty(userStatsData)) JSONArray() else JSONArray(userStatsData)
        jsonArr.put(eachObj)
        val jsonOUt = jsonArr.toString(2)
        // The suffix is the filename, an underscore and the file number, e.g. "user_stats_log_3",
        // or "user_stats_log_" while no number is stored.
        LogHelper.logMessageWithSuffix(jsonOUt, filename + "_" + (if (TextUtils.isEmpty(getPreference(
                context,
                "log_file_number"
            ) as String?)
        ) "" else getPreference(
            context,
            "log_file_number"
        ) as String?))
        // The preference holds the compact form. Only the LogHelper copy is indented.
        utilities.putPreference(context, filename, jsonArr.toString())
        // The result covers the whole stored array, not only the new record.
        val data = AesCipher.encrypt(jsonArr.toString())
        return if (data != null) urlEncode(data) else ""
    }

    /**
     * Appends every element of jsonArr in order. getJSONObject throws if an element is not an
     * object. Here the LogHelper suffix is only the file number.
     */
    fun appendUserStatsArray(filename: String = "user_stats_log", context: Context, jsonArr: JSONArray): String {
        // An empty preference starts a new array, as in appendUserStats.
        val userStatsData = utilities.getPreference(context, filename) as String
        val jsonArrayToSend = if (TextUtils.isEmpty(userStatsData)) JSONArray() else JSONArray(userStatsData)
        for (i in 0 until jsonArr.length()) {
            val eachObj = jsonArr.getJSONObject(i)
            jsonArrayToSend.put(eachObj)
        }
        val jsonOUt = jsonArrayToSend.toString(2)
        // With no number stored, the suffix is "", unlike appendUserStats, which still prefixes
        // the filename.
        LogHelper.logMessageWithSuffix(jsonOUt, utilities.getPreference(context, "log_file_number") as String? ?: "")
        utilities.putPreference(context, filename, jsonArrayToSend.toString())
        // As in appendUserStats, the encrypted value covers the whole array, or is "" when
        // encryption returns null.
        val data = AesCipher.encrypt(jsonArrayToSend.toString())
        return if (data != null) urlEncode(data) else ""
    }

    /**
     * Removes only the plain JSON file. The gzip file in the same directory stays.
     */
    fun deleteJsonFile(context: Context) {
        val jsonFilePath = context.cacheDir.absolutePath + "/" + jsonFileName
        val jsonFile = File(jsonFilePath)
        if (jsonFile.exists()) {
            jsonFile.delete()
        }
    }

    /**
     * The FileOutputStream is opened without append, so any earlier content of the JSON file is
     * replaced. println adds a line separator after str.
     */
    fun writeLogFile(context: Context, str: String): File {
        val jsonFilePath = context.cacheDir.absolutePath + "/" + jsonFileName
        val jsonFile = File(jsonFilePath)

        // This directory is the cache directory itself, the same parent as the JSON file.
        val logsDirPath = context.cacheDir.absolutePath + "/"
        val logsDir = File(logsDirPath)

        if(!logsDir.exists()){
            logsDir.mkdir()
        }

        PrintWriter(
            BufferedWriter(
                OutputStreamWriter(
                    FileOutputStream(jsonFile),
                    Charsets.UTF_8
                ), 8192
            )
        ).use { out -> out.println(str) }

        // Returns the gzip file produced from what was just written.
        return compressLogFile(context)
    }

    /**
     * Copies the JSON file into the gzip file in 1024-byte chunks. The loop ends when read returns
     * -1 at end of file, or 0.
     */
    fun compressLogFile(context: Context): File {
        val jsonFilePath = context.cacheDir.absolutePath + "/" + jsonFileName
        val gzipPath = context.cacheDir.absolutePath + "/" + gzipFileName
        try {
            val outputStream = GZIPOutputStream(FileOutputStream(gzipPath))
            val inputStream = FileInputStream(jsonFilePath)
            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)
            var length: Int = inputStream.read(buffer)
            while (length > 0) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            inputStream.close()
            // finish writes the gzip trailer; without it the archive could not be read back
            // completely.
            outputStream.finish()
            outputStream.close()
        }catch (e: IOException) {
            // An IOException is only printed. The File for the gzip path is returned anyway, and
            // it may be missing or partly written.
            e.printStackTrace()
        }

        return File(gzipPath)
    }
}
