/*
 * Collects stateless helpers used across the app: unit conversion, string checks, date labels,
 * preference storage, device info, sharing and clipboard actions, and handling of server
 * responses. Preferences go through putPreferenceTyped and getPreferenceTyped, and the untyped
 * forms fall back to the String branch. handleResponse inspects an ApiResponse in a fixed order:
 * maintenance first, then forced update, then error code. Session expiry leads to logout, which
 * wipes preferences, stops the background helpers and can restart at LoginActivity. The Context
 * extension wrappers only forward to the plain functions.
 */
package utilities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import app.userstats.AlarmHelper
import app.userstats.FitnessHelper
import app.userstats.LocationUpdater
import app.userstats.UserStatsLog

import app.model.ApiResponse

import com.google.gson.Gson

import dorvevan.LoadingDialog

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlin.reflect.KClass

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.LoginActivity
import belvidor.findmap.map.UnderMaintenanceActivity

/**
 * Tag shared by every logInfo call so the app's log lines can be filtered together.
 */
private val logTag = "FindMap"

/**
 * Multiplies by the system display density and truncates, so 16 dp at density 2.0 gives 32, and 3
 * dp at density 1.5 gives 4 rather than 4.5.
 */
fun dpToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Gson serializes the list as a JSON array, with each element turned into a JSON value by its
 * fields.
 */
fun <T> List<T>.toJson(): String
{
    return Gson().toJson(this)!!
}

/**
 * A non-empty string must match the platform email pattern; an empty or null-equivalent string is
 * valid only when canBeEmpty is true.
 */
fun String.isValidEmail(canBeEmpty: Boolean): Boolean {
    return if (!TextUtils.isEmpty(this))
    {
        Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }
    else
    {
        TextUtils.isEmpty(this) && canBeEmpty
    }
}

/**
 * The receiver must hold epoch milliseconds as digits, or toLong throws NumberFormatException. The
 * output uses the default time zone, e.g. "0" gives the midnight-based hour of the local offset.
 */
fun String.formatTime(): String
{
    val sdf = SimpleDateFormat("HH:mm")
    return sdf.format(Date(this.toLong()))
}

/**
 * The type argument T never reaches Gson, because only the raw ApiResponse class is passed, so the
 * cast is unchecked and does not shape how the content is parsed.
 */
fun <T> String.parseServerResponse(): ApiResponse<T>?
{
    return Gson().fromJson(this, ApiResponse::class.java) as ApiResponse<T>?
}

/**
 * A ParseException from a string that does not match sourceDateFormat propagates to the caller.
 */
fun formatDateString(context: Context, dateString: String, sourceDateFormat: String, targetDateFormat: String): String
{
    val calendar = Calendar.getInstance()
    val oldFormat = SimpleDateFormat(sourceDateFormat)
    calendar.time = oldFormat.parse(dateString)
    return relativeDateLabel(context, calendar, targetDateFormat)
}

/**
 * The date and time are joined with one space before parsing, so dateFormat must describe both
 * parts with a space between them, e.g. "yyyy-MM-dd HH:mm".
 */
fun parseDateTime(dateString: String, time: String, dateFormat: String): Date
{
    val c = Calendar.getInstance()
    c.time = SimpleDateFormat(dateFormat).parse(String.format("%s %s", dateString, time))
    return c.time
}

fun formatDate(context: Context, date: Date, targetDateFormat: String): String
{
    val calendar = Calendar.getInstance()
    calendar.time = date
    return relativeDateLabel(context, calendar, targetDateFormat)
}

/**
 * Day, month and year are compared separately so the time of day is ignored. Because yesterday
 * comes from Calendar.add, the first day of a month is correctly matched against the last day of
 * the previous month.
 */
