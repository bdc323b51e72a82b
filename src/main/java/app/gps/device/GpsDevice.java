/*
 * Drives the phone's GPS through Android's LocationManager and turns raw location updates into
 * GpsFix records for registered location sinks. GpsDevice connects and disconnects, and keeps
 * retrying every two seconds until GPS is enabled and fine-location permission is granted. Its
 * inner GpsReceiver is the LocationManager listener and keeps its mutable state in a GpsState
 * object that also serves as the lock. Each update must pass satellite and accuracy thresholds and
 * is then compared with the previous accepted location to get a between-fix speed. That speed is
 * weighed against the GPS speed and filtered by motion detection before sinks see it. Optional CSV
 * writers record raw fixes and, while enabled, satellite status.
 */
package app.gps.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.ExpSmoother;
import app.averaging.MovingAverage;
import app.env.NamedHandler;
import app.log.CsvWriter;
import app.log.Log2;
import app.units.TimeInstant;
import app.util.PermissionHelper;
import app.device.api.Capability.CapabilityType;
import app.device.api.LocationProvider;
import app.device.api.LocationProvider.LocationListener2;
import app.device.api.LocationProvider.LocationSink;
import app.device.api.LocationProvider.LocationState;
import app.device.api.TimestampedValue;
import hardware.connector.DeviceStatus.ConnectionState;
import app.device.helper.CharacteristicHelper;
import app.device.helper.CharacteristicHelper.Host;
import app.sensors.connector.device.driver.BaseDevice;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.sensor.model.GpsConnectionParams;
import app.packet.Packet;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** GPS device driver based on the Android <code>LocationManager</code>. */
public class GpsDevice extends BaseDevice implements Host {

	@NonNull private static final String TAG = "GPSDevice";

	/**
	 * Shared formatter; DecimalFormat is not thread-safe, so its user below synchronizes on it.
	 */
	@NonNull private static final DecimalFormat SPEED_FORMAT =
			new DecimalFormat( "0.00" );

	@NonNull private static final DecimalFormat COORD_FORMAT =
			new DecimalFormat( "0.000000" );

	/**
	 * Formats to two decimal places, e.g. 3.14159 becomes "3.14"; Double.MAX_VALUE, the marker
	 * used here for a missing altitude, accuracy or bearing, prints as "?" instead.
	 */
	private static @NonNull String formatDecimal( double _val )
	{
		if ( _val == Double.MAX_VALUE )
			return "?";
		else
			synchronized ( SPEED_FORMAT ) {
				return SPEED_FORMAT.format( _val );
			}
	}

	/**
	 * Six decimal places, e.g. 52.5200066 becomes "52.520007"; unlike formatDecimal there is no
	 * missing-value check.
	 */
	private static @NonNull String formatCoordinate( double _val )
	{
		synchronized ( COORD_FORMAT ) {
			return COORD_FORMAT.format( _val );
		}
	}

	/**
	 * System location service, used for update requests here and for GPS status queries inside the
	 * receiver.
	 */
	@NonNull
	private final LocationManager locationManager;

	/** Location receiver, shares state with GPS driver. */
	@NonNull
	protected final GpsReceiver receiver;


	public GpsDevice(
			@NonNull Context _context, @NonNull GpsConnectionParams _settings,
			@NonNull DeviceListener _listener )
	{
		super( _context, _settings, _listener );
		locationManager = (LocationManager)_context.getSystemService(
				Context.LOCATION_SERVICE );

		// The device passes itself as the receiver's Host; getSensorSource returns the same
		// object.
		receiver = new GpsReceiver( this, _settings );
	}

	private GpsConnectionParams getSettings()
	{
		// Casts the base device params to the GPS type for the min time, distance and threshold
		// getters.
		return (GpsConnectionParams)getParams();
	}

	@Override
	public void connect()
	{
		Log2.info( TAG, "init" );

		// The receiver is registered with the base device before any state change below is
		// reported.
		registerHelper( receiver );

		// connect2 refuses to run while disconnected, so a fresh connect first moves to
		// CONNECTING; any other state is left as is.
		if ( getConnectionState().isDisconnected() )
			receiver.setState( ConnectionState.CONNECTING );
		connect2();
	}

