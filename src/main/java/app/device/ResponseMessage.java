package app.device;

/**
 * The type that ResponseListener receives; nothing implements or calls that listener.
 */
public class ResponseMessage {
}
