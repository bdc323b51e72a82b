/*
 * Reports a sensor firmware upgrade result. The app code name comes from the app id held by the
 * StdDeviceIdManager singleton, and the product name comes from SensorResources for the given
 * device type. CruxFirmwareUpgradeResult turns the result code into a string.
 */
package app.analytics.events;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdDeviceIdManager;
import app.resources.SensorResources;
import app.sensor.model.DeviceType;

import com.ralrevio.crux.sensor.CruxFirmwareUpgradeResult;
import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;

@SuppressWarnings("unused")
public class FwuResultsEvent extends StdAnalyticsEvent {

    public FwuResultsEvent(@NonNull Context context,
                           @NonNull DeviceType type,
                           int fwuResultType,
                           @Nullable String firmwareVersion) {
        super(Codes.CODE_ZERO, "FwuResults");
        putProperty("ProductTypeApp", CruxWahooProductTypeApp.getAppCodeName(StdDeviceIdManager.getInstance().getAppId()));

        String productName = SensorResources.getProductName(context, type);
        putProperty("ProductTypeDevice", productName);

        putProperty("FwuResult", CruxFirmwareUpgradeResult.toString(fwuResultType));

        // Without a version this property is left out. With one, the product name is appended in
        // parentheses, so version V on product P gives "V (P)".
        if (firmwareVersion != null)
            putProperty("FwuResultVersion", firmwareVersion + " " + "(" + productName + ")");
    }

}
