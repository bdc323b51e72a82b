/*
 * Collects sensor discovery criteria through chained setters, each of which records one condition
 * and returns the same instance. writeTo serializes the criteria in a version 5 byte layout.
 * decode reads layouts 0 to 5 back, reading each later section only when the version reaches it.
 * matches tests a live StdSensor against state, pairing, type, RSSI, name, address, antenna and
 * profile criteria. matchesRecord tests a ConnectionParams record against only the trainer, type,
 * network, name, address and antenna criteria. An empty set, an empty string or an unset sentinel
 * means that criterion is not applied.
 */
package app.sensor.std;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.codec.Encoder;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;
import hardware.connector.DeviceConstants;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Sensor discovery filter
 */

public class SensorQuery {
	
	@NonNull private static final String TAG = "StdSensorQuery";

	/**
	 * An empty allow set admits every product type. A type listed in both the allow set and the
	 * deny set is rejected, because the two sets are checked separately.
	 */
	@NonNull private final Set<DeviceType> allowedProductTypes = EnumSet.noneOf(DeviceType.class);
	@NonNull private final Set<DeviceType> deniedProductTypes = EnumSet.noneOf(DeviceType.class);

	/**
	 * These follow the same allow/deny rules as the product type sets. An empty network set places
	 * no limit on transports.
	 */
	@NonNull private final Set<DeviceConstants.DeviceType> allowedSensorTypes = EnumSet.noneOf(DeviceConstants.DeviceType.class);
	@NonNull private final Set<DeviceConstants.DeviceType> deniedSensorTypes = EnumSet.noneOf(DeviceConstants.DeviceType.class);
	@NonNull private final Set<DeviceConstants.Transport> allowedNetworkTypes = EnumSet.noneOf(DeviceConstants.Transport.class);
	/**
	 * When this set is non-empty, matches requires the sensor to match at least one of these
	 * profiles. The IDs travel as unsigned 16-bit values, and duplicates collapse.
	 */
	@NonNull private final Set<Integer> profileIds = new HashSet<>();

	/**
	 * Sentinels that mean no RSSI bound. They sit at the ends of the signed 16-bit range that
	 * writeTo uses, so an unset bound stays unset after a round trip through writeTo and decode.
	 */
	private static final int RSSI_MIN_UNSET = Short.MIN_VALUE;
	private static final int RSSI_MAX_UNSET = Short.MAX_VALUE;

	private boolean onlyConnected;
	private boolean onlyAvailable;

	private boolean onlyPairedToDefaultProfile;
	private boolean onlyNewlyDiscovered;

	private boolean onlyWithData;

	// tri-state flag
	private Boolean trainers; // or null if isTrainer flag is ignored
	private int rssiMin = RSSI_MIN_UNSET;
	private int rssiMax = RSSI_MAX_UNSET;

	@NonNull private String name = "";
	@NonNull private String nameContains = "";
	@NonNull private String btAddress = "";
	/**
	 * -1 means unset. writeTo sends any negative value as an empty string, and decode leaves the
	 * ID unset when that string does not parse as an integer.
	 */
	private int antennaId = -1; // unset value

	/**
	 * Only trainers
	 */
	@NonNull public SensorQuery onlyTrainers() {
		trainers = Boolean.TRUE;
		return this;
	}

	/**
	 * Only non-trainers
	 */
	@NonNull public SensorQuery excludeTrainers() {
		trainers = Boolean.FALSE;
		return this;
	}

	/**
	 * This method and the two that follow only delegate to the matching allow method.
	 */
	public SensorQuery addAllowedNetworkTypes(@NonNull DeviceConstants.Transport... type) {
		return allowNetworkTypes(type);
	}

	public SensorQuery addAllowedSensorTypes(@NonNull DeviceConstants.DeviceType... type) {
		return allowSensorTypes(type);
	}

	public SensorQuery addAllowedProductTypes(@NonNull DeviceType... type) {
		return allowProductTypes(type);
	}

	@NonNull public SensorQuery requireConnected() {
		onlyConnected = true;
		return this;
	}

	@NonNull public SensorQuery requireAvailable() {
		onlyAvailable = true;
		return this;
	}

	@NonNull public SensorQuery requirePairedToDefaultProfile() {
		onlyPairedToDefaultProfile = true;
		return this;
	}

