// Stand-in for Google Sign-In: no account is ever signed in and no permission is ever granted.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.fitness.FitnessOptions;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        return new GoogleSignInAccount();
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return false;
    }

    /** Sign-in cannot run without Google Play services; the request is only logged. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
            FitnessOptions options) {
        Log.w("GoogleSignIn", "requestPermissions: Google Play services are missing, nobody can sign in");
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
