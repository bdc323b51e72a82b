/*
 * Fans decoded FIT messages out to typed listeners. Every add method appends to one shared list,
 * so listeners of all kinds sit together in registration order. When onStatus is called, the
 * message is passed through EventCopier.copy once. That single copy is tested against each
 * listener for each message kind, and every callback whose listener interface and message class
 * both match is invoked. onData has an empty body, so only whole messages given to onStatus are
 * broadcast.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitWahooCustomNumMesg;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each decoded message, in the class that reads it, to the listeners for that message.
 */
public class FitMesgBroadcaster implements FitMesgListener, DataListener {

    /**
     * Listeners of all kinds are held as plain Objects; the interfaces an object implements decide
     * which callbacks it gets, not the add method that stored it. Registering the same object
     * twice makes it receive each matching message twice.
     */
    private final List<Object> listeners = new ArrayList<>();

    public FitMesgBroadcaster(FitDecodeState decoder) {
    }

    @Override
    public void onStatus(EventBase mesg) {
        // Each listener gets this copy rather than the caller's object. All listeners of one
        // message share the same copy, so a change one listener makes to it is visible to
        // listeners visited after it.
        EventBase m = EventCopier.copy(mesg);
        // Listeners are visited in registration order. The list is an ArrayList walked by its
        // iterator, so registering a listener from inside one of these callbacks throws
        // ConcurrentModificationException.
        for (Object l : listeners) {
            // The tests are separate ifs, not an else-if chain. A listener that implements several
            // interfaces, or a message that is an instance of several tested types, gets one
            // callback per matching pair, in the order written here.
            if (l instanceof FileIdListener && m instanceof FileIdMesg) ((FileIdListener) l).onFileId((FileIdMesg) m);
            if (l instanceof WahooIdListener && m instanceof WahooIdMesg) ((WahooIdListener) l).onWahooId((WahooIdMesg) m);
            if (l instanceof FieldDescriptionMesgListener && m instanceof FieldDescriptionMesg) ((FieldDescriptionMesgListener) l).onFieldDescription((FieldDescriptionMesg) m);
            if (l instanceof DeviceInfoListener && m instanceof DeviceInfoMesg) ((DeviceInfoListener) l).onDeviceInfo((DeviceInfoMesg) m);
            if (l instanceof SplitSummaryListener && m instanceof SplitSummary) ((SplitSummaryListener) l).onSplitSummary((SplitSummary) m);
            if (l instanceof ActivityListener && m instanceof ActivityMesgBase) ((ActivityListener) l).onActivity((ActivityMesgBase) m);
            if (l instanceof SegmentLapListener && m instanceof SegmentLapMesg) ((SegmentLapListener) l).onSegmentLap((SegmentLapMesg) m);
            if (l instanceof WahooSegmentEntryListener && m instanceof SegmentEntryMesg) ((WahooSegmentEntryListener) l).onSegmentLeaderboardEntry((SegmentEntryMesg) m);
            if (l instanceof WahooRecordListener && m instanceof TorqueRecordMesg) ((WahooRecordListener) l).onWahooRecord((TorqueRecordMesg) m);
            // Matched against the library interface ICruxFitWahooCustomNumMesg, so any message
            // class implementing it is delivered here.
            if (l instanceof WahooCustomNumListener && m instanceof ICruxFitWahooCustomNumMesg) ((WahooCustomNumListener) l).onWahooCustomNum((ICruxFitWahooCustomNumMesg) m);
            if (l instanceof SessionListener && m instanceof SessionMesg) ((SessionListener) l).onSession((SessionMesg) m);
            if (l instanceof LapListener && m instanceof LapMesg) ((LapListener) l).onLap((LapMesg) m);
            if (l instanceof LengthListener && m instanceof LengthMesg) ((LengthListener) l).onLength((LengthMesg) m);
            if (l instanceof HrZoneListener && m instanceof HrZoneMesg) ((HrZoneListener) l).onHrZone((HrZoneMesg) m);
            if (l instanceof PowerZoneListener && m instanceof PowerZoneMesg) ((PowerZoneListener) l).onPowerZone((PowerZoneMesg) m);
            if (l instanceof SpeedZoneListener && m instanceof SpeedZoneMesg) ((SpeedZoneListener) l).onSpeedZone((SpeedZoneMesg) m);
            if (l instanceof SportListener && m instanceof SportMesg) ((SportListener) l).onSport((SportMesg) m);
            if (l instanceof WorkoutListener && m instanceof WorkoutMesg) ((WorkoutListener) l).onWorkout((WorkoutMesg) m);
            // EventMesgAccessor is tested as a type, so any message class implementing it reaches
            // onEvent, in addition to any other callback its class matches.
            if (l instanceof EventListener && m instanceof EventMesgAccessor) ((EventListener) l).onEvent((EventMesgAccessor) m);
            // Record listeners are picked when the copy's message number is 20, not by its class,
            // and the copy is then cast to RecordMesg.
            if (l instanceof RecordListener && m.num == 20) ((RecordListener) l).onRecord((RecordMesg) m);
            if (l instanceof PausedRecordListener && m instanceof PausedRecordMesg) ((PausedRecordListener) l).onPausedRecord((PausedRecordMesg) m);
            if (l instanceof CourseListener && m instanceof CourseMesg) ((CourseListener) l).onCourse((CourseMesg) m);
            if (l instanceof CoursePointListener && m instanceof CoursePointMesg) ((CoursePointListener) l).onCoursePoint((CoursePointMesg) m);
            // Every DeveloperDataMesg goes to onRunCalibrationData; nothing in its content is
            // checked here.
            if (l instanceof RunCalibrationDataListener && m instanceof DeveloperDataMesg) ((RunCalibrationDataListener) l).onRunCalibrationData((DeveloperDataMesg) m);
            if (l instanceof MesgAuxListener && m instanceof MesgAux) ((MesgAuxListener) l).onMesgAux((MesgAux) m);
            if (l instanceof ClmMessageListener && m instanceof ClmMessage) ((ClmMessageListener) l).onClmMessage((ClmMessage) m);
        }
    }

