/*
 * Holds the action string for each of six display buttons and converts it to and from JSON.
 * fromJson accepts either an object keyed by the "button…Touched" names or an array of {"key",
 * "action"} entries; toJson always writes the object form. getAction and setAction choose a field
 * by a ButtonFlags code, and getPageTurnCode reads a field as a page-turn command. A field stays
 * null until JSON, setAction or clear assigns it.
 */
package app.display2;

import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the action configured for each display button, read from and written to JSON.
 */
public class ButtonConfig {
    private static final String TAG = "DisplayButtonCfg";
    private static final PrefixLogger LOGGER = new PrefixLogger(TAG);

    /**
     * Each action is null while unset, "" after clear, and otherwise holds whatever text was read
     * or set; getAction returns all three cases unchanged.
     */
    private String northEastAction;
    private String northWestAction;
    private String southEastAction;
    private String southWestAction;
    private String screenAction;
    private String frontAction;

    /**
     * convert a json object keyed by button name, or a json array of {"key", "action"} entries,
     * into a button configuration
     *
     * @return the configuration, or null if the json could not be read
     */
    public static ButtonConfig fromJson(final Object object_) {
        // Any JSONException raised while reading is caught below and makes the whole result null,
        // so buttons already read are discarded rather than returned partly filled.
        try {
            final ButtonConfig result = new ButtonConfig();

            // Object form: each key is checked with has, so a missing button leaves its field null
            // rather than failing the parse.
            if (object_ instanceof JSONObject) {
                final JSONObject jsonObject = (JSONObject) object_;

                if (jsonObject.has("buttonNorthEastTouched")) {
                    result.northEastAction = jsonObject.getString("buttonNorthEastTouched");
                }

                if (jsonObject.has("buttonNorthWestTouched")) {
                    result.northWestAction = jsonObject.getString("buttonNorthWestTouched");
                }

                if (jsonObject.has("buttonSouthEastTouched")) {
                    result.southEastAction = jsonObject.getString("buttonSouthEastTouched");
                }

                if (jsonObject.has("buttonSouthWestTouched")) {
                    result.southWestAction = jsonObject.getString("buttonSouthWestTouched");
                }

                if (jsonObject.has("buttonFrontTouched")) {
                    result.frontAction = jsonObject.getString("buttonFrontTouched");
                }

                if (jsonObject.has("buttonScreenTouched")) {
                    result.screenAction = jsonObject.getString("buttonScreenTouched");
                }
            } else if (object_ instanceof JSONArray) {
                // Array form: an entry lacking either "key" or "action" is skipped silently, and
                // an unknown key is logged and ignored.
                final JSONArray jsonArray = (JSONArray) object_;
                final int N = jsonArray.length();

                // Entries are applied in order, so a repeated key keeps the later action; for
                // example, front "a" then front "b" leaves frontAction as "b".
                for (int i = 0; i < N; ++i) {
                    // An element that is not a JSON object makes getJSONObject throw, which ends
                    // the parse with a null result.
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (jsonObject.has("key") && jsonObject.has("action")) {
                        final String key = jsonObject.getString("key");
                        final String action = jsonObject.getString("action");

                        if (key.equals("buttonNorthEastTouched")) {
                            result.northEastAction = action;
                        } else if (key.equals("buttonNorthWestTouched")) {
                            result.northWestAction = action;
                        } else if (key.equals("buttonSouthEastTouched")) {
                            result.southEastAction = action;
                        } else if (key.equals("buttonSouthWestTouched")) {
                            result.southWestAction = action;
                        } else if (key.equals("buttonFrontTouched")) {
                            result.frontAction = action;
                        } else if (key.equals("buttonScreenTouched")) {
                            result.screenAction = action;
                        } else {
                            LOGGER.error("fromJson unrecognized button key", key);
                        }
                    }
                }
            } else {
                // Any other type, such as a plain string, is turned into a JSONException so it
                // takes the same null-returning path; a null argument instead throws
                // NullPointerException from getClass, which the catch does not cover.
                throw new JSONException("Unexpected DisplayButtonCfg json data " + object_.getClass().getSimpleName());
            }
            return result;
        } catch (final JSONException e) {
            LOGGER.error("fromJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * empty all button actions
     */
    public void clear() {
        // Sets empty strings rather than null, so afterwards every button has a value and toJson
        // writes all six keys.
        LOGGER.info("clearButtons");
        this.northEastAction = "";
        this.northWestAction = "";
        this.southEastAction = "";
        this.southWestAction = "";
        this.screenAction = "";
        this.frontAction = "";
    }

    /**
     * @param code_ code derived from {@link ButtonFlags}
     * @return the set of behavior associated with a button
     */
    @Nullable
    public String getAction(@ButtonFlags.ButtonFlagsValue final int code_) {
        // The switch covers every ButtonFlags code; any other int throws AssertionError, which is
        // not caught here.
        switch (code_) {
            case ButtonFlags.FRONT:
                return this.frontAction;
            case ButtonFlags.NORTH_EAST:
                return this.northEastAction;
            case ButtonFlags.NORTH_WEST:
                return this.northWestAction;
            case ButtonFlags.SCREEN:
                return this.screenAction;
            case ButtonFlags.SOUTH_EAST:
                return this.southEastAction;
            case ButtonFlags.SOUTH_WEST:
                return this.southWestAction;
            default:
                throw new AssertionError("Unexpected enum constant " + code_);
        }
    }

    /**
     * @param code_ code derived from {@link ButtonFlags}
     * @return 1 for a page-left action, 2 for a page-right action, 0 otherwise
     */
    public byte getPageTurnCode(@ButtonFlags.ButtonFlagsValue final int code_) {
        // Goes through getAction, so an out-of-range code throws here as well.
        final String action = getAction(code_);

        if (action != null) {
            // Lower-casing with a fixed locale and trimming makes the match ignore case and
            // surrounding spaces: " HardwarePageRight " gives 2.
            final String cleanAction = action.toLowerCase(Locale.US).trim();

            if (cleanAction.equals("hardwarepageleft")) {
                return 1;
            } else if (cleanAction.equals("hardwarepageright")) {
                return 2;
            }
        }
        // Null, empty and any other action text all give 0.
        return 0;
    }

    /**
     * updater
     * @param code_ code derived from {@link ButtonFlags}
     * @param action_ button string command or code
     */
    public void setAction(@ButtonFlags.ButtonFlagsValue final int code_, @Nullable final String action_) {
        // A null action is accepted and puts the button back in its unset state; unknown codes
        // throw AssertionError as in getAction.
        switch (code_) {
            case ButtonFlags.FRONT:
                this.frontAction = action_;
                break;
            case ButtonFlags.NORTH_EAST:
                this.northEastAction = action_;
                break;
            case ButtonFlags.NORTH_WEST:
                this.northWestAction = action_;
                break;
            case ButtonFlags.SCREEN:
                this.screenAction = action_;
                break;
            case ButtonFlags.SOUTH_EAST:
                this.southEastAction = action_;
                break;
            case ButtonFlags.SOUTH_WEST:
                this.southWestAction = action_;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + code_);
        }
    }

    /**
     * json conversion
     * @return the configuration as json, or null on failure
     */
    public JSONObject toJson(){
        // org.json drops a key whose value is null, so unset buttons are left out of the output;
        // fed back to fromJson they stay null, giving the same configuration.
        try {
            final JSONObject object = new JSONObject();
            object.put("buttonNorthEastTouched", this.northEastAction);
            object.put("buttonNorthWestTouched", this.northWestAction);
            object.put("buttonSouthEastTouched", this.southEastAction);
            object.put("buttonSouthWestTouched", this.southWestAction);
            object.put("buttonFrontTouched", this.frontAction);
            object.put("buttonScreenTouched", this.screenAction);
            return object;
        } catch (final JSONException e) {
            LOGGER.error("toJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
