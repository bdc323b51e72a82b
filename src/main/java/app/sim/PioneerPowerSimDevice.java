/*
 * Simulates a pedal power meter by decoding raw byte frames with the same codecs used for real
 * data and passing the results to a pedal monitor helper once per second. Commands given to
 * onRawData() only set one of three flags; the next onSecond() turns at most one flag into a
 * decoded response, in the order zero calibration, magnet calibration, crank length, and clears
 * it. With no flag set, it takes the next frame from PpmDataSource, a file on external storage if
 * present or else a built-in table. Payload type 0 frames get power, timer ticks and crank period
 * from three curves written in before sending.
 */
package app.sim;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.codec.ByteReader;
import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.SineCurve;
import app.units.Torque;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import sensor.codec.PioneerPedalMonitorHelper;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.model.SimConnectionParams;
import hardware.connector.DeviceConstants;
import c.i.c.l.ppm.PpmCrankLengthCodec;
import c.i.c.l.ppm.PpmMagnetCalibModeCodec;
import c.i.c.l.ppm.PpmManualZeroCodec;
import c.i.c.l.ppm.PpmPacket;
import c.i.c.l.ppm.PpmPedalMonitorCodec;

public class PioneerPowerSimDevice extends SimulatedDevice {

    @NonNull
    private static final String TAG = "SIMDevicePioneer";

    @NonNull
    public static final ConnectionParams PIONEER_INFO = new SimConnectionParams(DeviceConstants.DeviceType.BIKE_POWER, DeviceType.PIONEER_PM, "PIONEER-PM-1");

    @NonNull
    private final Curve powerModel;

    @NonNull
    private final Curve cadenceModel;

    @NonNull
    private final Curve pedalFactorModel;

    // -------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------------------------

    public PioneerPowerSimDevice(@NonNull Context context, @NonNull ConnectionParams params, @NonNull DeviceListener listener) {
        super(context, params, listener);
        powerModel = new SineCurve(100.0, 230.0, 60000.0);
        cadenceModel = new SineCurve(30.0, 70.0, 20000.0);
        pedalFactorModel = new SineCurve(1.0, 1.166, 10000.0);
        // Left null until the first sample after connect(), so the data file is not looked up or
        // opened before then.
        ppmSource = null; // Will be created on first request
        ppmSink = null; // Will be registered by connect()
        sendZeroCalib = false;
        sendMagnetCalib = false;
        sendGetCrankLength = false;
    }

    @Nullable
    private PpmDataSource ppmSource;
    private PioneerPedalMonitorHelper ppmSink;
    private boolean sendZeroCalib;
    private boolean sendMagnetCalib;
    private boolean sendGetCrankLength;

    // -------------------------------------------------------------------------------------------
    // SimulatedDevice
    // -------------------------------------------------------------------------------------------

    @Override
    protected boolean onRawData(@NonNull Object raw, @NonNull byte[] data) {
        // Matches the raw object against fixed command names with equals(); the data bytes are not
        // examined. Any other object returns false, so it is not treated as handled here.
        if (raw.equals("sendStartManualZeroCalibration")) {
            sendZeroCalib = true;
            return true;
        } else if (raw.equals("sendEnterMagnetCalibMode")) {
            sendMagnetCalib = true;
            return true;
        } else if (raw.equals("sendGetCrankLength")) {
            sendGetCrankLength = true;
            return true;
        }
        return false;
    }

    @Override
    public void connect() {
        super.connect();
        ppmSink = new PioneerPedalMonitorHelper(11, host);
        registerHelper(ppmSink);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Only closes a source that a sample has already created; ppmSource itself is kept after
        // closing.
        if (ppmSource != null)
            ppmSource.closeDataStream();
    }

    @Override
    protected void onTick(long nowMs, long deviceUptimeMs, long elapsedMs) {
    }

    @Override
    protected void onSecond(long nowMs, long deviceUptimeMs, long secondCount) {
        // Passes device uptime, which sendSimulatedSample() uses as the position on its three
        // curves.
        sendSimulatedSample(deviceUptimeMs);
    }

    @NonNull
    @Override
    protected String getName() {
        return TAG;
    }

