// Stand-in for the ANT radio SDK's AntVersionMessage (not served; the phone has no ANT radio): the adapter's ANT version, a NUL-terminated ASCII string.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

/** The adapter's ANT version. Content: a NUL-terminated ASCII string. */
public final class AntVersionMessage {

    private final String version;

    public AntVersionMessage(AntMessageParcel parcel) {
        byte[] content = parcel.getMessageContent();
        int end = 0;
        while (end < content.length && content[end] != 0) {
            end++;
        }
        version = new String(content, 0, end, StandardCharsets.US_ASCII);
    }

    /** The version string. */
    public String getVersionString() {
        return version;
    }
}
