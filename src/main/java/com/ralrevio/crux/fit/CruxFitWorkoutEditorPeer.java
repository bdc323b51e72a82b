package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.track.CruxTrackCfgPeer;

import app.log.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The core's workout editor: each edit applies the registered jobs to the current FIT file and
 * writes the result as a new file in the destination folder. The files form an undo queue whose
 * first entry is the source file; undo and redo move along it, and an edit after an undo drops
 * the files that could have been redone.
 */
public final class CruxFitWorkoutEditorPeer {

    @NonNull
    private static final String TAG = "StdWorkoutEditor";

    /** The queue position reported while no edit has been made. */
    public static final int NO_POSITION = 65535;

    @Nullable
    private final CruxTrackCfgPeer cfg;
    @NonNull
    private final File dstFolder;
    @NonNull
    private final String dstPrefix;

    @NonNull
    public final CruxFitWorkoutJobs jobs = new CruxFitWorkoutJobs();

    @NonNull
    private final List<String> queue = new ArrayList<>();
    private int position;
    private int editCount;

    public CruxFitWorkoutEditorPeer(@Nullable CruxTrackCfgPeer cfg, @NonNull String srcPath, @NonNull String dstPath) {
        this.cfg = cfg;
        File dst = new File(dstPath);
        if (dst.isDirectory() || !dst.getName().endsWith(".fit")) {
            dstFolder = dst;
            dstPrefix = "edit";
        } else {
            dstFolder = (dst.getAbsoluteFile().getParentFile() != null) ? dst.getAbsoluteFile().getParentFile() : dst;
            dstPrefix = dst.getName().substring(0, dst.getName().length() - 4);
        }
        queue.add(srcPath);
    }

    @Nullable
    public static CruxFitWorkoutEditorPeer get(long handle) {
        return CruxPeers.get(handle, CruxFitWorkoutEditorPeer.class);
    }

    @NonNull
    public String getCurrentPath() {
        return queue.get(position);
    }

    public boolean edit() {
        if (!jobs.hasEdits()) {
            Log2.error(TAG, "edit no edit jobs");
            return false;
        }
        CruxFitFileData data = CruxFitFileData.read(getCurrentPath());
        if (data.mesgs.isEmpty()) {
            Log2.error(TAG, "edit no messages", getCurrentPath());
            jobs.clear();
            return false;
        }
        List<Mesg> mesgs = jobs.apply(data.mesgs, cfg);
        jobs.clear();
        if (!dstFolder.isDirectory() && !dstFolder.mkdirs()) {
            Log2.error(TAG, "edit no folder", dstFolder);
            return false;
        }
        File out = new File(dstFolder, dstPrefix + "-" + (++editCount) + ".fit");
        if (!CruxFitFileData.write(out, mesgs)) {
            return false;
        }
        while (queue.size() > position + 1) {
            String dropped = queue.remove(queue.size() - 1);
            //noinspection ResultOfMethodCallIgnored
            new File(dropped).delete();
        }
        queue.add(out.getPath());
        position = queue.size() - 1;
        return true;
    }

    public boolean canUndo() {
        return position > 0;
    }

    public boolean canRedo() {
        return position < queue.size() - 1;
    }

    public boolean undo() {
        if (!canUndo()) {
            return false;
        }
        position--;
        return true;
    }

    public boolean redo() {
        if (!canRedo()) {
            return false;
        }
        position++;
        return true;
    }

    /** The number of edits in the queue. */
    public int getQueueLength() {
        return queue.size() - 1;
    }

    public int getQueuePosition() {
        return (queue.size() == 1) ? NO_POSITION : position;
    }

    public boolean setQueuePosition(int pos) {
        if (pos < 0 || pos >= queue.size()) {
            return false;
        }
        position = pos;
        return true;
    }
}
