/*
 * Picks a product drawable in one of two ways: by an int product code or by a DeviceType. The code
 * lookup reports unknown codes through Log2.reportAssertion and falls back to the ELEMNT image.
 * The DeviceType lookup returns 0 for types it does not list and reports nothing, so callers must
 * treat 0 as no image. The split flag matters only for power pedal types.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.sensor.model.DeviceType;
import app.resources.SensorResources;
import com.ralrevio.boltcompanion.R;

public class ProductAssets extends SensorResources {

    /**
     * The lint suppression is for switching over plain int codes.
     */
    @SuppressLint("SwitchIntDef")
    @DrawableRes
    public static int getProductAsset(int antProduct) {
        switch (antProduct) {
            case 0:
                return R.drawable.asset_product_elemnt;
            case 1:
                return R.drawable.asset_product_elemnt_bolt;
            case 2:
                return R.drawable.asset_product_elemnt_mini;
            case 3:
                return R.drawable.asset_product_elemnt_rival;
            case 4:
                return R.drawable.asset_product_elemnt_roam;
            // Codes 5 to 8 and 14 share the fitness image, and 15 gives the same image as 1. Codes
            // 9 to 13 and any other value hit the default.
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
                return R.drawable.asset_product_fitness;
            case 15:
                return R.drawable.asset_product_elemnt_bolt;
            case 16:
                return R.drawable.asset_product_tickr_x2;
            default:
                Log2.reportAssertion(antProduct);
                return R.drawable.asset_product_elemnt;
        }
    }

    /**
     * WAHOO_ELEMNT_ROAM maps to the onboarding variant here, while code 4 in getProductAsset uses
     * the plain roam image. The BOLT models share one image, as do the TICKR group.
     */
    @DrawableRes
    public static int getProductImage(@NonNull DeviceType deviceType, boolean isSplit) {
        switch (deviceType) {
            case WAHOO_ELEMNT:
                return R.drawable.asset_product_elemnt;
            case WAHOO_ELEMNT_MINI:
                return R.drawable.asset_product_elemnt_mini;
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
                return R.drawable.asset_product_elemnt_bolt;
            case WAHOO_ELEMNT_ROAM:
                return R.drawable.asset_product_elemnt_roam_onboarding;
            case WAHOO_ELEMNT_RIVAL:
                return R.drawable.asset_product_elemnt_rival;

            case WAHOO_MELNOMEX:
                return R.drawable.asset_product_melnomex_20_left_iso;
            case WAHOO_MELNOMEX_SNAP:
                return R.drawable.asset_product_melnomex_snap_left_iso;
            case WAHOO_MELNOMEX_CORE:
                return R.drawable.asset_product_melnomex_core_left_iso;

            case WAHOO_TICKR_X:
                return R.drawable.asset_product_tickr_x2;
            case WAHOO_BLUEHR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR:
                return R.drawable.asset_product_tickr2_group;
            case WAHOO_TICKR_FIT:
                return R.drawable.asset_product_tickr_fit;

            case WAHOO_BLUESC:
                return R.drawable.asset_product_blue_sc;

            case WAHOO_RPM:
                return R.drawable.asset_product_rpm_cadence;
            case WAHOO_RPM_SPEED:
                return R.drawable.asset_product_rpm_speed;

            case WAHOO_MELNOMEX_CLIMB:
                return R.drawable.asset_product_melnomex_climb;
            case WAHOO_HEADWIND:
                return R.drawable.asset_product_melnomex_headwind;

            case WAHOO_DIRCON_ETHERNET:
                return R.drawable.asset_product_dircon;

            case WAHOO_MELNOMEX_BIKE:
                return R.drawable.asset_product_melnomex_bike;

            case WAHOO_POWER_PEDALS_LEFT:
            case WAHOO_POWER_PEDALS_RIGHT:
                // Left and right pedals get the same icon. With isSplit true it is the split icon,
                // otherwise the grey arrow.
                return isSplit ? R.drawable.ic_action_split : R.drawable.ic_arrow_right_grey1;

            default:
                // 0 is not a valid drawable id, and this result is not reported as an error.
                return 0;
        }
    }


}