    // -------------------------------------------------------------------------------------------
    // INTERNALS
    // -------------------------------------------------------------------------------------------

    private void sendSimulatedSample(long nowMs) {
        // No helper means connect() has not run; the pending flags stay set until a later second.
        if (ppmSink == null) {
            Log2.e(TAG, "simHelperPPM no helper");
            return;
        }

        // Lazy creation: the file lookup in PpmDataSource's constructor happens on the first
        // sample that reaches this point.
        if (ppmSource == null)
            ppmSource = new PpmDataSource();

        // Only one branch runs per second, so if two flags are set the later one waits a second;
        // each flag is cleared even when decoding returns null.
        if (sendZeroCalib) {
            byte[] packetData = ppmSource.getZeroCalibCommand();
            PpmManualZeroCodec.ManualZeroRsp ppmPacket = PpmManualZeroCodec.decodeResponse(new ByteReader(packetData), true);
            if (ppmPacket != null)
                ppmSink.processPacket(ppmPacket);
            sendZeroCalib = false; // Just send once
        } else if (sendMagnetCalib) {
            byte[] packetData = ppmSource.getMagnetCalibCommand();
            PpmPacket ppmPacket = PpmMagnetCalibModeCodec.decodeResponse(new ByteReader(packetData), true);
            if (ppmPacket != null)
                ppmSink.processPacket(ppmPacket);
            sendMagnetCalib = false; // Just send once
        } else if (sendGetCrankLength) {
            byte[] packetData = ppmSource.getCrankLengthCommand();
            PpmPacket ppmPacket = PpmCrankLengthCodec.decodeGetRsp(new ByteReader(packetData));
            if (ppmPacket != null)
                ppmSink.processPacket(ppmPacket);
            sendGetCrankLength = false; // Just send once
        } else {
            // Generate a pedal monitor data packet
            byte[] packetData = ppmSource.nextPacket();
            // A null frame means the file source hit end of stream or a read error, and nothing is
            // sent that second.
            if (packetData != null) {
                PpmPacket ppmPacket = PpmPedalMonitorCodec.decode(new ByteReader(packetData));
                if (ppmPacket != null) {

                    // Only this payload type is rewritten with simulated values; other decoded
                    // packets are forwarded unchanged.
                    if (ppmPacket instanceof PpmPedalMonitorCodec.PayloadPacket0) {
                        PpmPedalMonitorCodec.PayloadPacket0 ppmPacket0 = (PpmPedalMonitorCodec.PayloadPacket0) ppmPacket;

                        double power = powerModel.valueAt(nowMs);
                        double pedalFactor = pedalFactorModel.valueAt(nowMs);

                        // Example: a pedal factor of 1.1 gives (int) 66.0 = 66 timer ticks; the
                        // crank period is the cadence curve value truncated, e.g. 52.8 gives 52.
                        int timerTicks = (int) (pedalFactor * 60.0);
                        int crankPeriod = (int) cadenceModel.valueAt(nowMs);

                        // Torque.ratio(power, pedalFactor) supplies the torque argument alongside
                        // the two tick values.
                        ppmPacket0.update(Torque.ratio(power, pedalFactor), timerTicks, crankPeriod);
                    }

                    ppmSink.processPacket(ppmPacket);
                }
            }
        }
    }

