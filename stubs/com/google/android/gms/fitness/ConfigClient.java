// Stand-in for Google Fit ConfigClient: disabling fails with SIGN_IN_REQUIRED, as nobody is signed in.
package com.google.android.gms.fitness;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class ConfigClient {
    ConfigClient() {
    }

    public Task<Void> disableFit() {
        return Task.forException(new ApiException(new Status(ConnectionResult.SIGN_IN_REQUIRED)));
    }
}
