/*
 * Builds the Retrofit client for the backend and prepares request parameters. createRetrofit gets
 * a fixed header set from buildHeaders and passes it to HeaderInterceptor. That interceptor stamps
 * the headers on every request and decrypts each response. Callers prepare request bodies with
 * addCommonParams, either directly or through encryptParams or formatParams, and all three change
 * the JSONObject that was passed in. Every function dereferences appContext with !!, so appContext
 * must be set first. Each function also saves the current Android ID under the android_device_id
 * preference.
 */
package connection

import android.text.TextUtils
import com.google.gson.Gson
import app.model.User
import app.model.UserDevice
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import crypto.AesCipher
import okhttp3.OkHttpClient
import belvidor.findmap.map.appContext
import utilities.getAndroidId
import utilities.getDeviceName
import utilities.getOsVersion
import utilities.getPreference
import utilities.putPreference
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

fun createRetrofit(logging: Boolean = false): Retrofit {
    val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
    httpClient.connectTimeout(40000, TimeUnit.MILLISECONDS)
    httpClient.readTimeout(40000, TimeUnit.MILLISECONDS)
    httpClient.writeTimeout(120000, TimeUnit.MILLISECONDS)

    // Headers are built only once per Retrofit instance, so the instance keeps the device ID it
    // started with. A new device ID needs a new instance.
    var headers: Map<String, String> = buildHeaders()

    httpClient.addInterceptor(
        HeaderInterceptor(
            headers, logging
        )
    )

    // The api.base.url system property can override the base URL. Retrofit requires a base URL
    // that ends in a slash, and the relative paths in Services resolve against it.
    return Retrofit.Builder().baseUrl(System.getProperty("api.base.url", "https://api.service.example/api/v1/"))
        .client(httpClient.build())
        .addConverterFactory(GsonConverterFactory.create()).build()
}

private fun buildHeaders(): Map<String, String> {
    val headerKeyAndValue: MutableMap<String, String> = LinkedHashMap()
    var deviceId = getAndroidId(appContext!!)
    putPreference(appContext!!, "android_device_id", deviceId)
    val deviceIdJson = JSONObject()
    deviceIdJson.put("device_id", deviceId)
    val encDataStr = deviceIdJson.toString()
    // The header does not carry the raw ID. It carries the alternate-cipher encryption of a
    // one-key JSON object, device_id.
    val encryptedDeviceId: String = AesCipher.encryptAlternate(encDataStr)!!
    headerKeyAndValue["deviceid"] = encryptedDeviceId
    headerKeyAndValue["version"] = "1.0"
    headerKeyAndValue["User-Agent"] = "Android"
    headerKeyAndValue["debug"] = (false).toString()
    return headerKeyAndValue
}

/**
 * JSONObject.put replaces existing keys. Any user_id, device_id, os_version, device_name,
 * device_os or locale_id the caller already set is overwritten, and the same object is returned.
 */
fun addCommonParams(jsonParams: JSONObject): JSONObject {
    var deviceId = getAndroidId(appContext!!)
    putPreference(appContext!!, "android_device_id", deviceId)

    var userJsonString = getPreference(appContext!!, "user") as String?

//Add user credentials if a user is saved
    if(!TextUtils.isEmpty(userJsonString)) {
        var deviceJsonString = getPreference(appContext!!, "user_device") as String?

        var gson = Gson()
        val user = gson.fromJson(userJsonString, User::class.java)
        val userDevice = gson.fromJson(deviceJsonString, UserDevice::class.java)

        jsonParams.put("user_id", user.id)
        jsonParams.put("device_id", userDevice.id)
        jsonParams.put("session_token", userDevice.sessionToken)
    }

    jsonParams.put("os_version", getOsVersion())
    jsonParams.put("device_name", getDeviceName())
    jsonParams.put("device_os", "android")
    jsonParams.put("locale_id", "1")

    return jsonParams
}

/**
 * This uses the primary cipher, while the deviceid header uses the alternate one. The interceptor
 * tries both ciphers when it decrypts responses.
 */
fun encryptParams(jsonParams: JSONObject): String {
    val encDataStr: String = addCommonParams(jsonParams).toString()
    return AesCipher.encrypt(encDataStr)!!
}

/**
 * This returns the same merged parameters without encryption, indented by two spaces for readable
 * output.
 */
@Throws(JSONException::class)
fun formatParams(jsonParams: JSONObject): String {
    return addCommonParams(jsonParams).toString(2)
}
