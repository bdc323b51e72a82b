/*
 * Splits the FIT file at srcPath into output under dstFolder. The constructor registers a
 * CruxFitSessionSplitting in CruxPeers and keeps the handle it returns. splitFile runs the split
 * on the calling thread. splitFileAsync runs one split at a time on a TimedAsyncTask and reports
 * the outcome to a callback. onDestroyCppObj frees the registered peer.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.TimedAsyncTask;
import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public class CruxFitSessionSplitter extends CruxObject {
	@NonNull
	private static final String TAG = "CruxFitSessionSplitter";

	public interface CruxFitSessionSplitterCallback {
		void onComplete(boolean success);
	}

	@Nullable
	private TimedAsyncTask<Void, Void, Boolean> mTask;

	public CruxFitSessionSplitter(@NonNull String srcPath, @NonNull String dstFolder) {
		initCppObj(create_cpp_obj(srcPath, dstFolder));
	}

	@Override
	protected void onDestroyCppObj(long cppObj) {
		destroy_cpp_obj(cppObj);
	}

	@NonNull
	@Override
	protected String TAG() {
		return TAG;
	}

	/** Runs the split on the calling thread. */
	public boolean splitFile() {
		return parse_all(mCppObj);
	}

	@SuppressLint("StaticFieldLeak")
	public void splitFileAsync(@NonNull final CruxFitSessionSplitterCallback callback) {

		// A second async call while one is running is logged and dropped, and its callback is
		// never invoked.
		if (mTask != null) {
			Log2.error(TAG, "splitFileAsync busy");
			return;
		}

		mTask = new TimedAsyncTask<Void, Void, Boolean>(TAG, "splitFileAsync") {
			@NonNull
			@Override
			protected Boolean onBackground(@NonNull Void[] params) {
				return splitFile();
			}
			@Override
			protected void onComplete(@Nullable Boolean result, boolean wasCancelled) {

				// A missing result is reported to the callback as failure.
				if (result == null) {
					result = false;
				}

				// Cleared before the callback runs, so the callback itself may start another
				// split.
				mTask = null;
				callback.onComplete(result);
			}
		}.start();
	}

	private long create_cpp_obj(String srcPath, String dstFolder) {
	    return CruxPeers.put(new CruxFitSessionSplitting(srcPath, dstFolder));
	}
	private void destroy_cpp_obj(long cppObj) {
	    CruxPeers.free(cppObj);
	}
	private boolean parse_all(long cppObj) {
	    CruxFitSessionSplitting splitting = CruxPeers.get(cppObj, CruxFitSessionSplitting.class);
	    // A handle with no registered splitting yields false instead of throwing.
	    return (splitting != null) && splitting.split();
	}
}
