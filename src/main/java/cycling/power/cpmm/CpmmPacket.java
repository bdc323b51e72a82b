/*
 * Holds one decoded power measurement as a mutable object whose methods are all synchronized. Each
 * optional group has a has-flag, which only that group's setter sets to true. Getters return the
 * stored field whether or not the flag is set, so callers must check the flag first; unset fields
 * read as 0 or -1. Setters return this so parsers can chain calls. The interface getters map wheel
 * and crank values onto the internal fields, and toString prints only the groups whose flag is
 * set.
 */
package cycling.power.cpmm;

import androidx.annotation.NonNull;

import app.device.api.Drivetrain;
import app.packet.Packet;
import app.trainer.cpm.CpmDataSource;
import app.trainer.cpm.CpmSensorData;

public class CpmmPacket extends Packet implements CpmDataSource, CpmSensorData {
    /**
     * 0xFFFF is 65535; the _ALT constant has the same value.
     */
    public static final int MAX_UNSIGNED_16 = 0xFFFF;
    public static final int MAX_UNSIGNED_16_ALT = MAX_UNSIGNED_16;

    private boolean hasPower;
    private double power;
    private boolean hasBalance;
    private boolean hasTorque32;
    private boolean hasWheel;
    private boolean hasCrank;
    private boolean hasExtremeForce;
    private boolean hasExtremeTorque;
    private boolean hasExtremeAngles;
    private boolean hasForceLimit;
    private boolean hasCadenceLimit;
    private boolean hasEnergy;
    private boolean hasSmooth;
    private boolean smoothSingle;
    private boolean hasTorqueEffect;
    /**
     * -1 marks an unset smoothness value. setSmooth and setSmoothRange each reset the fields the
     * other one uses back to -1.
     */
    private float smooth = -1;
    private float smoothMin = -1;
    private float smoothMax = -1;
    private int torque32Value;
    @NonNull
    private Drivetrain.SpeedSource torque32Source = Drivetrain.SpeedSource.UNKNOWN;

    private boolean balanceLeft;
    private float balanceValue;

    /**
     * Both torque-effect values stay -1 until setTorqueEffect is called.
     */
    private float torqueEffectLeft = -1;
    private float torqueEffectRight = -1;

    /**
     * The readers pass a 32-bit unsigned read as wheelTime, hence long, and a 16-bit read as
     * wheelRevs.
     */
    private long wheelTime;
    private int wheelRevs;
    private int wheelTimeExtra;
    private int wheelRevExtra;
    /**
     * setCrank stores its first argument in crankRevs and its second in crankTime; the readers
     * fill both from 16-bit reads.
     */
    private int crankRevs;
    private int crankTime;
    private int crankTimeExtra;
    private int crankRevExtra;

    private int extremeForceMin;
    private int extremeForceMax;
    private double extremeTorqueMin;
    private double extremeTorqueMax;
    private int extremeAngleMin;
    private int extremeAngleMax;

    private int forceLimit;
    private int cadenceLimit;

    private int energy;

    public CpmmPacket() {
        super(2);
    }

    public CpmmPacket(long now, long uptime) {
        super(2, now, uptime);
    }

    public final synchronized double getPower() {
        return power;
    }

    @NonNull
    public final synchronized CpmmPacket setPower(double power) {
        // The flag is set even when power is 0, so a zero reading is still reported as present.
        this.hasPower = true;
        this.power = power;
        return this;
    }

    public final synchronized boolean hasPower() {
        return hasPower;
    }
    
    public final synchronized boolean hasBalance() {
        return hasBalance;
    }
    
    /**
     * Despite its name, this returns the side flag, not whether balance exists; hasBalance gives
     * presence.
     */
    public final synchronized boolean hasBalanceLeft() {
        return balanceLeft;
    }
    
    public final synchronized float getBalanceValue() {
        return balanceValue;
    }

    public final synchronized boolean hasTorque32() {
        return hasTorque32;
    }

