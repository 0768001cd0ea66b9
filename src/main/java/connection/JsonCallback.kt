/*
 * Reports an API result: success with data, or failure with optional data.
 */
package connection

import org.json.JSONException

interface JsonCallback {
    @Throws(JSONException::class)
    fun onSuccess(data: Any?)
    fun onFailure(data: Any? =null)
}