	/**
	 * Tries once to start GPS updates and, if that fails, schedules itself again on the main
	 * looper after 2000 ms; the chain ends when an attempt succeeds or when a run finds the state
	 * disconnected or disconnecting, e.g. after disconnect().
	 */
	@SuppressLint( { "MissingPermission" } )
	public void connect2()
	{
		ConnectionState state = getConnectionState();
		// A disconnect since this retry was scheduled ends the retry chain here.
		if ( state.isDisconnected() || state.isDisconnecting() )
		{
			Log2.errorArg(
					TAG, "connect cannot connect while", state );
			return;
		}

		// Both the GPS provider and fine-location permission are needed; if either is missing,
		// control goes to the retry below.
		boolean gpsEnabled = locationManager.isProviderEnabled(
				LocationManager.GPS_PROVIDER );
		boolean permissionGranted = PermissionHelper.hasPermission(
				getContext(), Manifest.permission.ACCESS_FINE_LOCATION );

		boolean connected = false;

		if ( gpsEnabled && permissionGranted )
		{
			try
			{
				Log2.info( TAG, "connect gpsEnabled true permissionGranted true" );

				// Register the listener with the Location Manager to receive
				// location updates after the specified amount of time on the
				// specified minimum distance.
				GpsConnectionParams settings = (GpsConnectionParams)getParams();
				long minTimeMs = settings.getMinTimeMs();
				float minDistanceMeter = settings.getMinDistanceMeters();
				Log2.infoArg( TAG,
						"connect requestLocationUpdates GPS_PROVIDER" +
								" minTimeMs=" + minTimeMs,
						"minDistanceMeter=" + minDistanceMeter );
				// The receiver gets updates no sooner than minTimeMs apart and only after a move
				// of minDistanceMeter, both taken from the params.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						minTimeMs, minDistanceMeter, receiver );

				receiver.activateGpsSensor();
				receiver.setState( ConnectionState.CONNECTED );

				connected = true;
			}
			catch ( Exception exc )
			{
				// Any exception, e.g. a SecurityException if permission is revoked between the
				// check and the call, leaves connected false and falls into the retry.
				Log2.errorArg( TAG, "connect Exception", exc );
				exc.printStackTrace();
			}
		}
		else
			Log2.errorPairs( TAG,
					"connect gpsEnabled", gpsEnabled,
					"permissionGranted", permissionGranted );

		if ( !connected )
		{
			Log2.info( TAG, ">> HANDLER delayed connect" );
			// Each retry creates a new main-looper handler; the retried call reads the connection
			// state afresh when it runs.
			NamedHandler handler = NamedHandler.createOnMainLooper( "GPSHelper" );
			handler.postDelayed(
					new Runnable() {
						@Override
						public void run()
						{
							Log2.info( TAG, "<< HANDLER delayed connect" );
							connect2();
						}
					}, 2000 );
			// Holds the state at CONNECTING while a retry is pending, so the guard at the top of
			// this method lets that retry proceed.
			receiver.setState( ConnectionState.CONNECTING );
		}
	}

	@NonNull
	public GpsReceiver getReceiver()
	{
		return receiver;
	}

	@Override
	public boolean isConnected()
	{
		return getConnectionState().isConnected();
	}

