/*
 * Response decoded by StdBlobReceiver.decodeRsp: request id, sequence number, status code and any
 * trailing custom bytes.
 */
package app.transport.blob;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class StdBlobRsp {
private final int reqId;
private final int seq;
private final int status;
@NonNull private final byte[] custom;

/**
 * The constructor is package-private, so only code in this package creates instances.
 */
StdBlobRsp(int reqId, int seq, int status, @NonNull byte[] custom) {
	this.reqId = reqId;
	this.seq = seq;
	this.status = status;
	this.custom = custom;
}
public int getStatus() {
	return status;
}
@NonNull public byte[] getCustom() {
	return custom;
}
public int getReqId() {
	return reqId;
}
@NonNull @Override
public String toString() {
	return "StdBlobRsp [reqId=" + reqId + " seq=" + seq + " " + StdBlobStatus.describe(status) + " custom=" + Arrays.toString(custom) + "]";
}
}
