/*
 * Exposes a single long time value for objects that carry a timestamp.
 */
package app.fit.session;

public interface TimeStamped{
    long getTimeMs();
}