	/**
	 * Drops and re-requests location updates: it removes the receiver at once, then 100 ms later
	 * registers it again with the current params if the device still reports connected; when not
	 * connected it only logs _reason.
	 */
	@Override
	public void setDeviceName( @NonNull String _reason )
	{
		if ( !isConnected() )
		{
			Log2.warnArg( TAG,
					"interrupt not connected", _reason );
			return;
		}

		Log2.infoArg( TAG,
				"interrupt disconnecting", _reason );
		locationManager.removeUpdates( receiver );
		NamedHandler handler = new NamedHandler( "GPSDevice" );
		handler.postDelayed(
				new Runnable() {
					@Override
					@SuppressLint( "MissingPermission" )
					public void run()
					{
						// The state is checked again here since a disconnect may have happened in
						// the 100 ms gap.
						if ( !isConnected() )
						{
							Log2.warn( TAG, "interrupt not connected" );
							return;
						}

						Log2.info( TAG, "interrupt reconnecting" );

						GpsConnectionParams settings = (GpsConnectionParams)getParams();
						long minTimeMs = settings.getMinTimeMs();
						float minDistanceMeter = settings.getMinDistanceMeters();
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								minTimeMs, minDistanceMeter, receiver );
					}
				}, 100 );
	}

	@Override
	public void onCapabilityRegistered( @NonNull CapabilityType _capability )
	{
		// Forwards capability changes to the device listener, with this device as the source.
		getListener().onCapabilityChanged( this, _capability );
	}

	/** Stop location tracking. */
	@Override
	public void disconnect()
	{
		Log2.info( TAG, "disconnect" );
		// removeUpdates is skipped without the permission, but the state still goes DISCONNECTED,
		// which also ends any pending connect2 retry when it next runs.
		if ( PermissionHelper.hasPermission( getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION ) )
			locationManager.removeUpdates( receiver );
		else
			Log2.error( TAG, "disconnect missing permission" );
		receiver.setState( ConnectionState.DISCONNECTED );
	}

	@Override
	@NonNull
	public ConnectionState getConnectionState()
	{
		// The state lives in the receiver's GpsState under its lock, so device and receiver read
		// the same value.
		return receiver.getConnectionState();
	}

	@Override
	protected @NonNull String getName()
	{
		return TAG;
	}

	@Override
	protected @NonNull Host getSensorSource()
	{
		return this;
	}

	/** GPS data as reported to the location sinks. */
	private static class GpsFix extends TimestampedValue
			implements LocationState
	{
		/** The raw GPS fix timestamp. */
		final long fixTime;

		/** Speed over ground. */
		final double speed;

		/** Whether the GPS speed is used rather than the location speed. */
		final boolean speedIsGps;

		/** Horizontal accuracy. */
		final double accuracy;

		/** Travelled distance over ground. */
		final double distance;

		/** Time travelled. */
		final double totalTime;

		/** Latitude. */
		final double latitude;

		/** Longitude. */
		final double longitude;

		/** Altitude. */
		final double altitude;

		/** Bearing, aka true course over ground. */
		final double bearing;

		/** Number of satellites. */
		final int satellites;

		/** Whether probably on the move or not. */
		final boolean moving;


		/**
		 * Double.MAX_VALUE marks a missing altitude, accuracy or bearing; _timestamp goes to the
		 * base value while _fixTime is kept for getTimestamp.
		 */
		GpsFix(
				long _timestamp,
				long _fixTime,
				double _speed,
				double _distance,
				double _time,
				double _lat, double _lng, double _alt, double _horAcc, double _bear,
				int _sats,
				boolean _moving,
				boolean _speedIsGps )
		{
			super( _timestamp );
			fixTime = _fixTime;
			speed = _speed;
			speedIsGps = _speedIsGps;
			distance = _distance;
			totalTime = _time;
			latitude = _lat;
			longitude = _lng;
			altitude = _alt;
			accuracy = _horAcc;
			bearing = _bear;
			satellites = _sats;
			moving = _moving;
		}


		@Override
		public long getTimestamp()
		{
			// Returns the raw fix time from the Location, not the wall-clock timestamp given to
			// the base class.
			return fixTime;
		}

		@Override
		public double getDistance()
		{
			return distance;
		}

		@Override
		public double getBearing( double _default )
		{
			// An unknown bearing, marked by Double.MAX_VALUE, yields _default; accuracy and
			// altitude follow the same rule.
			return bearing != Double.MAX_VALUE
					? bearing : _default;
		}

		@Override
		public double getLongitude()
		{
			return longitude;
		}

		@Override
		public double getAccuracy( double _default )
		{
			return accuracy != Double.MAX_VALUE
					? accuracy : _default;
		}

		@Override
		public double getLatitude()
		{
			return latitude;
		}

		@Override
		public int getSatelliteCount()
		{
			return satellites;
		}

		@Override
		public double getElapsedTime()
		{
			return totalTime;
		}

		@Override
		public double getSpeed()
		{
			return speed;
		}

		@Override
		public double getAltitude( double _default )
		{
			return altitude != Double.MAX_VALUE
					? altitude : _default;
		}

		@Override
		public @NonNull String toString()
		{
			// Missing values print as "?" through formatDecimal.
			return "GpsData [" +
					" loc=" + formatCoordinate( latitude )
					+ "," + formatCoordinate( longitude )
					+ " alt=" + formatDecimal( altitude )
					+ " moving=" + moving
					+ " spd=" + formatDecimal( speed )
					+ " spdIsGps=" + speedIsGps
					+ " horAcc=" + formatDecimal( accuracy )
					+ " dist=" + formatDecimal( distance )
					+ " head=" + formatDecimal( bearing )
					+ " sats=" + satellites + "]";
		}

	}


	/** GPS & location receiver. */
	public class GpsReceiver extends CharacteristicHelper
			implements
			LocationProvider,
			GpsStatus.Listener, LocationListener
	{
		/**
		 * Mutable receiver state; each read and write of it in the receiver happens while
		 * synchronized on this object.
		 */
		class GpsState
		{
			/** Last GPS data reported. */
			LocationState lastData;

			/** Knows whether still standing still. */
			@NonNull final GpsMotionDetector movementChecker;

			/** Estimates whether location speed is better or GPS speed. */
			@NonNull final ExpSmoother lowPass = new ExpSmoother( 0.75 );
			/**
			 * Both averages get one sample per accepted fix, timed in elapsed-realtime
			 * milliseconds; getBestSpeed compares them only once they span 15000 ms.
			 */
			@NonNull final MovingAverage locationSpeedAverage = new MovingAverage( 20000L );
			@NonNull final MovingAverage gpsSpeedAverage = new MovingAverage( 20000L );

			/** Optional listener that gets every raw location. */
			@Nullable LocationListener2 fixer;

			/** Last location, to work out the speed between fixes. */
			Location lastLocation;
			/**
			 * Sum in meters of between-fix distances over fixes judged moving; it only ever grows
			 * here.
			 */
			double distance;
			/**
			 * Sum in seconds of the gaps between consecutive accepted fixes, whether moving or
			 * not.
			 */
			double elapsedTime;

			/** Whether a fix was reported since the accuracy was last lost. */
			boolean hadFix = false;

			/** The GPS driver connection state. */
			@NonNull ConnectionState connectionState = ConnectionState.CONNECTING;

			/** Whether the GPS speed is used rather than the location speed. */
			boolean useGpsSpeed = true;

			/** Optional CSV logging. */
			@Nullable CsvWriter logWriter, satLogWriter;

			/**
			 * The motion detector is built from three thresholds read once from the params.
			 */
			GpsState( @NonNull GpsConnectionParams _settings )
			{
				double horAccGood = _settings.getHorAccGood();
				double motionSpeedGood = _settings.getMotionSpeedGood();
				double motionSpeedBad = _settings.getMotionSpeedBad();

				movementChecker = new GpsMotionDetector(
						horAccGood, motionSpeedGood, motionSpeedBad );
			}
		}

		/** Shared receiver state, also used as lock. */
		@NonNull final GpsState state;

		/** Registered location sinks. */
		@NonNull
		private final Set< LocationSink > listeners = new CopyOnWriteArraySet<>();


		GpsReceiver( @NonNull Host _host, @NonNull GpsConnectionParams _settings )
		{
			super( _host );
			state = new GpsState( _settings );
		}


		/** Get the speed in m/s, either the GPS speed or the speed worked out from the locations. */
		private double getBestSpeed(
				double _gpsSpeed, double _speed, double _horAcc, long _timeMillis )
		{
			synchronized ( state )
			{
				// The low-pass filter and both averages take this sample before any branch, so
				// even a fix that returns early feeds the filter.
				state.lowPass.update( _speed );

				state.locationSpeedAverage.addSample( _timeMillis, _speed );
				state.gpsSpeedAverage.addSample( _timeMillis, _gpsSpeed );

				// very slow, always use GPS speed
				if ( _gpsSpeed < 0.1 )
				{
					Log2.verbose( TAG,
							"getBestSpeed gps speed slow, reset MAs and use gps speed" );
					// Clearing both averages restarts the 15 s window, so the two speeds are
					// compared only over an unbroken stretch of fast, accurate fixes.
					state.locationSpeedAverage.clear();
					state.gpsSpeedAverage.clear();
					return _gpsSpeed;
				}
				// poor accuracy, use GPS speed
				else
					if ( _horAcc > 4 )
					{
						Log2.verbose( TAG, "getBestSpeed horAcc >4m, reset MAs and use gps speed" );
						state.locationSpeedAverage.clear();
						state.gpsSpeedAverage.clear();
						return _gpsSpeed;
					}
					// less than 15s of samples, keep the last choice
					else
						if ( state.gpsSpeedAverage.getSpan() < 15000 )
						{
							// While the window fills, useGpsSpeed from the last full comparison
							// picks the source; it starts true, so GPS speed is used until the
							// first comparison.
							if ( state.useGpsSpeed ) {
								Log2.verbose( TAG,
										"getBestSpeed MAs too small, use last gps speed" );
								return _gpsSpeed;
							}
							else {
								Log2.verbose( TAG,
										"getBestSpeed MAs too small, use last location speed" );
								return state.lowPass.getValue();
							}
						}
						else
						{
							double gpsSpeed = state.gpsSpeedAverage.getAverage( 1 );
							double speed = state.locationSpeedAverage.getAverage( 1 );

							// A zero mean would divide by zero in the error formula below.
							if ( speed == 0 )
							{
								Log2.verbose( TAG,
										"getBestSpeed 0 location speed, use gps speed" );
								state.useGpsSpeed = true;
								return _gpsSpeed;
							}

							// error in % of the location speed
							double error = (gpsSpeed - speed) / speed * 100;

							// if the GPS underestimates the speed, by enough,
							// use location speed instead
							if ( error < -5 )
							{
								// Example: a GPS mean of 9.0 m/s against a location mean of 10.0
								// m/s gives (9.0 - 10.0) / 10.0 * 100 = -10, below -5, so the
								// smoothed location speed wins; 9.8 against 10.0 gives -2 and GPS
								// speed stays.
								Log2.verbose( TAG,
										"getBestSpeed big speedErr=" + formatDecimal( error )
												+ ", use location speed" );
								state.useGpsSpeed = false;
								return state.lowPass.getValue();
							}
							else // use GPS speed
							{
								Log2.verbose( TAG,
										"getBestSpeed small speedErr=" + formatDecimal( error )
												+ ", use gps speed" );
								state.useGpsSpeed = true;
								return _gpsSpeed;
							}
						}
			}
		}

		/** Send the new <code>GpsData</code> to all that's listening. */
		void notifyData( @NonNull LocationState _data )
		{
			Log2.verboseArg( TAG, "notifyGpsData", _data );

			// The copy-on-write set lets sinks add or remove themselves during this loop without a
			// ConcurrentModificationException.
			for ( LocationSink listener : listeners ) {
				listener.onLocation( _data );
			}
		}

		/** Notify listeners the reported accuracy isn't reliable enough. */
		void notifyAccuracyLost()
		{
			Log2.verbose( TAG, "notifyGpsAccuracyLost" );

			for ( LocationSink handler : listeners ) {
				handler.onStop();
			}
		}

		/** Inform the world that we can track GPS. */
		void activateGpsSensor()
		{
			registerCapability( CapabilityType.Gps );
		}

		/** Update the connection state and report a change. */
		void setState( @NonNull ConnectionState _connectionState )
		{
			Log2.infoArg( TAG, "setState", _connectionState );

			// The change flag is set inside the lock and the device callback runs after the lock
			// is released; setting an unchanged state only logs.
			boolean changed = false;
			synchronized ( state )
			{
				if ( state.connectionState != _connectionState )
					changed = true;
				state.connectionState = _connectionState;
			}
			if ( changed )
				GpsDevice.this.onConnectionStateChanged( _connectionState );
		}

		@Override
		public void addSink( @NonNull LocationSink _listener )
		{
			// The set ignores a sink already added, so each sink gets each fix once.
			listeners.add( _listener );
		}

		@Override
		public @Nullable LocationState getState()
		{
			synchronized ( state )
			{
				return state.lastData;
			}
		}

		@Override
		protected void clearListeners()
		{
			listeners.clear();
		}

		/** Prepare CSV logs, pass <code>null</code> to close them. */
		@Override
		@SuppressLint( "MissingPermission" )
		public void setLabels(
				@SuppressWarnings( "SameParameterValue" ) @Nullable String _fixLabel,
				@SuppressWarnings( "SameParameterValue" ) @Nullable String _satelliteLabel )
		{
			Log2.verboseArgs( TAG, "enableCsvLogging", _fixLabel, _satelliteLabel );
			synchronized ( state )
			{
				// Null closes a writer and non-null replaces it with a new one. The satellite
				// writer also adds or removes this receiver as the GPS status listener, so
				// satellite events arrive only while that log is wanted.
				if ( state.logWriter != null )
				{
					Log2.verboseArg( TAG, "enableCsvLogging closing", state.logWriter );
					state.logWriter.close();
					state.logWriter = null;
				}
				if ( _fixLabel != null )
				{
					Log2.verboseArg( TAG, "enableCsvLogging opening", _fixLabel );
					CsvWriter.Builder builder =
							new CsvWriter.Builder( new File( _fixLabel ), true );
					builder.addValue( "time" );
					builder.addValue( "lat" );
					builder.addValue( "lon" );
					builder.addValue( "alt" );
					builder.addValue( "acc" );
					builder.addValue( "bearing" );
					builder.addValue( "speed" );
					builder.addValue( "satellites" );
					try {
						// If building fails the writer stays null and logLocation writes nothing.
						state.logWriter = builder.build();
					}
					catch ( IOException e ) {
						Log2.errorArg( TAG, "enableCsvLogging IOException", e );
						e.printStackTrace();
					}
				}
				if ( state.satLogWriter != null )
				{
					Log2.verboseArg( TAG, "enableCsvLogging closing", state.satLogWriter );
					state.satLogWriter.close();
					state.satLogWriter = null;

					// Satellite status events stop together with the old satellite log.
					locationManager.removeGpsStatusListener( receiver );
				}
				if ( _satelliteLabel != null )
				{
					Log2.verboseArg( TAG, "enableCsvLogging opening", _satelliteLabel );
					CsvWriter.Builder builder =
							new CsvWriter.Builder( new File( _satelliteLabel ), true );
					builder.addValue( "time" );
					builder.addValue( "prn" );
					builder.addValue( "az" );
					builder.addValue( "el" );
					builder.addValue( "snr" );
					builder.addValue( "used" );
					builder.addValue( "numSats" );
					builder.addValue( "timeToFirstFix" );
					try {
						state.satLogWriter = builder.build();
					}
					catch ( IOException e ) {
						Log2.errorArg( TAG, "enableCsvLogging IOException", e );
						e.printStackTrace();
					}

					// Registered after the try, so status callbacks start whether or not the
					// writer could be built.
					locationManager.addGpsStatusListener( receiver );
				}
			}
		}

		/**
		 * Packets are not used; all data comes from LocationManager callbacks.
		 */
		@Override
		public void processPacket( @NonNull Packet _packet )
		{
			// just ignore it
		}

		@Override
		@SuppressLint( "MissingPermission" )
		public void onGpsStatusChanged( int _event )
		{
			// Every status event, whatever its kind, triggers a full satellite scan.
			logSatellites();
		}

		/** Log all the satellite data to the satellite CSV log. */
		@SuppressLint( "MissingPermission" )
		void logSatellites()
		{
			// The state lock is held across the query and all rows, so lastData and the writer
			// cannot change mid-scan.
			synchronized ( state )
			{
				GpsStatus gpsStatus = null;
				try {
					// A failing status query is logged and leaves gpsStatus null, so nothing is
					// written.
					gpsStatus = locationManager.getGpsStatus( null );
				}
				catch (Exception e) {
					Log2.errorArg( TAG, "onGpsStatusChanged Exception", e );
					e.printStackTrace();
				}
				if ( gpsStatus != null )
				{
					Iterable< GpsSatellite > satellites = gpsStatus.getSatellites();
					// Rows are stamped with the fix time of the last reported GpsFix, or 0 before
					// any fix.
					long lastTimestamp = 0;
					if ( state.lastData != null )
						lastTimestamp = state.lastData.getTimestamp();
					Iterator< GpsSatellite > satIt = satellites.iterator();
					int numSats = 0;
					while( satIt.hasNext() )
					{
						GpsSatellite sat = satIt.next();
						boolean used = sat.usedInFix();
						// numSats counts the used satellites seen so far, so each row holds a
						// running count; for used, unused, used satellites the rows show 1, 1, 2.
						if ( used )
							numSats++;
						if ( state.satLogWriter != null )
						{
							state.satLogWriter.setLongValue( "time", lastTimestamp );
							state.satLogWriter.setIntValue( "prn", sat.getPrn() );
							state.satLogWriter.setFloatValue( "az", sat.getAzimuth() );
							state.satLogWriter.setFloatValue( "el", sat.getElevation() );
							state.satLogWriter.setFloatValue( "snr", sat.getSnr() );
							state.satLogWriter.setBooleanValue( "used", used );
							state.satLogWriter.setIntValue( "numSats", numSats );
							state.satLogWriter.setIntValue(
									"timeToFirstFix", gpsStatus.getTimeToFirstFix() );
							state.satLogWriter.flush();
						}
					}
				}
			}
		}

		@Override
		public void onLocationChanged( Location _location )
		{
			if ( _location == null )
				return;

			synchronized ( state )
			{
				// The optional listener sees every non-null location before any threshold is
				// applied.
				if ( state.fixer != null )
					state.fixer.onLocationChanged( _location );

				long timeMillis = _location.getTime();
				// The satellite count comes from the "satellites" extra and is 0 when the extras
				// or that key are absent; with a positive minimum, such a fix fails the check
				// below.
				int numSats = _location.getExtras() != null
						? _location.getExtras().getInt( "satellites", 0 ) : 0;
				double latitude = _location.getLatitude();
				double longitude = _location.getLongitude();
				// A missing altitude, accuracy or bearing becomes Double.MAX_VALUE, so a missing
				// accuracy exceeds any positive minimum accuracy.
				double altitude = _location.hasAltitude()
						? _location.getAltitude()
						: Double.MAX_VALUE;
				double horAcc = _location.hasAccuracy()
						? _location.getAccuracy()
						: Double.MAX_VALUE;
				double bearing = _location.hasBearing()
						? _location.getBearing() : Double.MAX_VALUE;
				float speed = _location.getSpeed();

				// log the fix
				logLocation(
						timeMillis, latitude, longitude, altitude, horAcc, bearing, speed,
						numSats );

				// verbose trace
				if ( Log2.isVerbose() )
					Log2.verbose( TAG, "onLocationChanged " + timeMillis
							+ " loc=" + formatCoordinate( latitude )
							+ "," + formatCoordinate( longitude )
							+ " alt=" + formatDecimal( altitude )
							+ " horAcc=" + formatDecimal( horAcc )
							+ " bearing=" + formatDecimal( bearing )
							+ " gpsSpeed=" + formatDecimal( speed )
							+ " sats=" + numSats );

				// check thresholds
				GpsConnectionParams settings = GpsDevice.this.getSettings();
				// A negative minimum disables the satellite check, and a minimum of 0 lets every
				// fix pass it.
				int minSats = settings.getMinSatellites();
				if ( minSats >= 0 && numSats < minSats )
				{
					Log2.warnPairs( TAG,
							"onLocationChanged insufficient numSats=", numSats,
							"min=", minSats );
					// notifyAccuracyLost fires only on the first bad fix after a good one; this
					// branch leaves lastLocation untouched, so the next speed is measured from the
					// last accepted location.
					if ( state.hadFix )
					{
						state.hadFix = false;
						notifyAccuracyLost();
					}
				}
				else
				{
					// A minimum of 0 or less disables the accuracy check; with a 10 m minimum, for
					// example, a 12 m accuracy returns here without updating lastLocation.
					float minAccuracy = settings.getMinAccuracyMeters();
					if ( minAccuracy > 0 && horAcc > minAccuracy )
					{
						Log2.warnPairs( TAG,
								"onLocationChanged insufficient horAcc=",
								formatDecimal( horAcc ),
								"min=", minAccuracy );
						if ( state.hadFix )
						{
							state.hadFix = false;
							notifyAccuracyLost();
						}
						return;
					}

					// compute the speed along the two fixes
					if ( state.lastLocation != null )
					{
						// Elapsed-realtime nanoseconds are used rather than the UTC fix time;
						// fixes 1,000,000,000 ns apart give timeError 1.0 s, and 12 m between them
						// gives speed2 12 m/s.
						long lastTimestamp = state.lastLocation.getElapsedRealtimeNanos();
						long timestamp = _location.getElapsedRealtimeNanos();
						double timeError = (timestamp - lastTimestamp) / 1000000000.0;
						if ( timeError > 0 ) {
							double distance = state.lastLocation.distanceTo( _location );
							double speed2 = distance / timeError;
							// A speed of 55 m/s or more counts as a jump and is not reported, yet
							// lastLocation still moves to this location.
							if ( speed2 < 55 ) // 200km/h
							{
								// Dividing nanoseconds by 1,000,000 gives the millisecond times
								// the averages use; speed is the GPS-reported value and speed2 the
								// between-fix value.
								double bestSpeed = getBestSpeed(
										speed, speed2, horAcc, timestamp / 1000000 );
								float bearing2 = state.lastLocation.bearingTo( _location );
								// When not moving, the reported speed is forced to 0 and the
								// distance is not added, but elapsed time still grows.
								boolean moving = state.movementChecker.update(
										speed, bearing2, horAcc );
								if ( moving )
									state.distance += distance;
								else
									bestSpeed = 0;

								// The fix carries the current wall-clock time as its base
								// timestamp and the raw fix time separately.
								long nowUTC = TimeInstant.currentMillis();
								state.elapsedTime += timeError;
								state.lastData = new GpsFix(
										nowUTC, timeMillis,
										bestSpeed,
										state.distance, state.elapsedTime,
										latitude, longitude, altitude, horAcc, bearing,
										numSats,
										moving,
										state.useGpsSpeed );
								// Sinks are called while the state lock is held.
								notifyData( state.lastData );

								state.hadFix = true;
							}
							else
								Log2.errorArgs( TAG,
										"onLocationChanged location jump",
										_location, state.lastLocation );
						}
						else if ( timeError < 0 )
							Log2.errorArgs( TAG,
									"onLocationChanged out-of-order samples",
									_location, state.lastLocation );
						else
							Log2.errorArgs( TAG,
									"onLocationChanged duplicate samples",
									_location, state.lastLocation );
					}
					// Every fix that passed both thresholds becomes the reference for the next
					// one, including jumps, duplicates and out-of-order fixes; the first such fix
					// only seeds it and reports nothing.
					state.lastLocation = _location;
				}
			}
		}

		/**
		 * Writes one raw-fix row when fix logging is on; it is called for every non-null location
		 * before the thresholds, so rejected fixes are logged too, with missing values written as
		 * Double.MAX_VALUE.
		 */
		void logLocation(
				long _timeMillis,
				double _latitude, double _longitude, double _altitude,
				double _horAcc, double _bearing, float _speed,
				int _numSats )
		{
			synchronized ( state )
			{
				if ( state.logWriter != null )
				{
					state.logWriter.setLongValue( "time", _timeMillis );
					state.logWriter.setDoubleValue( "lat", _latitude );
					state.logWriter.setDoubleValue( "lon", _longitude );
					state.logWriter.setDoubleValue( "alt", _altitude );
					state.logWriter.setDoubleValue( "acc", _horAcc );
					state.logWriter.setDoubleValue( "bearing", _bearing );
					state.logWriter.setFloatValue( "speed", _speed );
					state.logWriter.setIntValue( "satellites", _numSats );
					state.logWriter.flush();
				}
			}
		}

		@Override
		public void onProviderDisabled( String provider )
		{
			// Only the GPS provider matters; disabling it sets the state back to CONNECTING but
			// keeps the update request in place.
			if ( provider == null )
				return;
			if ( !provider.equals( LocationManager.GPS_PROVIDER ) )
				return;
			Log2.error( TAG, "onProviderDisabled" );
			setState( ConnectionState.CONNECTING );
		}

		@Override
		public void onProviderEnabled( String provider )
		{
			if ( provider == null )
				return;
			if ( !provider.equals( LocationManager.GPS_PROVIDER ) )
				return;
			Log2.info( TAG, "onProviderEnabled" );
			setState( ConnectionState.CONNECTED );
		}

		@Override
		public void onStatusChanged( String provider, int status, Bundle extras )
		{
			if ( provider == null )
				return;
			Log2.infoArg( TAG, "onStatusChanged", provider );
			if ( !provider.equals( LocationManager.GPS_PROVIDER ) )
				return;
			// Both unavailable statuses map to CONNECTING; any other status code leaves the state
			// unchanged.
			switch ( status )
			{
				case android.location.LocationProvider.AVAILABLE:
					Log2.info( TAG, "onStatusChanged AVAILABLE" );
					setState( ConnectionState.CONNECTED );
					break;

				case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
					Log2.info( TAG, "onStatusChanged TEMPORARILY_UNAVAILABLE" );
					setState( ConnectionState.CONNECTING );
					break;

				case android.location.LocationProvider.OUT_OF_SERVICE:
					Log2.info( TAG, "onStatusChanged OUT_OF_SERVICE" );
					setState( ConnectionState.CONNECTING );
					break;
			}
		}

		@Override
		public void removeSink( @NonNull LocationSink _handler )
		{
			listeners.remove( _handler );
		}

		@Override
		public void setLocationListener( @Nullable LocationListener2 _fixer )
		{
			Log2.verboseArg( TAG, "setGpsLocationFixer", _fixer );
			synchronized ( state )
			{
				// Swapping the listener under the lock keeps it from changing while
				// onLocationChanged is running.
				state.fixer = _fixer;
			}
		}

		/** Current GPS driver connection state. */
		@NonNull ConnectionState getConnectionState()
		{
			synchronized ( state )
			{
				return state.connectionState;
			}
		}

		/** Get GPS status. */
		@SuppressLint( "MissingPermission" )
		public @Nullable GpsStatus getGpsStatus()
		{
			synchronized ( state )
			{
				// The query runs under the state lock, like the satellite scan.
				return locationManager.getGpsStatus( null );
			}
		}
	}

}
