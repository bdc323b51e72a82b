/*
 * Takes a route file handed over as the launching intent's data Uri, checks its extension, copies
 * it to a temp file, asks the user to confirm, then copies it into the route store and imports it.
 * onResume validates the Uri and extension and calls confirmImportUri, whose background task makes
 * the copy with copyUriToTempFile. A positive answer calls importConfirmedFile, which imports on a
 * second background task. Most outcomes end in returnToMain, which opens the main activity with
 * any new route id and finishes this one, and analytics events record each result.
 */
package com.ralrevio.boltcompanion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.util.TimedAsyncTask;
import app.analytics.events.RouteImportEvent;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.routes2.RouteFileType;
import app.routes2.RouteImportUtils;
import app.route.sync.RouteImpl;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives a GPX or TCX file from another app, asks the user to confirm
 * and imports it as a route.
 */
public class BCRouteImportActivity extends BoundServiceActivity {

    @NonNull
    private static final String TAG = "BCRouteImportActivity";

    /**
     * Streams the Uri's content into a new file in the temp directory. The name is the current
     * local time in the pattern yyyyMMdd_HHmmss, then "_import", then the extension from
     * getFileType with no dot, so a gpx source gives a name ending "_importgpx". getFileType
     * queries the resolver again here. The method returns null after logging and tracking an event
     * that names the failed step: no temp directory, no content resolver, no input stream, or any
     * exception.
     */
    @Nullable
    @WorkerThread
    private File copyUriToTempFile(@NonNull Uri uri) {
        FileManager fsm = FileManager.getInstance();

        File tmpDir = fsm.getTempDir();

        if (tmpDir == null) {
            Log2.error(TAG, "copyFileToTmpFolder FS error");
            StdAnalyticsManager.trackEvent(new RouteImportEvent("COPY_FILE FAIL FS ERROR"));
            return null;
        }

        final String prefix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final String postfix = "_import" + getFileType(uri);

        File importFile = new File(tmpDir, prefix + postfix);

        try {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver == null) {
                Log2.error(TAG, "copyFileToTmpFolder no contentResolver");
                StdAnalyticsManager.trackEvent(new RouteImportEvent("COPY_FILE FAIL NO CONTENT RESOLVER"));
                return null;
            }

            InputStream inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                Log2.error(TAG, "copyFileToTmpFolder no input");
                StdAnalyticsManager.trackEvent(new RouteImportEvent("COPY_FILE FAIL NO INPUT STREAM"));
                // Besides the event, an error report carries the Uri's authority, query, host,
                // user info and scheme, the same fields the catch block sends.
                StdAnalyticsManager.trackErrorWithReason(TAG + " copyFileToTmpFolder no input", "= Uri =\n\n" +
                        "Authority:: " + uri.getAuthority() + "\n" +
                        "Query:: " + uri.getQuery() + "\n" +
                        "Host:: " + uri.getHost() + "\n" +
                        "EncodedUserInfo:: " + uri.getEncodedUserInfo() + "\n" +
                        "Scheme:: " + uri.getScheme() + "\n");
                return null;
            }

            OutputStream outputStream = new FileOutputStream(importFile);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, and a 0-byte read also ends the loop. Only the
            // first len bytes of each 1024-byte chunk are written, so a 2500-byte source is
            // written as 1024, 1024 and 452.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            // An empty source still yields a file here; confirmImportUri rejects it by its zero
            // length.
            outputStream.close();
            inputStream.close();

