// Stand-in for Firebase instance id (firebase-iid): a random token made once per install and kept in preferences (in memory until FirebaseApp is initialized).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Tokens are made locally from random UUIDs, with no server call. The library's getToken can
     * return null until registration ends, and it needs an initialized FirebaseApp.
     */
    public synchronized String getToken() {
        FirebaseApp app;
        try {
            app = FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            if (token == null) token = newToken();
            return token;
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String saved = prefs.getString("token", null);
        if (saved == null) {
            saved = token != null ? token : newToken();
            prefs.edit().putString("token", saved).apply();
        }
        token = saved;
        return saved;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
