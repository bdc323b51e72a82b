/*
 * Builds a support email with a user-written summary, device and sensor details and a zip of log
 * files, then hands it to the system chooser. sendSupportEmail and sendRemoteDiagnostics differ
 * only in dialog text, subject and the excludeLogs flag, and both go through sendEmail. sendEmail
 * asks for the summary in a text dialog and fills the intent. It then zips logs on a
 * TimedAsyncTask background thread while a progress dialog shows, and attaches the zip when that
 * task completes.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import app.config2.FileManager;
import app.config2.StdDeviceIdManager;
import app.json.FileUtils;
import app.json.ZipHelper;
import app.log.Log2;
import app.log.LogcatFileSaver;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.TimeInstant;
import app.util.AppEnv;
import app.util.TimedAsyncTask;

import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SupportEmail {

    @NonNull
    private static final String TAG = "StdSupportEmail";

    /**
     * The summary comes first, then the app version and Build fields, then a name line for each
     * known sensor. A sensor gets a version line only when its firmware version is non-null. The
     * whole sensor block is skipped when the sensor manager is null.
     */
    @NonNull
    private static String buildDiagnostics(@NonNull Context context, @NonNull String summary) {
        StringBuilder sb = new StringBuilder();
        sb.append(summary).append("\n\n");
        sb.append("App Information");
        sb.append("\nVersion: ").append(AppEnv.getVersionName(context));
        sb.append("\nManufacturer: ").append(android.os.Build.MANUFACTURER);
        sb.append("\nModel: ").append(android.os.Build.MODEL);
        sb.append("\nSDK: ").append(android.os.Build.VERSION.SDK_INT);

        StdSensorManager sensorManager = StdSensorManager.getInstance();
        if (sensorManager != null) {
            sb.append("\n\n");
            sb.append("Sensor Information");
            for (StdSensor sensor : sensorManager.getSensors()) {
                sb.append("\nName: ").append(sensor.getModelName());
                String version = sensor.getFwuStatus().getFirmwareVersion();
                if (version != null) {
                    sb.append("\nVersion: ").append(version);
                }
            }
        }
        sb.append("\n\n");
        return sb.toString();
    }

    private static void sendEmail(@NonNull final Context context, //
            @NonNull String title, @NonNull String hint, @NonNull final String subject, final boolean excludeLogs) {

        // Nothing is sent until the user submits this dialog, and the submitted text becomes the
        // summary at the top of the email body.
        Dialogs.showTextInput(context, 0, title, hint, null, null, new Dialogs.TextInputCallback() {

            @SuppressLint("StaticFieldLeak")
            @Override
            protected void onSubmit(@NonNull final String summary) {
                final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");
                // The code name is lower-cased with spaces turned into hyphens. For example, "My
                // App" gives "my-app".
                final String logPrefix = StdDeviceIdManager.getInstance().getAppCodeName().replace(" ", "-").toLowerCase(Locale.US);

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@acme.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, buildDiagnostics(context, summary));

                // The body is complete before the task starts, so the task only adds the
                // attachment and opens the chooser.
                new TimedAsyncTask<Void, Void, File>(TAG, "send") {

                    @NonNull
                    final StdProgressDialog dialog = new StdProgressDialog("Preparing logs");

                    @Nullable
                    @Override
                    protected File onBackground(@NonNull Void[] beans) {
                        File outdir;
                        FileManager fm = FileManager.getInstance();
                        String prefix = logPrefix;
                        // With excludeLogs false, logcat capture is restarted and the logs
                        // directory is zipped. With it true, a temp folder is emptied and filled
                        // with copies of another temp folder and the sensor logs directory. In
                        // that case the zip name gets a "_stored_sensor_logs" suffix.
                        if (!excludeLogs) {
                            LogcatFileSaver.restart();
                            outdir = fm.getLogsDir(true);
                        } else {
                            outdir = fm.getTempSubDirectory("store_sensor_logs");
                            FileUtils.deleteFolder(outdir, false);
                            File outdir2 = fm.getTempSubDirectory("rnnr_logs");
                            File source = fm.getSensorLogsDir(null);

                            // A missing folder in this branch ends the work with null, which leads
                            // to an email with no attachment.
                            if (source == null || outdir == null || outdir2 == null) {
                                Log2.error(TAG, "onBackground in send, no folder");
                                return null;
                            }
                            FileUtils.copyPath(outdir2, new File(outdir.getPath() + "/NotProcessedLogs"));
                            FileUtils.copyPath(source, new File(outdir.getPath() + "/WaitingUploadLogs"));
                            prefix = prefix + "_stored_sensor_logs";
                        }
                        // The name is a timestamp, a hyphen and the prefix, ending for example in
                        // "-my-app.zip" or "-my-app_stored_sensor_logs.zip".
                        File zip = fm.getTempFile(TimeInstant.now().format2("yyyyMMdd.HHmmss") + "-" + prefix + ".zip");
                        // outdir can still be null from getLogsDir in the first branch, so both
                        // values are checked here.
                        if (outdir == null || zip == null) {
                            return null;
                        }
                        ZipHelper.zipFolder(outdir, zip, true);
                        // A zip that did not end up as a file also yields null.
                        if (zip.isFile()) {
                            return zip;
                        }
                        return null;
                    }

                    @Override
                    protected void onComplete(@Nullable File logsFile, boolean success) {
                        // The progress dialog is closed before the chooser opens, whether or not a
                        // zip was made.
                        dialog.cancel();

                        ArrayList<Uri> imageUris = new ArrayList<Uri>();
                        // Without a zip the attachment list stays empty, but the chooser is still
                        // shown.
                        if (logsFile != null) {
                            Uri fileUri = FileManager.getShareUri(context, logsFile);
                            imageUris.add(fileUri);
                        }

                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        // The grant flags let the app picked in the chooser open the attached
                        // content URI.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        String intentTitle = context.getString(R.string.Email_Support);
                        context.startActivity(Intent.createChooser(emailIntent, intentTitle));
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The progress dialog is shown before onBackground starts and stays until
                        // onComplete cancels it.
                        dialog.show(context, 60000);
                    }

                }.start();
            }
        });
    }

    public static void sendSupportEmail(@NonNull Context context, boolean excludeLogs) {
        String appName = "ACME " + StdDeviceIdManager.getInstance().getAppNiceName();
        String version = AppEnv.getVersionName(context);
        String today = TimeInstant.now().format2("yyyy/MM/dd");
        // The subject is built from the app name, "ANDROID SUPPORT", the version and today's date
        // in yyyy/MM/dd form.
        String subject = appName + " ANDROID SUPPORT " + version + " " + today;
        sendEmail(context, "Summary", "Please enter a brief summary of the issue", subject, excludeLogs);
    }

    public static void sendRemoteDiagnostics(@NonNull Context context) {
        String appName = "ACME " + StdDeviceIdManager.getInstance().getAppNiceName();
        String version = AppEnv.getVersionName(context);
        String today = TimeInstant.now().format2("yyyy/MM/dd");
        String subject = appName + " ANDROID SUPPORT - Remote Diagnostics " + version + " " + today;
        // Remote diagnostics always include logs, because excludeLogs is fixed to false.
        sendEmail(context, "Remote Diagnostics", "Please enter a brief summary", subject, false /*don't excludeLogs*/);
    }

}
