package app.display2;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Reads note names such as "C4", "F#5" or "Bb3" in scientific pitch notation, for the tones of a
 * DisplaySound.
 */
class NoteParser {

    /**
     * Semitones of the natural notes above C.
     */
    private static final String NOTES = "C D EF G A B";

    private NoteParser() {} // do not construct

    /**
     * @return the MIDI note number (A4 is 69), or null when the text is not a note name
     */
    @Nullable
    static Integer parseNote(@Nullable String text) {
        if (text == null) return null;
        String s = text.trim().toUpperCase(Locale.US);
        if (s.length() < 2) return null;
        int semitone = NOTES.indexOf(s.charAt(0));
        if (semitone < 0 || s.charAt(0) == ' ') return null;
        int pos = 1;
        if (s.charAt(pos) == '#') {
            semitone++;
            pos++;
        } else if (s.charAt(pos) == 'B' && s.length() > 2) {
            semitone--;
            pos++;
        }
        final int octave;
        try {
            octave = Integer.parseInt(s.substring(pos));
        } catch (NumberFormatException e) {
            return null;
        }
        return (octave + 1) * 12 + semitone;
    }

    /**
     * @return the frequency in Hz of the MIDI note, or 0 for null
     */
    static double toNumber(@Nullable Integer midiNote) {
        if (midiNote == null) return 0;
        return Math.round(440.0 * Math.pow(2.0, (midiNote - 69) / 12.0));
    }
}
