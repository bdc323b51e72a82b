/*
 * One-byte status codes for blob responses, with helpers to test and name them. StatusCode is a
 * source-retained annotation placed on int code parameters.
 */
package app.transport.blob;

import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class StdBlobStatus {
public static final int SUCCESS         = 0;
public static final int PACKET_RCVD     = 1;
public static final int OUT_OF_SEQUENCE = 2;
public static final int DECODING_ERROR  = 3;

@Retention(RetentionPolicy.SOURCE)
public @interface StatusCode {
}
/**
 * Returns true for every code except PACKET_RCVD.
 */
public static boolean isNotDuplicate(int status) {
	return status != PACKET_RCVD;
}
public static boolean isSuccess(int status) {
	return status == SUCCESS;
}
@NonNull
public static String describe(int status) {
	switch (status) {
		case PACKET_RCVD:
			return "PACKET_RCVD";
		case DECODING_ERROR:
			return "DECODING_ERROR";
		case SUCCESS:
			return "SUCCESS";
		case OUT_OF_SEQUENCE:
			return "OUT_OF_SEQUENCE";
		// Unknown codes are reported through Log2.reportAssertion and named "ERROR_" plus the
		// number, so 7 becomes "ERROR_7".
		default:
			Log2.reportAssertion(status);
			return "ERROR_" + status;
	}
}
}
