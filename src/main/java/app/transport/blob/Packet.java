/*
 * Contract for one blob fragment: optional id, payload bytes, sequence number and last flag.
 */
package app.transport.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Packet {
@Nullable
Integer getId();
@NonNull byte[] getData();
boolean isLast();
int getSeq();
}