	@NonNull public SensorQuery requirePaired() {
		// Accepts pairing to any profile, unlike requirePairedToDefaultProfile. Only matches reads
		// this flag, and writeTo does not serialize it.
		requirePaired = true;
		return this;
	}

	private boolean requirePaired;

	@NonNull public SensorQuery requireData() {
		onlyWithData = true;
		return this;
	}

	@NonNull public SensorQuery requireNewlyDiscovered() {
		onlyNewlyDiscovered = true;
		return this;
	}

	/**
	 * The bound is inclusive: matches rejects only readings strictly below it, and a sensor with
	 * no known RSSI still passes.
	 */
	@NonNull public SensorQuery setRssiMin(/*dBm*/int dbm) {
		this.rssiMin = dbm;
		return this;
	}

	/**
	 * The bound is inclusive: only readings strictly above it fail.
	 */
	@NonNull public SensorQuery setRssiMax(/*dBm*/int dbm) {
		this.rssiMax = dbm;
		return this;
	}

	@NonNull public SensorQuery addProfileIds(@NonNull Integer... profileIds) {
		Collections.addAll(this.profileIds, profileIds);
		return this;
	}

	@NonNull public SensorQuery allowProductTypes(@NonNull DeviceType... productTypes) {
		Collections.addAll(allowedProductTypes, productTypes);
		return this;
	}

	@NonNull public SensorQuery denyProductTypes(@NonNull DeviceType... productTypes) {
		Collections.addAll(deniedProductTypes, productTypes);
		return this;
	}

	@NonNull public SensorQuery allowSensorTypes(@NonNull DeviceConstants.DeviceType... sensorTypes) {
		Collections.addAll(allowedSensorTypes, sensorTypes);
		return this;
	}

	@NonNull public SensorQuery denySensorTypes(@NonNull DeviceConstants.DeviceType... sensorTypes) {
		Collections.addAll(deniedSensorTypes, sensorTypes);
		return this;
	}

	@NonNull public SensorQuery allowNetworkTypes(@NonNull DeviceConstants.Transport... networkTypes) {
		Collections.addAll(allowedNetworkTypes, networkTypes);
		return this;
	}

	/**
	 * @param name the name to search for
	 * @return this
	 */
	@NonNull public SensorQuery setName(@NonNull String name) {
		this.name = name;
		return this;
	}

	/**
	 * @param name any substring matching word to search for
	 * @return this
	 */
	@NonNull public SensorQuery setNameContains(@NonNull String name) {
		nameContains = name;
		return this;
	}

	/**
	 * @param btAddress the address to search for
	 * @return this
	 */
	@NonNull public SensorQuery setBtAddress(@NonNull String btAddress) {
		this.btAddress = btAddress;
		return this;
	}

	/**
	 * @param antennaId the antenna identifier
	 * @return this
	 */
	@NonNull public SensorQuery setAntennaId(int antennaId) {
		this.antennaId = antennaId;
		return this;
	}

