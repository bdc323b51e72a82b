// Stand-in for the ANT radio SDK's service binding (not served; the ANT Radio Service is an outside app): binds to it when installed.
package app.ant.control;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.UnsupportedFeatureException;

/**
 * The bound ANT Radio Service: hands out its channel and adapter providers.
 */
public class AntService {

    private static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";

    @NonNull
    private final IBinder binder;

    public AntService(@NonNull IBinder binder) {
        this.binder = binder;
    }

    /**
     * Binds the connection to the ANT Radio Service.
     *
     * @return false when the service is not installed or refuses the binding
     */
    public static boolean bind(@NonNull Context context, @NonNull ServiceConnection connection) {
        if (getVersionCode(context) == 0) {
            return false;
        }
        Intent intent = new Intent().setPackage(SERVICE_PACKAGE);
        try {
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @return the version code of the installed ANT Radio Service, 0 when it is not installed
     */
    public static int getVersionCode(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @NonNull
    public AntChannelProvider getChannelProvider() throws RemoteException {
        checkAlive();
        return new AntChannelProvider();
    }

    @NonNull
    public AntAdapterProvider getAdapterProvider() throws RemoteException, UnsupportedFeatureException {
        checkAlive();
        return new AntAdapterProvider();
    }

    private void checkAlive() throws RemoteException {
        if (!binder.isBinderAlive()) {
            throw new RemoteException("ANT Radio Service binder died");
        }
    }
}