private fun relativeDateLabel(context: Context, calendar: Calendar, dateFormat: String): String
{
    val now = Calendar.getInstance()
    val yesterday = Calendar.getInstance()
    yesterday.add(Calendar.DATE, -1)

    if (now.get(Calendar.DATE) == calendar.get(Calendar.DATE) &&
        now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
        now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
    {
        return context.getString(R.string.today)
    }
    else if (yesterday.get(Calendar.DATE) == calendar.get(Calendar.DATE) &&
             yesterday.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
             yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
    {
        return context.getString(R.string.yesterday)
    }
    else
    {
        val newFormat = SimpleDateFormat(dateFormat)
        return newFormat.format(calendar.time)
    }
}

/**
 * Returns whichever fragment currently occupies R.id.fragmentContainer, or null when that
 * container is empty.
 */
fun getCurrentFragment(manager: FragmentManager): Fragment?
{
    return manager.findFragmentById(R.id.fragmentContainer)
}

fun logInfo(str: String): Int
{
    return Log.i(logTag, str)
}

/**
 * A null view, or a view without a context, makes every step a safe no-op.
 */
fun hideKeyboard(view: View?)
{
    val inputMethodManager = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
}

/**
 * Always takes the String branch, so the value is stored through toString and must be read back as
 * a string.
 */
fun putPreference(context: Context, key: String, value: Any?)
{
    putPreferenceTyped(context, key, value, String::class);
}

/**
 * The KClass picks the SharedPreferences setter, and value must be of that type. For example,
 * Int::class with a String value throws ClassCastException, and a null value for the Boolean, Int
 * or Long branches throws. commit writes synchronously before the function returns.
 */
fun <T: Any> putPreferenceTyped(context: Context, key: String, value: Any?, typeParameter: KClass<T>)
{
    val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()

    when (typeParameter)
    {
        Boolean::class -> prefs.putBoolean(key, value as Boolean)
        Int::class -> prefs.putInt(key, value as Int)
        Long::class -> prefs.putLong(key, value as Long)
        else -> prefs.putString(key, value?.toString())
    }

    prefs.commit()
}

/**
 * Reads through the String branch, so the result is the stored string or "" when the key is
 * absent.
 */
fun getPreference(context: Context, key: String, default: Boolean = false) : Any?
{
    return getPreferenceTyped(context, key, String::class, default)
}

// Extension forms of the preference, progress and response helpers, for callers that write context.f(...)
@JvmName("putPreferenceExt") fun Context?.putPreference(key: String, value: Any?) = putPreference(this!!, key, value)
/**
 * Each wrapper dereferences the receiver with !!, so calling one on a null Context throws
 * NullPointerException.
 */
@JvmName("putPreferenceTypedExt") fun <T: Any> Context?.putPreferenceTyped(key: String, value: Any?, typeParameter: KClass<T>) = putPreferenceTyped(this!!, key, value, typeParameter)
@JvmName("getPreferenceExt") fun Context?.getPreference(key: String, default: Boolean = false) = getPreference(this!!, key, default)
@JvmName("getPreferenceTypedExt") fun <T: Any> Context?.getPreferenceTyped(key: String, typeParameter: KClass<T>, defaultBoolean: Boolean = false, defaultInt: Int = 0, defaultLong: Long = 0) = getPreferenceTyped(this!!, key, typeParameter, defaultBoolean, defaultInt, defaultLong)
@JvmName("showProgressDialogExt") fun Context?.showProgressDialog(message: String) = showProgressDialog(this!!, message)
/**
 * This wrapper passes the receiver through without !!, so a null Context reaches handleResponse,
 * which returns (true, false).
 */
@JvmName("handleResponseExt") fun <T> Context?.handleResponse(responseServer: ApiResponse<T>, completeRequest: Boolean = true) = handleResponse(this, responseServer, completeRequest)

/**
 * Reading a key with a type other than the one it was written with makes SharedPreferences throw
 * ClassCastException. For example, a key written by putPreference and read with Int::class throws.
 */
fun <T: Any> getPreferenceTyped(context: Context, key: String, typeParameter: KClass<T>, defaultBoolean: Boolean = false, defaultInt: Int = 0, defaultLong: Long = 0) : Any?
{
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    when (typeParameter)
    {
        Boolean::class -> return prefs.getBoolean(key,defaultBoolean)
        Int::class -> return prefs.getInt(key, defaultInt)
        Long::class -> return prefs.getLong(key, defaultLong)
        else -> return prefs.getString(key,"");
    }
}

/**
 * Accepts only a JSON object or a JSON array, so a bare scalar such as "42" or "true" returns
 * false.
 */
fun String.isValidJson(): Boolean
{
    try {
        JSONObject(this)
    } catch (ex: JSONException) {
        try {
            JSONArray(this)
        } catch (ex1: JSONException) {

            return false
        }
    }

    return true
}

/**
 * URLEncoder turns spaces into '+', so they are rewritten as %20, e.g. "a b" becomes "a%20b". A
 * literal '+' in the input was already encoded as %2B, so only spaces are affected.
 */
fun urlEncode(str: String): String
{
    return URLEncoder
        .encode(str, "Utf-8")
        .replace("+", "%20")
}

fun urlDecode(str: String): String
{
    return URLDecoder.decode(str, "Utf-8")
}

fun getOsVersion(): String {

    return android.os.Build.VERSION.RELEASE
}

fun getDeviceName(): String
{
    val manufacturer = Build.MANUFACTURER
    var model = Build.MODEL

    // Prefixes the manufacturer only when the model string does not already start with it, to
    // avoid names like "X X Phone". The check is case-sensitive.
    if (!model.startsWith(manufacturer))
    {
        model = String.format("%s %s", manufacturer, model)
    }

    return model
}
@SuppressLint("HardwareIds")
fun getAndroidId(context: Context): String?
{
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

fun getTimeZoneId(): String
{
    return TimeZone.getDefault().id;
}

/**
 * The dialog cannot be cancelled by the user, so the caller must keep the returned instance and
 * dismiss it.
 */
fun showProgressDialog(context: Context, message: String) : LoadingDialog
{
    val dialog = LoadingDialog(context)
    dialog.setMessage(message)
    dialog.setCancelable(false)

    dialog.show()

    return dialog;
}

/**
 * The checks run in a fixed order: null context, maintenance, forced update, then error code. Code
 * 0 returns (false, false). Codes 1009, 1007 and 1010 show a toast and return (true, false). Any
 * other code, including a missing error, returns (true, true). completeRequest only decides
 * whether screens, dialogs or login are launched; the toasts are always shown.
 */
fun <T> handleResponse(context: Context?, responseServer: ApiResponse<T>, completeRequest: Boolean = true): Pair<Boolean, Boolean>
{
    if (context == null)
    {
        return Pair(true, false)
    }

    if (responseServer.getMaintenance())
    {
        if (completeRequest) openMaintenanceScreen(context)

        return Pair(true, false)
    }

    if (responseServer.getForceUpdate())
    {
        if (completeRequest)
        {
            // The dialog cannot be dismissed. Update opens the store, and Cancel terminates the
            // process through System.exit.
            val alert = AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.force_update_message))
                .setPositiveButton(context.getString(R.string.update), { _: DialogInterface, _: Int -> openPlayStore(context) })
                .setNegativeButton(context.getString(R.string.cancel), { _: DialogInterface, _: Int -> System.exit(0) })
                .setCancelable(false)
                .create()

            alert.show()
        }

        return Pair(true, false)
    }

    when (responseServer.error?.code)
    {
        0 ->
        {
            return Pair(false, false)
        }

        1009 ->
        {
            Toast.makeText(context, "Session expired", Toast.LENGTH_LONG).show()

            logout(context, completeRequest)
        }

        1007 ->
        {
            Toast.makeText(context, "Missing arguments", Toast.LENGTH_LONG).show()
        }

        1010 ->
        {
            Toast.makeText(context, "Database error", Toast.LENGTH_LONG).show()
        }
        else ->
        {
            return Pair(true, true)
        }
    }

    return Pair(true, false)
}

/**
 * Stored state is wiped and background work stopped before the optional login launch. The
 * CLEAR_TASK and NEW_TASK flags remove the existing back stack, so the user cannot return to
 * signed-in screens.
 */
fun logout(context: Context, launchLogin: Boolean = true)
{
    resetPreferences(context)
    clearSdkData(context)

    if (launchLogin)
    {
        val intent = Intent(context, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}

private fun clearSdkData(context: Context)
{
    AlarmHelper.cancelAlarm(context)
    LocationUpdater.removeActivityUpdates(context)
    LocationUpdater.removeLocationUpdates(context)
    FitnessHelper.unsubscribeFromStepCount(context)
    UserStatsLog.stopLocationService(context)
}

/**
 * After everything is cleared, should_call_app_initialize is written explicitly as false, so the
 * key exists with that value instead of being absent.
 */
private fun resetPreferences(context: Context)
{
    val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
    prefs.clear()
    prefs.commit()
    prefs.apply()

    putPreferenceTyped(context, "should_call_app_initialize", false, Boolean::class)
}

/**
 * The market: scheme is tried first. If no app handles it, an https store page is opened instead.
 */
fun openPlayStore(context: Context)
{
    val appPackageName = context.packageName

    try
    {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
    }
    catch (e: ActivityNotFoundException)
    {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
    }
}

/**
 * Clears the task like logout, so the maintenance screen becomes the only activity.
 */
fun openMaintenanceScreen(context: Context)
{
    val intent = Intent(context, UnderMaintenanceActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

/**
 * If no activity can handle the chooser, the exception is swallowed and nothing is shown.
 */
fun shareText(context: Context, str : String)
{
    val share = Intent(Intent.ACTION_SEND)
    share.type = "text/plain"
    share.putExtra(Intent.EXTRA_TEXT, str)

    try
    {
        context.startActivity(Intent.createChooser(share, context.getString(R.string.select_an_action)))
    }
    catch (ex: ActivityNotFoundException) {
    }
}

fun copyToClipboard(context: Context, str: String)
{
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("String", str)

    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, context.getString(R.string.copied_to_clip_board), Toast.LENGTH_LONG).show()
}

/**
 * links and clickableSpans are paired by index, so clickableSpans needs at least as many entries
 * as links. Each span covers only the first occurrence of its link text.
 */
fun makeLinks(textView: TextView, links: Array<String>, clickableSpans: Array<ClickableSpan>)
{
    val spannableString = SpannableString(textView.text)
    for (i in links.indices)
    {
        val clickableSpan = clickableSpans[i]
        val link = links[i]

        val startIndexOfLink = textView.text.toString().indexOf(link, 0, false);
        spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    textView.highlightColor = Color.TRANSPARENT;
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.setText(spannableString, TextView.BufferType.SPANNABLE)
}

/**
 * 1 m/s equals 3.6 km/h, so 10 m/s gives 36.0.
 */
fun toKilometersPerHour(metersPerSecond: Float): Double {
    return (metersPerSecond * 3.6)
}
