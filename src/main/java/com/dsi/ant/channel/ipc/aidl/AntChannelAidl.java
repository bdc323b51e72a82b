/*
 * Defines the binder contract for remote calls on an ANT channel: the method set, a service-side
 * Stub that unpacks incoming transactions and calls the implementation, and a client-side Proxy
 * that packs each call into a Parcel. A call runs from a Proxy method, which writes the interface
 * token, then the arguments, then sends a transaction code. Stub.onTransact checks the token,
 * reads the arguments in the same order, invokes the implementation, and writes an exception
 * header followed by the results, which the Proxy reads back in that order. Bundle parameters act
 * as output slots: the service fills a fresh Bundle and the Proxy copies it into the caller's
 * Bundle. Both processes must agree on the descriptor, the transaction codes and the exact
 * read/write order of every method.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Every Bundle parameter here is output-only across processes: the Proxy never writes the caller's
 * Bundle into the request, so the implementation only ever sees an empty Bundle to fill.
 */
public interface AntChannelAidl extends IInterface {
    /**
     * Returns the reply message from the service, which may be null; the request message may also
     * be null and is sent with a 0 marker.
     */
    public abstract AntMessageParcel exchangeMessage(AntMessageParcel msgOut, Bundle bundle) throws RemoteException;
    public abstract void transmit(AntMessageParcel msgOut, Bundle bundle) throws RemoteException;
    /**
     * The byte array is sent as-is; a null array arrives at the service as null, because
     * writeByteArray and createByteArray encode it as a length of -1.
     */
    public abstract void sendBroadcastData(byte[] bArr, Bundle bundle)throws RemoteException;
    public abstract void sendAcknowledgedData(byte[] bArr, Bundle bundle)throws RemoteException;
    public abstract void sendBurstData(byte[] bArr, Bundle bundle)throws RemoteException;
    public abstract void sendExtendedData(byte[] bArr, Bundle bundle)throws RemoteException;
    public abstract void getChannelStatus(Bundle bundle) throws RemoteException;
    /**
     * The callback travels as a strong binder reference, so the service receives a handle to the
     * caller's object rather than a copy.
     */
    public abstract void addCallback(IBinder callback) throws RemoteException;
    public abstract void removeCallback(IBinder callback) throws RemoteException;
    /**
     * The boolean result crosses the wire as an int, where 1 means true and 0 means false.
     */
    public abstract boolean unregisterMessenger(Messenger messenger) throws RemoteException;
    public abstract boolean registerMessenger(Messenger messenger) throws RemoteException;
    public abstract Capabilities getCapabilities() throws RemoteException;
    
    public abstract void closeChannel() throws RemoteException;
    /**
     * Returns one Bundle as the method result and also fills the second Bundle, so a single call
     * yields two separate result bundles.
     */
    public abstract Bundle requestBundle(Message msg, Bundle in) throws RemoteException;