	/**
	 * Each list is written as a 16-bit count followed by that many 16-bit codes. Strings are
	 * null-terminated. The field order must stay exactly as decode reads it.
	 */
	public void writeTo(@NonNull Encoder enc) {
		// This is the newest layout that decode accepts. A new field would have to go after the
		// denied sensor types, and this value would have to be bumped.
		int version = 5;
		enc.writeByte(version);

		// These three flags are always written as false. They fill the remaining flag positions,
		// and decode reads only the first five.
		boolean onlyStopped = false;
		boolean onlyLoggerSavedDevice = false;
		boolean onlySensorRfidFlag = false;

		// The flag order must match the indices decode uses, flags[0] to flags[4].
		enc.writeBooleanFlags(onlyConnected, onlyAvailable, onlyPairedToDefaultProfile, onlyNewlyDiscovered, onlyWithData, onlyStopped, onlyLoggerSavedDevice, onlySensorRfidFlag);

		// The trainer filter is encoded as 0 for ignore, 1 for only trainers and 2 for exclude
		// trainers.
		if (trainers == null) {
			enc.writeUInt8(0);
		} else if (trainers) {
			enc.writeUInt8(1);
		} else {
			enc.writeUInt8(2);
		}

		enc.writeSInt16(ByteWriter.clampShort(rssiMin));
		enc.writeSInt16(ByteWriter.clampShort(rssiMax));

		// allowed product types
		enc.writeUInt16(allowedProductTypes.size());
		for (DeviceType productType : allowedProductTypes) {
			enc.writeUInt16(productType.getCode());
		}

		// allowed sensor types
		enc.writeUInt16(allowedSensorTypes.size());
		for (DeviceConstants.DeviceType sensorType : allowedSensorTypes) {
			enc.writeUInt16(sensorType.getCode());
		}

		// allowed network types
		enc.writeUInt16(allowedNetworkTypes.size());
		for (DeviceConstants.Transport networkType : allowedNetworkTypes) {
			enc.writeUInt16(networkType.getCode());
		}

		enc.writeCString(name);
		enc.writeCString(nameContains);
		enc.writeCString(btAddress);
		// The antenna ID is sent as decimal text, for example 1234 becomes "1234". An unset ID
		// becomes an empty string.
		enc.writeCString(antennaId < 0 ? "" : (""+antennaId));

		// profile IDs
		enc.writeUInt16(profileIds.size());
		for (Integer profileId : profileIds) {
			enc.writeUInt16(profileId);
		}

		// v >= 4 denied product types
		enc.writeUInt16(deniedProductTypes.size());
		// The deny lists come last, in the version 4 and version 5 sections that decode reads only
		// for those versions.
		for (DeviceType productType : deniedProductTypes) {
			enc.writeUInt16(productType.getCode());
		}

		// v >= 5 denied sensor types
		enc.writeUInt16(deniedSensorTypes.size());
		for (DeviceConstants.DeviceType sensorType : deniedSensorTypes) {
			enc.writeUInt16(sensorType.getCode());
		}
	}

