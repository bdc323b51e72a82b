/*
 * Defines a Binder interface with one remote call that fetches the binder for a numbered channel.
 * Stub is the service side and Proxy the caller side. asInterface returns the local Stub when the
 * binder is in this process, and otherwise wraps it in a Proxy. Both sides must write and read the
 * descriptor token first, then the channel number, in the same order.
 */
package app.ant.control.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAntService extends IInterface{
    IBinder getChannelBinder(int channelNumber) throws RemoteException ;

    abstract public static class Stub extends Binder implements IAntService {

        private static final String DESCRIPTOR = "com.dsi.ant.ipc.aidl.IAntServiceAidl"; 
        
        public Stub(){ attachInterface(this, DESCRIPTOR); }
        
        public static IAntService asInterface(IBinder obj){ 
            if(obj == null) return null;
            // Finds the object attached by the Stub constructor only when the binder lives in this
            // process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin !=null && iin instanceof IAntService){ return (IAntService)iin; }
            else return new Stub.Proxy(obj);
        }
        
        private static class Proxy implements IAntService {
            private IBinder remote;
            
            Proxy(IBinder obj) { remote = obj; }

            @Override 
            public IBinder asBinder() { return remote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public IBinder getChannelBinder(int channelNumber) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply  = Parcel.obtain();
                
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channelNumber);
                    
                    // Flags 0 makes a blocking two-way call whose reply carries an exception
                    // marker and then the result.
                    remote.transact(TRANSACTION_getChannelBinder, data , reply , 0);
                    // Rethrows an exception the service reported before any binder is read.
                    reply.readException();
                    
                    return reply.readStrongBinder();
                }
                finally {
                    // Runs even when transact throws, so both pooled parcels are returned.
                    reply.recycle();
                    data.recycle();
                }
            }

        }
        
        static final int TRANSACTION_getChannelBinder =IBinder.FIRST_CALL_TRANSACTION +0; 
        
        @Override
        public boolean onTransact(int code , Parcel data, Parcel reply , int flags ) throws RemoteException {

            switch(code){
            case INTERFACE_TRANSACTION:{
                reply.writeString(DESCRIPTOR);
                return true; 
            }

            case TRANSACTION_getChannelBinder:{
                // Throws if the token does not match the Proxy's descriptor.
                data.enforceInterface(DESCRIPTOR);
                
                int chanNo = data.readInt(); 
                IBinder _result = this.getChannelBinder(chanNo); 
                // Must come before the binder, since the Proxy calls readException first.
                reply.writeNoException(); 
                reply.writeStrongBinder(_result); 
                
                return true; 
            }
            
            }
            
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() { return this; }


    } // END Stub
}