    @Override
    public final synchronized boolean hasWheelRevs() {
        return hasWheel;
    }
    
    @Override
    public final synchronized boolean hasCrankRevs() {
        return hasCrank;
    }
    
    public final synchronized boolean hasExtremeAngles() {
        return hasExtremeAngles;
    }
    
    public final synchronized boolean hasExtremeForce() {
        return hasExtremeForce;
    }

    public final synchronized boolean hasExtremeTorque() {
        return hasExtremeTorque;
    }

    public final synchronized boolean hasForceLimit() {
        return hasForceLimit;
    }

    public final synchronized boolean hasCadenceLimit() {
        return hasCadenceLimit;
    }

    public final synchronized int getExtremeAngleMax() {
        return extremeAngleMax;
    }

    public final synchronized int getExtremeAngleMin() {
        return extremeAngleMin;
    }

    public final synchronized int getExtremeForceMax() {
        return extremeForceMax;
    }

    public final synchronized int getExtremeForceMin() {
        return extremeForceMin;
    }

    public final synchronized double getExtremeTorqueMax() {
        return extremeTorqueMax;
    }

    public final synchronized double getExtremeTorqueMin() {
        return extremeTorqueMin;
    }

    public final synchronized int getTorque32Value() {
        return torque32Value;
    }

    @NonNull
    public final synchronized Drivetrain.SpeedSource getTorque32Source() {
        return torque32Source;
    }

    @NonNull
    public final synchronized CpmmPacket setEnergy(int energy) {
        this.hasEnergy = true;
        this.energy = energy;
        return this;
    }

    public final synchronized int getEnergy() {
        return energy;
    }

    public final synchronized boolean hasEnergy() {
        return hasEnergy;
    }

    public final synchronized int getForceLimit() {
        return forceLimit;
    }

    public final synchronized int getCadenceLimit() {
        return cadenceLimit;
    }