	/**
	 * @return null or value
	 */
	@Nullable public static SensorQuery decode(@NonNull ByteReader dec) {
		// Any exception thrown while reading is logged, and decode then returns null instead of a
		// partly built query.
		try {
			SensorQuery q = new SensorQuery();

			// version: 0 to 5
			int version = dec.expectFormat(0, 1, 2, 3, 4, 5);

			// Only bits 0 to 4 are read, in the order writeTo writes them. The always-false
			// trailing flags are ignored.
			boolean[] flags = dec.readBits();
			if (flags[0]) {
				q.requireConnected();
			}
			if (flags[1]) {
				q.requireAvailable();
			}
			if (flags[2]) {
				q.requirePairedToDefaultProfile();
			}
			if (flags[3]) {
				q.requireNewlyDiscovered();
			}
			if (flags[4]) {
				q.requireData();
			}

			// Any value other than 1 or 2, including 0, leaves the trainer filter unset.
			int trainers = dec.readUnsignedByte();
			if (trainers == 1) {
				q.onlyTrainers();
			} else if (trainers == 2) {
				q.excludeTrainers();
			}
			// else ignore

			q.setRssiMin(dec.readShort());
			q.setRssiMax(dec.readShort());

			// read product types
			int productTypesCount = dec.readUnsignedShort();
			// Unknown codes are logged and skipped instead of failing the decode. If every code in
			// an allow list is unknown, that allow set stays empty and the criterion stops
			// filtering at all.
			for (int i = 0; i < productTypesCount; i++) {
				int productTypeCode = dec.readUnsignedShort();
				DeviceType productType = DeviceType.fromCode(productTypeCode);
				if (productType == null) {
					Log2.error(TAG, "decode invalid productTypeCode", productTypeCode);
				} else {
					q.allowProductTypes(productType);
				}
			}

			// read sensor types
			int sensorTypesCount = dec.readUnsignedShort();
			for (int i = 0; i < sensorTypesCount; i++) {
				int sensorTypeCode = dec.readUnsignedShort();
				DeviceConstants.DeviceType sensorType = DeviceConstants.DeviceType.fromCode(sensorTypeCode);
				if (sensorType == null) {
					Log2.error(TAG, "decode invalid sensorTypeCode", sensorTypeCode);
				} else {
					q.allowSensorTypes(sensorType);
				}
			}

			// read network types
			int networkTypesCount = dec.readUnsignedShort();
			for (int i = 0; i < networkTypesCount; i++) {
				int networkTypeCode = dec.readUnsignedShort();
				DeviceConstants.Transport networkType = DeviceConstants.Transport.fromCode(networkTypeCode);
				if (networkType == null) {
					Log2.error(TAG, "decode invalid networkTypeCode", networkTypeCode);
				} else {
					q.allowNetworkTypes(networkType);
				}
			}

			// The name field is present in every version, so it is read unconditionally.
			String name = dec.readNullTerminatedString();
			q.setName(name);

			// Each section below is gated on the version. A version 2 record ends after the
			// antenna ID, so its profile IDs and deny lists stay empty.
			if (version >= 1) {
				String nameContains = dec.readNullTerminatedString();
				q.setNameContains(nameContains);
			}

			if (version >= 2) {
				String btAddress = dec.readNullTerminatedString();
				q.setBtAddress(btAddress);

				String antIdStr = dec.readNullTerminatedString();
				// Only text that parses as an integer sets the antenna ID. The empty string
				// written for an unset ID yields no value here.
				Integer antId = TypeConverter.parseInteger(antIdStr);
				if (antId != null) {
					q.setAntennaId(antId);
				}
			}

			if (version >= 3) {
				// The profile ID list exists only from version 3 onward. It has the same
				// count-then-values shape as the type lists.
				int profileIdsCount = dec.readUnsignedShort();
				for (int i = 0; i < profileIdsCount; i++) {
					int profileId = dec.readUnsignedShort();
					q.addProfileIds(profileId);
				}
			}
			if (version >= 4) {
				int productTypesCountDeny = dec.readUnsignedShort();
				for (int i = 0; i < productTypesCountDeny; i++) {
					int productTypeCode = dec.readUnsignedShort();
					DeviceType productType = DeviceType.fromCode(productTypeCode);
					if (productType == null) {
						Log2.error(TAG, "decode invalid productTypeCode", productTypeCode);
					} else {
						q.denyProductTypes(productType);
					}
				}
			}
			if (version >= 5) {
				int sensorTypesCountDeny = dec.readUnsignedShort();
				for (int i = 0; i < sensorTypesCountDeny; i++) {
					int sensorTypeCode = dec.readUnsignedShort();
					DeviceConstants.DeviceType sensorType = DeviceConstants.DeviceType.fromCode(sensorTypeCode);
					if (sensorType == null) {
						Log2.error(TAG, "decode invalid sensorTypeCode", sensorTypeCode);
					} else {
						q.denySensorTypes(sensorType);
					}
				}
			}
			return q;
		} catch (Exception e) {
			Log2.error(TAG, "decode Exception", e);
			e.printStackTrace();
		}
		// Reached only after an exception has been logged.
		return null;
	}

	/**
	 * Check if the connection params match this query
	 * @return true if all set criteria match
	 */
	public boolean matchesRecord(@NonNull ConnectionParams hr) {
		// Each check returns false as soon as it fails, and unset criteria are skipped. The RSSI
		// bounds, state flags and profile IDs play no part here because a record carries none of
		// them.
		DeviceType deviceType = hr.getDeviceKind();
		DeviceConstants.DeviceType sensorType = hr.getSensorType();

		// matches trainer?
		if (trainers != null) {
			// Unlike matches, a product type for which isMelnomex(true) holds also counts as a
			// trainer here.
			boolean isKnownTrainer = deviceType.isMelnomex(true) || deviceType.isTrainerCompatible();

			// trainers unboxes here. TRUE rejects a record that is not a known trainer, and FALSE
			// rejects one that is.
			if (trainers != isKnownTrainer) {
				return false;
			}
		}

		// matches allowed product type?
		if (allowedProductTypes.size() > 0 && !allowedProductTypes.contains(deviceType)) {
			return false;
		}

		// no denied product type?
		if (deniedProductTypes.size() > 0 && deniedProductTypes.contains(deviceType)) {
			return false;
		}

		// matches allowed sensor type?
		if (allowedSensorTypes.size() > 0 && !allowedSensorTypes.contains(sensorType)) {
			return false;
		}

		// no denied sensor types?
		if (deniedSensorTypes.size() > 0 && deniedSensorTypes.contains(sensorType)) {
			return false;
		}

		// matches allowed network type?
		if (allowedNetworkTypes.size() > 0 && !allowedNetworkTypes.contains(hr.getNetworkType())) {
			return false;
		}

		// matches name?
		String testName = hr.getDeviceName();
		// The name must match exactly, including case. nameContains below is a case-sensitive
		// substring test on the same device name.
		if (!name.isEmpty() && !testName.equals(name)) {
			return false;
		}

		// matches nameContains substring
		if (!nameContains.isEmpty() && !testName.contains(nameContains)) {
			return false;
		}

		// matches btAddress?
		if (!btAddress.isEmpty() && hr instanceof BtleConnectionParams) {
			// Only BLE records can be tested by address. A record of any other type passes this
			// check even when btAddress is set.
			BtleConnectionParams btHr = (BtleConnectionParams) hr;
			String devBtAddr = btHr.getDevice().getBtAddress();
			if (!devBtAddr.equals(btAddress)) {
				return false;
			}
		}

		// matches antennaId?
		if (antennaId != -1) {
			int testAntId = hr.getDeviceNumber();
			// A record that reports -1 as its device number is not rejected, so an unknown number
			// counts as a match.
			if (testAntId != -1) {
				if (antennaId != testAntId) {
					return false;
				}
			}
		}

		return true;
	}

