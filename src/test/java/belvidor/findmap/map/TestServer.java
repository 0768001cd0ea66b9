package belvidor.findmap.map;

import android.content.Context;
import android.provider.Settings;
import app.model.ApiResponse;
import app.model.AppSettings;
import com.google.gson.Gson;
import connection.ApiClient;
import connection.JsonCallback;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;
import utilities.AppUtilsKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the API server of stubs/ in-process once and points the app at it; runs the main looper
 * until the app's calls answer; signs a user in as the SMS screen does.
 */
public final class TestServer {
    public static final String ANDROID_ID = "5f0c2b9e71a4d3e8";
    private static ApiServer server;

    private TestServer() {
    }

    public static synchronized ApiServer get() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        // each Robolectric sandbox has its own server: point the app (and its chat) at this one
        System.setProperty("api.base.url", server.getBaseUrl());
        // the device's part: a phone always has an ANDROID_ID
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        return server;
    }

    /** Takes the server down (as a lost connection does); the returned action brings it back, state kept. */
    public static synchronized Runnable down() {
        ApiServer s = get();
        s.stop();
        return () -> {
            try {
                s.resume();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        };
    }

    /** As in a fresh process: no chat manager left connected by another test's activity. */
    public static void freshChat() throws Exception {
        utilities.ChatManager.getInstance(RuntimeEnvironment.getApplication()).shutdown();
        java.lang.reflect.Field instance = utilities.ChatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (the app's calls answer on the main thread). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** One call of the app's ApiClient, waited for; returns what its callback got. */
    public interface Request {
        void send(JsonCallback callback) throws Exception;
    }

    public static ApiResponse<?> call(Request request) {
        Object[] result = new Object[1];
        try {
            request.send(new JsonCallback() {
                @Override
                public void onSuccess(Object data) {
                    result[0] = data;
                }

                @Override
                public void onFailure(Object data) {
                    result[0] = new AssertionError("transport failure");
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        until(() -> result[0] != null);
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        return (ApiResponse<?>) result[0];
    }

    /**
     * Signs the number in (SMS code from the server's log, verifyRegistration), names the user
     * unless name is null, and stores the session as the SMS screen does.
     */
    public static AppSettings signIn(String number, String name) {
        ApiServer s = get();
        call(cb -> ApiClient.INSTANCE.sendVerificationSms(number, null, ANDROID_ID, cb));
        ApiResponse<?> r = call(cb -> ApiClient.INSTANCE.verifyRegistration(number, null, ANDROID_ID,
                s.smsCode(number), "UTC", cb));
        store((AppSettings) r.getData());
        if (name != null) {
            r = call(cb -> ApiClient.INSTANCE.updateUserProfile(name, null, null, cb));
            assertEquals(Integer.valueOf(0), r.getError().getCode());
            store((AppSettings) r.getData());
        }
        return (AppSettings) r.getData();
    }

    private static void store(AppSettings settings) {
        Context context = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        AppUtilsKt.putPreference(context, "user", gson.toJson(settings.getUser()));
        AppUtilsKt.putPreference(context, "user_device", gson.toJson(settings.getUserDevice()));
        AppUtilsKt.putPreference(context, "chat", gson.toJson(settings.getChat()));
        AppUtilsKt.putPreference(context, "reasons", gson.toJson(settings.getReasons()));
        AppUtilsKt.putPreference(context, "status", gson.toJson(settings.getStatus()));
        AppUtilsKt.putPreference(context, "auto_update_distance_driving", settings.getAutoUpdateDistanceDriving());
        AppUtilsKt.putPreference(context, "auto_update_distance_walking", settings.getAutoUpdateDistanceWalking());
        AppUtilsKt.putPreference(context, "auto_update_time", settings.getAutoUpdateTime());
        AppUtilsKt.putPreference(context, "realtime_auto_refresh_update", settings.getRealtimeAutoRefreshUpdate());
        AppUtilsKt.putPreference(context, "max_time_between_points", settings.getMaxTimeBetweenPoints());
        AppUtilsKt.putPreferenceTyped(context, "is_logged_in", true, kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
    }
}
