/*
 * Minimal Blob that stores an optional id and the byte array it is given without copying.
 * BlobUtils returns it after joining fragment payloads.
 */
package app.transport.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SimpleBlob implements Blob {
@Nullable private final Integer id;
@NonNull private final byte[] data;

public SimpleBlob(@Nullable Integer id, @NonNull byte[] data) {
	this.id = id;
	this.data = data;
}
@Override @Nullable public Integer getId() {
	return this.id;
}
@Override @NonNull public byte[] getData() {
	return this.data;
}
}
