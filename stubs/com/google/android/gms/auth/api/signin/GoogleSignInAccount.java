// Stand-in for Google sign-in (play-services-auth): a signed-in account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    final Set<String> grantedScopes = new HashSet<>();

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
