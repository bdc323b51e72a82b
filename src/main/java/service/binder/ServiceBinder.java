/*
 * Manages binding to a local Android service. A bind call records the context and requests the
 * bind, and the connection callback casts the returned binder to LocalBinder, stores its service
 * and passes it to onServiceBound. unbind releases the binding and clears both fields. The
 * non-null context doubles as the bound flag, so a repeated bind call while bound only logs a
 * warning.
 */
package service.binder;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * Used to handle the binding to a service.
 * When the service is bound, will call {@link #onServiceBound(Service)}.
 */
public abstract class ServiceBinder {

    @Nullable
    private Context context;

    @Nullable
    private Service service;

    @NonNull
    private final String tag;

    @Nullable
    private final Class<? extends Service> serviceClass;

    @NonNull
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, @NonNull IBinder binder) {
            // Only binders from the same process that implement LocalBinder can hand over their
            // Service object. Any other binder fails fast with AssertionError.
            if (!(binder instanceof LocalBinder)) {
                String msg = "Unexpected binder type " + binder.getClass().getSimpleName();
                Log2.error(tag, "onServiceConnected " + msg);
                throw new AssertionError(msg);
            }
            LocalBinder localBinder = (LocalBinder) binder;
            service = localBinder.getService();
            onServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself is kept, so getService returns null until the system reconnects
            // and onServiceConnected sets the service again.
            service = null;
        }
    };

    /**
     * Use this constructor with bind2. The string-only constructor leaves serviceClass null and
     * must be paired with bindClass.
     */
    public ServiceBinder(@NonNull Class<? extends Service> serviceClass, @NonNull String tag) {
        this.tag = tag + "-ServiceBinder";
        this.serviceClass = serviceClass;
    }

    public ServiceBinder(@NonNull String tag) {
        this.tag = tag + "-ServiceBinder";
        this.serviceClass = null;
    }

    /**
     * Binds to the service class given in the constructor.
     */
    public ServiceBinder bind2(@NonNull Context context) {
        // Binds at most once until unbind. The context is kept so that unbind can call
        // unbindService on the same context.
        if (this.context == null) {
            if (serviceClass == null) {
                throw new AssertionError("You call the wrong bind() for the contructor");
            }
            Log2.info(tag, "bind", serviceClass);
            this.context = context;
            final Intent service = new Intent(context, serviceClass);
            context.bindService(service, connection, Context.BIND_AUTO_CREATE);
        } else {
            Log2.warn(tag, "bind already bound");
        }
        return this;
    }

    public ServiceBinder bindClass(@NonNull Context context, @NonNull Class<? extends Service> serviceClass) {
        if (this.context == null) {
            Log2.info(tag, "bind", serviceClass.getSimpleName());
            this.context = context;
            final Intent service = new Intent(context, serviceClass);
            context.bindService(service, connection, Context.BIND_AUTO_CREATE);
        } else {
            Log2.warn(tag, "bind already bound");
        }
        return this;
    }


    /**
     * @return the service, only available after onServiceConnected.
     */
    @Nullable
    public Service getService() {
        return service;
    }

    /**
     * Call when we are done with the Service
     */
    public void unbind() {
        // Clearing context allows a later bind on this instance. Clearing service keeps getService
        // from returning a released service.
        if (context != null) {
            Log2.info(tag, "unbind");
            context.unbindService(connection);
            context = null;
            service = null;
        } else {
            Log2.verbose(tag, "unbind already unbound");
        }
    }

    /**
     * Called once the service is bound, override this to handle anything you need.
     */
    public abstract void onServiceBound(Service service);
}
