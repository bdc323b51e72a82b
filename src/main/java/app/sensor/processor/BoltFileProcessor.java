/*
 * Wraps a BoltFileTransferManager so the processor host can reach it. File transfers are queued
 * and folder transfers registered under a string key, and transfer listeners are added to and
 * removed from the manager itself. The processor produces no standard data items.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FolderTransfer;
import app.fit.session.DataResults;
import app.log.Log2;

import com.ralrevio.crux.track.CruxDefn;

public class BoltFileProcessor extends BaseProcessor {

	@NonNull
	private final BoltFileTransferManager fileTransfer;

	@NonNull
	private final String tag;

	public BoltFileProcessor(@NonNull ProcessorHost host, @NonNull BoltFileTransferManager fileTransfer) {
		super(host);
		this.fileTransfer = fileTransfer;
		// Built after super(host) so getSensorId is usable. The sensor id in the tag tells apart
		// the log lines and names of separate instances.
		this.tag = "StdBoltFileProcessor-" + getSensorId();
	}

	public void addListener(@NonNull BoltFileTransferManager.TransferListener listener) {
		fileTransfer.addListener(listener);
	}

	@NonNull
	public BoltFileTransferManager getFileTransfer() {
		return fileTransfer;
	}

	@NonNull
	@Override
	protected String getName2() {
		return tag;
	}

	@Override
	@Nullable
	public DataResults create(@NonNull CruxDefn defn) {
		return null; // We have no regular Std data items
	}

	public void startFileTransfer(@NonNull String key, @NonNull FileTransfer transfer) {
		Log2.info(tag, "registerFileTransfer", transfer);
		fileTransfer.queueTransfer(key, transfer);
	}

	/**
	 * Returns the manager's result for queueing the folder transfer under this key.
	 */
	public boolean registerFolderTransfer(@NonNull String key, @NonNull FolderTransfer transfer) {
		return fileTransfer.registerFolderTransfer(key, transfer);
	}

	public void removeListener(@NonNull BoltFileTransferManager.TransferListener listener) {
		fileTransfer.removeListener(listener);
	}

}
