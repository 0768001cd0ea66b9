/*
 * Tests the settings and profile screens of MainActivity against TestServer's in-process API
 * server. openSettings signs a number in, sets up permissions, preferences and battery state,
 * starts MainActivity and clicks Settings in the drawer footer. After that, the helpers read and
 * type into views of whichever fragment is in fragmentContainer, and newPicture drives the whole
 * picture flow: permission, source dialog, camera or gallery result, and crop screen. The tests
 * cover what settings shows, saving the profile with a cropped picture, the about page,
 * deactivation, and the profile's input checks.
 */
package belvidor.findmap.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import app.fragments.MyGroupsFragment;
import app.fragments.ProfileFragment;
import app.fragments.SettingsFragment;
import app.model.ApiResponse;
import app.model.User;
import belvidor.find_phone_friends.map.R;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import connection.ApiClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import utilities.AppUtilsKt;

import static org.junit.Assert.*;

/** Settings from the drawer, the profile with its picture, the about page, deactivating the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {

    /** MediaStore's getBitmap as the platform has it (Robolectric's own hands back a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws java.io.IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                // BitmapFactory returns null for bytes it cannot decode.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Signs the number in and opens the app on the map, then the drawer footer's Settings. */
    private static MainActivity openSettings(String number, String name) {
        // Leaves the session in the default preferences, as TestServer.store writes it.
        TestServer.signIn(number, name);
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Both location permissions are granted before the activity is built.
        app.grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppUtilsKt.putPreferenceTyped(RuntimeEnvironment.getApplication(), "should show join group screen", false,
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
        // A sticky broadcast, so a receiver registered later for ACTION_BATTERY_CHANGED still gets
        // level 80.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // setup() runs create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = activity.findViewById(R.id.groupsRecyclerView);
        // The Settings view is looked up in the drawer's last child, so this waits until that
        // child exists and holds it.
        TestServer.until(() -> drawer.getChildCount() > 0 && drawer.getChildAt(drawer.getChildCount() - 1).findViewById(R.id.settings) != null);
        drawer.getChildAt(drawer.getChildCount() - 1).findViewById(R.id.settings).performClick();
        TestServer.until(() -> current(activity) instanceof SettingsFragment);
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static View view(MainActivity activity, int id) {
        // Looks only inside the current fragment's view; if that fragment has no view yet, getView
        // returns null.
        return current(activity).getView().findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static void type(MainActivity activity, int id, String s) {
        ((EditText) view(activity, id)).setText(s);
    }

    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns null rather than an old text once the latest dialog has been dismissed, so after
        // each dismiss the next read sees only a new dialog.
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static User storedUser() {
        // The "user" preference holds the User as JSON, as TestServer.store writes it.
        return new Gson().fromJson((String) AppUtilsKt.getPreference(RuntimeEnvironment.getApplication(), "user", false), User.class);
    }

    /** A new picture: the permission, the source dialog, the camera (item 0) or gallery (1), then the crop screen. */
    private static void newPicture(MainActivity activity, int item, Bitmap photo) throws Exception {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(activity, R.id.profilePictureLayout).performClick();
        ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(item);
        ShadowActivity sa = Shadow.extract(activity);
        // The first activity started for a result is the camera or gallery intent.
        Intent source = sa.getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the picture keeps its size and pixels; the quality value 100 has no
        // effect for PNG.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent data = null;
        if (item == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
            ShadowContentResolver resolver = Shadow.extract(RuntimeEnvironment.getApplication().getContentResolver());
            // Stands in for the camera: every read of the EXTRA_OUTPUT uri gets a new stream over
            // the PNG bytes, which DecodingMedia then decodes.
            resolver.registerInputStreamSupplier((Uri) source.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                    () -> new ByteArrayInputStream(png.toByteArray()));
        } else {
            assertEquals(Intent.ACTION_PICK, source.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, source.getData());
            // Stands in for the gallery: the picked picture is a file in the cache dir, returned
            // as a file uri.
            File file = new File(activity.getCacheDir(), "gallery.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(png.toByteArray());
            }
            data = new Intent().setData(Uri.fromFile(file));
        }
        // For the camera, data stays null because the picture is read from EXTRA_OUTPUT.
        sa.receiveResult(source, Activity.RESULT_OK, data);
        // After the source result, the activity starts the crop screen for a result.
        Intent request = sa.getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        // The crop screen runs on its own, and the wait ends when it finishes with a result.
        TestServer.until(crop::isFinishing);
        ShadowActivity sc = Shadow.extract(crop);
        // Passes the same request intent, so the result is matched back to the crop request.
        sa.receiveResult(request, sc.getResultCode(), sc.getResultIntent());
    }

    @Test
    public void settingsShowsStoredUserAndOpensProfileAndGroups() {
        // Starts the server, or reuses it, and points the app at it before signing in.
        TestServer.get();
        MainActivity activity = openSettings("+14155563101", "Cy");
        assertEquals("Cy", text(activity, R.id.fullname));
        assertEquals("+14155563101", text(activity, R.id.phoneNumber));
        view(activity, R.id.groups).performClick();
        TestServer.until(() -> current(activity) instanceof MyGroupsFragment);
        // Back from the groups list must return to settings, not leave the activity.
        activity.onBackPressed();
        TestServer.until(() -> current(activity) instanceof SettingsFragment);
        view(activity, R.id.profile).performClick();
        TestServer.until(() -> current(activity) instanceof ProfileFragment);
        assertEquals("+14155563101", text(activity, R.id.phoneNumber));
        // The number is shown but cannot be edited.
        assertFalse(view(activity, R.id.phoneNumber).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DecodingMedia.class)
    public void profileSavesNameEmailAndCroppedPicture() throws Exception {
        TestServer.get();
        MainActivity activity = openSettings("+14155563102", "Dee");
        view(activity, R.id.profile).performClick();
        TestServer.until(() -> current(activity) instanceof ProfileFragment);
        // Leading and trailing spaces are expected to be trimmed: " Dee Dee " is stored and shown
        // as "Dee Dee".
        type(activity, R.id.fullname, " Dee Dee ");
        type(activity, R.id.email, "dee@example.com");
        // A 60 by 40 camera photo.
        newPicture(activity, 0, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        view(activity, R.id.save).performClick();
        // A successful save returns to settings.
        TestServer.until(() -> current(activity) instanceof SettingsFragment);
        User user = storedUser();
        assertEquals("Dee Dee", user.getFullname());
        assertEquals("dee@example.com", user.getEmail());
        assertEquals("Dee Dee", text(activity, R.id.fullname));
        // The stored picture URL is fetched from the server; the test expects a 40 by 40 square,
        // the shorter side of the 60 by 40 photo.
        try (InputStream in = new URL(user.getProfilePic()).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in);
            assertEquals(40, stored.getWidth());
            assertEquals(40, stored.getHeight());
        }
    }

    @Test
    public void aboutShowsServerPageAndBackClosesIt() {
        TestServer.get();
        MainActivity activity = openSettings("+14155563103", "Eve");
        view(activity, R.id.about).performClick();
        ShadowActivity sa = Shadow.extract(activity);
        // The about page opens as a separate activity.
        TestServer.until(() -> sa.peekNextStartedActivity() != null);
        Intent about = sa.getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), about.getComponent().getClassName());
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, about).setup().get();
        ShadowWebView web = Shadow.extract((WebView) page.findViewById(R.id.webview));
        // The page is loaded from data with loadDataWithBaseURL, not from a URL.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h2>About</h2>"));
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
        // Started with no intent extras, WebviewActivity finishes at once.
        WebviewActivity empty = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void deactivateLogsOutAndServerRefusesTheSession() {
        TestServer.get();
        MainActivity activity = openSettings("+14155563104", "Flo");
        // A copy of the session's preferences taken before deactivation, which clears them.
        Map<String, ?> session = new HashMap<>(PreferenceManager.getDefaultSharedPreferences(activity).getAll());
        view(activity, R.id.profile).performClick();
        TestServer.until(() -> current(activity) instanceof ProfileFragment);
        view(activity, R.id.deactivateAccount).performClick();
        ShadowActivity sa = Shadow.extract(activity);
        TestServer.until(() -> sa.peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        // After deactivation the stored user is the empty string.
        assertEquals("", AppUtilsKt.getPreference(activity, "user", false));
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Only String values are put back, which brings back the old session so the server can be
        // asked about it.
        for (Map.Entry<String, ?> x : session.entrySet()) if (x.getValue() instanceof String) e.putString(x.getKey(), (String) x.getValue());
        e.commit();
        ApiResponse<?> r = TestServer.call(cb -> ApiClient.INSTANCE.initializeUser(null, "UTC", cb));
        // The test expects error code 1009 for the deactivated session.
        assertEquals(Integer.valueOf(1009), r.getError().getCode());
    }

    /** A photo of noise stays large as a JPEG: over the server's upload limit (1018). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DecodingMedia.class)
    public void profileChecksNameAndEmailAndSaysWhenPictureIsNotUploaded() throws Exception {
        TestServer.get();
        MainActivity activity = openSettings("+14155563105", "Gus");
        view(activity, R.id.profile).performClick();
        TestServer.until(() -> current(activity) instanceof ProfileFragment);
        // A name of only spaces counts as empty.
        type(activity, R.id.fullname, "  ");
        view(activity, R.id.save).performClick();
        assertEquals(activity.getString(R.string.fullname_should_not_be_empty), dialogMessage());
        // Dismissed, so dialogMessage returns null until the next dialog appears.
        ShadowDialog.getLatestDialog().dismiss();
        type(activity, R.id.fullname, "Gus");
        type(activity, R.id.email, "gus@");
        view(activity, R.id.save).performClick();
        assertEquals(activity.getString(R.string.email_is_not_valid), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // An empty email passes the check, so the next save gets as far as uploading.
        type(activity, R.id.email, "");
        // The fixed seed 7 gives the same 1600 × 1600 = 2,560,000 random pixels on every run.
        int[] noise = new java.util.Random(7).ints(1600 * 1600).toArray();
        // Goes through the gallery path (item 1).
        newPicture(activity, 1, Bitmap.createBitmap(noise, 1600, 1600, Bitmap.Config.ARGB_8888));
        view(activity, R.id.save).performClick();
        TestServer.until(() -> activity.getString(R.string.file_was_not_uloaded).equals(dialogMessage()));
        // When the upload fails, the profile screen stays open.
        assertTrue(current(activity) instanceof ProfileFragment);
    }
}
