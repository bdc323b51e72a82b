/*
 * Queues bike profile events as JSON files in a sync directory and later uploads and removes them.
 * Each public register method picks a change type code: 0 baseline, 1 fit from body measures, 2
 * with dimensions, 3 change, 4 reset, 5 manual. It builds an event from the profile config and,
 * except for type 5, the dimensions calculator. submitProfileEvent prunes the queue and writes the
 * file on a background task, then calls the inherited requestSync. The performSync override walks
 * the directory, sends each event with createRequest and deletes files that upload or cannot be
 * parsed, leaving failed uploads for a later sync. The files on disk are the only state shared
 * between queueing and uploading.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetResult;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.env.ThreadChecker;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;
import app.config2.FileManager;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensionsCalculator;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeProfileCfg;
import com.ralrevio.support.managers.StdApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMelnomexBikeProfileEventSyncManager extends CloudSyncManager {

    @NonNull
    private static final String TAG = "StdCloudMelnomexBikeProfileEventSyncManager";

    /**
     * Cached singleton resolved from StdApp on the first getInstance call; the public constructor
     * still allows other instances.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static CloudMelnomexBikeProfileEventSyncManager instance;

    public CloudMelnomexBikeProfileEventSyncManager(@NonNull Context cxt) {
        super(cxt, TAG);
    }

    @NonNull
    public synchronized static CloudMelnomexBikeProfileEventSyncManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(CloudMelnomexBikeProfileEventSyncManager.class);
        }
        return instance;
    }

    /**
     * Drops the event with only a log when the config has no id, the sync directory is unavailable
     * or there is no current cloud id; nothing is written in those cases. Otherwise it fills the
     * event and hands it to submitProfileEvent, which does all file work off the calling thread.
     */
    @androidx.annotation.AnyThread
    private void enqueueRegistration(int registrationType,
                                     @NonNull CruxMelnomexBikeProfileCfg cfg,
                                     @NonNull CruxMelnomexBikeDimensionsCalculator output,
                                     @Nullable Double userHeightCm,
                                     @Nullable Double userInseamLengthCm,
                                     @Nullable Integer userPosition) {

        if (cfg.getId() == null) {
            Log2.w(getLogTag(), "registerFitFromXyz no profileCfgId", registrationType);
            return;
        }

        // FileManager can return null on a file system failure, which drops the event here.
        final File melnomexBikeProfileEventDir = FileManager.getInstance().getMelnomexBikeProfileEventSyncDir();
        if (melnomexBikeProfileEventDir == null) {
            Log2.e(getLogTag(), "registerFitFromXyz FS error");
            return;
        }

        final TimeInstant timeNow = TimeInstant.now();
        final CloudId cloudId = CloudId.getCurrent();

        if (cloudId == null) {
            Log2.v(getLogTag(), "registerFitFromXyz no cloudId");
            return;
        }

        // The event is given the sync directory and the creation time; the file it is later
        // written to comes from its getFile.
        final CloudMelnomexBikeProfileEvent event = new CloudMelnomexBikeProfileEvent(cloudId,
                melnomexBikeProfileEventDir, registrationType, cfg.getId(), timeNow, cfg);

        // Type 1 is the fit computed from the user's body measurements
        if (registrationType == 1) {
            // Each measure is set only when given; registerFitFromXyz always passes all three.
            if (userHeightCm != null) {
                event.setUserHeightCm(userHeightCm);
            }
            if (userInseamLengthCm != null) {
                event.setUserInseamLengthCm(userInseamLengthCm);
            }
            if (userPosition != null) {
                event.setUserPosition(userPosition);
            }

        } else {
            // Every non-fit type records the input seat and handlebar positions, with true
            // selecting the X and false the Y coordinate, as the setter names pair them.
            event.setSeatXMm(output.getInputSeatMM(true));
            event.setSeatYMm(output.getInputSeatMM(false));
            event.setHandlebarXMm(output.getInputHandlebarMM(true));
            event.setHandlebarYMm(output.getInputHandlebarMM(false));
        }

        // Output value 10 is stored for every type; the cast drops the fraction, so 2.9 becomes 2.
        event.setFitResultCode((int) output.getOutputValue(10));

        submitProfileEvent(event);
    }

    @SuppressLint("StaticFieldLeak")
    @androidx.annotation.AnyThread
    private void submitProfileEvent(@NonNull CloudMelnomexBikeProfileEvent newCloudMelnomexBikeProfileEvent) {
        new TimedAsyncTask<CloudMelnomexBikeProfileEvent, Void, FileUtils.FileResult>(TAG, "registerMelnomexBikeProfileEvent") {
            @Override
            @NonNull
            protected FileUtils.FileResult onBackground(@NonNull CloudMelnomexBikeProfileEvent[] params) {
                // The cloud id and directory are read again because they can change between
                // queueing and this run; a missing id cancels and a missing directory reports
                // FILE_NOT_FOUND, dropping the event.
                final CloudId cloudId = CloudId.getCurrent();
                if (cloudId == null) {
                    Log2.v(TAG(), "registerMelnomexBikeProfileEvent no cloudId");
                    return FileUtils.FileResult.CANCELLED;
                }

                final CloudMelnomexBikeProfileEvent newCloudMelnomexBikeProfileEvent = params[0];

                final File melnomexBikeProfileEventDir = FileManager.getInstance().getMelnomexBikeProfileEventSyncDir();
                if (melnomexBikeProfileEventDir == null) {
                    Log2.e(TAG(), "registerMelnomexBikeProfileEvent FS error");
                    return FileUtils.FileResult.FILE_NOT_FOUND;
                }

                final List<File> melnomexBikeProfileEventFileList = FileUtils.listFilesAll(melnomexBikeProfileEventDir);

                // Starts at the number of listed files and is lowered only when a replaced manual
                // change is deleted.
                int melnomexBikeProfileEventCount = melnomexBikeProfileEventFileList.size();

                // Groups the surviving pending events by profile token for the cap step below.
                final Map<String, List<CloudMelnomexBikeProfileEvent>> tokenMap = new HashMap<>();

                for (File melnomexBikeProfileEventFile : melnomexBikeProfileEventFileList) {
                    Log2.v(TAG(), "registerMelnomexBikeProfileEvent checking melnomexBikeProfileEventFile", melnomexBikeProfileEventFile);

                    final String fileContent = FileUtils.readString(melnomexBikeProfileEventFile);


                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(fileContent);
                    } catch (JSONException e) {
                        // An unparsable file is removed so later scans skip it; a path that is not
                        // a regular file counts as already gone.
                        boolean deleted = melnomexBikeProfileEventFile.isFile() ? melnomexBikeProfileEventFile.delete() : true;

                        Log2.vOrE(TAG(), deleted, "registerMelnomexBikeProfileEvent JSONException when reading file, delete",
                                LogFormat.okOrFailed(deleted), melnomexBikeProfileEventFile);
                        continue;
                    }

                    final CloudMelnomexBikeProfileEvent cloudMelnomexBikeProfileEvent = new CloudMelnomexBikeProfileEvent(cloudId, melnomexBikeProfileEventFile, jo);

                    // Type 5 is a manual change
                    boolean newCloudMelnomexBikeProfileEventIsManual = newCloudMelnomexBikeProfileEvent.getChangeType() == 5;
                    boolean oldCloudMelnomexBikeProfileEventIsManual = cloudMelnomexBikeProfileEvent.getChangeType() == 5;
                    boolean eventTimeIsTheSame = newCloudMelnomexBikeProfileEvent.getChangeTime().equals(cloudMelnomexBikeProfileEvent.getChangeTime());
                    boolean statusTokenIsTheSame = newCloudMelnomexBikeProfileEvent.getProfileToken().equals(cloudMelnomexBikeProfileEvent.getProfileToken());

                    // A newer manual change replaces an older pending one for the same profile
                    if (newCloudMelnomexBikeProfileEventIsManual && oldCloudMelnomexBikeProfileEventIsManual && !eventTimeIsTheSame && statusTokenIsTheSame) {

                        // If this delete fails, the file stays on disk and in the count but is
                        // still left out of tokenMap.
                        boolean deleted = melnomexBikeProfileEventFile.isFile() ? melnomexBikeProfileEventFile.delete() : true;

                        Log2.vOrE(TAG(), deleted, "registerMelnomexBikeProfileEvent melnomexBikeProfileEventFile delete",
                                LogFormat.okOrFailed(deleted), melnomexBikeProfileEventFile);

                        if (deleted) {
                            melnomexBikeProfileEventCount--;
                        }

                        continue;
                    }

                    // Keyed by the stored event's profile token; a token seen again extends its
                    // existing list, in listing order rather than by change time.
                    List<CloudMelnomexBikeProfileEvent> melnomexBikeProfileEventList = tokenMap.get(cloudMelnomexBikeProfileEvent.getProfileToken());

                    if (melnomexBikeProfileEventList == null) {
                        melnomexBikeProfileEventList = new ArrayList<>();
                    }

                    melnomexBikeProfileEventList.add(cloudMelnomexBikeProfileEvent);
                    tokenMap.put(cloudMelnomexBikeProfileEvent.getProfileToken(), melnomexBikeProfileEventList);
                }

                // With ten or more pending files, one event is pruned: the earliest change time
                // among profiles holding at least two events, so a profile's only pending event is
                // never dropped. Example: ten files, with profile A holding three and the rest
                // single, removes A's oldest, and the new write brings the total back to ten. If
                // every profile has one event, nothing is removed and the queue can grow past ten.
                if (melnomexBikeProfileEventCount >= 10) {
                    final Set<String> keys = tokenMap.keySet();
                    CloudMelnomexBikeProfileEvent oldestCloudMelnomexBikeProfileEvent = null;

                    for (String token : keys) {
                        List<CloudMelnomexBikeProfileEvent> melnomexBikeProfileEventList = tokenMap.get(token);
                        if (melnomexBikeProfileEventList != null && melnomexBikeProfileEventList.size() > 1) {

                            for (CloudMelnomexBikeProfileEvent cloudMelnomexBikeProfileEvent : melnomexBikeProfileEventList) {

                                if (oldestCloudMelnomexBikeProfileEvent == null) {
                                    oldestCloudMelnomexBikeProfileEvent = cloudMelnomexBikeProfileEvent;
                                } else if (oldestCloudMelnomexBikeProfileEvent.getChangeTime().compareTo(cloudMelnomexBikeProfileEvent.getChangeTime()) > 0) {
                                    oldestCloudMelnomexBikeProfileEvent = cloudMelnomexBikeProfileEvent;
                                }
                            }
                        }
                    }

                    if (oldestCloudMelnomexBikeProfileEvent != null) {
                        final File oldestCloudMelnomexBikeProfileEventFile = oldestCloudMelnomexBikeProfileEvent.getFile();
                        // A failed delete is only logged; the new event is still written.
                        boolean deleted = oldestCloudMelnomexBikeProfileEventFile.isFile() ? oldestCloudMelnomexBikeProfileEventFile.delete() : true;

                        Log2.vOrE(TAG(), deleted, "registerMelnomexBikeProfileEvent oldestCloudMelnomexBikeProfileEventFile delete",
                                LogFormat.okOrFailed(deleted), oldestCloudMelnomexBikeProfileEventFile);
                    }
                }

                // The new event is written whatever the pruning did, and the write result becomes
                // the task result.
                final FileUtils.FileResult fileResult = FileUtils.writeString(newCloudMelnomexBikeProfileEvent.getFile(), newCloudMelnomexBikeProfileEvent.getJsonString());
                Log2.vOrE(TAG, fileResult.isSuccess(), "registerMelnomexBikeProfileEvent writeString profile event", LogFormat.okOrFailed(fileResult.isSuccess()));
                return fileResult;
            }

            @Override
            protected void onComplete(@Nullable FileUtils.FileResult fileResult, boolean isCancelled) {
                // Only a successful write asks for a sync; a null result is only logged, and any
                // result whose isSuccess is false does nothing more, so that event is not retried.
                if (fileResult == null) {
                    Log2.w(TAG, "registerMelnomexBikeProfileEvent result is null");
                } else if (fileResult.isSuccess()) {
                    requestSync("registerMelnomexBikeProfileEvent");
                }
            }
        }.start(newCloudMelnomexBikeProfileEvent);
    }

    @Override
    @androidx.annotation.WorkerThread
    protected Object performSync(@NonNull String reason) {
        // Uploads block on the network, so this must not run on the main thread.
        ThreadChecker.assertNotOnMainThread();
        Log2.v(getLogTag(), "onSync", reason);

        final CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.w(getLogTag(), "onSync no cloudId");
            return null;
        }

        final File melnomexBikeProfileEventSyncDir = FileManager.getInstance().getMelnomexBikeProfileEventSyncDir();
        if (melnomexBikeProfileEventSyncDir == null) {
            Log2.e(getLogTag(), "onSync FS error");
            return null;
        }

        FileUtils.walkFiles(melnomexBikeProfileEventSyncDir, new FileUtils.FileVisitor() {
            @Override
            public void visitFile(@NonNull File melnomexBikeProfileEventFile) {
                Log2.v(getLogTag(), "onSync uploading melnomex bike profile event", melnomexBikeProfileEventFile);

                final String fileContent = FileUtils.readString(melnomexBikeProfileEventFile);

                JSONObject jo = null;
                try {
                    // Any JSONException leaves jo null, which the next step treats as a corrupt
                    // file.
                    jo = new JSONObject(fileContent);
                } catch (JSONException e) {
                    Log2.e(TAG, "onSync JSONException", e);
                    e.printStackTrace();
                }

                if (jo == null) {
                    boolean deleted = melnomexBikeProfileEventFile.isFile() ? melnomexBikeProfileEventFile.delete() : true;
                    Log2.vOrE(getLogTag(), deleted, "onSync delete", LogFormat.okOrFailed(deleted), melnomexBikeProfileEventFile);
                    return;
                }

                // createRequest performs the upload on this thread and returns its outcome.
                final NetResult nr = new CloudMelnomexBikeProfileEvent(cloudId, melnomexBikeProfileEventFile, jo).createRequest();

                boolean uploaded = nr.isSuccessful();

                Log2.vOrE(getLogTag(), uploaded, "onSync save", nr);

                // The file is deleted only after success, so if the delete fails the event is sent
                // again on the next sync.
                if (uploaded) {
                    boolean deleted = melnomexBikeProfileEventFile.isFile() ? melnomexBikeProfileEventFile.delete() : true;
                    Log2.vOrE(getLogTag(), deleted, "onSync delete", LogFormat.okOrFailed(deleted), melnomexBikeProfileEventFile);
                }
            }

            @Override
            public void visitDirectory(@NonNull File dir) {
                // ignore
            }
        });

        return null;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @androidx.annotation.AnyThread
    public void registerWithDimensions(@NonNull final CruxMelnomexBikeProfileCfg profileCfg, @NonNull final CruxMelnomexBikeDimensionsCalculator output) {
        // Type 2, with calculator dimensions.
        enqueueRegistration(2, profileCfg, output, null, null, null);
    }

    @androidx.annotation.AnyThread
    public void registerDimensionsBaseline(@NonNull CruxMelnomexBikeProfileCfg profileCfg, @NonNull CruxMelnomexBikeDimensionsCalculator output) {
        // Type 0, recording the calculator dimensions as a baseline.
        enqueueRegistration(0, profileCfg, output, null, null, null);
    }

    @androidx.annotation.AnyThread
    public void registerDimensionsChange(@NonNull CruxMelnomexBikeProfileCfg profileCfg, @NonNull CruxMelnomexBikeDimensionsCalculator output) {
        // Type 3, with calculator dimensions.
        enqueueRegistration(3, profileCfg, output, null, null, null);
    }

    @androidx.annotation.AnyThread
    public void registerDimensionsReset(@NonNull CruxMelnomexBikeProfileCfg profileCfg, @NonNull CruxMelnomexBikeDimensionsCalculator output) {
        // Type 4, with calculator dimensions.
        enqueueRegistration(4, profileCfg, output, null, null, null);
    }

    @androidx.annotation.AnyThread
    public void registerFitFromXyz(@NonNull CruxMelnomexBikeProfileCfg profileCfg, double userHeightCm, double userInseamLengthCm, int userPosition, @NonNull CruxMelnomexBikeDimensionsCalculator output) {
        // Type 1; the primitives are boxed, so all three measures are always set on the event.
        enqueueRegistration(1, profileCfg, output, userHeightCm, userInseamLengthCm, userPosition);
    }

    @androidx.annotation.AnyThread
    public void registerManualChange(@NonNull CruxMelnomexBikeProfileCfg profileCfg) {
        // Same checks as enqueueRegistration, except that a missing id is logged as an error; type
        // 5 events carry neither dimensions nor a fit result code and go straight to
        // submitProfileEvent.
        if (profileCfg.getId() == null) {
            Log2.e(getLogTag(), "registerManualChange no profileCfgId");
            return;
        }

        final File melnomexBikeProfileEventDir = FileManager.getInstance().getMelnomexBikeProfileEventSyncDir();
        if (melnomexBikeProfileEventDir == null) {
            Log2.e(getLogTag(), "registerManualChange FS error");
            return;
        }

        final CloudId cloudId = CloudId.getCurrent();

        if (cloudId == null) {
            Log2.v(getLogTag(), "registerManualChange no cloudId");
            return;
        }

        final TimeInstant timeNow = TimeInstant.now();

        final CloudMelnomexBikeProfileEvent melnomexBikeProfileEvent = new CloudMelnomexBikeProfileEvent(cloudId, melnomexBikeProfileEventDir, 5, profileCfg.getId(), timeNow, profileCfg);
        submitProfileEvent(melnomexBikeProfileEvent);
    }
}
