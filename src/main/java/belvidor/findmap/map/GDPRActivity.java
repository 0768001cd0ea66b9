/*
 * Shows a consent screen once and then hands off to LoginActivity. Consent is a boolean under
 * "gdpr_accepted" in the app-private SharedPreferences file named after the package. If it is
 * already true, onCreate skips building the layout. Otherwise the accept button writes the flag
 * and moves to login. The close button only finishes, leaving the flag unset, so the screen
 * appears again on the next launch.
 */
package belvidor.findmap.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import belvidor.find_phone_friends.map.R;

public class GDPRActivity extends AppCompatActivity {
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because inside the anonymous click listeners `this` is the listener, not
        // the activity, and Intents need the activity as context.
        context = this;

        // Consent already given: straight to login, without building this screen.
        if(getSharedPreferences(getPackageName(),MODE_PRIVATE).getBoolean("gdpr_accepted",false)){
            startActivity(new Intent(context,LoginActivity.class));
            // Finishing removes this screen from the back stack, so pressing back in login does
            // not return to the consent screen.
            finish();
            return;
        }

        setContentView(R.layout.gdpr_dialog_fragment);

        findViewById(R.id.acceptGDPR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                // The flag is queued with apply() before login starts. apply writes asynchronously
                // but updates the in-memory preferences at once, so a later check in this process
                // already sees true.
                getSharedPreferences(getPackageName(),MODE_PRIVATE).edit().putBoolean("gdpr_accepted", true).apply();
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.closeGDPR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing writes nothing, so consent stays unrecorded.
                finish();
            }
        });
    }

    // Maintain Application Instance State
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // clear saved instance
        savedInstanceState.clear();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
