// Stand-in for Google sign-in (play-services-auth): options that need scopes granted to the account.
package com.google.android.gms.auth.api.signin;

import java.util.List;

public interface GoogleSignInOptionsExtension {
    List<String> getImpliedScopes();
}
