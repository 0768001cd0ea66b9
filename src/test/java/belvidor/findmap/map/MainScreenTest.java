package belvidor.findmap.map;

import android.Manifest;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import app.fragments.MainFragment;
import app.model.AppSettings;
import app.model.Room;
import belvidor.find_phone_friends.map.R;
import com.google.android.gms.maps.model.Marker;
import connection.ApiClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import utilities.AppUtilsKt;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static Room group(String name) {
        String id = new com.google.gson.Gson().fromJson((String) AppUtilsKt.getPreference(RuntimeEnvironment.getApplication(), "chat", false), app.model.Chat.class).getIdentifier();
        return (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup(name, id, true, cb)).getData();
    }

    private static void at(String lat, String lon) {
        TestServer.call(cb -> ApiClient.INSTANCE.updateUserStats(null, null, lat, lon, "5", "80",
                String.valueOf(System.currentTimeMillis()), "UTC", "stationary", "0", 0, null, cb));
    }

    private static MainActivity open() {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        AppUtilsKt.putPreferenceTyped(RuntimeEnvironment.getApplication(), "should show join group screen", false,
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
        // the device's part: the battery broadcast is sticky on a phone
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 77));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void probe() {
        long t0 = System.currentTimeMillis();
        TestServer.signIn("+14155560001", "Ann");
        System.out.println("T signin " + (System.currentTimeMillis() - t0));
        Room g = group("Family");
        at("37.7749", "-122.4194");
        System.out.println("T pre-open " + (System.currentTimeMillis() - t0));
        MainActivity a = open();
        System.out.println("T open " + (System.currentTimeMillis() - t0));
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(f instanceof MainFragment);
        TestServer.until(() -> MainFragment.Companion.getMarkersOf((MainFragment) f).size() == 1);
        System.out.println("T markers " + (System.currentTimeMillis() - t0));
        List<Marker> m = MainFragment.Companion.getMarkersOf((MainFragment) f);
        assertEquals("Ann", m.get(0).getTitle());
    }
}
