// Stand-in for GoogleSignInAccount: an account with no email and no granted scopes, as nobody is signed in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    GoogleSignInAccount() {
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{not signed in}";
    }
}
