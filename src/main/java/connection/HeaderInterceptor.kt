package connection

import crypto.AesCipher
import app.userstats.LogHelper
import app.model.ApiResponse
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import utilities.isValidJson

internal class HeaderInterceptor(private val headers: Map<String, String>, private val logging: Boolean) : Interceptor {
    override fun intercept(chain: Interceptor.Chain?): Response {
        val originalRequest = chain?.request()
        val requestBuilder = originalRequest?.newBuilder()

        // header() replaces any value of the same name, so these fixed headers win over headers
        // set on the individual request.
        for (key in headers.keys) {
            requestBuilder?.header(key, headers[key])
        }

        val request = requestBuilder?.method(originalRequest!!.method(), originalRequest.body())?.build()

        val response = chain?.proceed(request)!!

        if (response.isSuccessful()) {
            // Decrypt the body; fall back to the alternate cipher when the result is not valid JSON
            val body: String = response.body()?.string()!!
            var data: String = AesCipher.decrypt(body) ?: ""

            if (!data.isValidJson()) {
                data = AesCipher.decryptAlternate(body) ?: ""
            }

            // This drops anything after the last closing brace, e.g. {"a":1} followed by two NUL
            // characters becomes {"a":1}. With no brace at all (or a body neither key decrypts) the
            // result is an empty string, which the Gson converter rejects, so the call fails.
            data = data.substring(0, data.lastIndexOf("}") + 1)
            if (logging) {
                LogHelper.logMessage(
                    String.format(
                        "Response -> %s ->\n\n%s", response.networkResponse()?.request()?.url(), data
                    )
                )
            }

            return response.newBuilder().body(
                ResponseBody.create(
                    response.body()?.contentType(), data
                )
            ).build()
        } else {
            if (logging) {
                LogHelper.logMessage(
                    String.format(
                        "Response error -> %s ->\n\n%s", response.networkResponse()
                            ?.request()?.url(), response.message()
                    )
                )
            }
            // Non-success replies keep their status code, but the server body is swapped for a
            // default ApiResponse serialized to JSON.
            response.body()?.close()
            return response.newBuilder().body(
                ResponseBody.create(
                    response.body()?.contentType(), ApiResponse<Any?>().toJson()
                )
            ).build()
        }
    }
}
