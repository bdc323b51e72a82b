/*
 * Runs a background thread that serves two queues and reports back on the main looper. Bitmaps
 * handed to addDecodedBitmap are saved as PNG files. After each save the thread drops the matching
 * entry from the pending workout, lap and route lists and posts onLapDone. Files named through
 * requestDecode are decoded at a sampled size, optionally through an LRU cache, and each result is
 * posted to onBitmapLoaded. Every shared field lives in one LoaderState, guarded by locking on it.
 * start must run before work is added, and stop ends the thread and drops pending decode requests.
 */
package com.ralrevio.support.view;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bitmap.BitmapHelper;
import app.env.NamedHandler;
import app.log.Log2;
import app.util2.Pair;
import app.util2.SafeList;
import app.fit.session.WorkoutId;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.map.MapPath;
import com.ralrevio.support.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BitmapListViewLoader {

    @NonNull
    private static final String TAG = "BitmapListViewLoaderThread";

    /**
     * The single lock object: every read or write of its fields, from the loader thread or from
     * callers, happens inside synchronized (state).
     */
    @NonNull
    private final LoaderState state = new LoaderState();

    /**
     * Results are posted through this handler, so onLapDone and onBitmapLoaded run on the main
     * thread and not on the loader thread.
     */
    @NonNull
    private final NamedHandler handler = NamedHandler.createOnMainLooper(TAG);

    /**
     * Each pass of the loop saves at most one queued bitmap, serves at most one decode request,
     * then sleeps for up to 5 seconds.
     */
    private class LoaderThread extends Thread {

        boolean decoded;

        @Override
        public void run() {
            Log2.verbose(TAG, "run starting");

            while (!isStopped()) {

                synchronized (state) {
                    decoded = false;

                    if (state.decodedBitmaps.size() > 0) {

                        Pair<BitmapKey, Bitmap> pair = state.decodedBitmaps.popFirst();
                        if (pair != null) {
                            // The key's file name is the full PNG path built in addDecodedBitmap.
                            // A false result skips the list clean-up below, but onLapDone is still
                            // posted.
                            decoded = BitmapHelper.saveToPng(pair.second, pair.first.fileName);

                            if (decoded) {
                                if (state.workouts.size() > 0) {
                                    for (WorkoutKey workoutKey : state.workouts) {
                                        // The workout's lap id is rebuilt from the workout and its
                                        // id so it can be compared with the id the bitmap was
                                        // queued under.
                                        String lapId = MapUtils.buildSessionImageName(workoutKey.workout, workoutKey
                                                .workoutId);
                                        if (pair.first.lapId.equals(lapId)) {

                                            Log2.verbose(TAG, "run removing workoutId", workoutKey);
                                            // Removing inside the for-each is only allowed because
                                            // the break follows at once; going on with the
                                            // iterator would throw
                                            // ConcurrentModificationException. Only the first
                                            // match is removed.
                                            state.workouts.remove(workoutKey);
                                            break;
                                        }
                                    }
                                }

                                if (state.laps.size() > 0) {
                                    for (Pair<MapPath, String> pair2 : state.laps) {
                                        if (pair.first.lapId.equals(pair2.second)) {

                                            Log2.verbose(TAG, "run removing lapId", pair2);
                                            state.laps.remove(pair2);
                                            break;
                                        }
                                    }
                                }

                                if (decoded && state.routes.size() > 0) {
                                    for (CruxRouteId routeId : state.routes) {
                                        if (pair.first.lapId.equals(routeId.toString())) {
                                            state.routes.remove(routeId);
                                            break;
                                        }
                                    }
                                }
                            }

                            final String lapId = pair.first.lapId;

                            // Once stopped, the loop ends without posting, so a bitmap saved after
                            // stop gets no onLapDone.
                            if (isStopped()) {
                                break;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onLapDone(lapId);
                                }
                            });
                        }
                    }
                }

                DecodeRequest request;

                synchronized (state) {
                    request = state.decodeRequests.popFirst();
                }

                if (request != null) {
                    final int width = request.width;
                    final int height = request.height;

                    final String requestKey = request.key;

                    final Bitmap decodedBitmap;

                    synchronized (state) {
                        // With caching on, a key already in the cache is answered without reading
                        // the file. With caching off, every request is decoded afresh.
                        if (state.cacheEnabled && (state.cache.get(requestKey) != null)) {

                            decodedBitmap = state.cache.get(requestKey);
                        } else {
                            final String path = request.path;

                            Log2.verbose(TAG, "run decoding", path);

                            // A null result is not cached but is still passed on to
                            // onBitmapLoaded.
                            final Bitmap bitmap = BitmapHelper.decodeFileSampled(path, width, height);

                            Log2.verbose(TAG, "run decode complete", path);

                            if (state.cacheEnabled && (bitmap != null) && (state.cache.get(requestKey) == null)) {
                                state.cache.put(requestKey, bitmap);
                            }

                            decodedBitmap = bitmap;
                        }
                    }

                    if (isStopped()) {
                        break;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBitmapLoaded(requestKey, decodedBitmap);
                        }
                    });
                }

                // Wait for the next poll, or until a new request interrupts the sleep
                try {
                    // Interrupt is the wake-up signal. An interrupt that arrives while the thread
                    // is busy stays flagged, so the next sleep throws at once and the loop runs
                    // again without waiting.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                }
            }

            Log2.verbose(TAG, "run finished");
        }
    }

    private boolean isStopped() {
        synchronized (state) {
            return state.stopped;
        }
    }

    public void addLap(@NonNull MapPath lap, @NonNull String lapId) {
        synchronized (state) {
            state.laps.add(new Pair<>(lap, lapId));
        }
    }

    public void addRoute(@NonNull CruxRouteId routeId) {
        synchronized (state) {
            state.routes.add(routeId);
        }
    }

    /**
     * @return false if already added.
     */
    public boolean addWorkout(@NonNull WorkoutId workout, int workoutId) {
        // Duplicates are found with WorkoutKey.equals, so a workout counts as already added only
        // when both its WorkoutId and its int id match an entry.
        synchronized (state) {
            WorkoutKey mapKey = new WorkoutKey(workout, workoutId);
            if (state.workouts.contains(mapKey)) {
                return false;
            }

            state.workouts.add(new WorkoutKey(workout, workoutId));
            return true;
        }
    }

    /**
     * Returns the oldest pending lap without removing it, or null when none is pending.
     */
    @Nullable
    public Pair<MapPath, String> peekLap() {
        synchronized (state) {
            return (state.laps.size() == 0) ? null : state.laps.get(0);
        }
    }

    @Nullable
    public CruxRouteId peekRoute() {
        synchronized (state) {
            return (state.routes.size() == 0) ? null : state.routes.get(0);
        }
    }

    @Nullable
    public WorkoutKey peekWorkout() {
        synchronized (state) {
            return (state.workouts.size() == 0) ? null : state.workouts.get(0);
        }
    }

    public int getWorkoutCount() {
        synchronized (state) {
            return state.workouts.size();
        }
    }

    public boolean isPaused() {
        synchronized (state) {
            return state.paused;
        }
    }

    /**
     * Queues a decode of fileName at the given size and wakes the thread; before start the call is
     * reported and ignored. The key is what onBitmapLoaded receives and what the cache is indexed
     * by.
     */
    public void requestDecode(@NonNull String key, @NonNull String fileName, int width, int height) {
        synchronized (state) {
            if (state.thread == null) {
                Log2.reportAssertion("Forgot to start");
                return;
            }

            Log2.verbose(TAG, "registerDecode", key, fileName);

            DecodeRequest newRequest = new DecodeRequest(key, fileName, width, height);

            state.decodeRequests.remove(newRequest);
            state.decodeRequests.add(newRequest);

            // Skips the interrupt when one is already pending, since a single flag is enough to
            // cut the next sleep short.
            if (!state.thread.isInterrupted()) {
                state.thread.interrupt();
            }
        }
    }

    /**
     * Queues a bitmap to be written to fullPathPrefix + lapId + ".png"; for example, prefix
     * "maps/" and lap id "7" give "maps/7.png".
     */
    public void addDecodedBitmap(@NonNull Bitmap bitmap, @NonNull String fullPathPrefix, @NonNull String lapId) {
        synchronized (state) {
            if (state.thread == null) {
                Log2.reportAssertion("Forgot to start");
                return;
            }

            Pair<BitmapKey, Bitmap> pair = new Pair<BitmapKey, Bitmap>(new BitmapKey(lapId, fullPathPrefix + lapId
                    + ".png"), bitmap);

            state.decodedBitmaps.remove(pair);
            state.decodedBitmaps.add(pair);

            if (!state.thread.isInterrupted()) {
                state.thread.interrupt();
            }
        }
    }

    protected abstract void onLapDone(@NonNull String lapId);

    /**
     * The bitmap is null when the decode returned nothing.
     */
    protected abstract void onBitmapLoaded(@NonNull String key, @Nullable Bitmap bitmap);

    public void removeRoute(@NonNull CruxRouteId routeId) {
        synchronized (state) {
            state.routes.remove(routeId);
        }
    }

    public void removeWorkout(@NonNull WorkoutId workout, int workoutId) {
        synchronized (state) {
            state.workouts.remove(new WorkoutKey(workout, workoutId));
        }
    }

    public void setCacheEnabled(boolean enabled) {
        synchronized (state) {
            state.cacheEnabled = enabled;
        }
    }

    public void setPaused(boolean paused) {
        synchronized (state) {
            state.paused = paused;
        }
    }

    public void start(int width, int height) {
        Log2.verbose(TAG, "start");
        synchronized (state) {
            if (state.thread != null) {
                Log2.reportAssertion("Already started");
                return;
            }

            state.width = width;
            state.height = height;
            state.stopped = false;
            state.thread = new LoaderThread();
            state.thread.start();
        }
    }

    /**
     * Queued bitmaps and the workout, lap and route lists are kept. Clearing thread lets start be
     * called again.
     */
    public void stop() {
        Log2.verbose(TAG, "stop");
        synchronized (state) {
            if (state.thread == null) {
                Log2.reportAssertion("Already stopped");
                return;
            }

            state.stopped = true;
            state.decodeRequests.clear();
            state.thread.interrupt();
            state.thread = null;
        }
    }

    private static class DecodeRequest {

        @NonNull
        private final String key;

        @NonNull
        private final String path;

        private final int width;

        private final int height;

        public DecodeRequest(@NonNull String key, @NonNull String path, int width, int height) {
            this.key = key;
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }

    private static class BitmapKey {

        @NonNull
        String lapId;

        @NonNull
        String fileName;

        BitmapKey(@NonNull String lapId, @NonNull String fileName) {
            this.lapId = lapId;
            this.fileName = fileName;
        }
    }

    /**
     * Equality compares both the WorkoutId and the int id. toString joins them with a colon, so a
     * workout printing as w with id 3 gives "w:3".
     */
    public static class WorkoutKey {

        @NonNull
        WorkoutId workout;

        int workoutId;

        WorkoutKey(@NonNull WorkoutId workout, int workoutId) {
            this.workout = workout;
            this.workoutId = workoutId;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @NonNull
        public WorkoutId getWorkout() {
            return workout;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (!(o instanceof WorkoutKey)) {
                return false;
            } else if (this == o) {
                return true;
            } else {
                return this.workout.equals(((WorkoutKey) o).getWorkout())
                        && (this.workoutId == ((WorkoutKey) o).getWorkoutId());
            }
        }

        @Override
        @NonNull
        public String toString() {
            return workout + ":" + workoutId;
        }
    }

    private static class LoaderState {

        /**
         * The cache gets an eighth of the heap limit in kilobytes; for example, a 256 MB limit
         * gives 262144 KB and a 32768 KB cache.
         */
        final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSizeKb = maxCacheKb / 8;

        int width;

        int height;

        @Nullable
        LoaderThread thread;

        boolean stopped;

        @NonNull
        List<Pair<MapPath, String>> laps = new ArrayList<>();

        @NonNull
        SafeList<DecodeRequest> decodeRequests = new SafeList<>();

        @NonNull
        SafeList<Pair<BitmapKey, Bitmap>> decodedBitmaps = new SafeList<>();

        @NonNull
        List<WorkoutKey> workouts = new ArrayList<>();

        @NonNull
        List<CruxRouteId> routes = new ArrayList<>();

        boolean cacheEnabled = false;

        @NonNull
        LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division, so a 500x500 ARGB_8888 bitmap of 1,000,000 bytes counts as
                // 976, and a bitmap under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024; // The cache size will be measured in kilobytes rather
                                                     // than number of items.
            }
        };

        boolean paused;
    }
}
