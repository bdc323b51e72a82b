/*
 * Decodes a FIT file into a StdSessionWorkout off the main thread and hands the result to a
 * subclass. The constructor wraps a StdFitSessionWorkoutDecoder in a TimedAsyncTask, and start()
 * launches it. The decoder's progress goes through publishProgress to onProgressUpdate2. The
 * decoded workout, which may be null, goes to onDecodeComplete.
 */
package app.fit.session;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.util.TimedAsyncTask;
import app.cloud.CloudId;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DecodeSessionTask  {
	@NonNull private static final String TAG = "StdFitSessionWorkoutDecodeTask";

	@NonNull private final TimedAsyncTask<Void, Integer, StdSessionWorkout> decodeTask;

	@SuppressLint("StaticFieldLeak")
	public DecodeSessionTask(@NonNull String name, @NonNull final StdSessionWorkout.WorkoutConfig cfg, @Nullable final CloudId cloudId,
							 @NonNull final File fitFile, @Nullable final File extensionFile) {

		decodeTask = new TimedAsyncTask<Void, Integer, StdSessionWorkout>(name, TAG) {

			@Override
			@Nullable
			protected StdSessionWorkout onBackground(@NonNull Void[] params) {
				// Carries the workout out of the decoder callback; if decode() returns before
				// onWorkoutReady has been called, the task returns null.
				final AtomicReference <StdSessionWorkout> result = new AtomicReference<>(null);
				final StdFitSessionWorkoutDecoder decoder = new StdFitSessionWorkoutDecoder(cfg, cloudId, fitFile, 0, extensionFile, false, true) {
					@WorkerThread
					@Override
					protected void onWorkoutReady(@Nullable StdSessionWorkout decodedWorkout) {
						result.set(decodedWorkout);
					}
					
					@Override
					protected void onProgress(int percent) {
						publishProgress(percent);
					}
				};
				
				decoder.decode();
				return result.get();
			}

			@Override
			protected void onProgressUpdate(@NonNull Integer... values) {
				// Only the first value is used, because onProgress publishes one percentage per
				// call.
				final int percent = values[0];
				DecodeSessionTask.this.onProgressUpdate2(percent);
			}

			@Override
			protected void onComplete(@Nullable StdSessionWorkout result, boolean cancelled) {
				// The result is passed on whether or not the task was cancelled.
				DecodeSessionTask.this.onDecodeComplete(result);
			}
		};
	}
	
	public void start() {
		decodeTask.start();
	}

	protected void onProgressUpdate2(int progress) {
	}

	protected abstract void onDecodeComplete(@Nullable StdSessionWorkout decodedWorkout);
}
