/*
 * Contract for a reassembled payload: its bytes plus an optional numeric id.
 */
package app.transport.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Blob {
@Nullable
Integer getId();

@NonNull byte[] getData();
}
