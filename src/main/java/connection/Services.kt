/*
 * Declares the backend endpoints as Retrofit calls, all sent as POST to paths relative to the base
 * URL. Most endpoints take the whole request as one String body, which the Gson converter from
 * createRetrofit writes as a JSON string value. The two multipart calls send a data part plus a
 * file. Every reply is parsed as ApiResponse of the given type. This parsing happens only after
 * HeaderInterceptor has decrypted the body, or, on a non-success status, has replaced it with an
 * empty ApiResponse as JSON.
 */
package connection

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

import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface Services {

    /**
     * This call declares no parameters, so the headers added by the interceptor are the only
     * device data it carries.
     */
    @POST("app/initialize")
    fun appInitializeCall(): Call<ApiResponse<JSONObject>>

    @POST("user/initialize")
    fun userInitializeCall(
        @Body s: String?
    ): Call<ApiResponse<AppSettings>>

    @POST("user/sendVerificationSms")
    fun sendVerificationSmsCall(
        @Body s: String?
    ): Call<ApiResponse<AppSettings>>

    @POST("user/verifyRegistration")
    fun verifyRegistrationCall(
        @Body s: String?
    ): Call<ApiResponse<AppSettings>>

    @POST("user/updateUserProfile")
    fun updateUserProfileCall(
        @Body s: String?
    ): Call<ApiResponse<AppSettings>>

    /**
     * This overload posts to the same path as the String version but uses a multipart form, so it
     * can add a picture.
     */
    @Multipart
    @POST("user/updateUserProfile")
    fun updateUserProfileCall(
        @Part("data") stringbody: RequestBody?,
        @Part("profile_pic\"; filename=\"image.jpg") filebody: RequestBody?
    ): Call<ApiResponse<AppSettings>>

    @POST("user/updateUserStats")
    fun updateUserStatsCall(
        @Body body: String
    ): Call<ApiResponse<Any>>

    /**
     * This uses the same part-name trick, so the stats file is sent with filename JSON.txt.
     */
    @Multipart
    @POST("user/logUserStats")
    fun logUserStatsCall(
        @Part("data") stringBody: RequestBody?,
        @Part("user_stats_file\"; filename=\"JSON.txt") filebody: RequestBody?
    ): Call<ApiResponse<Any>>

    /**
     * With Any as the type, Gson produces generic maps, lists, strings, booleans or Double
     * numbers, so callers must cast the data themselves.
     */
    @POST("user/getUserPlacesReport")
    fun getUserPlacesReportCall(
        @Body body: String
    ): Call<ApiResponse<Any>>

    /**
     * Some paths end in a slash and some do not. The URL is sent exactly as written, so keep each
     * path's trailing slash unchanged when you edit it.
     */
    @POST("user/logout/")
    fun logoutCall(
        @Body s: String
    ): Call<ApiResponse<Any>>

    @POST("user/getAllFeeds/")
    fun feedCall(
        @Body s: String?
    ): Call<ApiResponse<FeedPage>>

    @POST("user/getTripPoints/")
    fun getTripPointsCall(
        @Body s: String?
    ): Call<ApiResponse<PointList>>

    @POST("user/deactivateAccount")
    fun deactivateAccountCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("group/create")
    fun createGroupCall(
        @Body s: String?
    ): Call<ApiResponse<Room>>

    @POST("group/addAdmin")
    fun addAdminCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("group/removeAdmin")
    fun removeAdminCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("group/removeUserFromGroup")
    fun removeUserFromGroupCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("group/deleteGroup")
    fun deleteGroupCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("group/leaveGroup")
    fun leaveGroupCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    /**
     * This endpoint and the place variant below both return UserResponse, but they sit under
     * different path prefixes.
     */
    @POST("group/enableDisableGroupUserPush")
    fun enableDisableGroupUserPushCall(
        @Body s: String?
    ): Call<ApiResponse<UserResponse>>

    @POST("place/enableDisablePlaceUserPush")
    fun enableDisablePlaceUserPushCall(
        @Body s: String?
    ): Call<ApiResponse<UserResponse>>

    @POST("group/enableDisableLocationSharing")
    fun enableDisableLocationSharingCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("group/getGroupCode")
    fun getGroupCodeCall(
        @Body s: String?
    ): Call<ApiResponse<GroupResponse>>

    @POST("place/getGroupPlaces")
    fun getGroupPlacesCall(
        @Body s: String?
    ): Call<ApiResponse<PlacePage>>

    @POST("group/getGroupUsers")
    fun getGroupUsersCall(
        @Body s: String?
    ): Call<ApiResponse<UserList>>

    @POST("group/getGroupUserPreferences")
    fun getGroupUserPreferencesCall(
        @Body s: String?
    ): Call<ApiResponse<UserList>>

    @POST("place/getPlaceUserPreferences")
    fun getPlaceUserPreferencesCall(
        @Body s: String?
    ): Call<ApiResponse<PlaceVisit>>

    /**
     * Here, as for logout and the info endpoints, the body is declared non-null String, so Kotlin
     * rejects null arguments at compile time.
     */
    @POST("group/edit/")
    fun editGroupCall(
        @Body body: String
    ): Call<ApiResponse<GroupResponse>>

    @POST("group/listUserGroups")
    fun listUserGroupsCall(
        @Body s: String?
    ): Call<ApiResponse<GroupPage>>

    @POST("group/orderUserGroup")
    fun orderUserGroupCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("place/create")
    fun createPlaceCall(
        @Body s: String?
    ): Call<ApiResponse<PlaceVisit>>

    @POST("place/edit")
    fun editPlaceCall(
        @Body s: String?
    ): Call<ApiResponse<PlaceVisit>>

    @POST("place/delete")
    fun deletePlaceCall(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("info/getTermsAndConditions")
    fun getTermsAndConditions(
        @Body body: String
    ): Call<ApiResponse<Any>>

    @POST("info/getPrivacyPolicy")
    fun getPrivacyPolicyCall(
        @Body body: String
    ): Call<ApiResponse<Any>>

    @POST("info/getAboutTheApp")
    fun getInfoAboutTheAppCall(
        @Body body: String
    ): Call<ApiResponse<AboutResponse>>

    @POST("group/joinGroup")
    fun joinGroupCall(
        @Body s: String?
    ): Call<ApiResponse<GroupResponse>>

    @POST("chat/getGroupChatMessages/")
    fun getGroupChatMessagesCall(
        @Body s: String?
    ): Call<ApiResponse<MessagePage>>

    @POST("chat/setChatRead/")
    fun setChatRead(
        @Body s: String?
    ): Call<ApiResponse<Any>>

    @POST("group/getGroupUsersReport/")
    fun getGroupUsersReport(
        @Body jsonString: String?
    ): Call<ApiResponse<ReportList>>
}
