// Stand-in for the ANT radio SDK's AntMessageParcel (not served; the phone has no ANT radio): an ANT message (id and content bytes) as it crosses the binder.
package com.dsi.ant.message.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/** An ANT message as it crosses the binder: its message id and its content bytes. */
public final class AntMessageParcel implements Parcelable {

    private final int messageId;
    private final byte[] messageContent;

    public AntMessageParcel(int messageId, byte[] messageContent) {
        this.messageId = messageId;
        this.messageContent = messageContent.clone();
    }

    public byte[] getMessageContent() {
        return messageContent.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeByteArray(messageContent);
    }

    public static final Parcelable.Creator<AntMessageParcel> CREATOR = new Parcelable.Creator<AntMessageParcel>() {
        @Override
        public AntMessageParcel createFromParcel(Parcel source) {
            int id = source.readInt();
            return new AntMessageParcel(id, source.createByteArray());
        }

        @Override
        public AntMessageParcel[] newArray(int size) {
            return new AntMessageParcel[size];
        }
    };
}
