package c.i.c.l.ppm;

import androidx.annotation.NonNull;

/**
 * Label of a mode byte of a PPM response, for logs: 1 gives "MODE_1".
 */
class ModeLabel
{
    @NonNull
    static String describe( int mode )
    {
        return "MODE_" + mode;
    }
}