    @NonNull
    public final synchronized CpmmPacket setBalance(boolean left, float balance) {
        this.hasBalance = true;
        this.balanceLeft = left;
        this.balanceValue = balance;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setTorque32(int torque32Value, @NonNull Drivetrain.SpeedSource speed) {
        this.hasTorque32 = true;
        // Only the low 16 bits are kept: 0x10005 is stored as 5, and -1 as 65535.
        this.torque32Value = torque32Value & 0xFFFF;
        this.torque32Source = speed;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setSmooth(float smooth) {
        // A single value and a range are mutually exclusive, and the last call wins; smoothSingle
        // tells callers which form the getters hold.
        this.hasSmooth = true;
        this.smoothSingle = true;
        this.smooth = smooth;
        this.smoothMin = -1;
        this.smoothMax = -1;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setSmoothRange(float min, float max) {
        this.hasSmooth = true;
        this.smoothSingle = false;
        this.smooth = -1;
        this.smoothMin = min;
        this.smoothMax = max;
        return this;
    }

    public final synchronized float getSmooth() {
        return smooth;
    }

    public final synchronized float getSmoothMin() {
        return smoothMin;
    }

    public final synchronized float getSmoothMax() {
        return smoothMax;
    }

    public final synchronized boolean hasSmoothSingle() {
        return smoothSingle;
    }

    public final synchronized boolean hasSmooth() {
        return hasSmooth;
    }

    public final synchronized boolean hasTorqueEffect() {
        return hasTorqueEffect;
    }

    public final synchronized float getTorqueEffectLeft() {
        return torqueEffectLeft;
    }

    public final synchronized float getTorqueEffectRight() {
        return torqueEffectRight;
    }

    @NonNull
    public final synchronized CpmmPacket setTorqueEffect(float left, float right) {
        this.hasTorqueEffect = true;
        this.torqueEffectLeft = left;
        this.torqueEffectRight = right;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setWheel(long wheelTime, int revs, int timeExtra, int revExtra) {
        this.hasWheel = true;
        this.wheelTime = wheelTime;
        this.wheelRevs = revs;
        this.wheelTimeExtra = timeExtra;
        this.wheelRevExtra = revExtra;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setCrank(int revs, int time, int timeExtra, int revExtra) {
        this.hasCrank = true;
        this.crankRevs = revs;
        this.crankTime = time;
        this.crankTimeExtra = timeExtra;
        this.crankRevExtra = revExtra;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setExtremeAngles(int max, int min) {
        this.hasExtremeAngles = true;
        this.extremeAngleMax = max;
        this.extremeAngleMin = min;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setExtremeForce(int max, int min) {
        this.hasExtremeForce = true;
        this.extremeForceMax = max;
        this.extremeForceMin = min;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setExtremeTorque(double max, double min) {
        this.hasExtremeTorque = true;
        this.extremeTorqueMax = max;
        this.extremeTorqueMin = min;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setForceLimit(int forceLimit) {
        this.hasForceLimit = true;
        this.forceLimit = forceLimit;
        return this;
    }

    @NonNull
    public final synchronized CpmmPacket setCadenceLimit(int cadenceLimit) {
        this.hasCadenceLimit = true;
        this.cadenceLimit = cadenceLimit;
        return this;
    }

    @Override
    public final synchronized long getWheelRevs() {
        return wheelTime;
    }

    @Override
    public final synchronized int getWheelRevsTicks() {
        return wheelRevs;
    }
    
    @Override
    public final synchronized int getWheelRevsTicksMax() {
        return wheelTimeExtra;
    }
    
    @Override
    public final synchronized int getWheelTicksPerSecond() {
        return wheelRevExtra;
    }
    
    @Override
    public final synchronized int getCrankRevs() {
        return crankRevs;
    }
    
    @Override
    public final synchronized int getCrankRevsTicks() {
        return crankTime;
    }
    
    @Override
    public final synchronized int getCrankRevsTicksMax() {
        // With the readers, this returns 32000 from the basic path or 64000 from the extended
        // path, alongside 2048 or 1024 from getCrankTicksPerSecond.
        return crankTimeExtra;
    }

    @Override
    public final synchronized int getCrankTicksPerSecond() {
        return crankRevExtra;
    }

    @NonNull
    @Override
    public synchronized String toString() {
        // Groups appear in this fixed order whatever order the setters ran in. Balance prints
        // "unknown" whenever its side flag is false.
        String out = "CPMM_Packet [";
        if (hasPower) {
            out += power + "W ";
        }
        if (hasExtremeAngles) {
            out += "exAngles=" + extremeAngleMin + "-" + extremeAngleMax + " ";
        }
        if (hasExtremeForce) {
            out += "exForce=" + extremeForceMin + "-" + extremeForceMax + " ";
        }
        if (hasExtremeTorque) {
            out += "exTorque=" + extremeTorqueMin + "-" + extremeTorqueMax + " ";
        }
        if (hasSmooth) {
            if (smoothSingle) {
                out += "smooth=" + smooth + " ";
            }
            else {
                out += "smooth=" + smoothMin + "-" + smoothMax + " ";
            }
        }
        if (hasTorque32) {
            out += "torque32=" + torque32Value + "-" + torque32Source + " ";
        }
        if (hasBalance) {
            out += "bal=" + balanceValue + "-" + (balanceLeft ? "left" : "unknown") + " ";
        }
        if (hasTorqueEffect) {
            out += "torqueEffect=" + torqueEffectLeft + "-" + torqueEffectRight + " ";
        }
        if (hasEnergy) {
            out += "kj=" + energy + " ";
        }
        if (hasWheel) {
            out += "wheel=" + wheelTime + "-" + wheelRevs + " ";
        }
        if (hasCrank) {
            out += "crank=" + crankRevs + "-" + crankTime + " ";
        }
        return out + "]";
    }
}
