/*
 * Splits a millisecond duration into hour, minute and second fields and formats them; each smaller
 * field is found by subtracting the larger ones first. For example, 3,725,000 ms gives 1 h, 2 min
 * and 5 s, so formatHms returns "1:02:05".
 */
package app.ui.dialog;

public class TimeFormat {

    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 1000 * 60;
    public static final int MILLIS_PER_HOUR = 1000 * 60 * 60;

    public static int getHours(long millis) {
        return (int) millis / MILLIS_PER_HOUR;
    }

    /**
     * For 3,725,000 ms, removing 1 hour leaves 125,000 ms, which is 2 whole minutes.
     */
    public static int getMinutesOfHour(long millis) {
        return (int) (millis - getHours(millis) * MILLIS_PER_HOUR) / MILLIS_PER_MINUTE;
    }

    public static int getTotalMinutes(long millis) {
        return (int) millis / MILLIS_PER_MINUTE;
    }

    public static int getSecondsOfMinute(long millis) {
        // For 3,725,000 ms, removing 1 hour and 2 minutes leaves 5,000 ms, which is 5 seconds.
        return (int) (millis - getHours(millis) * MILLIS_PER_HOUR - getMinutesOfHour(millis) * MILLIS_PER_MINUTE) / MILLIS_PER_SECOND;
    }

    public static int getTotalSeconds(long millis) {
        return (int) millis / MILLIS_PER_SECOND;
    }

    public static String formatHms(long millis) {
        return String.format("%d:%02d:%02d", getHours(millis), getMinutesOfHour(millis), getSecondsOfMinute(millis));
    }

    public static String formatMinutesSeconds(long millis) {
        // Minutes here are not reduced by hours, so 3,725,000 ms gives "62:05".
        return String.format("%d:%02d", getTotalMinutes(millis), getSecondsOfMinute(millis));
    }

    public static String formatSeconds(long millis) {
        // Only the seconds within the minute are shown, so 3,725,000 ms gives "5".
        return String.format("%d", getSecondsOfMinute(millis));
    }

    public static long toMillis(int hours, int minutes, int seconds) {
        // This reverses the split: toMillis(1, 2, 5) returns 3,725,000.
        return hours * MILLIS_PER_HOUR + minutes * MILLIS_PER_MINUTE + seconds * MILLIS_PER_SECOND;
    }

}
