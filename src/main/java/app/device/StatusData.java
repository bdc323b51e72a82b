package app.device;

/**
 * The source of a device status code.
 */
public interface StatusData {
    Short getStatus();
}
