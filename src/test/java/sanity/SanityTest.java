package sanity;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SanityTest {
    public static class A extends AppCompatActivity {
        @Override protected void onCreate(android.os.Bundle b) {
            setTheme(belvidor.find_phone_friends.map.R.style.AppTheme);
            super.onCreate(b);
            TextView t = new TextView(this); t.setText(belvidor.find_phone_friends.map.R.string.app_name); setContentView(t);
        }
    }
    @Test public void starts() {
        A a = Robolectric.buildActivity(A.class).setup().get();
        assertNotNull(a.getWindow().getDecorView());
        assertEquals(0x7f080035, belvidor.find_phone_friends.map.R.id.back);
    }
}
