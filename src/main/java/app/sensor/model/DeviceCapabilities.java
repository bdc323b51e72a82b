/*
 * Maps each device kind to the set of capabilities it offers. getCapabilities is the entry point:
 * it checks a static cache, and on a miss it builds the fixed per-kind list in
 * getBaseCapabilities, copies it into a set, drops up to three capabilities whose feature flags
 * are off, and caches the result. The cache and the returned sets are shared by all callers, and
 * nothing in the class clears the cache, so each kind's set is computed once and feature flags are
 * read only on that first computation. Kinds without a case get an empty set after an assertion
 * report.
 */
package app.sensor.model;

import androidx.annotation.NonNull;

import app.ant.queue.DeviceFeatures;
import app.device.api.Capability.CapabilityType;
import app.log.Log2;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Maps device types to their supported capabilities.
 */
public class DeviceCapabilities
{
    /**
     * Synchronized on the class, so the cache lookup, the computation and the insertion happen as
     * one step, and each kind is computed once even with concurrent callers.
     */
    @NonNull
    public static synchronized Collection<CapabilityType> getCapabilities(@NonNull DeviceType deviceType)
    {
        // A null lookup means the kind was never computed; a computed empty set is non-null, so
        // kinds with no capabilities are cached too.
        Collection<CapabilityType> rv = CAPABILITIES_CACHE.get(deviceType);

        if(rv == null) {
            final CapabilityType[] capabilities = getBaseCapabilities(deviceType);

            // Copying into a HashSet drops duplicate entries, loses the array's order and gives a
            // mutable set, so entries can be removed below.
            rv = new HashSet<>(Arrays.asList(capabilities));
            // Feature flags 1, 2 and 3 each gate one capability. Removing an absent entry does
            // nothing, so kinds that never list it are unaffected. For the one kind that lists
            // both activity capabilities and run calibration, all three flags off leaves 14 - 3 =
            // 11 entries.
            if (!DeviceFeatures.isFeatureEnabled(1)) {
                rv.remove(CapabilityType.ActivityControl);
            }
            if (!DeviceFeatures.isFeatureEnabled(2)) {
                rv.remove(CapabilityType.ActivityDownload);
            }
            if (!DeviceFeatures.isFeatureEnabled(3)) {
                rv.remove(CapabilityType.RunCalibration);
            }
            // The stored set is the filtered one, so a flag turned on later does not restore a
            // removed capability for a kind already cached.
            CAPABILITIES_CACHE.put(deviceType, rv);
        }
        // Later calls get this same instance, so a change a caller makes to it is seen by every
        // other caller for that kind.
        return rv;
    }