    /**
     * Supplies 8-byte pedal monitor frames and fixed command responses. If the data file exists
     * when it is built, frames are read from that stream; otherwise packetIndex walks the built-in
     * table and wraps to zero after the last row.
     */
    private static class PpmDataSource {
        @NonNull
        private final byte[][] PPM_PACKETS =
                {
                        {(byte)0xf0, (byte)0xd7, (byte)0x0a, (byte)0x59, (byte)0x22, (byte)0xbc, (byte)0xb1, (byte)0x55},
                        {(byte)0xf1, (byte)0x54, (byte)0x32, (byte)0x09, (byte)0x88, (byte)0x41, (byte)0x9b, (byte)0xf6},
                        {(byte)0xf2, (byte)0x27, (byte)0x87, (byte)0x42, (byte)0x9d, (byte)0x52, (byte)0x84, (byte)0xae},
                        {(byte)0xf3, (byte)0x94, (byte)0x0b, (byte)0x5a, (byte)0x25, (byte)0xab, (byte)0xa1, (byte)0x55},
                        {(byte)0xf4, (byte)0x43, (byte)0x32, (byte)0x09, (byte)0x00, (byte)0x45, (byte)0x83, (byte)0xf6},
                        {(byte)0xf5, (byte)0x07, (byte)0x05, (byte)0x80, (byte)0x97, (byte)0x4e, (byte)0x8c, (byte)0x9e},

                        {(byte)0xf0, (byte)0xd7, (byte)0x0a, (byte)0x59, (byte)0x22, (byte)0x77, (byte)0x77, (byte)0x77},
                        {(byte)0xf1, (byte)0x77, (byte)0x77, (byte)0x77, (byte)0x7e, (byte)0xfd, (byte)0xfb, (byte)0xf7},
                        {(byte)0xf2, (byte)0xef, (byte)0xdf, (byte)0xbf, (byte)0x7e, (byte)0xfd, (byte)0xfb, (byte)0xf7},
                };

        /**
         * Next table row in table mode; in file mode it is the read offset into the 8-byte buffer.
         */
        private int packetIndex;

        @Nullable
        private BufferedInputStream dataStream;

        public PpmDataSource() {
            packetIndex = 0;
            dataStream = null;

            // Looks in the public external storage directory of type "ppm" for ppm_data.bin; if it
            // is absent, dataStream stays null and the table is used.
            File file = new File(Environment.getExternalStoragePublicDirectory("ppm"), "ppm_data.bin");
            if (file.exists()) {
                try {
                    if (dataStream != null) {
                        try {
                            dataStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    FileInputStream fis = new FileInputStream(file);
                    dataStream = new BufferedInputStream(fis);
                } catch (FileNotFoundException e) {
                    // The file can vanish between exists() and opening; dataStream then stays null
                    // and the table is used.
                    Log2.e(TAG, "PPMSimData file exists but not found", file);
                }
            }
        }

        // Read the contents of the crank length command
        @NonNull 
        private byte[] getCrankLengthCommand() {
            // Each getter builds a new array on every call, and sendSimulatedSample() decodes it
            // with the matching codec.
            return new byte[] {
                    (byte) 0xAC, 0x02, (byte) 0xFF, (byte) 0xFF, 0x00, 0x69
            };
        }

        // Read the contents of the magnet calibration command
        @NonNull
        private byte[] getMagnetCalibCommand() {
            return new byte[] {
                    1, 0x4C, 6, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
            };
        }

        // Read the contents of the zero calibration command
        @NonNull 
        private byte[] getZeroCalibCommand() {
            return new byte[] {
                    (byte) 0xFF, 0, 0, 0, 0, 0
            };
        }

        @Nullable
        private byte[] nextPacket() {
            if (dataStream != null) {
                // A fresh buffer per call, so frames returned from the file are not shared between
                // calls.
                byte[] data = new byte[8];
                try {
                    // A short read resets packetIndex and reads again from the start of the
                    // buffer; only a -1 on that second read ends the file source.
                    if (dataStream.read(data, packetIndex, 8) != 8) {
                        packetIndex = 0;

                        // -1 means end of stream; the stream is closed and null tells the caller
                        // to skip this second.
                        if (dataStream.read(data, 0, 8) == - 1) {
                            Log2.e(TAG, "getNextPPMPacketData unexpected EOF reading from PPM data file");
                            closeDataStream();
                            return null;
                        }
                    }
                    return data;
                } catch (IOException e) {
                    Log2.e(TAG, "getNextPPMPacketData could not read from PPM data file");
                    closeDataStream();
                    return null;
                }
            } else {
                // Wraps before indexing, so the row after the last one is row zero.
                if (packetIndex == PPM_PACKETS.length) {
                    packetIndex = 0;
                }
                // Returns the table row array itself, not a copy.
                return PPM_PACKETS[packetIndex++];
            }
        }

        private void closeDataStream() {
            // Copied to a local before the null check; the field keeps its reference after
            // close().
            BufferedInputStream stream = dataStream;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
