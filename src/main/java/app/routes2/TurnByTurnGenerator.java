/*
 * Adds turn-by-turn data to a built route on a worker thread, and cancel may be called from any
 * thread to stop it.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.route.sync.RouteImpl;

public interface TurnByTurnGenerator {

    /**
     * Called on background thread
     */
    @Nullable @WorkerThread RouteImpl applyTurnByTurn(@NonNull RouteImpl route);

    @androidx.annotation.AnyThread void cancel();

}
