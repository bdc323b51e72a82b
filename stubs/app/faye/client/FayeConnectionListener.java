// Faye client stand-in: the listener of a FayeConnection.
package app.faye.client;

/**
 * Hears from a {@link FayeConnection}; called on the connection's worker thread.
 */
public interface FayeConnectionListener {

    void onConnectedServer(FayeConnection faye);

    void onReceivedMessage(FayeConnection faye, String message);

    void onDisconnectedServer(FayeConnection faye);
}
