/*
 * Builds and reads segment leaderboard entries by field name: setters store values with put, and
 * getters read them back through typed lookups. The static block describes the message's fields
 * and units once. That description is complete before either constructor runs, because creating an
 * instance first initializes the class.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitWahooSegmentLeaderboardEntryMesg;

/**
 * A segment leaderboard entry (65282), one of the fork's own messages: the time to beat on a
 * segment and whose time it is.
 */
public class SegmentEntryMesg extends EventBase implements ICruxFitWahooSegmentLeaderboardEntryMesg {

    protected static final EventBase SEGMENT_ENTRY_MESG = new EventBase("segment_leaderboard_entry", 65282);

    static {
        SEGMENT_ENTRY_MESG.addField(new Workout("name", 0, 7, 1.0, 0.0, "", false, FieldType.BaseType.STRING));
        SEGMENT_ENTRY_MESG.addField(new Workout("type", 1, 0, 1.0, 0.0, "", false, FieldType.BaseType.ENUM));
        SEGMENT_ENTRY_MESG.addField(new Workout("group_primary_key", 2, 134, 1.0, 0.0, "", false, FieldType.BaseType.UINT32));
        SEGMENT_ENTRY_MESG.addField(new Workout("activity_id", 3, 134, 1.0, 0.0, "", false, FieldType.BaseType.UINT32));
        // segment_time is the only field here with a scale other than 1.0, namely 1000.0, and the
        // only one with units.
        SEGMENT_ENTRY_MESG.addField(new Workout("segment_time", 4, 134, 1000.0, 0.0, "s", false, FieldType.BaseType.UINT32));
        SEGMENT_ENTRY_MESG.addField(new Workout("activity_id_string", 5, 7, 1.0, 0.0, "", false, FieldType.BaseType.STRING));
        SEGMENT_ENTRY_MESG.addField(new Workout("segment_uuid", 6, 7, 1.0, 0.0, "", false, FieldType.BaseType.STRING));
        // message_index uses field number 254, outside the 0 to 6 range of the other fields.
        SEGMENT_ENTRY_MESG.addField(new Workout("message_index", 254, 132, 1.0, 0.0, "", false, FieldType.BaseType.MESSAGE_INDEX));
    }

    public SegmentEntryMesg() {
        super(EventCopier.createMesg(65282));
    }

    public SegmentEntryMesg(EventBase mesg) {
        super(mesg);
    }

    /**
     * The setters write under other names than their getters read: setSegmentId feeds
     * getSegmentUuid, setElapsedTime feeds getSegmentTime, and setTarget feeds
     * getSegmentLeaderboardType.
     */
    public void setSegmentId(String uuid) {
        put("segment_uuid", uuid);
    }

    public void setElapsedTime(float seconds) {
        put("segment_time", seconds);
    }

    public void setTarget(int leaderboardType) {
        put("type", leaderboardType);
    }

    @Override
    public Long getActivityId() {
        return longOf("activity_id");
    }

    @Override
    public String getActivityIdString() {
        return stringOf("activity_id_string");
    }

    @Override
    public Long getGroupPrimaryKey() {
        return longOf("group_primary_key");
    }

    @Override
    public Integer getMessageIndex() {
        return intOf("message_index");
    }

    @Override
    public String getName() {
        return stringOf("name");
    }

    @Override
    public int getSegmentLeaderboardType() {
        // When no type is stored, the method returns 255 instead of null, so callers always get an
        // int.
        Short type = shortOf("type");
        return (type != null) ? type : 255;
    }

    @Override
    public Float getSegmentTime() {
        return floatOf("segment_time");
    }

    @Override
    public String getSegmentUuid() {
        return stringOf("segment_uuid");
    }
}
