/*
 * Holds a route type, an optional CruxRouteId and a duration, and converts them to and from bytes.
 * The layout is a format byte 0, the type as one unsigned byte, then optionally the encoded route
 * id followed by the duration. decode stops reading as soon as the reader has no bytes left, so
 * encode and decode must keep the same field order.
 */
package app.route;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteType;

import java.util.Objects;

/**
 * Simple holder for {@link CruxRouteId} and {@link CruxRouteType} that manages encoding/decoding and equals.
 */
public class RouteInfo {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BRouteInfo");

    private int type;

    @Nullable
    private CruxRouteId routeId;

    private long duration;

    public RouteInfo(int type, @Nullable CruxRouteId routeId, long duration) {
        this.type = type;
        this.routeId = routeId;
        this.duration = duration;
    }

    @Nullable
    public static RouteInfo decode(@NonNull ByteReader byteReader) {
        try {
            // Pairs with the leading writeByte(0) in encode.
            byteReader.expectFormat(0);
            int type = byteReader.readUnsignedByte();

            CruxRouteId routeId = null;
            long duration = 0;

            // The trailing fields are optional. A reader holding only the format and type bytes
            // gives a null id and a duration of 0.
            if (byteReader.remaining() > 0) {
                routeId = CruxRouteId.decode(byteReader);
                if (byteReader.remaining() > 0) {
                    duration = byteReader.readSecondsAsMillis();
                }
            }
            return new RouteInfo(type, routeId, duration);
        } catch (Exception e) {
            LOG.error("decode Exception", e);
            return null;
        }
    }

    @NonNull
    public byte[] encode() {
        Encoder encoder = new Encoder();
        encoder.writeByte(0);
        encoder.writeUInt8(type);

        // Duration is written only together with a route id. An instance with a null id therefore
        // decodes with duration 0, and if its duration was non-zero it no longer equals the
        // original.
        if (routeId != null) {
            encoder.writeBytes(routeId.encode());
            encoder.writeEpochSeconds(duration);
        }

        return encoder.toByteArray();
    }

    @Nullable
    public CruxRouteId getRouteId() {
        return routeId;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // The exact class comparison means a subclass instance never equals a RouteInfo.
        if (o == null || !RouteInfo.class.equals(o.getClass()))
            return false;

        RouteInfo rhs = (RouteInfo) o;
        return this.type == rhs.type &&
                this.duration == rhs.duration &&
                Objects.equals(this.routeId, rhs.routeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(type, routeId, duration);
    }

    @Override
    @NonNull
    public String toString() {
        return "BRouteInfo [" + CruxRouteType.toString(type) + " " + routeId + " " + duration + "]";
    }

}
