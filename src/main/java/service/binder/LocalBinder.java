package service.binder;

import android.app.Service;
import android.os.IBinder;

/**
 * A binder used when we want to talk to a local service and need to share the bound Service via the Binder.
 */
public interface LocalBinder extends IBinder {

    /**
     * Get the current service.
     */
    Service getService();
}
