/*
 * Robolectric tests that start MasterActivity against the local test server and check which screen
 * it routes to. The cases are onboarding on a fresh install, Login or Main for a signed-in user
 * depending on sign-up state and location permission, a no-internet dialog whose retry recovers
 * once the server is back, and the maintenance screen and force-update dialog driven by server
 * flags. Each test builds its own activity and polls with TestServer.until, because the screens
 * appear only after asynchronous server replies. Server flags and the base-URL property are reset
 * in finally blocks so later tests meet a normal server.
 */
package belvidor.findmap.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import app.fragments.OnboardingFragment;
import belvidor.find_phone_friends.map.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import server.ApiServer;
import utilities.AppUtilsKt;
import com.sun.net.httpserver.HttpServer;
import connection.ApiClientSetupKt;
import connection.Services;
import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;

/** The start: MasterActivity against the API server. */
@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {

    /**
     * Null while no fragment has been added; the dialog tests rely on that to show nothing sits
     * under the dialog.
     */
    private static Fragment current(MasterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void freshInstallShowsOnboardingAndProceedOpensLogin() {
        TestServer.get();
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // The fragment is added only after the startup reply arrives, so asserting right after
        // setup() would race it.
        TestServer.until(() -> current(activity) instanceof OnboardingFragment);
        // The stored flag is read with a default of true, so reading false proves the activity
        // wrote false during this start.
        assertFalse((Boolean) AppUtilsKt.getPreferenceTyped(activity, "should_call_app_initialize",
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class), true, 0, 0));
        ShadowActivity shadow = Shadow.extract(activity);
        TextView policy = current(activity).getView().findViewById(R.id.privacyPolicyText);
        // A set, so two links that open the same page count once and the size check below fails.
        java.util.Set<android.net.Uri> pages = new java.util.HashSet<>();
        for (ClickableSpan link : ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class)) {
            link.onClick(policy);
            // getNextStartedActivity consumes the queue, so each click is paired with exactly the
            // intent it started.
            pages.add(shadow.getNextStartedActivity().getData());
        }
        assertEquals(2, pages.size()); // terms of use and privacy policy each open their own page
        current(activity).getView().findViewById(R.id.proceed).performClick();
        Intent next = shadow.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The phone number is built from the name length and permission count so each call signs in a
     * distinct user, e.g. "Ann" with no permissions gives "+12025553001", and "" gives
     * "+12025550001" with a null name.
     */
    private static String startedFrom(String name, String... granted) {
        TestServer.signIn("+1202555" + name.length() + "0" + granted.length + "1", name.isEmpty() ? null : name);
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions(granted);
        // Stored as false, the value the fresh-install test sees after its first start, so this
        // start follows the returning-user path.
        AppUtilsKt.putPreferenceTyped(RuntimeEnvironment.getApplication(), "should_call_app_initialize", false,
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // Finishing marks the hand-off to the next screen, whose intent is then read below.
        TestServer.until(activity::isFinishing);
        Intent next = ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
        // A missing startFragment extra yields the text "null", which the MainActivity case
        // expects.
        return next.getComponent().getShortClassName() + ":" + next.getStringExtra("startFragment");
    }

    @Test
    public void loggedInUserIsRoutedBySignUpStateAndPermission() {
        // No name routes to sign-up, a name without location permission to the permission step,
        // and a name with coarse location permission to MainActivity.
        assertEquals("belvidor.findmap.map.LoginActivity:signup", startedFrom(""));
        assertEquals("belvidor.findmap.map.LoginActivity:locationPermission", startedFrom("Ann"));
        assertEquals("belvidor.findmap.map.MainActivity:null",
                startedFrom("Bob", android.Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Test
    public void serverDownShowsNoInternetDialogWhoseRetryCallsAgain() {
        // The returned Runnable brings the server back, letting the same activity's retry succeed.
        Runnable up = TestServer.down();
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        TestServer.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(current(activity));
        // The server is restored before the click, so the repeated call gets a reply and
        // onboarding appears.
        up.run();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.until(() -> current(activity) instanceof OnboardingFragment);
    }

    @Test
    public void maintenanceOpensMaintenanceScreenAndForceUpdateShowsItsDialog() {
        TestServer.get();
        ApiServer.setMaintenance(true);
        try {
            MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
            ShadowActivity shadow = Shadow.extract(activity);
            // Peeking leaves the intent queued for the getNextStartedActivity call in the
            // assertion.
            TestServer.until(() -> shadow.peekNextStartedActivity() != null);
            assertEquals(UnderMaintenanceActivity.class.getName(),
                    shadow.getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Reset even when the assertion fails, so the force-update half and other tests see no
            // maintenance.
            ApiServer.setMaintenance(false);
        }
        ApiServer.setForceUpdate(true);
        try {
            MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
            TestServer.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.force_update_message),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertNull(current(activity));
        } finally {
            ApiServer.setForceUpdate(false);
        }
    }

    /** A 200 reply that is no cipher text (a Wi-Fi sign-in page in between) fails the call, as a lost connection does. */
    @Test
    public void aReplyThatIsNoCipherTextFailsTheCall() throws Exception {
        // Kept so the base URL can be restored after pointing the client at the portal.
        String base = TestServer.get().getBaseUrl();
        // Port 0 lets the OS choose a free port, read back below through getAddress().
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", ex -> {
            byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        portal.start();
        // The client created below is pointed at the portal through this property.
        System.setProperty("api.base.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/api/v1/");
        try {
            // Executed synchronously; only an IOException passes, and any other exception type
            // escapes and fails the test.
            ApiClientSetupKt.createRetrofit(false).create(Services.class).appInitializeCall().execute();
            fail("no failure");
        } catch (IOException expected) {
        } finally {
            // Restored and stopped even on failure, so later calls reach the test server again.
            System.setProperty("api.base.url", base);
            portal.stop(0);
        }
    }
}
