// Stand-in for the ANT radio SDK's Capabilities (not served; the phone has no ANT radio): the features asked of a channel.
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/** Features asked of, or offered by, an ANT channel. */
public class Capabilities implements Parcelable {

    private boolean backgroundScan;

    public Capabilities() {
    }

    /** Sets whether background scanning is asked for. */
    public void supportBackgroundScanning(boolean backgroundScan) {
        this.backgroundScan = backgroundScan;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundScan ? 1 : 0);
    }

    public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {
        @Override
        public Capabilities createFromParcel(Parcel source) {
            Capabilities capabilities = new Capabilities();
            capabilities.backgroundScan = source.readInt() != 0;
            return capabilities;
        }

        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };

    @Override
    public String toString() {
        return "Capabilities [backgroundScan=" + backgroundScan + "]";
    }
}