    /**
     * Service-side base class: an implementation extends it, and incoming binder transactions are
     * routed through onTransact to the abstract methods.
     */
    public static abstract class Stub extends Binder implements AntChannelAidl{
        /**
         * The Proxy writes this string as the interface token, enforceInterface checks it, and
         * queryLocalInterface uses it as the lookup key, so both processes must hold the same
         * value.
         */
        private static final String DESCRIPTOR = "com.dsi.ant.channel.ipc.aidl.IAntChannelAidl";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and transmit is 0 while exchangeMessage
         * is 1, so they do not follow declaration order; only the numeric values matter, and they
         * must match between the client and service builds.
         */
        static final int TRANSACTION_exchangeMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_transmit = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_sendBroadcastData = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendAcknowledgedData = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_sendBurstData = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_sendExtendedData = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getChannelStatus = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_addCallback = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_removeCallback = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_unregisterMessenger = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerMessenger = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getCapabilities = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_closeChannel = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_requestBundle = (IBinder.FIRST_CALL_TRANSACTION + 13);
        
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it, which is how asInterface skips parceling for local calls.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Returns null for a null binder. For a binder in the same process it returns the Stub
         * itself, so calls go straight to the implementation. Otherwise it wraps the binder in a
         * Proxy that marshals every call.
         */
        public static AntChannelAidl asInterface(IBinder iBinder) {
            if(iBinder == null)
                return null;
            IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if(iIn != null && (iIn instanceof AntChannelAidl))
                return (AntChannelAidl) iIn;
            else
                return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token before reading anything, then reads the arguments exactly as
         * the matching Proxy method wrote them; any change to one side's order must be mirrored on
         * the other.
         */
        public boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            switch(code)
            {
                // Answers the standard descriptor query without a token check, since that query
                // carries no interface token.
                case INTERFACE_TRANSACTION:
                {
                    out.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_transmit:
                {
                    in.enforceInterface(DESCRIPTOR);
                    AntMessageParcel msgOut = null;

                    // The leading int is a null marker: 0 means the client passed null, and msgOut
                    // then stays null for the implementation.
                    if(in.readInt() != 0)
                    {
                        msgOut = AntMessageParcel.CREATOR.createFromParcel(in);
                    }

                    // A fresh, empty Bundle is created here because the client's own Bundle is not
                    // sent; the implementation's additions to it are the only data returned.
                    Bundle info = new Bundle();

                    transmit(msgOut, info);

                    // The exception header must be written before any result, because the Proxy
                    // calls readException first and then reads the results.
                    out.writeNoException();
                    // The marker is always 1 because info is never null here, yet the Proxy still
                    // checks it before reading the Bundle.
                    out.writeInt(1);
                    // The PARCELABLE_WRITE_RETURN_VALUE flag tells the object it is being written
                    // as a reply rather than as an argument.
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_exchangeMessage:
                {
                    in.enforceInterface(DESCRIPTOR);
                    AntMessageParcel msgOut = null;

                    if(in.readInt() != 0)
                    {
                        msgOut = AntMessageParcel.CREATOR.createFromParcel(in);
                    }

                    Bundle info = new Bundle();

                    AntMessageParcel msgIn = exchangeMessage(msgOut, info);

                    out.writeNoException();

                    // A null reply is encoded as the marker 0 with no body, and the Proxy then
                    // returns null.
                    if(msgIn != null)
                    {
                        out.writeInt(1);
                        msgIn.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        out.writeInt(0);
                    }

                    // The reply layout is: exception header, reply marker and message, then info
                    // marker and Bundle. The Proxy reads them in that order.
                    out.writeInt(1);
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_sendBroadcastData:
                {
                    in.enforceInterface(DESCRIPTOR);

                    // createByteArray reads a length followed by that many bytes; a length of -1
                    // gives null.
                    byte[] data = in.createByteArray();

                    Bundle info = new Bundle();
                    sendBroadcastData(data, info);

                    out.writeNoException();
                    out.writeInt(1);
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_sendAcknowledgedData:
                {
                    in.enforceInterface(DESCRIPTOR);

                    byte[] data = in.createByteArray();

                    Bundle info = new Bundle();
                    sendAcknowledgedData(data, info);

                    out.writeNoException();
                    out.writeInt(1);
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_sendBurstData:
                {
                    in.enforceInterface(DESCRIPTOR);

                    byte[] data = in.createByteArray();

                    Bundle info = new Bundle();
                    sendBurstData(data, info);

                    out.writeNoException();
                    out.writeInt(1);
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_sendExtendedData:
                {
                    in.enforceInterface(DESCRIPTOR);

                    byte[] data = in.createByteArray();

                    Bundle info = new Bundle();
                    sendExtendedData(data, info);

                    out.writeNoException();
                    out.writeInt(1);
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_getChannelStatus:
                {
                    in.enforceInterface(DESCRIPTOR);

                    Bundle info = new Bundle();

                    getChannelStatus(info);

                    out.writeNoException();
                    out.writeInt(1);
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_addCallback:
                {
                    in.enforceInterface(DESCRIPTOR);
                    // readStrongBinder yields a handle to the caller's object, or the object
                    // itself when the caller is in this process.
                    IBinder callback = in.readStrongBinder();

                    addCallback(callback);
                    // Only the exception header is written; the caller has no result body to read.
                    out.writeNoException();

                    return true;
                }
                case TRANSACTION_removeCallback:
                {
                    in.enforceInterface(DESCRIPTOR);
                    IBinder callback = in.readStrongBinder();

                    removeCallback(callback);
                    out.writeNoException();

                    return true;
                }
                case TRANSACTION_unregisterMessenger:
                {
                    in.enforceInterface(DESCRIPTOR);
                    Messenger messenger = null;
                    if(in.readInt() != 0)
                    {
                        messenger = Messenger.CREATOR.createFromParcel(in);
                    }

                    boolean removed = unregisterMessenger(messenger);
                    out.writeNoException();
                    // The boolean is encoded as 1 or 0, which the Proxy turns back into a boolean
                    // by comparing with 0.
                    out.writeInt(removed ? 1 : 0);

                    return true;
                }
                case TRANSACTION_registerMessenger:
                {
                    in.enforceInterface(DESCRIPTOR);
                    Messenger messenger = null;

                    if(in.readInt() != 0)
                    {
                        messenger = Messenger.CREATOR.createFromParcel(in);
                    }

                    boolean added = registerMessenger(messenger);
                    out.writeNoException();
                    out.writeInt(added ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCapabilities:
                {
                    in.enforceInterface(DESCRIPTOR);

                    Capabilities cap = getCapabilities();

                    out.writeNoException();
                    // Null capabilities are sent as the marker 0, and the Proxy then returns null.
                    if(cap != null)
                    {
                        out.writeInt(1);
                        cap.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        out.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_closeChannel:
                {
                    in.enforceInterface(DESCRIPTOR);

                    closeChannel();

                    out.writeNoException();
                    return true;
                }
                case TRANSACTION_requestBundle:
                {
                    in.enforceInterface(DESCRIPTOR);

                    Message msg = null;
                    // Same null-marker scheme as the other nullable arguments; a Message with
                    // marker 0 reaches the implementation as null.
                    if(in.readInt() != 0)
                    {
                    	msg = Message.CREATOR.createFromParcel(in);
                    }

                    Bundle info = new Bundle();
                    
                    // Two Bundles come back: the return value, which may be null and has its own
                    // marker, and info, which is always present.
                    Bundle out_bundle = requestBundle(msg, info);

                    out.writeNoException();
                    
                    if(out_bundle != null)
                    {
                    	out.writeInt(1);
                    	out_bundle.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                    	out.writeInt(0);
                    }

                    out.writeInt(1);
                    info.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    
                    return true;
                }
            }
            // Hands codes not listed above to Binder's default handling, which covers the standard
            // system codes and reports anything else as unhandled.
            return super.onTransact(code, in, out, flags);
        }
        /**
         * Client-side marshaller. Each method obtains a request and a reply Parcel, writes the
         * token and arguments, makes a synchronous transaction, reads the exception header and
         * results, and recycles both parcels in finally, so they return to the pool even when a
         * call throws.
         */
        private static class Proxy implements AntChannelAidl
        {
            /**
             * The binder of the service object; every call goes through it, and asBinder exposes
             * it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * The caller must pass a non-null info Bundle, because the reply is loaded into it
             * with readFromParcel.
             */
            public AntMessageParcel exchangeMessage(AntMessageParcel msgOut, Bundle info) throws RemoteException{
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                AntMessageParcel msgIn = null;
                try {
                    p.writeInterfaceToken(DESCRIPTOR);
                    if(msgOut != null) {
                        p.writeInt(1);
                        msgOut.writeToParcel(p, 0);
                    } else {
                        p.writeInt(0);
                    }

                    // Flags 0 make this a two-way call, so the calling thread blocks until the
                    // service has written its reply.
                    remote.transact(TRANSACTION_exchangeMessage, p, out, 0);
                    // Rethrows in the calling thread any exception the service wrote in the
                    // header, before any result is read; on that path msgIn stays unassigned and
                    // nothing is returned.
                    out.readException();

                    // Reads the reply message first and the info Bundle second, matching the order
                    // the Stub writes them.
                    if(out.readInt() != 0) {
                        msgIn = AntMessageParcel.CREATOR.createFromParcel(out);
                    }

                    if(out.readInt() != 0) {
                        // Loads the returned Bundle into the caller's object instead of creating a
                        // new one; this is how output reaches the caller through a void-style
                        // parameter.
                        info.readFromParcel(out);
                    }

                } finally {
                    // Recycling in finally guarantees that both pooled parcels are released even
                    // when transact or readException throws.
                    out.recycle();
                    p.recycle();
                }

                return msgIn;
            }

            public void transmit(AntMessageParcel msgOut, Bundle info) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);
                    if(msgOut != null) {
                        p.writeInt(1);
                        msgOut.writeToParcel(p, 0);
                    } else {
                        p.writeInt(0);
                    }

                    remote.transact(TRANSACTION_transmit, p, out, 0);
                    out.readException();

                    // transmit returns nothing, so the only result is the info Bundle, guarded by
                    // its marker.
                    if(out.readInt() != 0) {
                        info.readFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public void sendBroadcastData(byte[] data, Bundle info) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    // Writes the array length followed by its bytes, or -1 for a null array, which
                    // the Stub's createByteArray reverses.
                    p.writeByteArray(data);

                    remote.transact(TRANSACTION_sendBroadcastData, p, out, 0);
                    out.readException();

                    if(out.readInt() != 0) {
                        info.readFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public void sendAcknowledgedData(byte[] data, Bundle info) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    p.writeByteArray(data);

                    remote.transact(TRANSACTION_sendAcknowledgedData, p, out, 0);
                    out.readException();

                    if(out.readInt() != 0) {
                        info.readFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public void sendBurstData(byte[] data, Bundle info) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    p.writeByteArray(data);

                    remote.transact(TRANSACTION_sendBurstData, p, out, 0);
                    out.readException();

                    if(out.readInt() != 0) {
                        info.readFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public void sendExtendedData(byte[] data, Bundle info) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    p.writeByteArray(data);

                    remote.transact(TRANSACTION_sendExtendedData, p, out, 0);
                    out.readException();

                    if(out.readInt() != 0) {
                        info.readFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public void getChannelStatus(Bundle info) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the call exists only to have the service fill
                    // info.
                    remote.transact(TRANSACTION_getChannelStatus, p, out, 0);
                    out.readException();

                    if(out.readInt() != 0) {
                        info.readFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public void addCallback(IBinder callback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    // writeStrongBinder passes a reference to the callback object, so the service
                    // can call back into it rather than receiving a copy.
                    p.writeStrongBinder(callback);

                    remote.transact(TRANSACTION_addCallback, p, out, 0);
                    out.readException();
                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public void removeCallback(IBinder callback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    p.writeStrongBinder(callback);

                    remote.transact(TRANSACTION_removeCallback, p, out, 0);
                    // There is nothing to read after the exception header, because the Stub writes
                    // no result for this code.
                    out.readException();
                } finally {
                    out.recycle();
                    p.recycle();
                }
            }

            public boolean unregisterMessenger(Messenger messenger) throws RemoteException{
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                boolean removed = false;
                try {
                    p.writeInterfaceToken(DESCRIPTOR);
                    // The Messenger is sent behind the same 1/0 null marker the Stub reads before
                    // creating it.
                    if(messenger != null) {
                        p.writeInt(1);
                        messenger.writeToParcel(p, 0);
                    } else {
                        p.writeInt(0);
                    }

                    remote.transact(TRANSACTION_unregisterMessenger, p, out, 0);
                    out.readException();

                    // Any non-zero value counts as true, so the result matches the 1 or 0 the Stub
                    // writes.
                    removed = out.readInt() == 0 ? false : true;

                } finally {
                    out.recycle();
                    p.recycle();
                }

                return removed;
            }

            public boolean registerMessenger(Messenger messenger) throws RemoteException{
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                boolean added = false;
                try {
                    p.writeInterfaceToken(DESCRIPTOR);
                    if(messenger != null) {
                        p.writeInt(1);
                        messenger.writeToParcel(p, 0);
                    } else {
                        p.writeInt(0);
                    }

                    remote.transact(TRANSACTION_registerMessenger, p, out, 0);
                    out.readException();

                    // If the transaction or readException throws, the exception propagates and
                    // this default false is never returned.
                    added = out.readInt() == 0 ? false : true;

                } finally {
                    out.recycle();
                    p.recycle();
                }

                return added;
            }

            public Capabilities getCapabilities() throws RemoteException{
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                Capabilities cap = null;
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_getCapabilities, p, out, 0);
                    out.readException();

                    // Capabilities are null when the service returned null and the marker is 0.
                    if(out.readInt() != 0) {
                        cap = Capabilities.CREATOR.createFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }

                return cap;
            }

            public IBinder asBinder() {
                return remote;
            }
            /**
             * Reports the descriptor string, the same value written as the token on every call.
             */
            public String getInterfaceName() {
                return DESCRIPTOR;
            }
            public void closeChannel() throws RemoteException{
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    p.writeInterfaceToken(DESCRIPTOR);

                    // Only the exception header comes back, so a failure on the service side
                    // surfaces here as a thrown exception and success has no payload.
                    remote.transact(TRANSACTION_closeChannel, p, out, 0);
                    out.readException();

                } finally {
                    out.recycle();
                    p.recycle();
                }
            }
            /**
             * Sends an optional Message and receives two Bundles. The return value is created new
             * from the reply, while info is filled in place and so must be non-null.
             */
            public Bundle requestBundle(Message msgOut, Bundle info) throws RemoteException{
                Parcel p = Parcel.obtain();
                Parcel out = Parcel.obtain();
                Bundle bdl_out = null;
                try {
                    p.writeInterfaceToken(DESCRIPTOR);
                    if(msgOut != null) {
                        p.writeInt(1);
                        msgOut.writeToParcel(p, 0);
                    } else {
                        p.writeInt(0);
                    }

                    remote.transact(TRANSACTION_requestBundle, p, out, 0);
                    out.readException();

                    if(out.readInt() != 0) {
                        // Bundle.CREATOR builds a new Bundle for the return value; a 0 marker
                        // leaves bdl_out null.
                        bdl_out = Bundle.CREATOR.createFromParcel(out);
                    }

                    if(out.readInt() != 0) {
                        // The info Bundle comes after the return Bundle in the reply, so these two
                        // reads cannot be swapped.
                        info.readFromParcel(out);
                    }

                } finally {
                    out.recycle();
                    p.recycle();
                }

                return bdl_out;
            }
        }
    }

}
