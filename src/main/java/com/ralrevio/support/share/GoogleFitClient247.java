/*
 * Writes one day's step, distance and calorie totals to Google Fit history and manages the Fit
 * permissions that this writing needs. insertSummaryData checks permission, derives the day's time
 * window from the summary's day code and totals the metrics. It then inserts each nonzero total as
 * its own single-point DataSet through the HistoryClient. The same FitnessOptions drive the
 * signed-in account, the permission request and check, and the revoke in disableFit2, so the three
 * data types must stay in step across all of them. Insert results come back to this object's own
 * listener methods, which only log.
 */
package com.ralrevio.support.share;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralrevio.crux._247.Crux247ActivityType;
import com.ralrevio.crux._247.Crux247Utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.cloud.DaySummaryDao;
import app.config2.StdCfgManager;
import app.log.Log2;

public class GoogleFitClient247 implements OnSuccessListener<Void>, OnFailureListener {

    /**
     * Passed to GoogleSignIn.requestPermissions. The permission result reaches the calling
     * activity's onActivityResult under this code.
     */
    public static final int REQUEST_CODE = 9761;

    private static final String TAG = "GoogleFitClient247";


    @Nullable
    private DataSet buildDataSet(@NonNull Context context, @NonNull DataType dataType,
                               long startTimeMillis, long endTimeMillis,
                               int intValue, float floatValue) {

        // The stream name is TAG plus the data type's string, so each of the three types gets its
        // own raw source under this app's package.
        final DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context.getPackageName())
                .setDataType(dataType)
                .setStreamName(TAG + dataType.toString())
                .setType(DataSource.TYPE_RAW)
                .build();

        final DataPoint.Builder dataPointBuilder = DataPoint.builder(dataSource);

        // Only the three types in fitnessOptions get a field, and any other type yields a point
        // with no value set. Steps use intValue and the other two use floatValue; the unused
        // argument is ignored.
        if (DataType.AGGREGATE_CALORIES_EXPENDED.equals(dataType)) {
            dataPointBuilder.setField(Field.FIELD_CALORIES, floatValue);
        }
        else if (DataType.AGGREGATE_DISTANCE_DELTA.equals(dataType)) {
            dataPointBuilder.setField(Field.FIELD_DISTANCE, floatValue);
        }
        else if (DataType.AGGREGATE_STEP_COUNT_DELTA.equals(dataType)) {
            dataPointBuilder.setField(Field.FIELD_STEPS, intValue);
        }

        dataPointBuilder.setTimeInterval(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS);
        final DataPoint dataPoint = dataPointBuilder.build();
        // A null from either builder makes the whole method return null, and callers then skip
        // that insert.
        if (dataPoint == null) {
            return null;
        }

        final DataSet.Builder dataSetBuilder = DataSet.builder(dataSource).add(dataPoint);
        if (dataSetBuilder == null) {
            return null;
        }

