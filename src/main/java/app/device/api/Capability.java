/*
 * Marks a device feature and holds the two nested types that go with it: CapabilityType, whose
 * constants name each feature, and Timestamped, which gives one time as a long in milliseconds.
 * The interface itself declares no methods.
 */
package app.device.api;

/**
 * A feature of a device (speed, battery, firmware upgrade, ...). Helpers implement it, and a device
 * is asked for one by its CapabilityType.
 */
public interface Capability {


    /**
     * The constants carry no values of their own; their order sets ordinal(), so inserting or
     * reordering constants changes the ordinal of every constant after the change, which matters
     * to any code that stores or compares ordinals.
     */
    public enum CapabilityType {
        CrankRevs,
        Heartrate,
        WheelRevs,
        FirmwareUpgrade,
        Battery,
        BatteryPercent,
        Rflkt,
        FirmwareDebug,
        CalibrationStatus,
        ManualZeroCalibration,
        CrankLength,
        BikeTorque,
        BikePower,
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance,
        BikePedalPowerContribution,
        BikePedalSmoothness,
        BikeTorqueEffectiveness,
        DeviceInfo,
        ConfirmConnection,
        RunStepRate,
        RunSpeed,
        RunDistance,
        RunStride,
        RunSteps,
        RunMotion,
        ActivityDownload,
        RunSmoothness,
        DeviceTap,
        ActivityControl,
        Connection,
        RunCalibration,
        FirmwareVersion,
        XMotion,
        Gps,
        BoltWifi,
        BoltCfg,
        PressureCapability,
        TemperatureCapability,
        BoltShare,
        BoltWorkout,
        Accelerometer,
        SpinDown,
        Melnomex,
        MelnomexAdvanced,
        MelnomexCfg,
        BoltNotif,
        BoltSensor,
        FEMeasurement,
        FEType,
        FEState,
        FEStateName,
        FEProgramName,
        FESensorInput,
        ButtonInput,
        FEUserDataControlPoint,
        FEControl,
        GearSelection,
        SpinDownAdvanced,
        GenericSpeed,
        GenericCadence,
        GenericPower,
        GenericGrade,
        MelnomexSerialCheck,
        TyrePressure,
        BoltFile,
        Headwind,
        PioneerPedalMonitor,
        DalvaTix,
        CruxCapability,
        MelnomexBike,
        BikeRadar,
        WahooSensorDiagnostic,
        Lev,
        BoltAngi,
        Moxy
        ;
    }


    /**
     * A single-method interface for objects that report the time they refer to, as a long count of
     * milliseconds.
     */
    public interface Timestamped {
        long getTimeMs();
    }
}