	/** Check if the sensor matches this query */
	public boolean matches(@NonNull StdSensor dev) {
		// The checks run in order and return false on the first failure. Cheap state and pairing
		// tests come before the type, RSSI, name, address and profile tests.
		StdSensorProfileManager profileMgr = StdSensorProfileManager.getInstance();

		// A newly discovered sensor must not match profile 65535, must not be in the connected
		// state, and must be available. If any of these fails, the sensor is rejected.
		if (onlyNewlyDiscovered && (profileMgr.matchesProfile(dev, 65535)
				|| dev.isConnectedState() || !dev.isAvailable())) {
			return false;
		}

		if (onlyConnected && !dev.isConnectedState()) {
			return false;
		}

		if (onlyAvailable && !dev.isAvailable()) {
			return false;
		}

		if (requirePaired && !profileMgr.isPairedToAnyProfile(dev)) {
			return false;
		}

		// This uses the same profile 65535 as the newly discovered check, so combining the two
		// flags can never match.
		if (onlyPairedToDefaultProfile && !profileMgr.matchesProfile(dev, 65535)) {
			return false;
		}

		if (onlyWithData && !dev.hasClients()) {
			return false;
		}

		// On a sensor, getSensorType returns the product type and getDeviceType returns the sensor
		// type. This is the reverse of the names in the type sets.
		DeviceType deviceType = dev.getSensorType();
		DeviceConstants.DeviceType sensorType = dev.getDeviceType();

		// matches trainer?
		if (trainers != null) {
			// Only isTrainerCompatible counts here. A product type that matchesRecord treats as a
			// trainer through isMelnomex(true) can therefore still fail this check.
			boolean isKnownTrainer = deviceType.isTrainerCompatible();

			if (trainers != isKnownTrainer) {
				return false;
			}
		}

		// matches allowed product type?
		if (allowedProductTypes.size() > 0 && !allowedProductTypes.contains(deviceType)) {
			return false;
		}

		// no denied product type?
		if (deniedProductTypes.size() > 0 && deniedProductTypes.contains(deviceType)) {
			return false;
		}

		// matches allowed sensor type?
		if (allowedSensorTypes.size() > 0 && !allowedSensorTypes.contains(sensorType)) {
			return false;
		}

		// no denied sensor types?
		if (deniedSensorTypes.size() > 0 && deniedSensorTypes.contains(sensorType)) {
			return false;
		}

		// matches allowed network type?
		if (allowedNetworkTypes.size() > 0) {
			// Every connection param of the sensor must use an allowed network, and a single
			// disallowed one rejects the whole sensor. A sensor with no params passes.
			for (ConnectionParams params : dev.getDeviceParams().getParams()) {
				if (!allowedNetworkTypes.contains(params.getNetworkType())) {
					return false;
				}
			}
		}

		int rssiUnknown = Integer.MIN_VALUE;
		// An unknown reading comes back as Integer.MIN_VALUE and skips both bounds. For example,
		// with rssiMin at -70, a reading of -75 is rejected, -70 passes, and an unknown reading
		// passes.
		int rssi = dev.getRssiOr(rssiUnknown);
		// if unknown, treat it as a match
		// if known, check it's in range
		if (rssi != rssiUnknown && rssiMin != RSSI_MIN_UNSET && rssi < rssiMin) {
			return false;
		}
		if (rssi != rssiUnknown && rssiMax != RSSI_MAX_UNSET && rssi > rssiMax) {
			return false;
		}

		// matches name?
		String modelName = dev.getModelName();
		// This compares against the model name, whereas matchesRecord compares against the
		// record's device name.
		if (!name.isEmpty() && !modelName.equals(name)) {
			return false;
		}

		// matches nameContains substring
		if (!nameContains.isEmpty() && !modelName.contains(nameContains)) {
			return false;
		}

		// matches btAddress?
		if (!btAddress.isEmpty() && !dev.getDeviceParams().hasBtAddress(btAddress)) {
			return false;
		}

		// matches antennaId?
		if (antennaId != -1 && !dev.getDeviceParams().hasAntId(antennaId)) {
			return false;
		}

		// The profile test runs last and needs any one of the IDs to match. The first matching
		// profile returns true, and the sensor is rejected only when none match.
		if (profileIds.size() > 0) {
			for (Integer profileId : profileIds) {
				if (StdSensorProfileManager.getInstance().matchesProfile(dev, profileId)) {
					return true;
				}
			}
			return false;
		}

		// all matched!
		return true;
	}


