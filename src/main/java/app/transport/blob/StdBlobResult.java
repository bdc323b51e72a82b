/*
 * Outcome a receiver reports for one blob: a StdBlobStatus code plus optional custom bytes, which
 * are appended to the response. The shared constants cover three codes that carry no custom data.
 */
package app.transport.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public class StdBlobResult {
public static final @NonNull	StdBlobResult SUCCESS = new StdBlobResult(StdBlobStatus.SUCCESS);
public static final @NonNull	StdBlobResult DECODING_ERROR = new StdBlobResult(StdBlobStatus.DECODING_ERROR);
public static final @NonNull	StdBlobResult OUT_OF_SEQUENCE = new StdBlobResult(StdBlobStatus.OUT_OF_SEQUENCE);

private final int code;
@Nullable private final byte[] custom;

public StdBlobResult(@StdBlobStatus.StatusCode int code) {
	this.code = code;
	this.custom = null;
}
/**
 * StdBlobReceiver writes the custom bytes after the status byte of its response.
 */
public StdBlobResult(@StdBlobStatus.StatusCode int code, @NonNull byte[] custom) {
	this.code = code;
	this.custom = custom;
}
@Nullable public byte[] getCustom() {
	return this.custom;
}
@StdBlobStatus.StatusCode public int getCode() {
	return code;
}
public boolean isSuccess() {
	return StdBlobStatus.isSuccess(this.code);
}
@NonNull @Override public String toString() {
	// Arrays.toString shows "null" when there are no custom bytes.
	return "StdBlobResult [" + StdBlobStatus.describe(code) + " custom=" + Arrays.toString(custom) + "]";
}
}
