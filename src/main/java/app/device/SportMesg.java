/*
 * Wraps a message with number 12 that holds sport, sub sport and name fields, giving typed getters
 * and setters over the EventBase field storage. For the ICruxFitSportMesg interface it reports
 * numeric codes, and an unset sport or sub sport falls back to the INVALID code.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitSportMesg;

/**
 * The sport message holds the sport, sub sport and name fields.
 */
public class SportMesg extends EventBase implements ICruxFitSportMesg {

	public static final int SPORT_FIELD_NUM = 0;
	
	public static final int SUB_SPORT_FIELD_NUM = 1;

	/**
	 * No field number 2 is defined in SPORT_MESG; the name definition below also uses 3.
	 */
	public static final int NAME_FIELD_NUM = 3;


	////////////////////////////////////////////////////////////////////////////

	static protected final EventBase SPORT_MESG = new EventBase("sport", 12);
	static {
		// The field numbers 0, 1 and 3 passed here match SPORT_FIELD_NUM, SUB_SPORT_FIELD_NUM and
		// NAME_FIELD_NUM.
		SPORT_MESG.addField(new Workout("sport", 0, 0, 
				1.0, 0.0, "", false, FieldType.BaseType.SPORT));
		
		SPORT_MESG.addField(new Workout("sub_sport", 1, 0, 
				1.0, 0.0, "", false, FieldType.BaseType.SUB_SPORT));

		SPORT_MESG.addField(new Workout("name", 3, 7, 
				1.0, 0.0, "", false, FieldType.BaseType.STRING));
	}
	

	public SportMesg() {
		// Passes 12, the same message number given to SPORT_MESG.
		super(EventCopier.createMesg(12));
	}
	
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return will return null if sport hasn't been set
	 */
	public Sport getSport() {
		// A null field value means the sport is unset; it is returned as null rather than mapped
		// to a Sport constant.
		Short code = getFieldShortValue(SPORT_FIELD_NUM, 0, 65535);
		if (code == null) {
			return null;
		}
		return Sport.fromValue(code);
	}

	/**
	 * @return will return null if sub sport hasn't been set
	 */
	public SubSport getSubSport() {
		Short code = getFieldShortValue(SUB_SPORT_FIELD_NUM, 0, 65535);
		if (code == null) {
			return null;
		}
		return SubSport.fromValue(code);
	}
	
	public void setName(String name) {
		setFieldValue(NAME_FIELD_NUM, 0, name, 65535);
	}
	
	public void setSport(Sport sport) {
		setFieldValue(SPORT_FIELD_NUM, 0, sport.value, 65535);
	}
	
	public void setSubSport(SubSport sub_sport) {
		setFieldValue(SUB_SPORT_FIELD_NUM, 0, sub_sport.value, 65535);
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// ICruxFitSportMesg

	@Override
	public String getName() {
		return getFieldStringValue(NAME_FIELD_NUM, 0, 65535);
	}

	@Override
	public int getSportCode() {
		Sport sport = getSport();
		// An unset sport reports the code of Sport.INVALID instead of null, because the interface
		// returns a primitive int.
		return (sport == null ? Sport.INVALID : sport).getValue();
	}

	@Override
	public int getSubSportCode() {
		SubSport subSport = getSubSport();
		// Uses the same fallback as getSportCode, with SubSport.INVALID.
		return (subSport == null ? SubSport.INVALID : subSport).getValue();
	}

	//////////////////////////////////////////////////////////////////////////////////

	public SportMesg(EventBase eventBase) {
		super(eventBase);
	}
}
