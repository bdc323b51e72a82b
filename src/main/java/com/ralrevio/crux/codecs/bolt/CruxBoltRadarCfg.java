/*
 * Holds five radar alert switches in a CruxBoltRadarCfgData in the CruxPeers registry: alerts as a
 * whole, sounds, on-screen, left LEDs and top LEDs. Each getter and setter reads or writes one
 * field of that state. decode and encode move the state to and from bytes, encode through response
 * 0 under the empty key. The constructor and encode check checkLoadCrux first; when it fails no
 * state is created and encode returns null, while the other methods pass the handle on without
 * that check.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;

public class CruxBoltRadarCfg extends CruxObject {
    @NonNull
    private static final String TAG = CruxBoltRadarCfg.class.getSimpleName();

    public CruxBoltRadarCfg() {
        if (checkLoadCrux()) {
            initCppObj(create_cpp_obj());
        }
    }

    public boolean decode(@NonNull byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }

    /**
     * @return bytes or null on fail
     */
    @Nullable
    public byte[] encode() {
        // A failed check returns null before any state is touched.
        if (!checkLoadCrux()) return null;
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(0);
        // Null also comes back, after logging, when response 0 or its array under the empty key is
        // missing.
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no CruxResponse");
            return null;
        }
        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log2.error(TAG, "encode no CruxResponseArray");
            return null;
        }
        return cruxResponseArray.asByteArray();
    }

    public boolean isAlertSoundsEnabled() {
        return is_alert_sounds_enabled(mCppObj);
    }

    public boolean isAlertsEnabled() {
        return is_alerts_enabled(mCppObj);
    }

    public boolean isAlertsOnLeftLedsEnabled() {
        return is_alerts_on_left_leds_enabled(mCppObj);
    }

    public boolean isAlertsOnScreenEnabled() {
        return is_alerts_on_screen_enabled(mCppObj);
    }

    public boolean isAlertsOnTopLedsEnabled() {
        return is_alerts_on_top_leds_enabled(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Setters change only the in-memory state; call encode to get bytes that carry the new values.
     */
    public void setAlertSoundsEnabled(boolean enabled) {
        set_alert_sounds_enabled(mCppObj, enabled);
    }

    public void setAlertsEnabled(boolean enabled) {
        set_alerts_enabled(mCppObj, enabled);
    }

    public void setAlertsOnLeftLedsEnabled(boolean enabled) {
        set_alerts_on_left_leds_enabled(mCppObj, enabled);
    }

    public void setAlertsOnScreenEnabled(boolean enabled) {
        set_alerts_on_screen_enabled(mCppObj, enabled);
    }

    public void setAlertsOnTopLedsEnabled(boolean enabled) {
        set_alerts_on_top_leds_enabled(mCppObj, enabled);
    }

    @Override
    protected @NonNull String TAG() {
        return TAG;
    }

    @Override
    public @NonNull String toString() {
        // The text is fixed and shows none of the switches.
        return "CruxBoltRadarCfg []";
    }

    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltRadarCfgData());
    }

    private boolean decode(long c_obj, byte[] bytes, int bytes_len) {
        return CruxBoltRadarCfgData.of(c_obj).decode(bytes, bytes_len);
    }

    private void destroy_cpp_obj(long c_obj) {
        com.ralrevio.crux.CruxPeers.free(c_obj);
    }

    private void encode(long c_obj) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxBoltRadarCfgData.of(c_obj).encode());
    }

    private boolean is_alert_sounds_enabled(long c_obj) {
        return CruxBoltRadarCfgData.of(c_obj).sounds;
    }

    private boolean is_alerts_enabled(long c_obj) {
        return CruxBoltRadarCfgData.of(c_obj).alerts;
    }

    private boolean is_alerts_on_left_leds_enabled(long c_obj) {
        return CruxBoltRadarCfgData.of(c_obj).leftLeds;
    }

    private boolean is_alerts_on_screen_enabled(long c_obj) {
        return CruxBoltRadarCfgData.of(c_obj).onScreen;
    }

    private boolean is_alerts_on_top_leds_enabled(long c_obj) {
        return CruxBoltRadarCfgData.of(c_obj).topLeds;
    }

    private void set_alert_sounds_enabled(long c_obj, boolean v) {
        CruxBoltRadarCfgData.of(c_obj).sounds = v;
    }

    private void set_alerts_enabled(long c_obj, boolean v) {
        CruxBoltRadarCfgData.of(c_obj).alerts = v;
    }

    private void set_alerts_on_left_leds_enabled(long c_obj, boolean v) {
        CruxBoltRadarCfgData.of(c_obj).leftLeds = v;
    }

    private void set_alerts_on_screen_enabled(long c_obj, boolean v) {
        CruxBoltRadarCfgData.of(c_obj).onScreen = v;
    }

    private void set_alerts_on_top_leds_enabled(long c_obj, boolean v) {
        CruxBoltRadarCfgData.of(c_obj).topLeds = v;
    }
}
