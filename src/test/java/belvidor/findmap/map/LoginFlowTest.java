/*
 * Robolectric tests that drive LoginActivity's fragments against an API test server, and
 * GDPRActivity's consent screen. Each test builds a fresh activity with start, then works the
 * fragment on screen through the helpers: type, click or enter, then idle the main looper.
 * TestServer.until waits where a server reply drives the next step. The test server keeps
 * per-number state such as SMS counts and sign-ins, so each test uses its own number suffix (001
 * to 011) after N. Results are read back from the views, dialogs, toasts, started intents and
 * stored preferences.
 */
package belvidor.findmap.map;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import app.fragments.LocationPermissionFragment;
import app.fragments.LoginFragment;
import app.fragments.SignUpFragment;
import app.fragments.SmsVerificationFragment;
import app.model.User;
import belvidor.find_phone_friends.map.R;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import connection.ApiClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;
import utilities.AppUtilsKt;
import utilities.PermissionHelper;

import static org.junit.Assert.*;

/** LoginActivity's jobs against the API server (phone login, SMS code, sign-up, location permission) and GDPR consent. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Prefix of every test number; a three-digit suffix completes it, e.g. N + "001" is
     * "+14155559001", which is what typing "4155559001" under country code +1 should produce.
     */
    private static final String N = "+14155559";
    private ApiServer server;
    private Context app;

    @Before
    public void setUp() {
        // The same server object answers smsCode and so reveals the codes the app asked to send.
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The "startFragment" extra picks the first screen; the tests pass "signup" or
     * "locationPermission", and null leaves the extra out so login comes first. setup() runs the
     * activity through create, start and resume before it is returned.
     */
    private LoginActivity start(String startFragment) {
        Intent intent = new Intent(app, LoginActivity.class);
        if (startFragment != null) intent.putExtra("startFragment", startFragment);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Every view helper resolves ids inside this fragment only, so after a screen switch the same
     * id may be a different view. R.id.phoneNumber is an EditText on the login screen but is read
     * as the formatted number on the SMS screen.
     */
    private static Fragment current(LoginActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static <T extends View> T view(LoginActivity a, int id) {
        return current(a).getView().findViewById(id);
    }

    private static String text(LoginActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static void type(LoginActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    /**
     * Idling the main looper runs work the click posted before the test asserts; replies from the
     * server still need TestServer.until.
     */
    private static void click(LoginActivity a, int id) {
        view(a, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the ACTION_DOWN half of Enter is sent; the tests use it to submit from the keyboard
     * instead of a button.
     */
    private static void enter(LoginActivity a, int id) {
        view(a, id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when no dialog exists or the latest one is dismissed, so assertNull after a
     * button press proves the dialog closed.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /**
     * which is AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE; the latest dialog must be a support
     * AlertDialog or the cast fails.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends one verification request for number straight through ApiClient, bypassing the screens;
     * tests repeat it to raise that number's count, e.g. five times for 003 so the limit is
     * already reached.
     */
    private void sendSms(String number) {
        TestServer.call(cb -> ApiClient.INSTANCE.sendVerificationSms(number, null, TestServer.ANDROID_ID, cb));
    }

    /**
     * Reads the "is_logged_in" preference as a Boolean, defaulting to false when the session was
     * never stored.
     */
    private boolean loggedIn() {
        return (Boolean) AppUtilsKt.getPreferenceTyped(app, "is_logged_in",
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class), false, 0, 0);
    }

    /** The user answers the system dialog of the last permission request. */
    private void answer(LoginActivity a, boolean grant) {
        // Answers the most recent request only; each requested permission gets the same result.
        ShadowActivity.PermissionsRequest r = ((ShadowActivity) Shadow.extract(a)).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow as well keeps later permission checks, such as
        // PermissionHelper.hasPermission, in line with the result delivered below.
        if (grant) ((ShadowApplication) Shadow.extract(app)).grantPermissions(r.requestedPermissions);
        // The request's own code is passed back so the activity matches the answer to its request.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    private static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each start can be read once;
        // null means nothing was started.
        Intent next = ((ShadowActivity) Shadow.extract(a)).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void newNumberGetsSmsCodeAndSignsIn() {
        LoginActivity a = start(null);
        assertEquals("United States", text(a, R.id.countryName));
        assertEquals("+1", text(a, R.id.phoneNumberCode));
        // Login stays disabled until a number is typed.
        assertFalse(view(a, R.id.login).isEnabled());
        type(a, R.id.phoneNumber, "4155559001");
        assertTrue(view(a, R.id.login).isEnabled());
        click(a, R.id.login);
        TestServer.until(() -> current(a) instanceof SmsVerificationFragment);
        assertEquals("+1 415-555-9001", text(a, R.id.phoneNumber));
        // The counter shows one SMS used out of five.
        assertEquals("1/5", text(a, R.id.smsVerificationCounter));
        assertFalse(loggedIn());
        // The real code for the full number comes from the server, so this step passes only if the
        // app sent "+14155559001".
        type(a, R.id.code, server.smsCode(N + "001"));
        enter(a, R.id.code);
        // A verified number with no name yet lands on sign-up, with the session and the user JSON
        // already stored.
        TestServer.until(() -> current(a) instanceof SignUpFragment);
        assertTrue(loggedIn());
        User user = new Gson().fromJson((String) AppUtilsKt.getPreference(app, "user", false), User.class);
        assertEquals(N + "001", user.getMobileNumber());
    }

    @Test
    public void numberIsSentInLatinDigitsUnderAPersianLocale() {
        java.util.Locale before = java.util.Locale.getDefault();
        // Under a Persian default locale, formatted numbers may use non-Latin digits; the finally
        // block restores the old locale for later tests.
        java.util.Locale.setDefault(new java.util.Locale("fa"));
        try {
            LoginActivity a = start(null);
            type(a, R.id.phoneNumber, "4155559011");
            click(a, R.id.login);
            TestServer.until(() -> current(a) instanceof SmsVerificationFragment);
            // A code is found only under the Latin-digit key, proving the number reached the
            // server in that form.
            assertNotNull(server.smsCode(N + "011"));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void countryComesFromNetworkAndPickerSetsFlagNameAndCode() {
        ShadowTelephonyManager tm = Shadow.extract(app.getSystemService(Context.TELEPHONY_SERVICE));
        // The network country sets the default country shown on the login screen.
        tm.setNetworkCountryIso("ca");
        LoginActivity a = start(null);
        assertEquals("Canada", text(a, R.id.countryName));
        click(a, R.id.countryLayout);
        RecyclerView list = view(a, R.id.recyclerView);
        int all = list.getAdapter().getItemCount();
        type(a, R.id.search, "united");
        ShadowLooper.idleMainLooper();
        // The unfiltered list has over 200 countries; "united" cuts it to fewer than 10.
        assertTrue(list.getAdapter().getItemCount() < 10 && all > 200);
        // Only laid-out rows are children, and the row named United Kingdom is clicked; picking it
        // returns to the login fragment.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.countryName);
            if (name != null && name.getText().toString().equals("United Kingdom")) row.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(current(a) instanceof LoginFragment);
        assertEquals("United Kingdom", text(a, R.id.countryName));
        assertEquals("+44", text(a, R.id.phoneNumberCode));
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7", text(a, R.id.countryFlag));
    }

    @Test
    public void loginRefusesEmptyOrInvalidNumbersAndDailyLimitOpensSmsScreenAtFive() {
        LoginActivity a = start(null);
        String prompt = a.getString(R.string.please_enter_your_phone_number);
        String invalid = a.getString(R.string.the_phone_number_you_entered_is_invalid);
        String limit = a.getString(R.string.verification_is_not_allowed_anymore_for_this_number_today);
        // With nothing typed, login shows a prompt toast, not a dialog.
        click(a, R.id.login);
        assertEquals(prompt, ShadowToast.getTextOfLatestToast());
        // Clearing toasts makes the next assertion depend on a new toast.
        ShadowToast.reset();
        // A partial number such as "415 555" gets the same prompt as an empty one, while "123" and
        // "1" get the invalid-number dialog.
        type(a, R.id.phoneNumber, "415 555");
        click(a, R.id.login);
        assertEquals(prompt, ShadowToast.getTextOfLatestToast());
        type(a, R.id.phoneNumber, "123");
        click(a, R.id.login);
        assertEquals(invalid, dialogMessage());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(dialogMessage());
        type(a, R.id.phoneNumber, "1");
        click(a, R.id.login);
        assertEquals(invalid, dialogMessage());
        dialogButton(AlertDialog.BUTTON_POSITIVE);

        // Five sends use up the day's allowance for 003 before the user logs in.
        for (int i = 0; i < 5; i++) sendSms(N + "003");
        type(a, R.id.phoneNumber, "4155559003");
        enter(a, R.id.phoneNumber);
        // Even at the limit, login opens the SMS screen, showing 5/5 and the limit toast; resend
        // then repeats the toast and opens no dialog.
        TestServer.until(() -> current(a) instanceof SmsVerificationFragment);
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        assertEquals("5/5", text(a, R.id.smsVerificationCounter));
        ShadowToast.reset();
        click(a, R.id.resend);
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        assertNull(dialogMessage());
    }

    /** A number already verified on this device: the session is stored and the next step chosen. */
    private Object loginVerified(String n, String name, String... granted) {
        TestServer.signIn(N + n, name);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(granted);
        LoginActivity a = start(null);
        type(a, R.id.phoneNumber, "4155559" + n);
        click(a, R.id.login);
        // Waits until the login fragment is replaced or the activity finishes for another screen.
        TestServer.until(() -> !(current(a) instanceof LoginFragment) || a.isFinishing());
        assertTrue(loggedIn());
        // No code was issued, so a verified number skips the SMS step.
        assertNull(server.smsCode(N + n));
        // Returns the started activity's class name when login finished, else the class of the
        // fragment now shown.
        return a.isFinishing() ? started(a) : current(a).getClass();
    }

    @Test
    public void verifiedNumberStoresSessionAndGoesOnBySignUpStateAndPermission() {
        // No name goes to sign-up, a name without location permission goes to the permission
        // screen, and a name with both location permissions opens MainActivity. The granting call
        // comes last because nothing here revokes permissions.
        assertEquals(SignUpFragment.class, loginVerified("004", null));
        assertEquals(LocationPermissionFragment.class, loginVerified("005", "Ann"));
        assertEquals(MainActivity.class.getName(), loginVerified("006", "Bob",
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Test
    public void smsScreenRefusesWrongCodeResendsAndShowsServerLimit() {
        String number = N + "007";
        // The server count is 1 before the screen opens, matching the 1 passed in.
        sendSms(number);
        LoginActivity a = start(null);
        a.showSmsVerificationFragment(number, 1);
        ShadowLooper.idleMainLooper();
        String code = server.smsCode(number);
        // Picks a code that cannot equal the real one.
        type(a, R.id.code, code.equals("0000") ? "1111" : "0000");
        click(a, R.id.submit);
        TestServer.until(() -> a.getString(R.string.wrong_verification_code).equals(dialogMessage()));
        assertFalse(loggedIn());
        click(a, R.id.resend);
        TestServer.until(() -> text(a, R.id.smsVerificationCounter).equals("2/5"));
        // Three more sends bring the server count to 5, so the next resend is refused. The screen
        // still shows 2/5 because it counts only its own accepted sends.
        for (int i = 0; i < 3; i++) sendSms(number);
        click(a, R.id.resend);
        TestServer.until(() -> a.getString(R.string.verification_is_not_allowed_anymore_for_this_number_today)
                .equals(dialogMessage()));
        assertEquals("2/5", text(a, R.id.smsVerificationCounter));
    }

    /** The photo app's result comes back to the screen; the crop screen runs on what it got. */
    private void photoResult(LoginActivity a, Intent data) {
        // Delivers the camera or gallery result; the activity then starts the crop screen for a
        // result.
        ShadowActivity sa = Shadow.extract(a);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        Intent request = sa.getNextStartedActivityForResult().intent;
        // The crop screen is run for real on the request the activity built, and its result code
        // and intent are passed back.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        TestServer.until(crop::isFinishing);
        ShadowActivity sc = Shadow.extract(crop);
        sa.receiveResult(request, sc.getResultCode(), sc.getResultIntent());
    }

    /**
     * takePhoto first asks for a permission, which is granted. Item 0 then chooses the camera
     * (ACTION_IMAGE_CAPTURE) and item 1 the gallery (EXTERNAL_CONTENT_URI).
     */
    private void choosePhoto(LoginActivity a, int item) {
        click(a, R.id.takePhoto);
        answer(a, true);
        ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(item);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpSendsNameAndCroppedPhotoThenAsksForLocation() throws Exception {
        // Signs in a number with no name, so the sign-up screen starts empty.
        TestServer.signIn(N + "008", null);
        LoginActivity a = start("signup");
        assertEquals("", text(a, R.id.fullname));
        assertFalse(view(a, R.id.proceed).isEnabled());
        type(a, R.id.fullname, "Carol");
        choosePhoto(a, 0);
        Intent camera = ((ShadowActivity) Shadow.extract(a)).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is served as the camera's output file through the content resolver.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver resolver = Shadow.extract(app.getContentResolver());
        resolver.registerInputStreamSupplier((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(png.toByteArray()));
        photoResult(a, null);
        Drawable shown = ((ImageView) view(a, R.id.profilePicture)).getDrawable();
        // The picture comes back 30 by 30, so the crop kept a square of the shorter side.
        assertEquals(30, shown.getIntrinsicWidth());
        assertEquals(30, shown.getIntrinsicHeight());
        click(a, R.id.proceed);
        TestServer.until(() -> current(a) instanceof LocationPermissionFragment);
        User user = new Gson().fromJson((String) AppUtilsKt.getPreference(app, "user", false), User.class);
        assertEquals("Carol", user.getFullname());
        // The stored profile URL must serve bytes that decode as an image.
        try (InputStream in = new URL(user.getProfilePic()).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = SettingsProfileTest.DecodingMedia.class)
    public void signUpSaysWhenThePictureIsNotUploaded() throws Exception {
        TestServer.signIn(N + "010", null);
        LoginActivity a = start("signup");
        type(a, R.id.fullname, "Erin");
        choosePhoto(a, 0);
        Intent camera = ((ShadowActivity) Shadow.extract(a)).peekNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Seeded random pixels compress poorly, so the 1600 by 1600 PNG is large. The test expects
        // its upload to fail with a dialog while sign-up stays on screen.
        int[] noise = new java.util.Random(7).ints(1600 * 1600).toArray();
        Bitmap.createBitmap(noise, 1600, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver resolver = Shadow.extract(app.getContentResolver());
        resolver.registerInputStreamSupplier((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(png.toByteArray()));
        photoResult(a, null);
        click(a, R.id.proceed);
        TestServer.until(() -> a.getString(R.string.file_was_not_uloaded).equals(dialogMessage()));
        assertTrue(current(a) instanceof SignUpFragment);
    }

    @Test
    public void signUpRefusesBlankNameAndUploadsGalleryPictureWhenCropIsLeft() {
        TestServer.signIn(N + "009", null);
        LoginActivity a = start("signup");
        // A name of spaces only counts as empty.
        type(a, R.id.fullname, "   ");
        click(a, R.id.proceed);
        assertEquals(a.getString(R.string.fullname_should_not_be_empty), dialogMessage());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        type(a, R.id.fullname, "Dave");
        choosePhoto(a, 1);
        ShadowActivity sa = Shadow.extract(a);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sa.peekNextStartedActivityForResult().intent.getData());
        // The gallery result points at a file URI in the cache directory.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "photo.png"))));
        // the user leaves the crop screen: the picked picture stays
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(a, R.id.proceed);
        TestServer.until(() -> current(a) instanceof LocationPermissionFragment);
        User user = new Gson().fromJson((String) AppUtilsKt.getPreference(app, "user", false), User.class);
        assertEquals("Dave", user.getFullname());
        // The uploaded picture's URL contains "/files/".
        assertTrue(user.getProfilePic().contains("/files/"));
    }

    @Test
    public void grantedLocationOpensMainScreenAndClosesLogin() {
        // Proceed asks for location; granting opens MainActivity and finishes login.
        LoginActivity a = start("locationPermission");
        click(a, R.id.proceed);
        answer(a, true);
        assertTrue(PermissionHelper.hasPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals(MainActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedLocationShowsDialogWhoseEnableAsksAgainAndExitCloses() {
        LoginActivity a = start("locationPermission");
        String message = a.getString(R.string.you_have_to_enable_the_locations_perission_in_order_to_use_this_application);
        // With "don't allow" chosen, proceed shows the refusal dialog and requests nothing.
        click(a, R.id.dontAllow);
        click(a, R.id.proceed);
        assertEquals(message, dialogMessage());
        assertNull(((ShadowActivity) Shadow.extract(a)).getLastRequestedPermission());
        // Enable re-selects "always allow" and asks again; refusing again shows the dialog once
        // more, and exit finishes the activity.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(((RadioButton) view(a, R.id.alwaysAllow)).isChecked());
        answer(a, false);
        assertEquals(message, dialogMessage());
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationRefusedForGoodEnableOpensAppSettingsThenProceedGoesOn() {
        LoginActivity a = start("locationPermission");
        click(a, R.id.proceed);
        answer(a, false);
        // After a refusal through the system dialog, enable opens this package's app details
        // settings instead of asking again.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = ((ShadowActivity) Shadow.extract(a)).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(a, R.id.proceed);
        assertEquals(MainActivity.class.getName(), started(a));
    }

    @Test
    public void gdprAcceptStoresConsentAndOpensLogin() {
        GDPRActivity g = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        g.findViewById(R.id.acceptGDPR).performClick();
        // Consent goes to the preference file named after the package, not the default
        // preferences.
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("gdpr_accepted", false));
        assertEquals(LoginActivity.class.getName(), started(g));
        assertTrue(g.isFinishing());
    }

    @Test
    public void gdprCloseFinishesAndGivenConsentSkipsTheScreen() {
        GDPRActivity g = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        g.findViewById(R.id.closeGDPR).performClick();
        assertTrue(g.isFinishing());
        assertNull(started(g));
        // With consent stored, a new GDPR screen starts login and finishes without inflating its
        // layout, so the accept button is absent.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("gdpr_accepted", true).commit();
        GDPRActivity again = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.acceptGDPR));
    }
}
