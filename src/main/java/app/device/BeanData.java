package app.device;

/**
 * The type that BeanCallback receives; nothing implements or calls that listener.
 */
public class BeanData {
}
