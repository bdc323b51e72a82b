/*
 * Static lookups from a numeric product type to a device type, an icon drawable and a name string
 * resource; each one reports unknown types through Log2.reportAssertion and falls back to the
 * result for type 0.
 */
package app.product.display;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;

public class ProductResources {

    /**
     * Maps a product type to its device type.
     */
    public static int toDeviceType(int productType) {
        // Types 0 to 4 map to themselves and 5 maps to 15, so toDeviceType(5) returns 15 while
        // toDeviceType(6) is reported and returns 0.
        switch (productType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 15;
            default:
                Log2.reportAssertion(productType);
                return 0;
        }
    }

    @DrawableRes
    public static int getProductIconRes(int productType) {
        switch (productType) {
            case 0:
                return R.drawable.ic_product_elemnt;
            case 1:
            // Type 5 shares type 1's icon, and its name string below, even though toDeviceType
            // gives them different device types.
            case 5:
                return R.drawable.ic_product_elemnt_bolt;
            case 2:
                return R.drawable.ic_product_elemnt_mini;
            case 3:
                return R.drawable.ic_product_elemnt_rival;
            case 4:
                return R.drawable.ic_product_elemnt_roam;
            default:
                Log2.reportAssertion(productType);
                return R.drawable.ic_product_elemnt;
        }
    }

    @StringRes
    public static int getProductTypeRes(int productType) {
        switch (productType) {
            case 0:
                return R.string.product_type_elemnt;
            case 1:
            case 5:
                return R.string.product_type_bolt;
            case 2:
                return R.string.product_type_mini;
            case 3:
                return R.string.product_type_rival;
            case 4:
                return R.string.product_type_roam;
            default:
                // An unknown type falls back to the type 0 name after being reported.
                Log2.reportAssertion(productType);
                return R.string.product_type_elemnt;
        }
    }

}