    /**
     * Definitions need no handling here: the listeners receive whole messages.
     */
    @Override
    public void onData(DataMessage definition) {
    }

    /**
     * Each add method only narrows the argument's static type. All of them store into the same
     * list, so call order follows registration order across every kind.
     */
    public void addFileIdListener(FileIdListener l) { listeners.add(l); }
    public void addWahooIdListener(WahooIdListener l) { listeners.add(l); }
    public void addFieldDescriptionMesgListener(FieldDescriptionMesgListener l) { listeners.add(l); }
    public void addDeviceInfoListener(DeviceInfoListener l) { listeners.add(l); }
    public void addSplitSummaryListener(SplitSummaryListener l) { listeners.add(l); }
    public void addActivityListener(ActivityListener l) { listeners.add(l); }
    public void addSegmentLapListener(SegmentLapListener l) { listeners.add(l); }
    public void addWahooSegmentEntryListener(WahooSegmentEntryListener l) { listeners.add(l); }
    public void addWahooRecordListener(WahooRecordListener l) { listeners.add(l); }
    public void addWahooCustomNumListener(WahooCustomNumListener l) { listeners.add(l); }
    public void addSessionListener(SessionListener l) { listeners.add(l); }
    public void addLapListener(LapListener l) { listeners.add(l); }
    public void addLengthListener(LengthListener l) { listeners.add(l); }
    public void addHrZoneListener(HrZoneListener l) { listeners.add(l); }
    public void addPowerZoneListener(PowerZoneListener l) { listeners.add(l); }
    public void addSpeedZoneListener(SpeedZoneListener l) { listeners.add(l); }
    public void addSportListener(SportListener l) { listeners.add(l); }
    public void addWorkoutListener(WorkoutListener l) { listeners.add(l); }
    public void addEventListener(EventListener l) { listeners.add(l); }
    public void addRecordListener(RecordListener l) { listeners.add(l); }
    public void addPausedRecordListener(PausedRecordListener l) { listeners.add(l); }
    public void addCourseListener(CourseListener l) { listeners.add(l); }
    public void addCoursePointListener(CoursePointListener l) { listeners.add(l); }
    public void addRunCalibrationDataListener(RunCalibrationDataListener l) { listeners.add(l); }
    public void addMesgAuxListener(MesgAuxListener l) { listeners.add(l); }
    public void addClmMessageListener(ClmMessageListener l) { listeners.add(l); }
}