    /**
     * Given a particular device type, compute the list of advertised capabilities for that type.
     *
     * @param deviceType device type
     * @return array of capabilities
     */
    @NonNull
    private static CapabilityType[] getBaseCapabilities(@NonNull DeviceType deviceType)
    {
        // Every branch, including the default, assigns rv, so it is always set before the return.
        CapabilityType[] rv;

        // Each case builds a fresh array, and kinds that share a case label share the same list;
        // kinds with no case reach the default.
        switch(deviceType) {
            // Thirteen capabilities covering power, wheel revolutions, torque, spin-down,
            // calibration status, battery, connection, device info and firmware upgrade, version
            // and debug; the next three cases are described relative to this list.
            case WAHOO_MELNOMEX:
            {
                rv = new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Melnomex,
                        CapabilityType.SpinDown,
                        CapabilityType.DeviceInfo,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.Battery,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.CalibrationStatus,
                        CapabilityType.MelnomexCfg,
                };
                break;
            }
            // Same as WAHOO_MELNOMEX but without BikePower.
            case WAHOO_MELNOMEX_CORE:
            {
                rv = new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Melnomex,
                        CapabilityType.SpinDown,
                        CapabilityType.DeviceInfo,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.Battery,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.CalibrationStatus,
                        CapabilityType.MelnomexCfg,
                };
                break;
            }
            // Same as WAHOO_MELNOMEX plus SpinDownAdvanced.
            case WAHOO_MELNOMEX_SNAP:
            {
                rv = new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Melnomex,
                        CapabilityType.SpinDown,
                        CapabilityType.SpinDownAdvanced,
                        CapabilityType.DeviceInfo,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.Battery,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.CalibrationStatus,
                        CapabilityType.MelnomexCfg,
                };
                break;
            }
            // Compared with WAHOO_MELNOMEX, this adds MelnomexBike and omits MelnomexCfg.
            case WAHOO_MELNOMEX_BIKE:
            {
                rv = new CapabilityType[]{
                        CapabilityType.MelnomexBike,
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Melnomex,
                        CapabilityType.SpinDown,
                        CapabilityType.DeviceInfo,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.Battery,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.CalibrationStatus,
                };
                break;
            }
            case WAHOO_MELNOMEX_CLIMB:
            {
                // Only device info and firmware version and upgrade, a subset of the lists above.
                rv = new CapabilityType[]{
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };
                break;
            }
            case WAHOO_HEADWIND:
            {
                // Device info, firmware version and upgrade plus one type-specific capability; the
                // order differs from the previous case, but the copy into a set makes order
                // irrelevant.
                rv = new CapabilityType[]{
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.Headwind,
                };
                break;
            }
            case WAHOO_BLUEHR: {
                // Heart rate and firmware version, without firmware upgrade.
                rv = new CapabilityType[]{CapabilityType.Heartrate, CapabilityType.FirmwareVersion};
                break;
            }
            case WAHOO_BLUESC: {
                // Crank and wheel revolutions with no firmware entries.
                rv =new CapabilityType[]{ CapabilityType.CrankRevs, CapabilityType.WheelRevs };
                break;
            }
            case WAHOO_RPM: {
                // This case and the next each offer one revolution counter, crank here and wheel
                // in the next, plus firmware upgrade and version.
                rv =new CapabilityType[]{ CapabilityType.CrankRevs, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion };
                break;
            }
            case WAHOO_RPM_SPEED: {
                rv =new CapabilityType[]{ CapabilityType.WheelRevs, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion };
                break;
            }
            case GENERIC_FITNESS_EQUIPMENT: {
                // Twelve entries: firmware, connection and device info, the fitness-equipment
                // sensor input, state and measurement group, the user data control point, and
                // heart rate.
                rv = new CapabilityType[]{
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Connection,
                        CapabilityType.FESensorInput,
                        CapabilityType.DeviceInfo,

                        CapabilityType.FEType,
                        CapabilityType.FEState,
                        CapabilityType.FEStateName,
                        CapabilityType.FEProgramName,
                        CapabilityType.FEMeasurement,
                        CapabilityType.Heartrate,
                        CapabilityType.FEUserDataControlPoint
                };
                break;
            }
            // This and the following heart-rate-only cases each build a separate one-element array
            // with the same content, so merging their labels would not change any result.
            case POLAR_RUN: {
                rv =new CapabilityType[]{ CapabilityType.Heartrate };
                break;
            }

            case BEETS_BLU: {
                rv =new CapabilityType[]{CapabilityType.Heartrate};
                break;
            }

            case CATEYE_HR:
            {
                rv =new CapabilityType[]{CapabilityType.Heartrate};
                break;
            }

            case MI_COACH_HRM:
            {
                rv =new CapabilityType[]{CapabilityType.Heartrate};
                break;
            }

            case VIIIIVA_4IIII_HRM:
            {
                rv =new CapabilityType[]{CapabilityType.Heartrate};
                break;
            }

            case SCOSCHE_SPEED_CADENCE:
            {
                // Crank and wheel revolutions, the same pair as the earlier two-counter case.
                rv =new CapabilityType[]{CapabilityType.CrankRevs, CapabilityType.WheelRevs};
                break;
            }

            case SCOSCHE_HRM:
            {
                rv =new CapabilityType[]{CapabilityType.Heartrate};
                break;
            }

            case SLEEP_RATE_HR:
            {
                rv =new CapabilityType[]{CapabilityType.Heartrate};
                break;
            }


            case SMART_EASE_HR: {
                rv =new CapabilityType[]{CapabilityType.Heartrate};
                break;
            }


            // This case and the next two return the same two-entry list; the case after them adds
            // firmware upgrade and version.
            case MAGELLAN_ECHO: {
                rv = new CapabilityType[]{CapabilityType.Rflkt, CapabilityType.ConfirmConnection};
                break;
            }

            case MAGELLAN_BOISE: {
                rv = new CapabilityType[]{CapabilityType.Rflkt, CapabilityType.ConfirmConnection};
                break;
            }

            case TIMEX_M054:
            {
                rv = new CapabilityType[]{CapabilityType.Rflkt, CapabilityType.ConfirmConnection};
                break;
            }

            case WAHOO_RFLKT: {
                rv = new CapabilityType[]{CapabilityType.Rflkt, CapabilityType.ConfirmConnection, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion};
                break;
            }

            case WAHOO_RFLKT_PLUS: {
                // Six entries: the previous four plus pressure and temperature.
                rv = new CapabilityType[]{CapabilityType.Rflkt, CapabilityType.ConfirmConnection, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion, CapabilityType.PressureCapability, CapabilityType.TemperatureCapability};
                break;
            }

            case WAHOO_DIRCON_ETHERNET: {
                // An empty array yields an empty capability set, which is still cached.
                rv = new CapabilityType[]{};
                break;
            }

            case WAHOO_TICKR: {
                // Heart rate with firmware upgrade and version; the next case adds battery
                // percent.
                rv =new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };
                break;
            }

            case WAHOO_TICKR_FIT: {
                rv =new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.BatteryPercent
                };
                break;
            }

            case WAHOO_TICKR_RUN: {
                // Fifteen entries: heart rate, firmware upgrade and version, seven running
                // metrics, device tap, connection, battery, firmware debug and device info.
                // getCapabilities removes RunCalibration when feature flag 3 is off, leaving 14.
                rv =new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,

                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,
                        CapabilityType.DeviceTap,

                        CapabilityType.Connection,
                        CapabilityType.Battery,

                        CapabilityType.FirmwareDebug,
                        CapabilityType.DeviceInfo,
                };
                break;
            }

            case WAHOO_TICKR_X: {
                // Fourteen entries. Compared with the previous case it adds crank revolutions and
                // the two activity capabilities and drops connection, battery, firmware debug and
                // device info. No other list holds ActivityControl or ActivityDownload, so flags 1
                // and 2 affect only this kind.
                rv =new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,

                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,
                        CapabilityType.CrankRevs,
                        CapabilityType.ActivityDownload,
                        CapabilityType.ActivityControl,
                        CapabilityType.DeviceTap,
                };
                break;
            }

            case GARMIN_VECTOR_3: {
                // Power, manual zero calibration and battery.
                rv =new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.ManualZeroCalibration,
                        CapabilityType.Battery,
                };
                break;
            }

            // Four kinds share this single-entry list.
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT_ROAM: {
                rv =new CapabilityType[]{
                        CapabilityType.BoltAngi,
                };
                break;
            }

            // These two kinds, like several cases below, return an empty list.
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_RIVAL: {
                rv = new CapabilityType[]{
                };
                break;
            }

            case ANGI:
            {
                rv = new CapabilityType[]{
                };
                break;
            }

            // Both kinds report gear selection only.
            case SHIMANO_DI2:
            case GENERIC_GEAR_SELECTION: {
                rv =new CapabilityType[]{
                        CapabilityType.GearSelection,
                };
                break;
            }

            // This case and the next two each return one sensor-specific capability.
            case GENERIC_MUSCLE_OXYGEN:
            {
                rv =new CapabilityType[]{
                        CapabilityType.Moxy,
                };
                break;
            }

            case GENERIC_TYRE_PRESSURE:
            {
                rv =new CapabilityType[]{
                        CapabilityType.TyrePressure,
                };
                break;
            }
            case GENERIC_BIKE_RADAR:
            {
                rv =new CapabilityType[]{
                        CapabilityType.BikeRadar,
                };
                break;
            }

            case ANCS:
            {
                rv = new CapabilityType[]{
                };
                break;
            }

            case NORDIC_DFU_MODE:
            case WAHOO_DFU: {
                rv = new CapabilityType[]{
                };
                break;
            }

            // All three kinds report power only.
            case ASSIOMA_PM_LEFT:
            case ASSIOMA_PM_RIGHT:
            case ASSIOMA_PM_UNO: {
                rv =new CapabilityType[]{
                        CapabilityType.BikePower
                };
                break;
            }
            case VIIIIVA_4IIII_PRECISION_PM: {
                // Power, torque, manual zero calibration and crank revolutions.
                rv =new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.ManualZeroCalibration,
                        CapabilityType.CrankRevs
                };
                break;
            }
            // Two kinds sharing wheel and crank revolutions; a later generic case returns the same
            // pair.
            case ELITE_DIRETO:
            case TACX_NEO: {
                rv =new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.CrankRevs,
                };
                break;
            }

            case _2INPOWER:{
                // Eight entries, the most detailed pedal-power set: crank length, power, balance,
                // contribution, dead-spot angles, extreme magnitudes, crank revolutions and manual
                // zero calibration.
                rv =new CapabilityType[]{
                        CapabilityType.CrankLength,
                        CapabilityType.BikePower,
                        CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution,
                        CapabilityType.BikeDeadSpotAngles,
                        CapabilityType.BikeExtremeMagnitudes,
                        CapabilityType.CrankRevs,
                        CapabilityType.ManualZeroCalibration,
                };
                break;
            }

            case POWER2MAX_NG:
            {
                // Six entries, adding pedal smoothness and torque effectiveness to power, balance,
                // crank revolutions and manual zero calibration.
                rv =new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalSmoothness,
                        CapabilityType.BikeTorqueEffectiveness,
                        CapabilityType.CrankRevs,
                        CapabilityType.ManualZeroCalibration,
                };
                break;
            }

            // This case and most that follow have no braces; break still ends each one.
            case STAGES_POWER:
                rv =new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };
                break;
            case KINETIC_IN_RIDE:
                // Five entries: crank and wheel revolutions, power, torque and spin-down.
                rv =new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.SpinDown,
                };
                break;
            case GENERIC_BIKE_SPEED_CADENCE:
                rv =new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.CrankRevs,
                };
                break;
            case TACX_SATORI:
                // Nine entries, listed in alphabetical order.
                rv =new CapabilityType[]{
                        CapabilityType.Battery,
                        CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.CrankRevs,
                        CapabilityType.DeviceInfo,
                        CapabilityType.WheelRevs,
                };
                break;
            // Eighteen kinds, including UNKNOWN and the INTERNAL_ kinds, map to an empty list
            // without the assertion report that the default makes. The internal accelerometer is
            // among them, but AccelConnectionParams returns its own list and does not call here.
            case INTERNAL_GPS:
            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
            case INTERNAL_PPG:
            case INTERNAL_ENERGY_ESTIMATOR:
            case CYCLEOPS_POWERTAP:
            case CYCLEOPS_POWERCAL:
            case CASIO_STB1000:
            case WAHOO_BALANCE:
            case MIO_GLOBAL_ALPHA:
            case CATEYE_CSC:
            case SPREE_FITNESS_MONITOR:
            case POWER_BEAM_PRO_BT:
            case PEAR_HRM:
            case GENERIC_BIKE_CADENCE:
            case GENERIC_BIKE_SPEED:
            case UNKNOWN:{
                rv = new CapabilityType[]{};
                break;
            }
            // Two kinds with power only.
            case GENERIC_BIKE_POWER:
            case FITIF_PM:
                rv =new CapabilityType[]{
                        CapabilityType.BikePower,
                };
                break;
            case WAHOO_POWER_PEDALS_LEFT:
                // Left unit: device info, firmware version and upgrade, and power. The right unit
                // in the next case has the same entries except power.
                rv =new CapabilityType[]{
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.BikePower,
                };
                break;
            case WAHOO_POWER_PEDALS_RIGHT:
                rv =new CapabilityType[]{
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };
                break;
            case GENERIC_FOOTPOD:
                // Five running metrics, with no heart rate or firmware entries.
                rv =new CapabilityType[]{
                        CapabilityType.RunDistance,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunSteps,
                        CapabilityType.RunStride,
                };
                break;
            case GENERIC_HEARTRATE:
                rv =new CapabilityType[]{ CapabilityType.Heartrate };
                break;
            case GENERIC_LEV:
                rv =new CapabilityType[]{
                        CapabilityType.Lev,
                };
                break;
            // This case and the next two return the same power and crank pair; the fourth adds
            // crank length.
            case POLAR_LOOK_KEO:
                rv = new CapabilityType[]{ CapabilityType.BikePower, CapabilityType.CrankRevs, };
                break;
            case POWERTAP_P1_LEFT:
                rv = new CapabilityType[]{ CapabilityType.BikePower, CapabilityType.CrankRevs, };
                break;
            case POWERTAP_P1_RIGHT:
                rv = new CapabilityType[]{ CapabilityType.BikePower, CapabilityType.CrankRevs, };
                break;
            case POWERTAP_P1S:
                rv = new CapabilityType[]{ CapabilityType.BikePower, CapabilityType.CrankRevs, CapabilityType.CrankLength};
                break;

            case PIONEER_PM:
                // Power plus one pedal-monitor capability.
                rv = new CapabilityType[]{ CapabilityType.BikePower, CapabilityType.PioneerPedalMonitor};
                break;


            default:
                // A kind without a case is reported with its value and gets an empty list. Because
                // getCapabilities caches that empty set and nothing here clears the cache, the
                // report happens at most once per kind.
                Log2.reportAssertion(deviceType);
                rv = new CapabilityType[]{};
                break;
        }

        return rv;
    }

    /**
     * Shared by all callers and touched only inside the synchronized getCapabilities; its values
     * are the filtered mutable sets handed to callers. It is declared last, but as a static field
     * it is initialized when the class is initialized, before getCapabilities can run.
     */
    private final static Map<DeviceType, Collection<CapabilityType>> CAPABILITIES_CACHE = new HashMap<>();

}
