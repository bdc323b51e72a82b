/*
 * Declares start, stop and close for a GATT server, with no behaviour defined here.
 */
package app.ble.queue.adapter;

public interface GattServerLifecycle {

    void start();

    void stop();

    void close();

}
