/*
 * Shows the power-on or companion-app instructions for one product family chosen by an integer
 * code, and passes the user's continue tap to the host activity through
 * ProductFamilyDescriptionListener. newInstance stores the code in the arguments, and onCreateView
 * reads it back. onCreateView then starts an auto-scroll of the device images, fills the title,
 * instructions, family list and up to five images for that code, and hides the image slots that
 * the family does not use. The continue button then either reports the family code or, for ELEMNT
 * and ELEMNT_RIVAL, reports whether the companion package is installed.
 */
package app.sensor.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.sensor.ui.ProductFamilyListFragment.ProductFamily;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class ProductFamilyDescriptionFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UIProductFamilyDescriptionFragment";

    /**
     * onFamilySelected receives the family code from the arguments; onCompanionAction receives the
     * installed flag measured when the view was built.
     */
    public interface ProductFamilyDescriptionListener {
        void onFamilySelected(int productFamily);
        void onCompanionAction(boolean installed);
    }

    /**
     * The family is stored under "productFamily". onCreateView reads it back with a default of 0,
     * which is MELNOMEX, so a fragment built without this factory shows MELNOMEX content.
     */
    @NonNull
    public static ProductFamilyDescriptionFragment newInstance(int family) {
        ProductFamilyDescriptionFragment fragment = new ProductFamilyDescriptionFragment();
        Bundle args = new Bundle();
        args.putInt("productFamily", family);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the activity when it implements the interface; otherwise it logs and returns a
     * listener that ignores both calls, so a tap is dropped rather than failing.
     */
    @NonNull
    private ProductFamilyDescriptionListener getListener() {

        Activity activity = getLiveActivity();
        if (activity instanceof ProductFamilyDescriptionListener) {
            return (ProductFamilyDescriptionListener) activity;
        }

        Log2.error(TAG, "getParent no parent");
        return new ProductFamilyDescriptionListener() {
            @Override
            public void onFamilySelected(int productFamily) {}

            @Override
            public void onCompanionAction(boolean installed) {}
        };
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package with that name is installed, and
     * that case is mapped to false; flags of 0 request no extra package details.
     */
    private boolean isCompanionAppInstalled() {
        PackageManager pm = getHostActivity().getPackageManager();
        try {
            pm.getPackageInfo("com.ralrevio.boltcompanion", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.ui_setupdevices_product_family_description_fragment, container, false);
        ObjectAnimator animator;
        // Drives the scroll view's scrollX property upward from 0, sliding the row of device
        // images sideways without any user input.
        animator = ObjectAnimator.ofInt((HorizontalScrollView) findView(view, R.id.ui_sdpfdf_scrollview), "scrollX", 0, 3000); // we animate towards this value
        if (animator != null) {
            animator.setDuration(8000); //in milliseconds
            animator.start();
        }

        LinearLayout l = (LinearLayout) findView(view, R.id.ui_sdpfdf_horizontallayout);
        // A tap on the image row cancels the scroll and leaves the row at the offset it has
        // reached; the listener uses the same animator that was started above.
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animator != null) {
                    animator.cancel();
                }
            }
        });

        UIButton btnContinue = (UIButton) findView(view, R.id.ui_sdpfdf_continue);
        AppCompatTextView txtFamily = (AppCompatTextView) findView(view, R.id.ui_sdpfdf_family_list);
        AppCompatTextView txtTitle = (AppCompatTextView) findView(view, R.id.ui_sdpfdf_title);
        AppCompatTextView txtInstr = (AppCompatTextView) findView(view, R.id.ui_sdpfdf_instr);
        AppCompatImageView ivDeviceimg1 = (AppCompatImageView) findView(view, R.id.ui_sdpfdf_device_image1);
        AppCompatImageView ivDeviceimg2 = (AppCompatImageView) findView(view, R.id.ui_sdpfdf_device_image2);
        AppCompatImageView ivDeviceimg3 = (AppCompatImageView) findView(view, R.id.ui_sdpfdf_device_image3);
        AppCompatImageView ivDeviceimg4 = (AppCompatImageView) findView(view, R.id.ui_sdpfdf_device_image4);
        AppCompatImageView ivDeviceimg5 = (AppCompatImageView) findView(view, R.id.ui_sdpfdf_device_image5);

        // Measured once here, so both the button text and the flag sent to onCompanionAction
        // reflect the install state when the view was created, not when the tap happens.
        final boolean companionInstalled = isCompanionAppInstalled();

        // A code that matches none of the branches below, such as ProductFamily.MELNOMEX_BIKE (4),
        // leaves the views as inflated; only the click handler is still set.
        int family = getArgumentsOrNew().getInt("productFamily", 0);
        // MELNOMEX is the only family that fills all five image slots.
        if  (family == ProductFamily.MELNOMEX) {
            txtFamily.setText(R.string.MELNOMEX_family_list);
            txtTitle.setText(R.string.POWER_ON_MELNOMEX);
            txtInstr.setText(R.string.Onboarding_MELNOMEX_power_instr);
            ivDeviceimg1.setImageResource(R.drawable.asset_product_melnomex_20_left_iso);
            ivDeviceimg2.setImageResource(R.drawable.asset_product_melnomex_front);
            ivDeviceimg3.setImageResource(R.drawable.asset_product_melnomex_snap_front);
            ivDeviceimg4.setImageResource(R.drawable.asset_product_melnomex_core_front);
            ivDeviceimg5.setImageResource(R.drawable.asset_product_melnomex_headwind);
        } else if (family == ProductFamily.TICKR) {
            txtFamily.setText(R.string.TICKR_family_list);
            txtTitle.setText(R.string.WAKE_UP_TICKR);
            txtInstr.setText(R.string.Onboarding_TICKR_power_instr);
            ivDeviceimg1.setImageResource(R.drawable.asset_product_tickr2);
            ivDeviceimg2.setImageResource(R.drawable.asset_product_tickr2_stealth);
            ivDeviceimg3.setImageResource(R.drawable.asset_product_tickr_x2);
            ivDeviceimg4.setImageResource(R.drawable.asset_product_tickr_fit);
            ivDeviceimg5.setVisibility(View.GONE);
        } else if (family == ProductFamily.ELEMNT) {
            txtFamily.setText(R.string.ELEMNT_family_list);
            txtTitle.setText(R.string.ELEMNT_COMPANION_APP);
            txtInstr.setText(R.string.Onboarding_ELEMNT_app_desc);
            // The button text follows the same installed flag that a tap later passes to
            // onCompanionAction.
            if (companionInstalled) {
                btnContinue.setText(R.string.LAUNCH_COMPANION_APP);
            } else {
                btnContinue.setText(R.string.VIEW_ON_PLAY_STORE);
            }
            ivDeviceimg1.setImageResource(R.drawable.asset_product_elemnt_roam);
            ivDeviceimg2.setImageResource(R.drawable.asset_product_elemnt_bolt);
            ivDeviceimg3.setImageResource(R.drawable.asset_product_elemnt);
            ivDeviceimg4.setImageResource(R.drawable.asset_product_elemnt_mini);
            ivDeviceimg5.setVisibility(View.GONE);
        } else if (family == ProductFamily.OTHER_SENSORS) {
            txtFamily.setText(R.string.OTHER_SENSORS_family_list);
            txtTitle.setText(R.string.ACTIVATE_SENSOR);
            txtInstr.setText(R.string.Onboarding_OTHER_SENSORS_power_instr);
            ivDeviceimg1.setImageResource(R.drawable.asset_product_rpm_cadence);
            ivDeviceimg2.setImageResource(R.drawable.asset_product_rpm_speed);
            ivDeviceimg3.setImageResource(R.drawable.asset_product_blue_sc);
            ivDeviceimg4.setVisibility(View.GONE);
            ivDeviceimg5.setVisibility(View.GONE);
        } else if (family == ProductFamily.ELEMNT_RIVAL) {
            txtFamily.setText(R.string.product_type_rival);
            txtTitle.setText(R.string.ELEMNT_COMPANION_APP);
            txtInstr.setText(R.string.Onboarding_ELEMNT_app_desc);
            // Same choice of button text as the ELEMNT branch, driven by the same flag.
            if (companionInstalled) {
                btnContinue.setText(R.string.LAUNCH_COMPANION_APP);
            } else {
                btnContinue.setText(R.string.VIEW_ON_PLAY_STORE);
            }
            ivDeviceimg1.setImageResource(R.drawable.asset_product_elemnt_rival);
            ivDeviceimg2.setVisibility(View.GONE);
            ivDeviceimg3.setVisibility(View.GONE);
            ivDeviceimg4.setVisibility(View.GONE);
            ivDeviceimg5.setVisibility(View.GONE);
        } else if (family == ProductFamily.POWER_PEDALS) {
            txtFamily.setText(R.string.product_type_power_pedals);
            txtTitle.setText(R.string.WAKE_UP_PEDALS);
            txtInstr.setText(R.string.Onboarding_PowerPedals_Wake_up_instr);
            ivDeviceimg1.setImageResource(R.drawable.asset_product_tickr);
            ivDeviceimg2.setVisibility(View.GONE);
            ivDeviceimg3.setVisibility(View.GONE);
            ivDeviceimg4.setVisibility(View.GONE);
            ivDeviceimg5.setVisibility(View.GONE);
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both companion-app families share one path and report only the install flag, not
                // which of the two was shown; every other code, including one with no layout
                // branch above, goes to onFamilySelected unchanged.
                if (family == ProductFamily.ELEMNT || family == ProductFamily.ELEMNT_RIVAL) {
                    getListener().onCompanionAction(companionInstalled);
                } else {
                    getListener().onFamilySelected(family);
                }
            }
        });

        return view;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
