/*
 * Forwards RSSI readings from an ANT+ plugin controller to a subclass, dropping any reading the
 * listener's throttle rejects. subscribeRssi registers one shared listener with either a common or
 * a legacy controller. onRssiData passes the raw value to onRssi when it is not throttled.
 */
package ant.antplus.session;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.Throttle;

import java.util.EnumSet;

/** RSSI delegate for AntPlus implementation. */
public abstract class RssiHandler {

    /**
     * Register for receipt of RSSI events.
     *
     * @param pcc sensor controller
     */
    void subscribeRssi(@NonNull com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc pcc) {
        // The same receiver object is registered for both controller kinds, since both subscribe
        // methods accept it.
        if (pcc instanceof com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc) {
            Log2.debug(getTag(), ">> PCC AntPlusCommonPcc subscribeRssiEvent");
            ((com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc) pcc).subscribeRssiEvent(rssiListener);
        } else if (pcc instanceof com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc) {
            Log2.debug(getTag(), ">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
            ((com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc) pcc).subscribeRssiEvent(rssiListener);
        } else {
            Log2.error(getTag(), "registerForRssiUpdates unexpected class", pcc.getClass().getSimpleName());
        }
    }

    /** @return the tag for instances of this class */
    @NonNull
    protected abstract String getTag();

    /**
     * @param rssi the new rssi value
     */
    protected abstract void onRssi(int rssi);

    @NonNull
    private final com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRssiReceiver rssiListener =
            new com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRssiReceiver() {
                // The throttle belongs to the single listener instance, so all controllers
                // subscribed through one handler share it. Readings it rejects are dropped, not
                // delayed.
                @NonNull
                final Throttle throttle = new Throttle(5000L);

                @Override
                public void onRssiData(long timestampNs, EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags, int rssi) {
                    if (throttle.isThrottled()) {
                        return;
                    }

                    Log2.verbose(getTag(), "<< PCC onRssiData", rssi);
                    onRssi(rssi);
                }
            };

}