	@NonNull public String getBtAddress() {
		return btAddress; // maybe empty
	}

	/**
	 * Derives a nullable code from the exact-name criterion through BCSensorUtils.getBoltType.
	 */
	@Nullable public Integer getNameCode() {
		return BCSensorUtils.getBoltType(name);
	}

	@NonNull public String getName() {
		return name;
	}

	/**
	 * Lists only the criteria that are set, each prefixed by its label. The requirePaired and
	 * onlyWithData flags and the profile IDs are not shown.
	 */
	@Override @NonNull public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("StdSensorQuery [");

		if (!allowedProductTypes.isEmpty()) {
			buf.append(" AllowedProductTypes=");
			buf.append(LogFormat.toDisplayString(allowedProductTypes));
		}
		if (!deniedProductTypes.isEmpty()) {
			buf.append(" DeniedProductTypes=");
			buf.append(LogFormat.toDisplayString(deniedProductTypes));
		}

		if (!allowedSensorTypes.isEmpty()) {
			buf.append(" AllowedSensorTypes=");
			buf.append(LogFormat.toDisplayString(allowedSensorTypes));
		}
		if (!deniedSensorTypes.isEmpty()) {
			buf.append(" DeniedSensorTypes=");
			buf.append(LogFormat.toDisplayString(deniedSensorTypes));
		}

		if (!allowedNetworkTypes.isEmpty()) {
			buf.append(" AllowedNetworkTypes=");
			buf.append(LogFormat.toDisplayString(allowedNetworkTypes));
		}
		if (onlyConnected) {
			buf.append(" onlyConnected");
		}
		if (onlyAvailable) {
			buf.append(" onlyAvailable");
		}
		if (onlyPairedToDefaultProfile) {
			buf.append(" onlyPairedToDefaultProfile");
		}
		if (onlyNewlyDiscovered) {
			buf.append(" onlyNewlyDiscovered");
		}
		if (trainers != null) {
			buf.append(trainers ? "onlyTrainers" : "excludeTrainers");
		}
		if (rssiMin != RSSI_MIN_UNSET) {
			buf.append(" onlyRssi_gte=");
			buf.append(rssiMin);
		}
		if (rssiMax != RSSI_MAX_UNSET) {
			buf.append(" onlyRssi_lte=");
			buf.append(rssiMax);
		}
		if (!name.isEmpty()) {
			buf.append(" name="); buf.append(name);
		}
		if (!nameContains.isEmpty()) {
			buf.append(" nameContains="); buf.append(nameContains);
		}
		if (!btAddress.isEmpty()) {
			buf.append(" btle="); buf.append(btAddress);
		}
		if (antennaId != -1) {
			buf.append(" antId="); buf.append(antennaId);
		}

		buf.append(']');
		return buf.toString();
	}
}
