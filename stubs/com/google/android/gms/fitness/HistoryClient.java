// Stand-in for Google Fit HistoryClient: inserts fail with SIGN_IN_REQUIRED, as nobody is signed in.
package com.google.android.gms.fitness;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.tasks.Task;

public class HistoryClient {
    HistoryClient() {
    }

    public Task<Void> insertData(DataSet dataSet) {
        return Task.forException(new ApiException(new Status(ConnectionResult.SIGN_IN_REQUIRED)));
    }
}
