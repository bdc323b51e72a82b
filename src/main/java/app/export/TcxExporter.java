/*
 * Writes a workout as a TCX (Training Center XML) document, either on a background task through
 * exportAsync or directly through exportSync on a worker thread. exportSync writes the root
 * element, the Activity with its sport and start-time Id, and an optional Creator block. It then
 * hands the open writer to writeTrack, which streams one Trackpoint per active sample grouped into
 * Laps, or to writeLap, which writes a single summary Lap when there are no samples. The Creator
 * block uses device details that setDeviceInfo stores in static fields, so that call must come
 * before an export for them to appear. Progress flows from writeTrack's sample callback to the
 * listener as whole percentages.
 */
package app.export;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.fit.session.DataSnapshot;
import app.fit.session.StdPeriod;
import app.fit.session.Workout;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.share.ShareSite;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TcxExporter {
    
    @NonNull private static final String TAG = "ExporterTcx";
    @NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);
    
    /**
     * Device details written into the Creator element. All three are null until setDeviceInfo sets
     * them, and the block is used only when all three are non-null. Being static, they apply to
     * every later export.
     */
    private static String deviceName = null;
    
    private static String unitId = null;
    
    private static String productId = null;
    
    /**
     * Runs exportSync on a TimedAsyncTask. The background listener turns each progress callback
     * into publishProgress, so the caller's listener receives onProgress through onProgressUpdate,
     * and receives onComplete once the task finishes. The boolean from exportSync is not passed
     * on.
     */
    public static void exportAsync(@NonNull final Workout workout,
                                   @NonNull final File file,
                                   int timeFormat,
                                   @Nullable final ShareSite shareSite,
                                   @Nullable final Exporter.ExportListener listener) {
        
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {
            @Nullable @Override
            protected Void onBackground(@NonNull Void[] voids) {
                exportSync(workout, file, timeFormat, shareSite, new Exporter.ExportListener() {
                    @Override public void onProgress(int percent, int samplesDone, int samplesNum) {
                        publishProgress(percent, samplesDone, samplesNum);
                    }
                    
                    // Completion is reported by the task's own onComplete below, after the
                    // background work returns, so nothing is done here.
                    @Override public void onComplete() {
                        // Do nothing
                    }
                });
                
                return null;
            }
            
            @Override protected void onProgressUpdate(@NonNull Integer... values) {
                if (listener != null) {
                    // values holds percent, samples done and sample count, in the order they were
                    // passed to publishProgress.
                    listener.onProgress(values[0], values[1], values[2]);
                }
            }
            
            @Override protected void onComplete(@Nullable Void voids, boolean success) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }.start();
    }
    
    /**
     * Returns true once the whole document is written and the writer is closed. Returns false
     * after logging any IOException from opening or writing the file. The file is overwritten,
     * because FileWriter is opened without append.
     */
    @WorkerThread
    public static boolean exportSync(@NonNull Workout workout,
                                     @NonNull File file,
                                     int timeFormat,
                                     @Nullable ShareSite shareSite,
                                     @Nullable Exporter.ExportListener listener) {
        ThreadChecker.assertNotOnMainThread();
        
        String tcxActivityType = CruxWorkoutType.getTcxActivityType(workout.getWorkoutType());
        
        LOG.info("exportSync", workout, file, timeFormat);
        
        // An empty workout is still exported; it takes the writeLap path below.
        if (workout.getSampleCount() == 0) {
            LOG.warn("export no samples");
        }
        
        BufferedWriter bw = null;
        
        try {
            bw = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));
            
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.write("<TrainingCenterDatabase ");
            bw.write("xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\" ");
            bw.write("xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\" ");
            bw.write("xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\" ");
            bw.write("xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\" ");
            bw.write("xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\" ");
            bw.write("xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" ");
            bw.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            bw.write(">");
            
            bw.write("<Activities>");
            bw.write("<Activity ");
            bw.write("Sport=\"" + tcxActivityType + "\"");
            bw.write(">");
            
            // The Id is the workout start time in the chosen timeFormat, the same form used for
            // Lap StartTime and Trackpoint Time.
            bw.write("<Id>" + Exporter.TimeFormat.format(workout.getStartTime(), timeFormat) + "</Id>");
            
            // Stored device details take priority. Otherwise a fixed Creator block is written only
            // for workouts with barometric elevation, and its Name depends on whether shareSite
            // reports Strava. In every other case no Creator is written.
            if ((deviceName != null) && (productId != null) && (unitId != null)) {
                bw.write("<Creator xsi:type=\"Device_t\">");
                bw.write("<Name>" + deviceName + "</Name>");
                bw.write("<UnitID>" + unitId + "</UnitID>");
                bw.write("<ProductID>" + productId + "</ProductID>");
                bw.write("<Version>");
                bw.write("<VersionMajor>1</VersionMajor>");
                bw.write("<VersionMinor>0</VersionMinor>");
                bw.write("<BuildMajor>0</BuildMajor>");
                bw.write("<BuildMinor>0</BuildMinor>");
                bw.write("</Version></Creator>");
            } else if (workout.hasDataType(CruxDataType.ELEVATION_BAROM)) {
                bw.write("<Creator xsi:type=\"Device_t\">");

                if ((shareSite != null) && shareSite.isStrava()) {
                    bw.write("<Name>RFLKT+</Name>");
                } else {
                    bw.write("<Name>Edge800</Name>");
                }

                bw.write("<UnitID>0123456789</UnitID>");
                bw.write("<ProductID>1169</ProductID>");
                bw.write("<Version>");
                bw.write("<VersionMajor>1</VersionMajor>");
                bw.write("<VersionMinor>0</VersionMinor>");
                bw.write("<BuildMajor>0</BuildMajor>");
                bw.write("<BuildMinor>0</BuildMinor>");
                bw.write("</Version></Creator>");
            }
            
            // A workout with samples gets per-sample Trackpoints; with none, the whole workout
            // segment becomes one summary Lap.
            if (workout.getSampleCount() > 0) {
                writeTrack(workout, bw, timeFormat, listener);
            } else {
                writeLap(workout, bw, timeFormat);
            }
            
            bw.write("</Activity>");
            bw.write("</Activities>");
            bw.write("</TrainingCenterDatabase>");
            
            // Closed here so that a flush failure is caught as an IOException and returns false.
            // The second close in finally then has no effect, since closing an already closed
            // stream does nothing.
            bw.close();
            return true;
        } catch (FileNotFoundException ex) {
            LOG.error("export FileNotFoundException", ex.getMessage());
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            LOG.error("export IOException", ex.getMessage());
            ex.printStackTrace();
            return false;
        } finally {
            try {
                // Closes the writer on the error paths too; bw is still null if the FileWriter
                // could not be opened.
                if (bw != null) bw.close();
            } catch (IOException ex) {
                LOG.error("export IOException (close bw)", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Picks one elevation source for every Trackpoint, preferring route, then barometric, then
     * GPS; null means no AltitudeMeters element is written.
     */
    @Nullable
    private static CruxDataType getElevationType(@NonNull Workout session) {
        if (session.hasDataType(CruxDataType.ELEVATION_ROUTE)) return CruxDataType.ELEVATION_ROUTE;
        if (session.hasDataType(CruxDataType.ELEVATION_BAROM)) return CruxDataType.ELEVATION_BAROM;
        if (session.hasDataType(CruxDataType.ELEVATION_GPS)) return CruxDataType.ELEVATION_GPS;
        return null;
    }
    
    /**
     * Stores the details used in the Creator block of later exports; they are kept in static
     * fields without any checks.
     */
    public static void setDeviceInfo(@NonNull String deviceName,
                                     @NonNull String productId,
                                     @NonNull String unitId) {
        TcxExporter.deviceName = deviceName;
        TcxExporter.productId = productId;
        TcxExporter.unitId = unitId;
    }
    
    /**
     * Writes one Lap that summarises the workout segment, starting at the workout start time and
     * holding no Track. Missing distance, maximum speed and cadence default to 0, while Calories
     * and heart rate are left out when absent.
     */
    private static void writeLap(@NonNull Workout workout, @NonNull BufferedWriter bw, int timeFormat) throws IOException {
        StdPeriod period = workout.getWorkoutSegment();
        
        bw.write("<Lap " + "StartTime=\"" + Exporter.TimeFormat.format(workout.getStartTime(), timeFormat) + "\"" + ">");
        // Milliseconds become fractional seconds, so 90500 ms is written as 90.5.
        bw.write("<TotalTimeSeconds>" + ((float) period.getDurationTotalMs() / 1000) + "</TotalTimeSeconds>");
        bw.write("<DistanceMeters>" + period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0d) + "</DistanceMeters>");
        bw.write("<MaximumSpeed>" + period.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0d) + "</MaximumSpeed>");
        
        Double caloriesD = period.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM);
        if (caloriesD != null) {
            // intValue truncates toward zero, so 312.8 is written as 312.
            int calories = caloriesD.intValue();
            bw.write("<Calories>" + calories + "</Calories>");
        }
        
        Double avgHrD = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG);
        Double maxHrD = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);
        if ((avgHrD != null) && (maxHrD != null)) {
            // Heart rate values are multiplied by 60 and rounded, so 2.5 becomes 150. The lap
            // heart rate is written only when both the average and the maximum exist.
            int avgHr = (int) Math.round(avgHrD * 60);
            int maxHr = (int) Math.round(maxHrD * 60);
            if (avgHr == 0) {
                // An average that rounds to zero is written as 1
                avgHr = 1;
            }
            bw.write("<AverageHeartRateBpm>");
            bw.write("<Value>" + avgHr + "</Value>");
            bw.write("</AverageHeartRateBpm>");
            bw.write("<MaximumHeartRateBpm>");
            bw.write("<Value>" + maxHr + "</Value>");
            bw.write("</MaximumHeartRateBpm>");
        }
        
        bw.write("<Intensity>Active</Intensity>");
        
        // Average cadence is multiplied by 60 and truncated, so 1.5 gives 90. A zero result,
        // including the default for an absent value, omits the element, and anything above 254 is
        // capped at 254.
        int cadence = (int) (period.getValue(CruxDataType.CADENCE, CruxAvgType.AVG, 0d) * 60);
        if (cadence > 0) {
            if (cadence > 254) cadence = 254;
            bw.write("<Cadence>" + cadence + "</Cadence>");
        }
        
        bw.write("<TriggerMethod>Manual</TriggerMethod>");
        
        bw.write("</Lap>");
    }
    
    /**
     * Streams the workout's samples through workout.hasSport. It writes a Lap header whenever the
     * lap number rises and one Trackpoint for each active sample, then closes the last Track and
     * Lap. The latitude, longitude and elevation types, and which extensions to write, are fixed
     * once before the loop from the data types the workout has. An IOException inside the callback
     * is stored and rethrown after hasSport returns.
     */
    private static void writeTrack(@NonNull final Workout workout,
                                   @NonNull final BufferedWriter bw,
                                   final int timeFormat,
                                   @Nullable final Exporter.ExportListener listener) throws IOException {
        final int sessionCount = workout.getSampleCount();
        
        int sport = workout.getWorkoutType();
        
        final boolean isBike = CruxWorkoutType.isBike(sport);
        final boolean isRun = CruxWorkoutType.isRun(sport);
        
        // Latitude and longitude come from the same source: route data if the workout has route
        // latitude, otherwise GPS.
        boolean hasLtRoute = workout.hasDataType(CruxDataType.LAT_ROUTE);
        final CruxDataType latType = (hasLtRoute) ? CruxDataType.LAT_ROUTE : CruxDataType.LAT_GPS;
        final CruxDataType lonType = (hasLtRoute) ? CruxDataType.LON_ROUTE : CruxDataType.LON_GPS;
        final CruxDataType elevationType = getElevationType(workout);
        
        // Each extension flag combines the sport with the data types present, so run extensions
        // depend on a run sport and bike extensions on a bike sport.
        final boolean writeExtension_runCadence = (isRun && workout.hasDataType(CruxDataType.CADENCE_RUN));
        final boolean writeExtension_runSpeed = (isRun && workout.hasDataType(CruxDataType.SPEED_RUN));
        
        final boolean writeExtension_bikeSpeed = (isBike && workout.hasDataType(CruxDataType.SPEED_BIKE));
        final boolean writeExtension_bikePower = (isBike && workout.hasDataType(CruxDataType.POWER_BIKE));
        
        // The anonymous callback cannot assign local variables, so its mutable state is held in
        // these atomic wrappers.
        final AtomicInteger lastPercent = new AtomicInteger(0);
        
        final AtomicInteger sampleNum = new AtomicInteger(-1); // incremented for each active sample, so the first is 0
        final AtomicInteger prevLap = new AtomicInteger(-1); // lap of the previous active sample
        final AtomicReference<IOException> exReference = new AtomicReference<>(null);
        // True while a Lap and its Track are open and still need their closing tags.
        final AtomicBoolean onTrack = new AtomicBoolean(false);
        
        workout.hasSport(new DataSnapshot.Matcher2() {
            
            @Override public boolean matches(int samplesDone, @NonNull DataSnapshot dataSnapshot) {
                // With 200 samples, for example, samplesDone 3 gives 1 percent. The listener hears
                // only when the percentage differs from the last one, so an initial 0 is not
                // reported.
                int percent = (int) (100d * samplesDone / sessionCount);
                if (lastPercent.getAndSet(percent) != percent) {
                    // Progress changed
                    if (listener != null) {
                        listener.onProgress(percent, samplesDone, sessionCount);
                    }
                }
                
                // Inactive samples are passed over before sampleNum is incremented, so Trackpoint
                // times count active samples only.
                if (!dataSnapshot.isActive()) {
                    // skip samples when workout not active
                    return true;
                }
                
                try {
                    sampleNum.incrementAndGet(); // index of the current active sample, from 0
                    
                    final int lapNum = dataSnapshot.getLapNum();
                    
                    // The lap period supplies the summary totals written in the Lap header.
                    final StdPeriod period = workout.getLapPeriod(lapNum);
                    
                    // Only a higher lap number starts a new lap, and an equal or lower one
                    // continues the current lap. The first lap written opens without closing
                    // anything, and each later lap first closes the open Track and Lap.
                    if (lapNum > prevLap.get()) {
                        // Lap number has incremented - write lap header
                        if (onTrack.get()) {
                            // end previous track & lap
                            bw.write("</Track>");
                            bw.write("</Lap>");
                            onTrack.set(false);
                        }
                        
                        // Lap start is the workout start plus one second for each active sample
                        // before this one; with sampleNum 5 that is the start plus 5000 ms.
                        bw.write("<Lap " +
                                "StartTime=\"" + Exporter.TimeFormat.format(workout.getStartTime().plusMillis(sampleNum.get() * 1000), timeFormat) + "\"" +
                                ">");
                        
                        // Lap totals follow the same rules as writeLap: milliseconds become
                        // seconds, and distance and maximum speed default to 0.
                        float totalSeconds = (float) period.getDurationTotalMs() / 1000;
                        bw.write("<TotalTimeSeconds>" + totalSeconds + "</TotalTimeSeconds>");
                        
                        double distanceMeters = period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0d);
                        bw.write("<DistanceMeters>" + distanceMeters + "</DistanceMeters>");
                        
                        double maxSpeedMetersPerS = period.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0d);
                        bw.write("<MaximumSpeed>" + maxSpeedMetersPerS + "</MaximumSpeed>");
                        
                        Double caloriesD = period.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM);
                        if (caloriesD != null) {
                            int calories = caloriesD.intValue();
                            bw.write("<Calories>" + calories + "</Calories>");
                        }
                        
                        Double avgHrD = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG);
                        Double maxHrD = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);
                        if ((avgHrD != null) && (maxHrD != null)) {
                            int avgHr = (int) Math.round(avgHrD * 60);
                            int maxHr = (int) Math.round(maxHrD * 60);
                            if (avgHr == 0) {
                                // An average that rounds to zero is written as 1
                                avgHr = 1;
                            }
                            bw.write("<AverageHeartRateBpm>");
                            bw.write("<Value>" + avgHr + "</Value>");
                            bw.write("</AverageHeartRateBpm>");
                            bw.write("<MaximumHeartRateBpm>");
                            bw.write("<Value>" + maxHr + "</Value>");
                            bw.write("</MaximumHeartRateBpm>");
                        }
                        
                        bw.write("<Intensity>Active</Intensity>");
                        
                        int cadence = (int) (period.getValue(CruxDataType.CADENCE, CruxAvgType.AVG, 0d) * 60);
                        if (cadence > 0) {
                            if (cadence > 254) cadence = 254;
                            bw.write("<Cadence>" + cadence + "</Cadence>");
                        }
                        
                        bw.write("<TriggerMethod>Manual</TriggerMethod>");
                        
                        // The Track stays open across Trackpoints until a higher lap or the end of
                        // the loop closes it.
                        bw.write("<Track>");
                        onTrack.set(true);
                    }
                    
                    // Recorded even when the lap did not rise, so a lower lap number becomes the
                    // reference for the next comparison.
                    prevLap.set(lapNum);
                    
                    bw.write("<Trackpoint>");
                    
                    // Each active sample is placed one second after the previous one, counted from
                    // the workout start.
                    TimeInstant timeInstant = workout.getStartTime().plusMillis(sampleNum.get() * 1000);
                    bw.write("<Time>" + Exporter.TimeFormat.format(timeInstant, timeFormat) + "</Time>");
                    
                    Double latitudeDegrees = dataSnapshot.getValue(latType);
                    Double longitudeDegrees = dataSnapshot.getValue(lonType);
                    // Position is written only when both coordinates exist for this sample.
                    if (latitudeDegrees != null && longitudeDegrees != null) {
                        bw.write("<Position>");
                        bw.write("<LatitudeDegrees>" + latitudeDegrees + "</LatitudeDegrees>");
                        bw.write("<LongitudeDegrees>" + longitudeDegrees + "</LongitudeDegrees>");
                        bw.write("</Position>");
                    }
                    
                    if (elevationType != null) {
                        Double altitudeMeters = dataSnapshot.getValue(elevationType);
                        if (altitudeMeters != null) {
                            bw.write("<AltitudeMeters>" + altitudeMeters + "</AltitudeMeters>");
                        }
                    }
                    
                    Double distanceMeters_ = dataSnapshot.getValue(CruxDataType.DISTANCE);
                    if (distanceMeters_ != null) {
                        bw.write("<DistanceMeters>" + distanceMeters_ + "</DistanceMeters>");
                    }
                    
                    // A missing heart rate defaults to 0 and is skipped. After scaling by 60 only
                    // values from 1 to 255 are written, so 2.5 gives 150, while 4.5 gives 270 and
                    // is dropped.
                    int bpm = (int) Math.round(dataSnapshot.getValue(CruxDataType.HEARTRATE, 0d) * 60);
                    if ((bpm > 0) && (bpm <= 255)) {
                        bw.write("<HeartRateBpm>");
                        bw.write("<Value>" + bpm + "</Value>");
                        bw.write("</HeartRateBpm>");
                    }
                    
                    // Bike cadence is scaled by 60, truncated and capped at 254. It is written
                    // whenever present, even when it is 0.
                    if (isBike) {
                        Double cadenceRpm_ = dataSnapshot.getValue(CruxDataType.CADENCE_BIKE);
                        if (cadenceRpm_ != null) {
                            int cadenceRpm = (int) (cadenceRpm_ * 60);
                            if (cadenceRpm > 254) cadenceRpm = 254;
                            bw.write("<Cadence>" + cadenceRpm + "</Cadence>");
                        }
                    }
                    
                    // Writes one TPX element per Trackpoint. The bike branch is taken when either
                    // bike flag is set; otherwise the footpod branch runs, which is reached only
                    // through a run flag.
                    if (writeExtension_runCadence || writeExtension_runSpeed || writeExtension_bikeSpeed || writeExtension_bikePower) {
                        bw.write("<Extensions>");
                        bw.write("<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"");
                        
                        if (writeExtension_bikePower || writeExtension_bikeSpeed) {
                            bw.write(" CadenceSensor=\"Bike\">");
                            // Speed and power are each written whenever this sample has them.
                            Double speedMps_ = dataSnapshot.getValue(CruxDataType.SPEED_BIKE);
                            if (speedMps_ != null) {
                                bw.write("<Speed>" + speedMps_ + "</Speed>");
                            }
                            
                            Double watts_ = dataSnapshot.getValue(CruxDataType.POWER_BIKE);
                            if (watts_ != null) {
                                int watts = watts_.intValue();
                                bw.write("<Watts>" + watts + "</Watts>");
                            }
                            
                        } else {
                            bw.write(" CadenceSensor=\"Footpod\">");
                            
                            Double speedMps_ = dataSnapshot.getValue(CruxDataType.SPEED_RUN);
                            if (speedMps_ != null) bw.write("<Speed>" + speedMps_ + "</Speed>");
                            
                            Double runCadenceRps_ = dataSnapshot.getValue(CruxDataType.CADENCE_RUN);
                            if (runCadenceRps_ != null) {
                                // Run cadence is multiplied by 60, truncated, then doubled: 1.5
                                // gives 90 and then 180, and any result above 254 is capped at
                                // 254.
                                int runCadenceSpm = (int) (runCadenceRps_ * 60);
                                runCadenceSpm *= 2; // steps per minute for both feet
                                if (runCadenceSpm > 254) runCadenceSpm = 254;
                                bw.write("<RunCadence>" + runCadenceSpm + "</RunCadence>");
                            }
                        }
                        
                        bw.write("</TPX>");
                        bw.write("</Extensions>");
                    }
                    
                    bw.write("</Trackpoint>");
                    
                } catch (IOException ex) {
                    LOG.error("onStdSample IOException", ex);
                    ex.printStackTrace();
                    // The exception is kept for rethrowing after hasSport returns, because the
                    // callback cannot throw a checked exception; false is returned as the failure
                    // result.
                    exReference.set(ex);
                    return false;
                }
                
                return true;
            }
        });
        
        IOException ex = exReference.get();
        if (ex != null) {
            throw ex;
        }
        
        // Closes the Lap still open after the last active sample. If no sample was active, no Lap
        // was opened and nothing is written here, which leaves the Activity without a Lap.
        if (onTrack.get()) {
            // end last track & lap
            bw.write("</Track>");
            bw.write("</Lap>");
        }
    }
    
}