        return dataSetBuilder.build();
    }

    @NonNull
    private FitnessOptions fitnessOptions() {
        // Grants write-only access to the three aggregate types that insertSummaryData posts.
        return FitnessOptions.builder()
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                .build();
    }

    @NonNull
    private GoogleSignInAccount getGoogleAccount(@NonNull Context context) {
        // The account used by every Fit call here. It is tied to fitnessOptions, so hasPermissions
        // checks exactly these types.
        return GoogleSignIn.getAccountForExtension(context, fitnessOptions());
    }


    public void requestPermissions(@NonNull Activity activity) {
        GoogleSignIn.requestPermissions(
                activity,
                REQUEST_CODE,
                getGoogleAccount(activity),
                fitnessOptions());
    }

    public boolean hasPermissions(@NonNull Context context) {
        return GoogleSignIn.hasPermissions(getGoogleAccount(context), fitnessOptions());
    }

    public void disableFit2(@NonNull final Context context) {
        // Disabling runs first, and access is revoked only from its success callback. A failed
        // disable leaves access granted and is just logged.
        final Task<Void> disableFitTask = Fitness.getConfigClient(context, getGoogleAccount(context)).disableFit();

        if (disableFitTask != null) {
            disableFitTask
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log2.verbose(TAG, "Successfully disabled 24/7 Google Fit");
                            // Revoking goes through a sign-in client built with the same fitness
                            // extension.
                            final Task<Void> revokeAccessTask = GoogleSignIn.getClient(
                                    context,
                                    new GoogleSignInOptions.Builder()
                                            .addExtension(fitnessOptions())
                                            .build()).revokeAccess();
                            if (revokeAccessTask != null) {
                                revokeAccessTask
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log2.verbose(TAG, "Successfully revoked access");
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                // A status code of 4 from the revoke is logged as a
                                                // success rather than a failure.
                                                if (exception instanceof ApiException
                                                        && ((ApiException) exception).getStatusCode() == 4) {
                                                    Log2.verbose(TAG, "Successfully revoke access with status code 4");
                                                } else {
                                                    Log2.verbose(TAG, "Failed to revoke access, due to: " + exception.getLocalizedMessage());
                                                }

                                            }
                                        });
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            Log2.verbose(TAG, "Failed to disable 24/7 Google Fit");
                        }
                    });
        }
    }

    public void insertSummaryData(@NonNull Context context,
                                  @NonNull DaySummaryDao daySummaryDao) {

        // Without write permission nothing is posted and no listener is attached.
        if (!hasPermissions(context)) {
            Log2.verbose(TAG, "insert247SummaryData - not authorised to post to google fit");
            return;
        }

        // The window starts at the calendar for the summary's day code. The calendar is then moved
        // forward in place, so startTimeMillis must be read first.
        final Calendar calendar = Crux247Utils.getCalendarFromDayCode(daySummaryDao.getDayCode());
        long startTimeMillis = calendar.getTimeInMillis();
        long endTimeMillis;
        // A daySeconds of 0 makes the window a whole 24 hours from the day's start. Otherwise it
        // ends daySeconds after the start, e.g. 3600 gives a one-hour window.
        if (daySummaryDao.getDaySeconds() == 0) {
            calendar.add(Calendar.HOUR, 24);
            endTimeMillis = calendar.getTimeInMillis();
        } else {
            calendar.add(Calendar.SECOND, daySummaryDao.getDaySeconds());
            endTimeMillis = calendar.getTimeInMillis();
        }

        float steps = 0;
        float calories = 0;
        float distance = 0;

        // metric keys: 4 steps, 2 distance, 3 calories
        if (StdCfgManager.getInstance().isAutoUploadPermitted(ShareSite.GOOGLEFIT)) {
            steps = daySummaryDao.getValue(5, 4) * 2.0F;
            distance = daySummaryDao.getValue(5, 2);
        } else {
            // Sums every activity type in Crux247ActivityType.VALUES, except that calories skip
            // type 5.
            for (int activityType : Crux247ActivityType.VALUES) {
                steps += daySummaryDao.getValue(activityType, 4) * 2.0F;
                distance += daySummaryDao.getValue(activityType, 2);
                if (activityType != 5) {
                    calories += daySummaryDao.getValue(activityType, 3);
                }
            }
        }

        final HistoryClient historyClient =
                Fitness.getHistoryClient(context,getGoogleAccount(context));

        Task<Void> task;
        DataSet dataSet;
        // Each metric is inserted on its own. A total of 0 is skipped, and the int cast truncates
        // steps.
        if (steps > 0) {
            dataSet = buildDataSet(
                    context,
                    DataType.AGGREGATE_STEP_COUNT_DELTA,
                    startTimeMillis, endTimeMillis,
                    (int) steps, 0f);
            if (dataSet != null) {
                task = historyClient.insertData(dataSet);
                if (task != null) {
                    task.addOnSuccessListener(this);
                    task.addOnFailureListener(this);
                }
            }
        }

        if (distance > 0) {
            dataSet = buildDataSet(
                    context,
                    DataType.AGGREGATE_DISTANCE_DELTA,
                    startTimeMillis, endTimeMillis,
                    0, distance);
            if (dataSet != null) {
                task = historyClient.insertData(dataSet);
                if (task != null) {
                    task.addOnSuccessListener(this);
                    task.addOnFailureListener(this);
                }
            }
        }

        if (calories > 0) {
            dataSet = buildDataSet(
                    context,
                    DataType.AGGREGATE_CALORIES_EXPENDED,
                    startTimeMillis, endTimeMillis,
                    0, calories);
            if (dataSet != null) {
                task = historyClient.insertData(dataSet);
                if (task != null) {
                    task.addOnSuccessListener(this);
                    task.addOnFailureListener(this);
                }
            }
        }

        // Logged as soon as the inserts are queued, before any task has completed.
        Log2.verboseValues(TAG, "insert247SummaryData finished insert to Google Fit, Steps, Cal, Dist", steps, calories, distance);
    }

    /**
     * Shared by all three inserts, so it runs once for each insert that succeeds.
     */
    @Override
    public void onSuccess(Void aVoid) {
        Log2.verbose(TAG, "onSuccess - updated Steps");
    }

    /**
     * Logs each failed insert's exception. Nothing is retried.
     */
    @Override
    public void onFailure(@NonNull Exception exception) {
        Log2.verboseException(TAG, "onFailure", exception);
    }
}
