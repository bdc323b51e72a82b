/*
 * A sound item whose "value" text lists tones, each a tone number and a second number, which
 * encode turns into a length-prefixed byte record. Two text formats are read: comma-separated
 * "tone number" pairs, or, when the text has no comma, a flat space-separated list of alternating
 * tokens. A tone token is first looked up through NoteParser and, if that gives 0, parsed as an
 * integer.
 */
package app.display2;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.codec.ByteWriter;
import app.log.PrefixLogger;

public class DisplaySound extends DisplayItem {
    private static final String TAG = "DisplaySound";
    private static final PrefixLogger LOG = new PrefixLogger("DisplaySound");
    private String value;

    public DisplaySound() {
    }

    public static DisplaySound fromJson(JSONObject jsonObject) {
        final DisplaySound newSound = new DisplaySound();
        newSound.readJson(jsonObject);
        return newSound;
    }

    private void readJson(JSONObject jsonObject) {
        super.populateFromJson(jsonObject);
        value = jsonObject.optString("value", "");
    }

    /**
     * Each comma-separated part is trimmed and split on single spaces, and only parts with exactly
     * two tokens are kept. Example: "C4 100,440 50" gives two pairs, while "C4  100" with a double
     * space gives three tokens and is dropped without a log.
     */
    private List<Pair<Integer,Integer>> parseTonesWithCommas() {
        if (!value.contains(",")) {
            LOG.debug("tones need to use tonesOld");
            return parseTonesOld();
        } else {
            LOG.debug("tones using new method");
        }
        final List<Pair<Integer, Integer>> result = new ArrayList<>();
        // The replacement matches the literal text "/s", which is turned into "0" before
        // splitting.
        final String nospaces = value.replaceAll("/s", "0").trim();
        final String[] pairs = nospaces.split(",");
        for (String p : pairs) {
            p = p.trim();
            String[] tone = p.split(" ");

            if (tone.length == 2) {
                final String toneNameOrNum = tone[0];
                final int lookupNum = (int)NoteParser.toNumber(NoteParser.parseNote(toneNameOrNum));
                final int number;
                // A tone that NoteParser maps to 0 falls back to integer parsing, and a token that
                // is not an integer gives 0.
                if (lookupNum != 0) {
                    number = lookupNum;
                } else {
                    int parsedInt = 0;
                    try { parsedInt = Integer.valueOf(toneNameOrNum); } catch (Exception ignored) { }
                    number = parsedInt;
                }
                int parsedSize = 0;
                // A second token that is not an integer becomes 0 rather than dropping the pair.
                try { parsedSize = Integer.valueOf(tone[1]); } catch (Exception ignored) { }

                result.add(new Pair<>(number, parsedSize));
            }
        }
        return result;
    }

    /**
     * Needs an even number of tokens, otherwise it logs and returns an empty list. Nothing is
     * trimmed, so leading text " 440 50" splits into three tokens and yields no tones; "440 50 880
     * 25" yields (440, 50) and (880, 25).
     */
    private List<Pair<Integer,Integer>> parseTonesOld() {
        final List<Pair<Integer, Integer>> result = new ArrayList<>();
        final String nospaces = value.replaceAll("/s", "0");
        String[] tones = nospaces.split(" ");

        if (tones.length % 2 == 0) {
            for (int i = 0; i < tones.length; i += 2) {
                final String toneNameOrNum = tones[i];
                final int lookupNum = (int)NoteParser.toNumber(NoteParser.parseNote(toneNameOrNum));
                final int number;
                if (lookupNum != 0) {
                    number = lookupNum;
                } else {
                    int parsedInt = 0;
                    try { parsedInt = Integer.valueOf(toneNameOrNum); } catch (Exception ignored) { }
                    number = parsedInt;
                }
                int parsedSize = 0;
                try { parsedSize = Integer.valueOf(tones[i + 1]); } catch (Exception ignored) { }
                result.add(new Pair<>(number, parsedSize));
            }
        } else {
            LOG.error("tonesOld error decoding tones");
        }

        return result;
    }

    @Override
    public byte[] encode(int displayVersion) throws Exception {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // -- [type byte][16-bit length][payload]
        {
            // -- encode actual data to length prefix
            final ByteArrayOutputStream toneStream = new ByteArrayOutputStream();
            final List<Pair<Integer, Integer>> decodedTones = parseTonesWithCommas();
            final int size = decodedTones.size();
            toneStream.write(getCategory());
            toneStream.write(getBinaryKey());
            toneStream.write(ByteWriter.toLittleEndianUnsigned16(size));
            for (Pair<Integer, Integer> next : decodedTones) {
                toneStream.write(ByteWriter.toLittleEndianUnsigned16(next.first));
                toneStream.write(ByteWriter.toLittleEndianUnsigned16(next.second));
            }

            // -- write actual data to output stream
            stream.write(8);
            byte[] bytes = toneStream.toByteArray();
            stream.write(ByteWriter.toLittleEndianUnsigned16(bytes.length));
            stream.write(bytes);
        }
        return stream.toByteArray();
    }

    @Override
    public void populateFromJson(@NonNull JSONObject jsonObject) {
        super.populateFromJson(jsonObject);
        value = jsonObject.optString("value", "");
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("value", value);
            return json;
        } catch (JSONException e) {
            LOG.error("toJson" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "DisplaySound [value=" + value + ", getBinaryKey()=" + getBinaryKey()
                + ", getKey()=" + getKey() + "]";
    }
}
