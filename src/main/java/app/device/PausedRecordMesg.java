/*
 * A RecordMesg built on message number 65280 whose isActive always returns false; its static
 * definition copies every field of the inherited BASE_MESG.
 */
package app.device;

public class PausedRecordMesg extends RecordMesg {

	static protected final EventBase PAUSED_RECORD_MESG;
	static {
		PAUSED_RECORD_MESG = new EventBase("paused_record", 65280);
		PAUSED_RECORD_MESG.fields.addAll(BASE_MESG.fields);
	}
	
	public PausedRecordMesg() {
		super(EventCopier.createMesg(65280));
	}

	public PausedRecordMesg(EventBase message) {
		super(message);
	}

	@Override
	public boolean isActive() {
		return false;
	}

}
