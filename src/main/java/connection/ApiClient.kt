/*
 * Wraps the app's server endpoints in a single object. Each public method packs its arguments into
 * a JSONObject, runs it through encryptParams, and then either wraps the result with urlEncode or
 * places it in a text/plain RequestBody for the two file uploads. It then enqueues the matching
 * Services call asynchronously. Each request gets its own Callback class that turns the Retrofit
 * Response into an ApiResponse for the caller's JsonCallback: a 2xx body goes through as is, an
 * error body is parsed with parseServerResponse, and transport failures go to onFailure. The only
 * shared state is the two Services proxies. updateUserStats and logUserStats use the one built
 * with createRetrofit(true), and every other method uses the plain one. Only getFeed returns
 * anything, its Call, so results otherwise arrive solely through the JsonCallback.
 */
package connection

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import app.model.AboutResponse
import app.model.ApiResponse
import app.model.AppSettings
import app.model.FeedPage
import app.model.GroupPage
import app.model.GroupResponse
import app.model.MessagePage
import app.model.PlacePage
import app.model.PlaceVisit
import app.model.PointList
import app.model.ReportList
import app.model.Room
import app.model.UserList
import app.model.UserResponse
import app.userstats.LogHelper
import belvidor.findmap.map.appContext
import utilities.getPreference
import utilities.parseServerResponse
import utilities.urlEncode
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ApiClient {
    /**
     * Retrofit proxy used by every request except the two statistics uploads. Both proxies are
     * created during the object's initialization, so the first access to ApiClient runs
     * createRetrofit twice. The JVM class initializer makes that happen once, even when several
     * threads touch ApiClient at the same time.
     */
    private val service: Services = createRetrofit().create(Services::class.java)

    // Used for the user statistics uploads
    private val loggingService: Services = createRetrofit(true).create(Services::class.java)

    /**
     * Sends no parameters at all, not even the encrypted empty object that getAppInfo and
     * deactivateAccount send. The reply is typed ApiResponse<JSONObject>, so its payload reaches
     * the caller as a raw JSONObject rather than a model class.
     */
    fun appInitialize(responseCallback: JsonCallback) {
        val call: Call<ApiResponse<JSONObject>> = service.appInitializeCall()
        // Every method creates a fresh Call because a Retrofit Call can be enqueued only once.
        // enqueue returns immediately, and the outcome arrives later through the Callback wrapper.
        call.enqueue(AppInitializeCallback(responseCallback))
    }

    fun getAppInfo(responseCallback: JsonCallback){
        // An empty JSONObject still goes through encryptParams and urlEncode, so this endpoint
        // receives its argument in the same form as the calls that carry fields.
        val params = JSONObject()
        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<AboutResponse>> = service.getInfoAboutTheAppCall(urlEncode(encryptedParams))
        call.enqueue(GetInfoAboutAppCallback(responseCallback))
    }

    /**
     * A null pushId leaves the pushid key out, because Android's JSONObject.put removes the
     * mapping when the value is null; mobile_number and imei are always present. The reply is
     * parsed as AppSettings, the model also used by verifyRegistration, initializeUser and
     * updateUserProfile.
     */
    fun sendVerificationSms(mobileNumber:String,pushId:String?,imei:String, responseCallback: JsonCallback){
        val params = JSONObject().apply {
            put("mobile_number",mobileNumber)
            put("pushid",pushId)
            put("imei",imei)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<AppSettings>> = service.sendVerificationSmsCall(urlEncode(encryptedParams))
        call.enqueue(SendVerificationSmsCallback(responseCallback))
    }

    /**
     * Carries the same fields as sendVerificationSms plus verification_code and timezone. Here the
     * number goes under register_mobile_number, not under mobile_number as in sendVerificationSms
     * and logout, so the key names must stay distinct when this payload is edited.
     */
    fun verifyRegistration(mobileNumber:String,pushId:String?,imei:String,verificationCode:String,timezone:String, responseCallback: JsonCallback){
        val params = JSONObject().apply {
            put("register_mobile_number",mobileNumber)
            put("pushid",pushId)
            put("imei",imei)
            put("verification_code",verificationCode)
            put("timezone",timezone)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<AppSettings>> = service.verifyRegistrationCall(urlEncode(encryptedParams))
        call.enqueue(VerifyRegistrationCallback(responseCallback))
    }

    /**
     * Sends only pushid and timezone; with a null pushId the payload holds timezone alone.
     */
    fun initializeUser(pushId: String?, timezone: String, responseCallback: JsonCallback) {
        val params = JSONObject().apply {
            put("pushid",pushId)
            put("timezone",timezone)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<AppSettings>> = service.userInitializeCall(urlEncode(encryptedParams))
        call.enqueue(InitializeUserCallback(responseCallback))
    }

    /**
     * Here is_visible goes in as a JSON boolean, whereas editGroupSettings sends the same key as
     * the string "true" or "false". The two requests therefore carry different JSON value types
     * for one key.
     */
    fun createGroup(groupName: String, chatIdentifier: String, isVisible:Boolean, responseCallback: JsonCallback) {
        val params = JSONObject().apply {
            // The group name passes through urlEncode before it enters the JSON, and the whole
            // payload is passed through urlEncode again after encryptParams, so the name is
            // encoded twice in total. chat_identifier is not pre-encoded.
            put("group_name", urlEncode(groupName))
            put("chat_identifier",chatIdentifier)
            put("is_visible", isVisible)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Room>> = service.createGroupCall(urlEncode(encryptedParams))
        call.enqueue(CreateGroupCallback(responseCallback))
    }

    /**
     * Joins by code instead of by group_id. The reply is parsed as GroupResponse, the model that
     * editGroupStatus, editGroupSettings and getGroupCode also use.
     */
    fun joinGroup(code: String, chatIdentifier: String, responseCallback: JsonCallback) {
        val params = JSONObject().apply {
            put("code",code)
            put("chat_identifier",chatIdentifier)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<GroupResponse>> = service.joinGroupCall(urlEncode(encryptedParams))
        call.enqueue(JoinGroupCallback(responseCallback))
    }

    /**
     * Shares service.editGroupCall with editGroupSettings, so the two requests differ only in the
     * keys they carry and in the callback class that receives the reply.
     */
    fun editGroupStatus(groupId:String,
                        statusId:String,
                        status:String?,
                        time:String,
                        timezone:String,
                        batteryPercentage:String,
                        responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
            // An empty statusId leaves status_id out, but status is always sent, with null turned
            // into "". For example, statusId = "" and status = null give a payload with status set
            // to "" and no status_id key.
            if(!TextUtils.isEmpty(statusId)){put("status_id",statusId)}
            put("status",status ?: "")
            put("time",time)
            put("timezone",timezone)
            put("battery_percentage",batteryPercentage)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<GroupResponse>> = service.editGroupCall(urlEncode(encryptedParams))
        call.enqueue(EditGroupCallback(responseCallback))
    }

    /**
     * Uses the same endpoint as editGroupStatus. The two trailing parameters default to "" so that
     * settings-only callers can skip them.
     */
    fun editGroupSettings(groupId:String,
                          speedLimit:String,
                          speedPushEnabled:Boolean,
                          accidentPushEnabled:Boolean,
                          locationSharing:Boolean,
                          isVisible:Boolean,
                          responseCallback: JsonCallback,
                          statusId:String="",
                          status:String="") {

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("speed_limit", speedLimit)
            // The flags are sent as the strings "true" or "false" via toString(), not as JSON
            // booleans; speedLimit is sent as given.
            put("speed_push_enabled", speedPushEnabled.toString())
            put("accident_push_enabled", accidentPushEnabled.toString())
            put("location_sharing", locationSharing.toString())
            put("is_visible", isVisible.toString())
            if(!TextUtils.isEmpty(statusId)){put("status_id",statusId)}
            put("status",status)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<GroupResponse>> = service.editGroupCall(urlEncode(encryptedParams))
        call.enqueue(EditGroupSettingsCallback(responseCallback))
    }

    /**
     * Identifies the member by user_target_id within group_id and also sends room_name, as
     * deleteGroup and leaveGroup do. The reply is typed ApiResponse<Any>, so callers get only the
     * generic envelope.
     */
    fun removeUserFromGroup(groupId: String, userTargetId:String, roomName:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("user_target_id", userTargetId)
            put("room_name",roomName)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.removeUserFromGroupCall(urlEncode(encryptedParams))
        call.enqueue(RemoveUserFromGroupCallback(responseCallback))
    }

    /**
     * addAdmin and removeAdmin build identical payloads of group_id and user_target_id. Only the
     * Services method they call decides whether the target gains or loses admin rights.
     */
    fun addAdmin(groupId: String, userTargetId:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("user_target_id", userTargetId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.addAdminCall(urlEncode(encryptedParams))
        call.enqueue(AddAdminCallback(responseCallback))
    }

    /**
     * Same payload as addAdmin, sent to removeAdminCall instead.
     */
    fun removeAdmin(groupId: String, userTargetId:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("user_target_id", userTargetId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.removeAdminCall(urlEncode(encryptedParams))
        call.enqueue(RemoveAdminCallback(responseCallback))
    }

    /**
     * Sends only group_id and parses the reply as GroupResponse.
     */
    fun getGroupCode(groupId: String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id", groupId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<GroupResponse>> = service.getGroupCodeCall(urlEncode(encryptedParams))
        call.enqueue(GetGroupCodeCallback(responseCallback))
    }

    fun listUserGroups(page: String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            // An empty page string omits the page key entirely, so "" and "1" produce different
            // payloads. getGroupPlaces, by contrast, always sends page, even as "".
            if(!TextUtils.isEmpty(page)){put("page",page)}
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<GroupPage>> = service.listUserGroupsCall(urlEncode(encryptedParams))
        call.enqueue(ListUserGroupsCallback(responseCallback))
    }

    /**
     * Same group_id-only payload and UserList reply type as getGroupUserPreferences; only the
     * Services method differs.
     */
    fun getGroupUsers(groupId: String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<UserList>> = service.getGroupUsersCall(urlEncode(encryptedParams))
        call.enqueue(GetGroupUsersCallback(responseCallback))
    }

    /**
     * Shares the payload of getGroupUsers. Its place counterpart, getPlaceUserPreferences, parses
     * PlaceVisit instead of UserList.
     */
    fun getGroupUserPreferences(groupId: String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<UserList>> = service.getGroupUserPreferencesCall(urlEncode(encryptedParams))
        call.enqueue(GetGroupUserPreferencesCallback(responseCallback))
    }

    @Throws(JSONException::class)
    fun orderUserGroups(userOrder:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("user_order",urlEncode(userOrder))
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.orderUserGroupCall(urlEncode(encryptedParams))
        call.enqueue(OrderUserGroupsCallback(responseCallback))
    }

    /**
     * Sends group_id and room_name but no chat_identifier; leaveGroup sends those two plus
     * chat_identifier.
     */
    fun deleteGroup(groupId: String, roomName:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id", groupId)
            put("room_name", roomName)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.deleteGroupCall(urlEncode(encryptedParams))
        call.enqueue(DeleteGroupCallback(responseCallback))
    }

    /**
     * Unlike deleteGroup, this call also includes chat_identifier, the same key that createGroup
     * and joinGroup send.
     */
    fun leaveGroup(groupId: String, chatIdentifier:String,roomName:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id", groupId)
            put("chat_identifier", chatIdentifier)
            put("room_name", roomName)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.leaveGroupCall(urlEncode(encryptedParams))
        call.enqueue(LeaveGroupCallback(responseCallback))
    }

    fun getGroupPlaces(groupId:String, page:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
            // page is put even when empty, unlike in listUserGroups; the reply is parsed as
            // PlacePage.
            put("page", page)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<PlacePage>> = service.getGroupPlacesCall(urlEncode(encryptedParams))
        call.enqueue(GetGroupPlacesCallback(responseCallback))
    }

    /**
     * Coordinates and radius arrive as strings and are stored as JSON strings, not numbers, so
     * their formatting is the caller's: a latitude of "45.5" is sent as the string "45.5". Only
     * name is pre-encoded with urlEncode; address goes in as given.
     */
    fun createPlace(groupId:String,
                    name:String,
                    longitude:String,
                    latitude:String,
                    radius:String,
                    address:String,
                    responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("name", urlEncode(name))
            put("longitude", longitude)
            put("latitude", latitude)
            put("radius", radius)
            put("address", address)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<PlaceVisit>> = service.createPlaceCall(urlEncode(encryptedParams))
        call.enqueue(CreatePlaceCallback(responseCallback))
    }

    /**
     * Same six fields as createPlace, except that place_id replaces group_id; both replies are
     * parsed as PlaceVisit.
     */
    fun editPlace(placeId:String,
                    name:String,
                    longitude:String,
                    latitude:String,
                    radius:String,
                    address:String,
                    responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("place_id",placeId)
            put("name", urlEncode(name))
            put("longitude", longitude)
            put("latitude", latitude)
            put("radius", radius)
            put("address", address)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<PlaceVisit>> = service.editPlaceCall(urlEncode(encryptedParams))
        call.enqueue(EditPlaceCallback(responseCallback))
    }

    /**
     * Sends only place_id and gets back the generic ApiResponse<Any> envelope.
     */
    fun deletePlace(placeId:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("place_id",placeId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.deletePlaceCall(urlEncode(encryptedParams))
        call.enqueue(DeletePlaceCallback(responseCallback))
    }

    /**
     * Parsed as PlaceVisit, like createPlace and editPlace, while getGroupUserPreferences uses
     * UserList.
     */
    fun getPlaceUserPreferences(placeId: String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("place_id",placeId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<PlaceVisit>> = service.getPlaceUserPreferencesCall(urlEncode(encryptedParams))
        call.enqueue(GetPlaceUserPreferencesCallback(responseCallback))
    }

    /**
     * Carries an explicit status string for the target user, while enableDisableGroupUserPush
     * sends no status field at all. Both replies are parsed as UserResponse.
     */
    fun enableDisablePlaceUserPush(placeId:String, userTargetId:String, status:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("place_id",placeId)
            put("user_target_id",userTargetId)
            put("status", status)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<UserResponse>> = service.enableDisablePlaceUserPushCall(urlEncode(encryptedParams))
        call.enqueue(EnableDisablePlaceUserPushCallback(responseCallback))
    }

    /**
     * Only group_id and user_target_id are sent; there is no status key, unlike the place variant.
     */
    fun enableDisableGroupUserPush(groupId:String, userTargetId:String, responseCallback: JsonCallback) {

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("user_target_id",userTargetId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<UserResponse>> = service.enableDisableGroupUserPushCall(urlEncode(encryptedParams))
        call.enqueue(EnableDisableGroupUserPushCallback(responseCallback))
    }

    /**
     * Sends an encrypted empty payload, as getAppInfo does; no account field appears in it.
     */
    fun deactivateAccount(responseCallback: JsonCallback) {
        val params = JSONObject()
        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.deactivateAccountCall(urlEncode(encryptedParams))
        call.enqueue(DeactivateAccountCallback(responseCallback))
    }

    /**
     * Sends one sample of location, battery, speed and activity through loggingService. Before the
     * request is queued, it writes the unencrypted parameters to LogHelper, so the log entry
     * exists even if the request later fails.
     */
    fun updateUserStats(statusAutomotive: String?,
                        statusWalking: String?,
                        latitude:String,
                        longitude:String,
                        accuracy:String,
                        batteryPercentage:String,
                        time:String,
                        timezone:String,
                        mode: String,
                        speed: String,
                        steps: Int,
                        address: String?,
                        responseCallback: JsonCallback
    ){

        // Optional fields follow different rules. The two statuses are dropped when null or empty,
        // and steps is dropped when it equals -1: steps = 0 is sent as "0", while steps = -1 omits
        // the key. address is dropped only when null, so "" is still sent. The eight fields below
        // are always sent.
        val params = JSONObject().apply {
            if(!TextUtils.isEmpty(statusAutomotive)){put("status_automotive", statusAutomotive)}
            if(!TextUtils.isEmpty(statusWalking)){put("status_walking", statusWalking)}
            if(steps != -1){put("steps", steps.toString())}
            if(address != null){put("address", address)}
            put("latitude",latitude)
            put("longitude",longitude)
            put("accuracy",accuracy)
            put("battery_percentage",batteryPercentage)
            put("time",time)
            put("timezone",timezone)
            put("mode",mode)
            put("speed",speed)
        }

        val encryptedParams:String=encryptParams(params)
        // The log line is built from params, the object before encryptParams, and the endpoint
        // label is a literal string that does not follow any change to the Services path.
        val logMsg = String.format("Call -> %s ->\n\n%s", "user/updateUserStats/", formatParams(params))
        LogHelper.logMessage(logMsg)

        // Stats go through loggingService, the Retrofit instance built with createRetrofit(true).
        val call: Call<ApiResponse<Any>> = loggingService.updateUserStatsCall(urlEncode(encryptedParams))
        call.enqueue(UpdateUserStatsCallback(responseCallback))
    }

    /**
     * The only method that returns its Call, so the caller can cancel it; a cancelled call reaches
     * GetFeedCallback.onFailure with isCanceled() true. The return type is nullable, but this
     * method always returns the call.
     */
    fun getFeed(group_id:String, userTargetId: String?,
                page:String, mode: String?, responseCallback: JsonCallback
    ):Call<ApiResponse<FeedPage>>?{

        val params = JSONObject().apply {
            // mode is omitted when null or empty. user_target_id is omitted only when null,
            // because JSONObject.put drops null values, so an empty userTargetId is still sent as
            // "".
            if(!TextUtils.isEmpty(mode)){put("mode", mode)}
            put("group_id",group_id)
            put("page",page)
            put("user_target_id",userTargetId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<FeedPage>> = service.feedCall(urlEncode(encryptedParams))
        call.enqueue(GetFeedCallback(responseCallback))
        return call
    }

    /**
     * Sends only trip_id; the reply is parsed as PointList.
     */
    fun getTripPoints(tripId:String, responseCallback: JsonCallback){
        val params = JSONObject().apply {
            put("trip_id",tripId)
        }
        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<PointList>> = service.getTripPointsCall(urlEncode(encryptedParams))
        call.enqueue(GetTripPointsCallback(responseCallback))
    }

    /**
     * Uses the same mobile_number and imei keys as sendVerificationSms, with deviceid in place of
     * pushid.
     */
    fun logout(mobileNumber:String, imei:String, deviceId:String, responseCallback: JsonCallback){

        val params = JSONObject().apply {
            put("mobile_number",mobileNumber)
            put("imei",imei)
            put("deviceid",deviceId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.logoutCall(urlEncode(encryptedParams))
        call.enqueue(LogoutCallback(responseCallback))
    }

    /**
     * Both group_id and message_id are always sent as given, even when empty; the reply is a
     * MessagePage.
     */
    fun getGroupChatMessages(groupId:String, messageId:String, responseCallback: JsonCallback){

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("message_id",messageId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<MessagePage>> = service.getGroupChatMessagesCall(urlEncode(encryptedParams))
        call.enqueue(GetGroupChatMessagesCallback(responseCallback))
    }

    /**
     * Sends group_id and last_message_id. The Services method here is setChatRead, without the
     * Call suffix the other methods use.
     */
    fun setChatRead(groupId:String, lastMessageId:String, responseCallback: JsonCallback){

        val params = JSONObject().apply {
            put("group_id",groupId)
            put("last_message_id",lastMessageId)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<Any>> = service.setChatRead(urlEncode(encryptedParams))
        call.enqueue(SetChatReadCallback(responseCallback))
    }

    fun getGroupUsersReport(group_id: String, date:String, mode: String?, responseCallback: JsonCallback
    ){

        val params = JSONObject().apply {
            // Same optional-mode rule as getFeed: mode is sent only when non-empty, while group_id
            // and date are always sent.
            if(!TextUtils.isEmpty(mode)){put("mode", mode)}
            put("group_id",group_id)
            put("date",date)
        }

        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<ReportList>> = service.getGroupUsersReport(urlEncode(encryptedParams))
        call.enqueue(GetGroupUsersReportCallback(responseCallback))
    }

    /**
     * Uploads a gzip file together with the parameters as two RequestBody values. The encrypted
     * parameters go in a text/plain body without urlEncode, unlike the string-argument calls.
     */
    fun logUserStats(userStatsUri:Uri, timezone:String, clientLogId:String, responseCallback: JsonCallback
    ){

        val params = JSONObject().apply {
            put("timezone",timezone)
            put("client_log_id",clientLogId)
        }

        val encryptedParams:String=encryptParams(params)
        // OkHttp opens the file when it writes the request body, not here, so the file at
        // userStatsUri.path must still exist when the queued request actually runs.
        val userStatsBody = RequestBody.create(MediaType.parse("application/gzip"), File(userStatsUri.path))
        val paramsBody = RequestBody.create(MediaType.parse("text/plain"), encryptedParams)

        val context = appContext
        // appContext must be non-null at this point, since the !! throws otherwise. The
        // log_file_number preference is read only to label the log entry below.
        val fileNumber = getPreference(context!!, "log_file_number")
        val logFileMsg=String.format("Call -> %s ----- fileNumber: %s ->\n\n%s",
            "user/logUserStats/",fileNumber, formatParams(params))
        LogHelper.logMessage(logFileMsg)
        
        // The upload goes through loggingService, as updateUserStats does. Every other request uses
        // service.
        val call: Call<ApiResponse<Any>> = loggingService.logUserStatsCall(paramsBody, userStatsBody)
        // Any transport failure of this upload is written to LogHelper by LogUserStatsCallback
        // before the caller's onFailure runs.
        call.enqueue(LogUserStatsCallback(responseCallback))
    }
    
    @Throws(JSONException::class)
    fun updateUserProfile(fullname:String?, email:String?, bitmap:Bitmap?, responseCallback: JsonCallback){

        val params = JSONObject().apply {
            put("fullname", urlEncode(fullname!!))
            put("email",email)
        }
        val encryptedParams:String=encryptParams(params)

        val call: Call<ApiResponse<AppSettings>>
        if(bitmap!=null){
            val bos = ByteArrayOutputStream()
            // The whole JPEG, at quality 90, is written into memory and copied to a byte array
            // before the request is queued, so later changes to the bitmap do not affect what is
            // sent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
            val bb: ByteArray = bos.toByteArray()
            val profileBody = RequestBody.create(MediaType.parse("image/jpg"), bb)
            // In this branch the encrypted params go in a text/plain body without urlEncode,
            // matching logUserStats, while the branch below url-encodes them.
            val paramsBody = RequestBody.create(MediaType.parse("text/plain"), encryptedParams)
            call = service.updateUserProfileCall(paramsBody,profileBody)
        }
        else{
            call = service.updateUserProfileCall(urlEncode(encryptedParams))
        }

        call.enqueue(UpdateUserProfileCallback(responseCallback))
    }

    /**
     * Every callback class below follows this pattern. Retrofit's body() is null for non-2xx
     * responses, so the error body is parsed with parseServerResponse, whose type is inferred from
     * result. An HTTP error therefore still arrives at onSuccess, and only transport or conversion
     * failures reach onFailure, where the Throwable is dropped.
     */
    internal class AppInitializeCallback(private val callback: JsonCallback) : Callback<ApiResponse<JSONObject>> {
        override fun onResponse(
            call: Call<ApiResponse<JSONObject>>,
            response: Response<ApiResponse<JSONObject>>?
        ) {
            var result:ApiResponse<JSONObject>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                // ResponseBody.string() consumes the error stream, so it can be read only once.
                // When there is no error body, or the response itself is null, result stays null.
                result=errorResponse?.string()?.parseServerResponse()
            }
            // onSuccess may receive null or an error envelope, so every JsonCallback has to check
            // the result rather than assume the request succeeded.
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<JSONObject>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    /**
     * Completes getAppInfo, passing an ApiResponse<AboutResponse>, the parsed error body, or null
     * to onSuccess.
     */
    internal class GetInfoAboutAppCallback(private val callback: JsonCallback) : Callback<ApiResponse<AboutResponse>> {
        override fun onResponse(
            call: Call<ApiResponse<AboutResponse>>,
            response: Response<ApiResponse<AboutResponse>>?
        ) {
            var result:ApiResponse<AboutResponse>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<AboutResponse>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    /**
     * Completes sendVerificationSms; success and HTTP error replies both go to onSuccess as
     * ApiResponse<AppSettings>.
     */
    internal class SendVerificationSmsCallback(private val callback: JsonCallback) : Callback<ApiResponse<AppSettings>> {
        override fun onResponse(
            call: Call<ApiResponse<AppSettings>>,
            response: Response<ApiResponse<AppSettings>>?
        ) {
            var result:ApiResponse<AppSettings>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<AppSettings>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    /**
     * Completes verifyRegistration; it is identical in behavior to SendVerificationSmsCallback and
     * InitializeUserCallback, which share the AppSettings type.
     */
    internal class VerifyRegistrationCallback(private val callback: JsonCallback) : Callback<ApiResponse<AppSettings>> {
        override fun onResponse(
            call: Call<ApiResponse<AppSettings>>,
            response: Response<ApiResponse<AppSettings>>?
        ) {
            var result:ApiResponse<AppSettings>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<AppSettings>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    /**
     * Completes initializeUser; a failed connection reaches the caller only as a bare onFailure()
     * with no detail.
     */
    internal class InitializeUserCallback(private val callback: JsonCallback) : Callback<ApiResponse<AppSettings>> {
        override fun onResponse(
            call: Call<ApiResponse<AppSettings>>,
            response: Response<ApiResponse<AppSettings>>?
        ) {
            var result:ApiResponse<AppSettings>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<AppSettings>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    /**
     * Completes createGroup, passing ApiResponse<Room>, the one reply typed as Room in this
     * object.
     */
    internal class CreateGroupCallback(private val callback: JsonCallback) : Callback<ApiResponse<Room>> {
        override fun onResponse(
            call: Call<ApiResponse<Room>>,
            response: Response<ApiResponse<Room>>?
        ) {
            var result:ApiResponse<Room>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Room>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    /**
     * Completes joinGroup; the reply or parsed error body is typed ApiResponse<GroupResponse>.
     */
    internal class JoinGroupCallback(private val callback: JsonCallback) : Callback<ApiResponse<GroupResponse>> {
        override fun onResponse(
            call: Call<ApiResponse<GroupResponse>>,
            response: Response<ApiResponse<GroupResponse>>?
        ) {
            var result:ApiResponse<GroupResponse>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<GroupResponse>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * EditGroupCallback and EditGroupSettingsCallback behave identically and both receive replies
     * from editGroupCall; they differ only in which method enqueued them.
     */
    internal class EditGroupCallback(private val callback: JsonCallback) : Callback<ApiResponse<GroupResponse>> {
        override fun onResponse(
            call: Call<ApiResponse<GroupResponse>>,
            response: Response<ApiResponse<GroupResponse>>?
        ) {
            var result:ApiResponse<GroupResponse>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<GroupResponse>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Used by editGroupSettings; its handling of null bodies and errors matches EditGroupCallback
     * exactly.
     */
    internal class EditGroupSettingsCallback(private val callback: JsonCallback) : Callback<ApiResponse<GroupResponse>> {
        override fun onResponse(
            call: Call<ApiResponse<GroupResponse>>,
            response: Response<ApiResponse<GroupResponse>>?
        ) {
            var result:ApiResponse<GroupResponse>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<GroupResponse>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes addAdmin; with the generic ApiResponse<Any> type the caller sees only the
     * envelope, not a model.
     */
    internal class AddAdminCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }


    /**
     * Completes removeAdmin, with the same handling as AddAdminCallback.
     */
    internal class RemoveAdminCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    
    /**
     * Completes removeUserFromGroup; the error body is parsed as ApiResponse<Any>, the inferred
     * target type.
     */
    internal class RemoveUserFromGroupCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(
            call: Call<ApiResponse<Any>>,
            response: Response<ApiResponse<Any>>?
        ) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }


    /**
     * Completes getGroupCode; the reply type is GroupResponse, as for joinGroup and the two edit
     * calls.
     */
    internal class GetGroupCodeCallback(private val callback: JsonCallback) : Callback<ApiResponse<GroupResponse>> {
        override fun onResponse(
            call: Call<ApiResponse<GroupResponse>>,
            response: Response<ApiResponse<GroupResponse>>?
        ) {
            var result:ApiResponse<GroupResponse>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<GroupResponse>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes listUserGroups, passing a GroupPage envelope or the parsed error to onSuccess.
     */
    internal class ListUserGroupsCallback(private val callback: JsonCallback) : Callback<ApiResponse<GroupPage>> {
        override fun onResponse(call: Call<ApiResponse<GroupPage>>, response: Response<ApiResponse<GroupPage>>?) {
            var result:ApiResponse<GroupPage>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<GroupPage>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes getGroupUsers; its UserList type is shared with GetGroupUserPreferencesCallback.
     */
    internal class GetGroupUsersCallback(private val callback: JsonCallback) : Callback<ApiResponse<UserList>> {
        override fun onResponse(call: Call<ApiResponse<UserList>>, response: Response<ApiResponse<UserList>>?) {
            var result:ApiResponse<UserList>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<UserList>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes getGroupUserPreferences, with the same null and error handling as
     * GetGroupUsersCallback.
     */
    internal class GetGroupUserPreferencesCallback(private val callback: JsonCallback) :
        Callback<ApiResponse<UserList>> {
        override fun onResponse(
            call: Call<ApiResponse<UserList>>,
            response: Response<ApiResponse<UserList>>?
        ) {
            var result:ApiResponse<UserList>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<UserList>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes orderUserGroups; only the generic envelope comes back.
     */
    internal class OrderUserGroupsCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes deleteGroup; an HTTP error still arrives through onSuccess, not onFailure.
     */
    internal class DeleteGroupCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes leaveGroup, with the same handling as DeleteGroupCallback.
     */
    internal class LeaveGroupCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes getGroupPlaces, passing a PlacePage envelope.
     */
    internal class GetGroupPlacesCallback(private val callback: JsonCallback) : Callback<ApiResponse<PlacePage>> {
        override fun onResponse(call: Call<ApiResponse<PlacePage>>, response: Response<ApiResponse<PlacePage>>?) {
            var result:ApiResponse<PlacePage>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<PlacePage>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes createPlace; the PlaceVisit type is shared with EditPlaceCallback and
     * GetPlaceUserPreferencesCallback.
     */
    internal class CreatePlaceCallback(private val callback: JsonCallback) : Callback<ApiResponse<PlaceVisit>> {
        override fun onResponse(call: Call<ApiResponse<PlaceVisit>>, response: Response<ApiResponse<PlaceVisit>>?) {
            var result:ApiResponse<PlaceVisit>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<PlaceVisit>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes editPlace, with the same handling as CreatePlaceCallback.
     */
    internal class EditPlaceCallback(private val callback: JsonCallback) : Callback<ApiResponse<PlaceVisit>> {
        override fun onResponse(call: Call<ApiResponse<PlaceVisit>>, response: Response<ApiResponse<PlaceVisit>>?) {
            var result:ApiResponse<PlaceVisit>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<PlaceVisit>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes deletePlace with the generic envelope.
     */
    internal class DeletePlaceCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes getPlaceUserPreferences, parsing into PlaceVisit.
     */
    internal class GetPlaceUserPreferencesCallback(private val callback: JsonCallback) :
        Callback<ApiResponse<PlaceVisit>> {
        override fun onResponse(call: Call<ApiResponse<PlaceVisit>>, response: Response<ApiResponse<PlaceVisit>>?) {
            var result:ApiResponse<PlaceVisit>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<PlaceVisit>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes enableDisablePlaceUserPush; the reply is typed UserResponse, as for the group
     * variant.
     */
    internal class EnableDisablePlaceUserPushCallback(private val callback: JsonCallback) :
        Callback<ApiResponse<UserResponse>> {
        override fun onResponse(call: Call<ApiResponse<UserResponse>>, response: Response<ApiResponse<UserResponse>>?) {
            var result:ApiResponse<UserResponse>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<UserResponse>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes enableDisableGroupUserPush, with the same handling as the place variant.
     */
    internal class EnableDisableGroupUserPushCallback(private val callback: JsonCallback) :
        Callback<ApiResponse<UserResponse>> {
        override fun onResponse(call: Call<ApiResponse<UserResponse>>, response: Response<ApiResponse<UserResponse>>?) {
            var result:ApiResponse<UserResponse>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<UserResponse>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    
    /**
     * Completes deactivateAccount; a network failure reaches the caller as onFailure() without the
     * cause.
     */
    internal class DeactivateAccountCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
    
    /**
     * Completes updateUserStats. Unlike LogUserStatsCallback it logs nothing on failure, although
     * updateUserStats logs the request before sending it.
     */
    internal class UpdateUserStatsCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes getFeed. It is the only callback that passes an argument to onFailure, which lets
     * the JsonCallback tell a cancellation from a network error.
     */
    internal class GetFeedCallback(private val callback: JsonCallback) : Callback<ApiResponse<FeedPage>> {
        override fun onResponse(call: Call<ApiResponse<FeedPage>>, response: Response<ApiResponse<FeedPage>>?) {
            var result:ApiResponse<FeedPage>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<FeedPage>>?, throwable: Throwable) {
            // call?.isCanceled() is true when the Call returned by getFeed was cancelled, false
            // for other failures, and null only if call is null, since the parameter is declared
            // nullable here.
            callback.onFailure(call?.isCanceled())
        }
    }

    /**
     * Completes getTripPoints, passing a PointList envelope.
     */
    internal class GetTripPointsCallback(private val callback: JsonCallback) : Callback<ApiResponse<PointList>> {
        override fun onResponse(call: Call<ApiResponse<PointList>>, response: Response<ApiResponse<PointList>>?) {
            var result:ApiResponse<PointList>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<PointList>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes logout; an HTTP error reply still reaches onSuccess as a parsed envelope.
     */
    internal class LogoutCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes getGroupChatMessages, passing a MessagePage envelope.
     */
    internal class GetGroupChatMessagesCallback(private val callback: JsonCallback) : Callback<ApiResponse<MessagePage>> {
        override fun onResponse(call: Call<ApiResponse<MessagePage>>, response: Response<ApiResponse<MessagePage>>?) {
            var result:ApiResponse<MessagePage>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<MessagePage>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes setChatRead with the generic envelope.
     */
    internal class SetChatReadCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes getGroupUsersReport, passing a ReportList envelope.
     */
    internal class GetGroupUsersReportCallback(private val callback: JsonCallback) : Callback<ApiResponse<ReportList>> {
        override fun onResponse(call: Call<ApiResponse<ReportList>>, response: Response<ApiResponse<ReportList>>?
        ) {
            var result:ApiResponse<ReportList>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<ReportList>>, throwable: Throwable) {
            callback.onFailure()
        }
    }

    /**
     * Completes logUserStats. It is the only callback whose onFailure writes the failure to
     * LogHelper before notifying the caller.
     */
    internal class LogUserStatsCallback(private val callback: JsonCallback) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            var result:ApiResponse<Any>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, throwable: Throwable?) {
            // A null throwable, or one without a message, is logged as "noMessage", so a log line
            // is written before onFailure runs in every case.
            val debugMsg=throwable?.message ?: "noMessage"
            val finalMsg=String.format("Response error -> %s ->\n\n%s",
                "logUserStats", debugMsg
            )
            LogHelper.logMessage(finalMsg)
            callback.onFailure()
        }
    }
    
    /**
     * Serves both branches of updateUserProfile, since both overloads of updateUserProfileCall
     * return Call<ApiResponse<AppSettings>>.
     */
    internal class UpdateUserProfileCallback(private val callback: JsonCallback) : Callback<ApiResponse<AppSettings>> {
        override fun onResponse(call: Call<ApiResponse<AppSettings>>, response: Response<ApiResponse<AppSettings>>?) {
            var result:ApiResponse<AppSettings>? = response?.body()
            if(result==null){
                val errorResponse = response?.errorBody()
                result=errorResponse?.string()?.parseServerResponse()
            }
            callback.onSuccess(result)
        }
        override fun onFailure(call: Call<ApiResponse<AppSettings>>, throwable: Throwable) {
            callback.onFailure()
        }
    }
}
