/*
 * Reads a FIT file or stream and turns each decoded message into a call to an overridable hook, so
 * subclasses can collect what they need. runDecode opens the file when no stream is set and
 * registers listeners on a fresh FitMesgBroadcaster. It then lets the shared FitDecodeState read
 * the stream. Each non-null message goes to its hook and then to updateProgress, which reports
 * whole percentages of the file consumed. In stream mode the stream stays open after a read, so
 * resume() can continue from the decoder's current offset, and close() ends it; otherwise the
 * stream is closed when reading ends. Events are further split by code and type into specific
 * hooks.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.device.WorkoutMesg;
import app.device.LengthMesg;
import app.device.WahooCustomNumListener;
import app.device.WorkoutListener;
import app.device.LengthListener;
import app.device.WahooIdMesg;
import app.device.SplitSummary;
import app.device.SpeedZoneMesg;
import app.device.WahooIdListener;
import app.device.SplitSummaryListener;
import app.device.SpeedZoneListener;
import app.device.TorqueRecordMesg;
import app.device.WahooRecordListener;
import app.device.CourseMesg;
import app.device.ActivityListener;
import app.device.SegmentEntryMesg;
import app.device.CourseListener;
import app.device.EventMesgAccessor;
import app.device.WahooSegmentEntryListener;
import app.device.EventListener;
import app.device.CoursePointMesg;
import app.device.EventType;
import app.device.HrZoneMesg;
import app.device.CoursePointListener;
import app.device.HrZoneListener;
import app.device.SegmentLapMesg;
import app.device.FieldDescriptionMesg;
import app.device.SegmentLapListener;
import app.device.FieldDescriptionMesgListener;
import app.device.FileIdMesg;
import app.device.FileIdListener;
import app.device.FitMesgBroadcaster;
import app.device.RunCalibrationDataListener;
import app.device.FitDecodeState;
import app.device.PausedRecordMesg;
import app.device.SportMesg;
import app.device.PausedRecordListener;
import app.device.SportListener;
import app.device.MesgAux;
import app.device.MesgAuxListener;
import app.device.FitException;
import app.device.PowerZoneMesg;
import app.device.PowerZoneListener;
import app.device.SessionMesg;
import app.device.SessionListener;
import app.device.DeviceInfoMesg;
import app.device.LapMesg;
import app.device.DeviceInfoListener;
import app.device.LapListener;
import app.device.RecordMesg;
import app.device.RecordListener;
import app.device.ClmMessage;
import app.device.ClmMessageListener;
import app.device.DeveloperDataMesg;
import app.device.ActivityMesgBase;

import app.log.PrefixLogger;
import app.log.Log2;
import app.env.ThreadChecker;

import com.ralrevio.crux.fit.ICruxFitActivityMesg;
import com.ralrevio.crux.fit.ICruxFitCourseMesg;
import com.ralrevio.crux.fit.ICruxFitCoursePointMesg;
import com.ralrevio.crux.fit.ICruxFitDeviceInfoMesg;
import com.ralrevio.crux.fit.ICruxFitEventMesg;
import com.ralrevio.crux.fit.ICruxFitFileIdMesg;
import com.ralrevio.crux.fit.ICruxFitHrZoneMesg;
import com.ralrevio.crux.fit.ICruxFitLapMesg;
import com.ralrevio.crux.fit.ICruxFitLengthMesg;
import com.ralrevio.crux.fit.ICruxFitPowerZoneMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.fit.ICruxFitSegmentLapMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.fit.ICruxFitSpeedZoneMesg;
import com.ralrevio.crux.fit.ICruxFitSportMesg;
import com.ralrevio.crux.fit.ICruxFitWahooCustomNumMesg;
import com.ralrevio.crux.fit.ICruxFitWahooIdMesg;
import com.ralrevio.crux.fit.ICruxFitWahooSegmentLeaderboardEntryMesg;
import com.ralrevio.crux.fit.ICruxFitWorkoutMesg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FitFileDecoder {
	@NonNull private final static PrefixLogger LOG = new PrefixLogger("StdFitMesgDecoder");
	
	/**
	 * Holds the parse position across calls; startOrResume checks its offset to choose between a
	 * full decode and resume().
	 */
	@NonNull private final FitDecodeState decoder = new FitDecodeState();
	/**
	 * When true, a read leaves the stream open and onStreamClosed waits for close(); when false,
	 * the stream is closed as soon as a read ends.
	 */
	private final boolean streamMode;
	@Nullable private final File file;
	/**
	 * Read once at construction; the stream constructor sets it to 0, which turns progress
	 * reporting off.
	 */
	private final long fileLength;
	
	/**
	 * Opened on demand by runDecode from file when null, and set back to null by close(), so a
	 * later runDecode opens the file again.
	 */
	@Nullable private InputStream inputStream;
	/**
	 * Highest percentage reported so far; it starts at 0, so 0% itself is never reported.
	 */
	private int lastProgress;
	
	public FitFileDecoder(@NonNull File file, boolean streamMode) {
		this.streamMode = streamMode;
		this.file = file;
		this.fileLength = file.length();
		
		// Resets the parser and turns on its skip-unknown setting before any read.
		decoder.reset();
		decoder.setSkipUnknown(true);
	}
	
	/**
	 * Called from updateProgress on the decoding thread, with a value from 1 to 100 that rises on
	 * each call.
	 */
	protected void onProgress(int percentage) {
	}
	
	/**
	 * Converts the parser's byte offset into a percentage of the file length; it returns early
	 * when the length is 0, which avoids dividing by zero for stream-based decoders and empty
	 * files.
	 */
	private void updateProgress() {
		if (fileLength == 0) {
			return;
		}
		// For example, offset 512 in a 2048-byte file gives 25; the clamp keeps the value within 0
		// to 100 even if the offset passes the recorded length.
		final int newProgress = Math.min(Math.max((int)(100.0 * decoder.getFileOffset() / fileLength), 0), 100);
		// Only increases are reported, so a message that moves the offset by less than one percent
		// produces no callback.
		if (newProgress > lastProgress) {
			lastProgress = newProgress;
			onProgress(newProgress);
		}
	}
	
	@WorkerThread
	public synchronized void resume() {
		LOG.info("resume");
		ThreadChecker.assertNotOnMainThread();
		try {
			decoder.resumeDecode();

		} catch (Exception e) {
			// The length is read from the file again here and is 0 when there is no file; with a
			// 1000-byte file, a failure at offset 998 is logged only as information.
			int fileOffset = decoder.getFileOffset();
			long fileLength = file != null ? file.length() : 0;

			// A failure two bytes before the end is at the trailing CRC; all data has been read by then
			if (fileOffset == fileLength-2) {
				LOG.info("resume decoding error at CRC, ignore. fileOffset=" + fileOffset, "fileLength=" + fileLength);

			} else {
				LOG.error("resume Exception", e);
			}
		}
	}
	
	/**
	 * An offset of 0 means nothing has been read yet, so a full decode runs and its result is
	 * returned. Otherwise resume() runs and true is returned even if resuming failed, because
	 * resume() swallows its exceptions.
	 */
	public boolean startOrResume() {
		int fileOffset = decoder.getFileOffset();
		if (fileOffset == 0) { 
			LOG.verbose("start decoding");
			return decode();
		} else {
			LOG.verbose("start resuming");
			resume();
			return true;
		}
	}
	
	/**
	 * A call after the stream has been dropped only logs. onStreamClosed is fired here only in
	 * stream mode, because in the other mode runDecode already fired it when reading ended.
	 */
	public synchronized void close() {
		if (inputStream == null) {
			LOG.info("close already closed");
			return;
		} else {
			LOG.info("close");
		}
		try {
			inputStream.close();
		} catch (IOException ex) {
			// Ignored, the stream is dropped either way
		} finally {
			// Cleared in finally so the decoder counts as closed even when closing the stream
			// throws.
			inputStream = null;
			if (streamMode) {
				onStreamClosed();
			}
		}
	}
	
	@WorkerThread
	public synchronized boolean decode() {
		ThreadChecker.assertNotOnMainThread();
		return runDecode();
	}

	@WorkerThread
	public synchronized boolean runDecode() {
		boolean result = false;

		// A new broadcaster is built on each call, so each call's listeners are registered on
		// their own broadcaster.
		final FitMesgBroadcaster broadcaster = new FitMesgBroadcaster(decoder);
		
		if (inputStream == null) {
			// Only the stream constructor leaves file null, and it also sets inputStream, so this
			// branch is reached only after that stream has been closed.
			if (file == null) {
				Log2.reportAssertion("No stream or file");
				return false;
			}
			try {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException ex) {
                LOG.error("openInputStream FileNotFoundException", ex);
                ex.printStackTrace();
				return false;
			}
		}
		
		// Each listener below follows the same pattern: ignore a null message, pass it to its
		// hook, then update progress, so the hook sees the data before progress is reported for
		// it.
		broadcaster.addFileIdListener(new FileIdListener() {
			@Override
			public void onFileId(FileIdMesg mesg) {
				if (mesg != null) {
					FitFileDecoder.this.onFileId(mesg);
					updateProgress();
				}
			}
		});

		broadcaster.addWahooIdListener(new WahooIdListener() {
			@Override
			public void onWahooId(WahooIdMesg mesg) {
				if (mesg != null) {
					FitFileDecoder.this.onWahooId(mesg);
					updateProgress();
				}
			}
		});

		broadcaster.addFieldDescriptionMesgListener(new FieldDescriptionMesgListener() {
			@Override
			public void onFieldDescription(FieldDescriptionMesg mesg) {
				if (mesg != null) {
					FitFileDecoder.this.onFieldDescription(mesg);
					updateProgress();
				}
			}
		});

		broadcaster.addDeviceInfoListener(new DeviceInfoListener() {
			@Override
			public void onDeviceInfo(DeviceInfoMesg deviceInfoMesg) {
				if (deviceInfoMesg != null) {
					FitFileDecoder.this.onDeviceInfo(deviceInfoMesg);
					updateProgress();
				}
			}
		});

		broadcaster.addSplitSummaryListener(new SplitSummaryListener() {
			@Override
			public void onSplitSummary(SplitSummary splitSummary) {
				if (splitSummary != null) {
					FitFileDecoder.this.onSplitSummary(splitSummary);
					updateProgress();
				}
			}
		});
		
		broadcaster.addActivityListener(new ActivityListener() {
			@Override
			public void onActivity(ActivityMesgBase activity) {
				if (activity != null) {
					FitFileDecoder.this.onActivity(activity);
					updateProgress();
				}
			}
		});

		broadcaster.addSegmentLapListener(new SegmentLapListener() {
			@Override
			public void onSegmentLap(SegmentLapMesg segmentLap) {
				if (segmentLap != null) {
					FitFileDecoder.this.onSegmentLap(segmentLap);
					updateProgress();
				}
			}
		});

		broadcaster.addWahooSegmentEntryListener(new WahooSegmentEntryListener() {
			@Override
			public void onSegmentLeaderboardEntry(SegmentEntryMesg entry) {
				if (entry != null) {
					FitFileDecoder.this.onSegmentLeaderboardEntry(entry);
					updateProgress();
				}
			}
		});

		broadcaster.addWahooRecordListener(new WahooRecordListener() {
			@Override
			public void onWahooRecord(TorqueRecordMesg record) {
				if (record != null) {
					FitFileDecoder.this.onWahooRecord(record);
					updateProgress();
				}
			}
		});
		
		broadcaster.addWahooCustomNumListener(new WahooCustomNumListener() {
			@Override
			public void onWahooCustomNum(ICruxFitWahooCustomNumMesg wahooCustomNumMesg) {
				if (wahooCustomNumMesg != null) {
					FitFileDecoder.this.onWahooCustomNum(wahooCustomNumMesg);
					updateProgress();
				}
			}
		});
		
		broadcaster.addSessionListener(new SessionListener() {
			@Override
			public void onSession(SessionMesg sessionMesg) {
				if (sessionMesg != null) {
					FitFileDecoder.this.onSession(sessionMesg);
					updateProgress();
				}
			}
		});

		broadcaster.addLapListener(new LapListener() {
			@Override
			public void onLap(LapMesg lapMesg) {
				if (lapMesg != null) {
					FitFileDecoder.this.onLap(lapMesg);
					updateProgress();
				}
			}
		});

		broadcaster.addLengthListener(new LengthListener() {
			@Override
			public void onLength(LengthMesg length) {
				if (length != null) {
					FitFileDecoder.this.onLength(length);
					updateProgress();
				}
			}
		});

		broadcaster.addHrZoneListener(new HrZoneListener() {
			@Override
			public void onHrZone(HrZoneMesg hrZoneMesg) {
				if (hrZoneMesg != null) {
					FitFileDecoder.this.onHrZone(hrZoneMesg);
					updateProgress();
				}
			}
		});

		broadcaster.addPowerZoneListener(new PowerZoneListener() {
			@Override
			public void onPowerZone(PowerZoneMesg powerZoneMesg) {
				if (powerZoneMesg != null) {
					FitFileDecoder.this.onPowerZone(powerZoneMesg);
					updateProgress();
				}
			}
		});

		broadcaster.addSpeedZoneListener(new SpeedZoneListener() {
			@Override
			public void onSpeedZone(SpeedZoneMesg speedZoneMesg) {
				if (speedZoneMesg != null) {
					FitFileDecoder.this.onSpeedZone(speedZoneMesg);
					updateProgress();
				}
			}
		});
		
		broadcaster.addSportListener(new SportListener() {
			@Override
			public void onSport(SportMesg sportMesg) {
				if (sportMesg != null) {
					FitFileDecoder.this.onSport(sportMesg);
					updateProgress();
				}
			}
		});
		
		broadcaster.addWorkoutListener(new WorkoutListener() {
			@Override
			public void onWorkout(WorkoutMesg workoutMesg) {
				if (workoutMesg != null) {
					FitFileDecoder.this.onWorkout(workoutMesg);
					updateProgress();
				}
			}
		});
		
		broadcaster.addEventListener(new EventListener() {
			@Override
			public void onEvent(EventMesgAccessor eventMesg) {
				if (eventMesg == null) {
					return;
				}

				// Both codes are read up front and decide which specific hook, if any, runs after
				// the general onEvent.
				final int fitEvent = eventMesg.getEventCode();
				final int fitEventType = eventMesg.getEventTypeCode();

				// Each non-null event reaches onEvent, whatever its code, before any more specific
				// hook.
				FitFileDecoder.this.onEvent(eventMesg);

				// Codes not listed in this switch get only onEvent and no progress update.
				switch (fitEvent) {
				case 0:
					// Types other than the three handled here get only onEvent and no progress
					// update.
					switch (fitEventType) {
					case 0://START:
						FitFileDecoder.this.onEventStart(eventMesg);
						updateProgress();
						break;
					case 1://STOP:
						FitFileDecoder.this.onEventStop(eventMesg);
						updateProgress();
						break;
					case 4://STOP_ALL
						FitFileDecoder.this.onEventStopAll(eventMesg);
						updateProgress();
						break;
					}
					break;
				case 32: {
					EventType eventType = eventMesg.getEventType();
					// A null type ends handling early and skips the progress update at the end of
					// this case.
					if (eventType == null) {
                        break;
                    }

					switch (eventType) {
						case MARKER: {
							// The hook runs only when the timestamp result is not -1 and a level
							// can be extracted; a marker without such a value just updates
							// progress.
							long dateTimeMs = StdFitUtils.dateTimeToMillis(eventMesg.getTimestamp());
							Integer value = CruxFitFields.TravelAssistFields.TravelAssistLevelField.extractTravelAssistLevel(eventMesg);
							if (dateTimeMs != -1 && value != null) {
								FitFileDecoder.this.onEventValue(value, eventMesg);
							}
							break;
						}
						default:
							// Any other event type with this code is reported as an assertion and
							// reaches no specific hook.
							Log2.reportAssertion(eventType);
							break;
					}

					updateProgress();
					break;
				}
				case 42:
					FitFileDecoder.this.onEventCode(0, eventMesg);
					updateProgress();
					break;
				case 43:
					FitFileDecoder.this.onEventCode(1, eventMesg);
					updateProgress();
					break;
				}
			}
		});
		
		broadcaster.addRecordListener(new RecordListener() {
			@Override
			public void onRecord(RecordMesg recordMesg) {
				if (recordMesg != null) {
					// Regular records pass true and paused records pass false, so one hook serves
					// both.
					FitFileDecoder.this.onRecord(recordMesg, true);
					updateProgress();
				}
			}
		});
		
		broadcaster.addPausedRecordListener(new PausedRecordListener() {
			@Override
			public void onPausedRecord(PausedRecordMesg pausedRecordMesg) {
				if (pausedRecordMesg != null) {
					FitFileDecoder.this.onRecord(pausedRecordMesg, false);
					updateProgress();
				}
			}
		});
		
		broadcaster.addCourseListener(new CourseListener() {
			@Override
			public void onCourse(CourseMesg courseMesg) {
				if (courseMesg != null) {
					FitFileDecoder.this.onCourse(courseMesg);
					updateProgress();
				}
			}
		});
		
		broadcaster.addCoursePointListener(new CoursePointListener() {
			@Override
			public void onCoursePoint(CoursePointMesg coursePointMesg) {
				if (coursePointMesg != null) {
					FitFileDecoder.this.onCoursePoint(coursePointMesg);
					updateProgress();
				}
			}
		});
		
		broadcaster.addRunCalibrationDataListener(new RunCalibrationDataListener() {
				@Override
				public void onRunCalibrationData(DeveloperDataMesg runCalibrationData) {
					if (runCalibrationData != null) {
						// Run calibration data is delivered through the general developer-data
						// hook.
						FitFileDecoder.this.onDeveloperData(runCalibrationData);
						updateProgress();
					}
				}
		});
		
		broadcaster.addMesgAuxListener(new MesgAuxListener() {
			@Override
			public void onMesgAux(MesgAux mesgAux) {
                if (mesgAux != null) {
                    FitFileDecoder.this.onMesgAux(mesgAux);
                    updateProgress();
                }
            }
		});
		
		broadcaster.addClmMessageListener(new ClmMessageListener() {
			@Override
			public void onClmMessage(ClmMessage mesgExtra) {
                if (mesgExtra != null) {
                    FitFileDecoder.this.onMesgExtra(mesgExtra);
                    updateProgress();
                }
            }
		});
		
		try {
			// The listeners above are called from inside this read; the returned flag is only
			// logged, and success is decided by whether an exception escapes.
			boolean complete = decoder.readFrom(inputStream, broadcaster, broadcaster);
			LOG.info("decode read complete=" + complete);
			if (streamMode) {
				LOG.info("decode stream mode, stay open");
			} else {
				// In non-stream mode the hook fires here, before close() in finally releases the
				// stream.
				onStreamClosed();
			}
			result = true;
		} catch (FitException ex) {
			int fileOffset = decoder.getFileOffset();
			// For a 1000-byte file, a failure at offset 998 is counted as a successful decode and
			// handled like a normal end of reading; a decoder without a file gets length 0 here.
			long fileLength = file != null ? file.length() : 0;
			
			// A failure two bytes before the end is at the trailing CRC; all data has been read by then
			if (fileOffset == fileLength-2) {
				result = true;
				LOG.info("decode decoding error at CRC, ignore. fileOffset=" + fileOffset, "fileLength=" + fileLength);
				if (streamMode) {
					LOG.info("decode stream mode, stay open");
				} else {
					onStreamClosed();
				}

			} else {
				result = false;
				LOG.error("decode FitRuntimeException at fileOffset=" + fileOffset, "fileLength=" + fileLength, ex);
                ex.printStackTrace();
			}
		} catch (Exception ex) {
			LOG.error("decode Exception", ex);
			result = false;
            ex.printStackTrace();
		} finally {
			// In stream mode the stream stays open on every path, failures included, so the caller
			// has to call close().
			if (streamMode) {
				LOG.info("decode stream mode, stay open");
			} else {
				close();
			}
		}
		return result;
	}

	@WorkerThread
	protected void onStreamClosed() {
	}

	protected void onSession(@NonNull ICruxFitSessionMesg sessionMesg) { 
	}

	protected void onSpeedZone(@NonNull ICruxFitSpeedZoneMesg speedZoneMesg) { 
	}

	protected void onSport(@NonNull ICruxFitSportMesg sportMesg) { 
	}

	protected void onWorkout(@NonNull ICruxFitWorkoutMesg workoutMesg) { 
	}

	protected void onFieldDescription(@NonNull FieldDescriptionMesg fieldDescriptionMesg) { 
	}

	protected void onWahooId(@NonNull ICruxFitWahooIdMesg wahooIdMesg) {
	}

	protected void onWahooRecord(@NonNull TorqueRecordMesg wahooRecordMesg) { 
	}

	protected void onSegmentLeaderboardEntry(@NonNull ICruxFitWahooSegmentLeaderboardEntryMesg wahooSegmentLeaderboardEntryMesg) { 
	}

	protected void onWahooCustomNum(ICruxFitWahooCustomNumMesg wahooCustomNumMesg) { 
	}
	
	protected void onSegmentLap(@NonNull ICruxFitSegmentLapMesg segmentLapMesg) { 
	}

	/**
	 * The flag is true for messages from the record listener and false for those from the
	 * paused-record listener.
	 */
	protected void onRecord(@NonNull ICruxFitRecordMesg recordMesg, boolean fitUnits) { 
	}

	protected void onLap(@NonNull ICruxFitLapMesg lapMesg) { 
	}

	protected void onLength(@NonNull ICruxFitLengthMesg lengthMesg) { 
	}

	protected void onSplitSummary(@NonNull SplitSummary splitSummary) {
	}

	protected void onHrZone(@NonNull ICruxFitHrZoneMesg hrZoneMesg) { 
	}

	protected void onPowerZone(@NonNull ICruxFitPowerZoneMesg powerZoneMesg) { 
	}

	protected void onFileId(@NonNull ICruxFitFileIdMesg fileIdMesg) { 
	}

	protected void onActivity(@NonNull ICruxFitActivityMesg activityMesg) { 
	}
	
	protected void onDeviceInfo(@NonNull ICruxFitDeviceInfoMesg deviceInfoMesg) { 
	}
	
	protected void onEvent(@NonNull ICruxFitEventMesg eventMesg) { 
	}
	
	protected void onEventStart(@NonNull ICruxFitEventMesg eventMesg) { 
	}
	
	protected void onEventStop(@NonNull ICruxFitEventMesg eventMesg) { 
	}

	protected void onEventStopAll(@NonNull ICruxFitEventMesg eventMesg) { 
	}
	
	// Called with 0 for event code 42 and 1 for event code 43
	protected void onEventCode(int index, @NonNull ICruxFitEventMesg eventMesg) { 
		
	}

	/**
	 * Receives the level extracted from a marker event, and only when the event's timestamp result
	 * was not -1.
	 */
	protected void onEventValue(int i, @NonNull ICruxFitEventMesg eventMesg) { 
		
	}
	
	protected void onDeveloperData(@NonNull DeveloperDataMesg runCalibrationData) {
	}

	protected void onMesgAux(@NonNull MesgAux mesgAux) {
	}
	
	protected void onMesgExtra(@NonNull ClmMessage mesgExtra) {
	}
	
	protected void onCourse(@NonNull ICruxFitCourseMesg courseMesg) {
	}
	
	protected void onCoursePoint(@NonNull ICruxFitCoursePointMesg coursePointMesg) {
	}

	/**
	 * Wraps an existing stream, so there is no file to reopen and fileLength is 0. onProgress is
	 * never called, and after close() a later runDecode can only report an assertion and return
	 * false.
	 */
	public FitFileDecoder(@NonNull InputStream inputStream, boolean streamMode) {
		this.streamMode = streamMode;
		this.file = null;
		this.fileLength = 0;
		this.inputStream = inputStream;
		this.decoder.reset();
		this.decoder.setSkipUnknown(true);
	}
}