            return importFile;

        } catch (Exception e) {
            Log2.errorArg(TAG, "copyFileToTmpFolder Exception", e);
            StdAnalyticsManager.trackEvent(new RouteImportEvent("COPY_FILE FAIL EXCEPTION"));
            StdAnalyticsManager.trackError(e, "= Uri =\n\n" +
                    "Authority:: " + uri.getAuthority() + "\n" +
                    "Query:: " + uri.getQuery() + "\n" +
                    "Host:: " + uri.getHost() + "\n" +
                    "EncodedUserInfo:: " + uri.getEncodedUserInfo() + "\n" +
                    "Scheme:: " + uri.getScheme() + "\n", false);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the file name from the provider's display name, or else from the last path segment,
     * and returns the text after its last dot. It returns null when the name ends in a dot: for
     * "route.", lastIndexOf + 1 equals the length. It returns "xxx" when no name was found or the
     * name has no dot, a value onResume accepts as an unknown type.
     */
    @Nullable
    private String getFileType(@NonNull Uri uri) {
        String filename = null;

        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            filename = queryDisplayName(contentResolver, uri);
        } else {
            Log2.error(TAG, "fileTypeFromUri no contentResolver");
        }

        // Used when the provider gave no display name, the query threw SecurityException, or there
        // was no resolver.
        if (filename == null) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 0) {
                filename = pathSegments.get(pathSegments.size() - 1);
            }
        }

        if (filename != null && filename.contains(".")) {
            // Only return the last file extension
            // e.g. route.test.gpx only returns gpx
            if (filename.lastIndexOf(".") + 1 < filename.length()) {
                return filename.substring(filename.lastIndexOf(".") + 1);
            } else {
                return null;
            }
        }

        Log2.errorArgs(TAG, "fileTypeFromUri filename=" + filename, "authority=" + uri.getAuthority(), "host=" + uri.getHost());
        return "xxx";
    }

    /**
     * Tracks analyticsEvent only when it is non-null. It opens BCMainActivity with CLEAR_TOP, so a
     * main instance already in the task is brought forward and the activities above it are closed
     * rather than a new one being stacked. A new route id is stored in the intent under
     * "cruxRouteId", and this activity finishes.
     */
    private void returnToMain(@Nullable CruxRouteId cruxRouteId, @Nullable String analyticsEvent) {

        if (analyticsEvent != null) {
            StdAnalyticsManager.trackEvent(new RouteImportEvent(analyticsEvent));
        }

        Intent intent = new Intent(getActivity2(), BCMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (cruxRouteId != null) {
            cruxRouteId.populateIntent(intent, "cruxRouteId");
        }
        startActivity(intent);
        finish();
    }

    //
    // CONFIRMING FILE
    //

    @Nullable
    private String queryDisplayName(@NonNull ContentResolver contentResolver, @NonNull Uri uri) {
        // Queries all columns and reads DISPLAY_NAME from the first row. It returns null when
        // there is no cursor, no row or no such column, or when the provider throws
        // SecurityException, and it closes the cursor before each normal return.
        try {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (columnIndex >= 0) {
                    String displayName = cursor.getString(columnIndex);
                    cursor.close();
                    return displayName;
                }
            }

            cursor.close();
        } catch (SecurityException ignored) {
        }
        return null;
    }

    /**
     * Copies the file on a worker thread before asking, so the dialog only appears for a non-empty
     * copy. A missing or empty copy shows the bad-file toast and returns to main without an
     * analytics event.
     */
    @UiThread
    @SuppressLint("StaticFieldLeak")
    private void confirmImportUri(@NonNull final Uri uri) {

        Log2.infoArg(TAG, "onResumeWithGoodUri", uri);

        new TimedAsyncTask<Void, Void, File>(TAG, "onResumeWithGoodUri") {
            @Override
            @Nullable
            protected File onBackground(@NonNull Void[] params) {
                return copyUriToTempFile(uri);
            }

            @Override
            protected void onComplete(@Nullable final File file, boolean onBackgroundThrew) {
                if (file == null || !file.exists() || file.length() <= 0L) {
                    Log2.errorArg(TAG, "onResumeWithGoodUri bad file", file);
                    showShortToast(R.string.Import_Failed_bad_GPX_TCX_file1);
                    returnToMain(null, null);
                    return;
                }

                Log2.info(TAG, ">> UserRequest confirm in onResumeWithGoodUri");

                // The positive button imports the same temp file the check above accepted. The
                // negative button returns to main without an analytics event.
                Dialogs.showConfirmDialogCancelable(BCRouteImportActivity.this, 0, R.string.Import_route_into_Wahoo_ELEMNT_app_q, null, false, new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        Log2.infoArg(TAG, "<< UserRequest onConfirmation in onResumeWithGoodUri", file);
                        importConfirmedFile(file);
                    }

                    @Override
                    protected void onNegative() {
                        Log2.info(TAG, "<< UserRequest onDismiss in onResumeWithGoodUri");
                        returnToMain(null, null);
                    }
                });
            }
        }.start();
    }

    /**
     * Shows a progress dialog, then on a background task copies the confirmed temp file into the
     * route store under an id built from its name and imports it. The task yields the new route's
     * id, or null at the first failed step. onComplete hides the dialog, shows a toast, returns to
     * main with SUCCESS or FAIL NO IMPORT and deletes the temp file. When no activity is active,
     * it only tracks that outcome.
     */
    @SuppressLint("StaticFieldLeak")
    private void importConfirmedFile(@NonNull final File importFile) {

        Log2.infoArg(TAG, "onUserConfirmedImport", importFile);

        StdProgressDialog creatingRoutePd = new StdProgressDialog(R.string.route_creating_route);
        creatingRoutePd.show(getActivity2(), 60000);

        Log2.info(TAG, ">> AsyncTask executeOnExecutor in onUserConfirmedImport");
        new TimedAsyncTask<Void, Void, CruxRouteId>(TAG, "onUserConfirmedImport") {
            @Override
            @Nullable
            protected CruxRouteId onBackground(@NonNull Void[] params) {

                // A null result here reaches onComplete as a failed import.
                Activity activity = getActiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "onUserConfirmedImport no activity");
                    return null;
                }

                // copying

                String filename = importFile.getName();
                // The route id reuses the temp file name, so the route file's location follows
                // from it. With a cloud account the route is saved to the cloud too, as a cloud
                // route (10) that the cloud's sync keeps; without one it stays on the phone as the
                // app's own route (12), which no sync removes.
                CruxRouteId tmpCruxRouteId = new CruxRouteId(CloudId.getCurrent() != null ? 10 : 12, filename);

                // Null means the store could not give a path for the id.
                File importedFile = FileManager.getInstance().getRouteFileForId(tmpCruxRouteId);
                if (importedFile == null) {
                    Log2.error(TAG, "onUserConfirmedImport FS error");
                    return null;
                }

                Log2.infoArgs(TAG, "onUserConfirmedImport copying", importFile, importedFile);

                if (!FileUtils.copyFile(importFile, importedFile).isSuccess()) {
                    Log2.errorArgs(TAG, "onUserConfirmedImport FileHelper.copyFile FAILED", importFile, importedFile);
                    return null;
                }

                // importing

                Log2.infoArg(TAG, "onUserConfirmedImport importing", importedFile);

                // The same cloud-account check that chose the id kind above, so the id and the
                // flag passed to the importer agree.
                boolean proxy = CloudId.getCurrent() != null;
                RouteImpl route = RouteImportUtils.importInternalRouteFile(activity, importedFile, RouteFileType.UNKNOWN, proxy);
                boolean imported = route != null;

                if (!imported) {
                    Log2.errorArg(TAG, "onUserConfirmedImport importInternalRouteFile FAILED", importedFile);
                    return null;
                }

                // The imported route's own id, not tmpCruxRouteId, is what main receives.
                return route.getCruxRouteId();
            }

            @Override
            protected void onComplete(@Nullable CruxRouteId cruxRouteId, boolean onBackgroundThrew) {
                boolean imported = cruxRouteId != null;

                // Checked again on the UI thread because the activity can be gone by the time the
                // background work ends.
                if (getActiveActivity() == null) {
                    Log2.error(TAG, "onUserConfirmedImport no activity");
                    if (imported) {
                        StdAnalyticsManager.trackEvent(new RouteImportEvent("SUCCESS"));
                    } else {
                        StdAnalyticsManager.trackEvent(new RouteImportEvent("FAIL NO IMPORT"));
                    }
                    return;
                } else {

                    creatingRoutePd.cancel();

                    if (imported) {
                        showShortToast(R.string.Wahoo_route_created);
                        returnToMain(cruxRouteId, "SUCCESS");
                    } else {
                        showShortToast(R.string.Import_Failed_bad_GPX_TCX_file1);
                        returnToMain(null, "FAIL NO IMPORT");
                    }
                }

                // Runs after returnToMain has started main, when the route store already holds its
                // own copy of the file.
                boolean deleted = importFile.delete();
                Log2.infoOrError(TAG, deleted, "onUserConfirmedImport delete", LogFormat.toDisplayString(deleted));
            }
        }.start();
    }

    //
    // LIFECYCLE
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_route);
    }

    /**
     * Runs the import flow on each resume. Every failure shows the same bad-file toast and returns
     * to main with an event naming the failure.
     */
    @Override
    protected void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();

        Intent intent = getIntent();
        Integer errorText = R.string.Import_Failed_bad_GPX_TCX_file1;
        if (intent == null) {
            Log2.error(TAG, "onResume no intent");
            showShortToast(errorText);
            returnToMain(null, "FAIL NO INTENT");
            return;
        }

        // The Uri is read once and the intent's data is then cleared, so a later resume of this
        // same intent finds no Uri and leaves with FAIL NO URI instead of importing again.
        final Uri uri = intent.getData();
        if (uri == null) {
            Log2.error(TAG, "onStart no uri");
            showShortToast(errorText);
            returnToMain(null, "FAIL NO URI");
            return;
        }

        // Now we have the uri, can clear the data on the intent.
        intent.setData(null);

        String fileType = getFileType(uri);
        if (fileType == null) {
            Log2.error(TAG, "onStart no fileType");
            showShortToast(errorText);
            returnToMain(null, "FAIL NO FILETYPE");
            return;
        }

        boolean isGpx = fileType.equalsIgnoreCase("gpx");
        boolean isTcx = fileType.equalsIgnoreCase("tcx");
        boolean isUnknown = fileType.equalsIgnoreCase("xxx");

        // The extension is tracked before validation, so a rejected type is counted too. Only gpx,
        // tcx and xxx pass, ignoring case: "GPX" passes, while "kml" is tracked and then rejected
        // with FAIL INVALID FILETYPE.
        RouteImportEvent importEvent = new RouteImportEvent();
        importEvent.setImportFileExtension(fileType);
        StdAnalyticsManager.trackEvent(importEvent);

        if (!isGpx && !isTcx && !isUnknown) {
            Log2.errorArg(TAG, "onStart invalid fileType", fileType);
            showShortToast(errorText);
            returnToMain(null, "FAIL INVALID FILETYPE");
            return;
        }

        confirmImportUri(uri);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
