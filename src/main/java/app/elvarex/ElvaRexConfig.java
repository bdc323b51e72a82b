/*
 * Holds the tooth counts of a front chainring set or a rear cassette as an int array ordered from
 * the innermost cog outward, and rejects any arrangement that breaks that order. The constructor,
 * setGear and addGear all run isValid after changing the array, and the two mutators roll back a
 * change that fails. encode and decode convert the array to and from a byte form: a format byte 0,
 * a count, then one unsigned byte per cog. Every read and write of the array locks the same
 * GearHolder.
 */
package app.elvarex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

import java.util.Arrays;

/**
 * Represents the chaining and cassette arrangement on a bike.
 */
public class ElvaRexConfig {

    @NonNull private static final PrefixLogger LOG = new PrefixLogger("StdElvaRexCfg");

    /**
     * Common counts get fixed presets and other counts are generated. For example, front with
     * cogcount 4 gives 39, 44, 49, 54. Rear with cogcount 8 fills from the end and gives 18, 17,
     * ..., 11.
     */
    @NonNull 
    public static ElvaRexConfig preset(boolean front, int cogcount) {
        if (front) {
            switch (cogcount) {
            case 1: return new ElvaRexConfig(true, 32);
            case 2: return new ElvaRexConfig(true, 34, 50);
            case 3: return new ElvaRexConfig(true, 32, 42, 52);
            default:
                int[] gears = new int[cogcount];
                for (int i = 0; i < cogcount; i++) {
                    gears[i] = 39 + (5 * i);
                }
                return new ElvaRexConfig(true, gears);
            }
        } else {
            switch (cogcount) {
            case 9:  return new ElvaRexConfig(false, 22, 19, 17, 16, 15, 14, 13, 12, 11);
            case 10: return new ElvaRexConfig(false, 28, 24, 21, 19, 17, 15, 14, 13, 12, 11);
            case 11: return new ElvaRexConfig(false, 28, 25, 23, 19, 17, 16, 15, 14, 13, 12, 11);
            default: 
                int[] gears = new int[cogcount];
                for (int i = 0; i < cogcount; i++) gears[cogcount-i-1] = 11 + i;
                return new ElvaRexConfig(false, gears);
            }
        }
    }

    /**
     * Smallest tooth count isValid accepts for any gear it compares in its loop.
     */
    private static final int MIN_GEAR_TEETH = 8;

    private final boolean front;

    /**
     * The array sits inside a final holder so that synchronizing on the holder stays on one
     * object, even when addGear and removeGear swap in a new array.
     */
    @NonNull private final GearHolder holder = new GearHolder();

    /**
     * The varargs array is copied, so later writes to the caller's array don't reach this config.
     * An out-of-order array throws.
     */
    public ElvaRexConfig(boolean front, @NonNull int... gears) {
        this.front = front;
        holder.gears = Arrays.copyOf(gears, gears.length);
        if (!isValid()) {
            throw new IllegalArgumentException("Gears must be defined inner-most to outer-most");
        }
    }

    /**
     * Checks each neighbouring pair: front gears must strictly rise, rear gears must strictly
     * fall, and both members must have at least MIN_GEAR_TEETH. With fewer than two gears the loop
     * never runs and the array passes.
     */
    private boolean isValid() {
        synchronized (holder) {
            for (int i = 0; i < holder.gears.length - 1; i++) {
                int gi = holder.gears[i];
                int gj = holder.gears[i+1];
                if (gi < MIN_GEAR_TEETH || gj < MIN_GEAR_TEETH) return false;

                if (front) {
                    // Next gear must be bigger
                    if (gi >= gj) return false;
                } else {
                    // Next gear must be smaller
                    if (gi <= gj) return false;
                }
            }

            return true;
        }
    }

    private static class GearHolder {
        @NonNull
        private int[] gears;    // [0] is the inner most

        private GearHolder() {
            this.gears = new int[0];
        }
    }
    
    /**
     * For example, front [34, 50] encodes as the bytes 0, 2, 34, 50.
     */
    @NonNull
    public byte[] encode() {
        synchronized (holder) {
            Encoder encoder = new Encoder();

            int gearCount = holder.gears.length;
            encoder.writeByte(0);
            encoder.writeUInt8(gearCount);

            for (int gear : holder.gears) {
                encoder.writeUInt8(gear);
            }

            return encoder.toByteArray();
        }
    }

    /**
     * @return the gear config decoded from the given reader, or null.
     */
    @Nullable
    public static ElvaRexConfig decode(boolean front, @NonNull ByteReader reader) {

        // Any failure, whether a bad format byte, short input or an order the constructor rejects,
        // is logged and turned into null.
        try {
            reader.expectFormat(0);

            int gearCount = reader.readUnsignedByte();

            int[] gears = new int[gearCount];

            for (int i = 0; i < gearCount; i++) {
                int gear = reader.readUnsignedByte();
                gears[i] = gear;
            }

            return new ElvaRexConfig(front, gears);
        } catch (Exception e) {
            LOG.error("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public boolean addGear() {
        synchronized (holder) {
            // Keeps the old array reference. copyOf below builds a new array, so restoring this
            // reference undoes the add.
            int[] copy = holder.gears;

            // Add an increasingly difficult gear (ie rear gears heading away from the hub)
            holder.gears = Arrays.copyOf(holder.gears, holder.gears.length+1);

            // Front adds 5 teeth beyond the outermost ring. Rear drops one tooth, so 11 becomes
            // 10, but 8 would become 7, fail MIN_GEAR_TEETH and be rolled back.
            if (front) {
                holder.gears[holder.gears.length - 1] = holder.gears[holder.gears.length - 2] + 5;
            } else {
                holder.gears[holder.gears.length - 1] = holder.gears[holder.gears.length - 2] - 1;
            }

            if (isValid()) return true;

            holder.gears = copy;
            return false;
        }
    }

    public int getGearCount() {
        synchronized (holder) {
            return holder.gears.length;
        }
    }

    public int getGear(int i) {
        synchronized (holder) {
            return holder.gears[i];
        }
    }

    public boolean removeGear() {
        synchronized (holder) {
            // At least one gear always stays.
            if (holder.gears.length > 1) {
                // Remove the highest index gear
                holder.gears = Arrays.copyOf(holder.gears, holder.gears.length - 1);
                return true;
            }
            return false;
        }
    }

    public boolean setGear(int i, int newTeethCount) {
        synchronized (holder) {
            // An index at or past the end returns false instead of throwing.
            if (i >= holder.gears.length) return false;

            // The old value is kept so that an edit breaking the order is undone before returning
            // false, for example making rear gear 1 larger than gear 0.
            int copy = holder.gears[i];
            holder.gears[i] = newTeethCount;
            if (isValid()) return true;

            holder.gears[i] = copy;
            return false;
        }
    }

    @Override
    public String toString() {
        synchronized (holder) {
            return "StdElvaRexCfg [" + (front ? "front " : "rear ") + Arrays.toString(holder.gears) + ']';
        }
    }
}
