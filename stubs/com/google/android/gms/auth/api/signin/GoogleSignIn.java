// Stand-in for Google sign-in (play-services-auth): this machine has no Google account unless a test signs one in; a permission request to a signed-in account is granted at once.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {}

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    /** Stand-in only: signs an account in (null signs out). */
    public static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedIn = account;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return account != null && account.grantedScopes.containsAll(extension.getImpliedScopes());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        if (account != null) account.grantedScopes.addAll(extension.getImpliedScopes());
    }
}
