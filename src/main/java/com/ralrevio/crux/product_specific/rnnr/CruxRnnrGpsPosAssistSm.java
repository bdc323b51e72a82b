/*
 * Wraps a GPS position-assistance state machine, held as a CruxRnnrMachines.GpsPosAssist peer
 * behind a long handle. Setters such as setNetworkAvailable and setSensorConnected turn device and
 * network changes into events, encoding booleans as 1 or 0, and every event carries the current
 * uptime. Requests come back through putCruxResponseString, putCruxResponseVoid and
 * putCruxResponseBoolean, which pick a callback by request id. A subclass does the file fetch and
 * push, and getState reports the machine's state as a name.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CruxRnnrGpsPosAssistSm extends CruxObject {
	@NonNull
	private static final String TAG = "CruxRnnrGpsPosAssistSm";


	/**
	 * Request ids matched in the putCruxResponse methods, so changing a value changes which
	 * callback a request reaches. They are package-private, unlike the private id class in
	 * CruxRnnrFwuSm.
	 */
	static final int FETCH_FILE_REQUEST_ID = 1;
	static final int FETCH_FILE_CANCEL_REQUEST_ID = 2;
	static final int PUSH_FILE_REQUEST_ID = 3;
	static final int PUSH_FILE_CANCEL_REQUEST_ID = 4;
	static final int UP_TO_DATE_REQUEST_ID = 5;

	private static int getTimeSec() {
		// Returns wall-clock seconds, truncated, so 12,345 ms gives 12. Only the PUSH_OK value
		// uses it, while event timing uses getUpTimeMs.
		return (int) (TimeInstant.currentMillis() / 1000L);
	}

	private static long getUpTimeMs() {
		return TimePeriod.upTimeMs();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// CruxObject
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	@NonNull
	protected String TAG() {
		return TAG;
	}

	@Override
	@NonNull
	public String toString() {
		return "CruxRnnrGpsPosAssistSm []";
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////////////////////

	public CruxRnnrGpsPosAssistSm(int maxVersion) {
		// Registers the peer for maxVersion and hands its key to the CruxObject base through
		// initCppObj.
		initCppObj(create_cpp_obj(getUpTimeMs(), maxVersion));
	}

	private long create_cpp_obj(long upTimeMs, int maxVersion) {
	    return com.ralrevio.crux.CruxPeers.put(new CruxRnnrMachines.GpsPosAssist(maxVersion));
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Methods
	// ///////////////////////////////////////////////////////////////////////////

	public boolean handleEvent(@CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event) {
		// All three event forms read the uptime at call time. The plain and int forms send an
		// empty string, and the string form sends 0, in the slot they do not use.
		return handle_event(mCppObj, getUpTimeMs(), event);
	}

	public boolean handleEventWithInt(@CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event, int intVal) {
		return handle_event_with_int(mCppObj, getUpTimeMs(), event, intVal);
	}

	public boolean handleEventWithString(@CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event, @NonNull String stringVal) {
		return handle_event_with_string(mCppObj, getUpTimeMs(), event, stringVal);
	}

	public void handleEventPushPosAssOk() {
		// Reports a successful push with the current wall-clock second as the int value, so the
		// event tells the machine when the push happened.
		handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.PUSH_OK, getTimeSec());
	}


	@NonNull
	public String getState() {
		// Reads the peer's state field and converts it with getStateStr, so a value outside 0 to 3
		// gives an empty string instead of an error.
		int stateInt = get_state(mCppObj);
		return CruxRnnrGpsPosAssistSmState.getStateStr(stateInt);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Native Methods
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDestroyCppObj(long ptr) {
		destroy_cpp_obj(ptr);
	}

	private void destroy_cpp_obj(long ptr) {
	    // Frees the CruxPeers entry that create_cpp_obj registered.
	    com.ralrevio.crux.CruxPeers.free(ptr);
	}

	private int get_state(long ptr) {
	    return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.GpsPosAssist.class).state;
	}

	private boolean handle_event(long ptr, long upTimeMs, @CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event) {
	    return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.GpsPosAssist.class).handle(this, upTimeMs, event, 0, "");
	}

	private boolean handle_event_with_int(long ptr, long upTimeMs, @CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event, int intVal) {
	    return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.GpsPosAssist.class).handle(this, upTimeMs, event, intVal, "");
	}

	private boolean handle_event_with_string(long ptr, long upTimeMs, @CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event, @NonNull String stringVal) {
	    return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.GpsPosAssist.class).handle(this, upTimeMs, event, 0, stringVal);
	}


	// ///////////////////////////////////////////////////////////////////////////
	// Abstract Callbacks
	// ///////////////////////////////////////////////////////////////////////////

	protected abstract boolean isNetworkAvailable();

	protected abstract boolean onPushFile(@NonNull String localPath);

	protected abstract boolean onFetch(@NonNull String cloudPath);

	protected abstract boolean onFetchCancel();

	protected abstract boolean onPushFileCancel();

	protected abstract boolean onComplete(@NonNull Boolean complete);

	// ///////////////////////////////////////////////////////////////////////////
	// CruxResponses
	// ///////////////////////////////////////////////////////////////////////////

	@Override // CruxObject
	public int putCruxResponseString(int requestId, @Nullable String reqStr, @NonNull String reqStr2) {
		// Both string requests carry a path in reqStr2, which is passed as onFetch's cloudPath or
		// onPushFile's localPath. Any other id, UP_TO_DATE included, is logged and returns 0.
		switch (requestId) {
			case FETCH_FILE_REQUEST_ID:
				return onFetch(reqStr2) ? 1 : 0;
			case PUSH_FILE_REQUEST_ID:
				return onPushFile(reqStr2) ? 1 : 0;

			default:
				Log2.errorWithInt(TAG, "putCruxResponseString unhandled requestId", requestId);
				return 0;
		}
	}

	@Override // CruxObject
	public int putCruxResponseVoid(int requestId, @Nullable String reqStr) {
		// Cancel requests carry no data, so each maps straight to its callback, and the boolean
		// becomes 1 or 0.
		switch (requestId) {
			case FETCH_FILE_CANCEL_REQUEST_ID:
				return onFetchCancel() ? 1 : 0;
			case PUSH_FILE_CANCEL_REQUEST_ID:
				return onPushFileCancel() ? 1 : 0;
			default:
				Log2.errorWithInt(TAG, "putCruxResponseVoid unhandled requestId", requestId);
				return 0;
		}
	}

	@Override
	public int putCruxResponseBoolean(int requestId, @Nullable String reqStr, boolean reqBool) {
		switch (requestId) {
			case UP_TO_DATE_REQUEST_ID:
				// reqBool is autoboxed to the Boolean that onComplete declares. For example, true
				// gives onComplete(true), and the call returns 1 if the subclass returns true.
				return onComplete(reqBool) ? 1 : 0;
			default:
				Log2.errorWithInt(TAG, "putCruxResponseBoolean unhandled requestId", requestId);
				return 0;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Misc
	// ///////////////////////////////////////////////////////////////////////////

	public void setNetworkAvailable(boolean available)
	{
		Log2.verbose(TAG, "setNetworkAvailable", available);
		// The int value carries the boolean: true sends NETWORK_AVAILABILITY_CHANGED with 1 and
		// false sends it with 0. setSensorConnected and setGpsPositioningAssistanceRequested use
		// the same encoding.
		handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.NETWORK_AVAILABILITY_CHANGED,  available ? 1 : 0);
	}

	public void setSensorConnected(boolean connected)
	{
		Log2.verbose(TAG, "setSensorConnected", connected);
		handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.ON_CONNECTION_STATE_CHANGED, connected ? 1 : 0);
	}

	public void onPoll()
	{
		// No value is attached, so the event carries only the current uptime.
		handleEvent(CruxRnnrGpsPosAssistSmEvent.ON_POLL);
	}

	public void setHwVersion(int hwVersion)
	{
		Log2.verbose(TAG, "setHwVersion", hwVersion);
		// The hardware version is passed through unchanged as the event's int value.
		handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.ON_HW_VERSION_CHANGED, hwVersion);
	}

	public void setGpsPositioningAssistanceRequested(boolean required)
	{
		Log2.verbose(TAG, "setGpsPositioningAssistanceRequested", required);
		handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.ON_GPS_POS_ASSIST_DATA_REQ_CHANGED, required ? 1 : 0);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// CruxRnnrGpsPosAssistSmEvent
	// ///////////////////////////////////////////////////////////////////////////

	public static class CruxRnnrGpsPosAssistSmEvent {
		/**
		 * Event codes for this machine, contiguous from 0 to 11. They are separate from
		 * CruxRnnrFwuSm's event codes even where names repeat, such as ON_POLL, which is 1 here
		 * and 12 there.
		 */
		@Retention(RetentionPolicy.SOURCE)
		@IntDef({ON_ENTRY, ON_POLL, NETWORK_AVAILABILITY_CHANGED, ON_CONNECTION_STATE_CHANGED, FETCH_FILE_OK, FETCH_FILE_FAIL, PUSH_OK, PUSH_FAIL, START_NOW, ON_FILE_TRANSFER_PROGRESS, ON_GPS_POS_ASSIST_DATA_REQ_CHANGED, ON_HW_VERSION_CHANGED })
		public @interface CruxRnnrGpsPosAssistSmEventEnum {
		}

		public static final int ON_ENTRY = 0;
		public static final int ON_POLL = 1;
		public static final int NETWORK_AVAILABILITY_CHANGED = 2;
		public static final int ON_CONNECTION_STATE_CHANGED = 3;
		public static final int FETCH_FILE_OK = 4;
		public static final int FETCH_FILE_FAIL = 5;
		public static final int PUSH_OK = 6;
		public static final int PUSH_FAIL = 7;
		public static final int START_NOW = 8;
		public static final int ON_FILE_TRANSFER_PROGRESS = 9;
		public static final int ON_GPS_POS_ASSIST_DATA_REQ_CHANGED = 10;
		public static final int ON_HW_VERSION_CHANGED = 11;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// CruxRnnrGpsPosAssistSmState
	// ///////////////////////////////////////////////////////////////////////////

	public static class CruxRnnrGpsPosAssistSmState {

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({ READY, FETCH_FILE, PUSH_FILE, RECOVERY })
		public @interface CruxRnnrGpsPosAssistSmStateEnum {
		}

		/**
		 * State codes read from the peer's state field, and getStateStr must list each one or its
		 * name shows as an empty string.
		 */
		public static final int READY = 0;
		public static final int FETCH_FILE = 1;
		public static final int PUSH_FILE = 2;
		public static final int RECOVERY = 3;

		/**
		 * The parameter does not use the state annotation, so any int is accepted. For example, 2
		 * returns "PUSH_FILE" and 7 returns "".
		 */
		public static String getStateStr(int state){
			switch (state) {
				case READY: return "READY";
				case FETCH_FILE: return "FETCH_FILE";
				case PUSH_FILE: return "PUSH_FILE";
				case RECOVERY: return "RECOVERY";
				default: return "";
			}
		}
	}
}
