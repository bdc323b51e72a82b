// Stand-in for GoogleSignInClient: nobody is signed in, so revoking fails with SIGN_IN_REQUIRED.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Task<Void> revokeAccess() {
        return Task.forException(new ApiException(new Status(ConnectionResult.SIGN_IN_REQUIRED)));
    }
}
