/*
 * Shows the product families as rows that slide up into place, and reports the tapped row's
 * ProductFamily code to the host activity through ProductFamilyListener. onCreateView starts one
 * 500 ms animator per row, each moving the row's translationY from a start offset down to 0. The
 * offsets grow by 30 for each row, so lower rows travel further in the same time. The power pedals
 * row and its spacer are shown only when the app profile passes CruxAppProfileType.isAlphaPlus,
 * and when that row is present the rows below it start one step lower. The nested ProductFamily
 * class holds the integer codes shared with the description screen.
 */
package app.sensor.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.log.Log2;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.support.managers.StdFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ProductFamilyListFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UIProductFamilyListFragment";

    /**
     * The value passed is one of the ProductFamily constants; the annotation lets lint flag
     * callers that pass any other int.
     */
    public interface ProductFamilyListener {
        void onFamilySelected(@ProductFamily.ProductFamilyDef int productFamily);
    }

    /**
     * Returns the activity when it implements the listener; otherwise it logs and returns a
     * listener that ignores the call, so button handlers never deal with null.
     */
    @NonNull
    private ProductFamilyListener getListener() {

        Activity activity = getLiveActivity();
        if (activity instanceof ProductFamilyListener) {
            return (ProductFamilyListener) activity;
        }

        Log2.error(TAG, "getParent no parent");
        return new ProductFamilyListener() {
            @Override
            public void onFamilySelected(
                    @ProductFamily.ProductFamilyDef int productFamily) {
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        View view = layoutInflater.inflate(
                R.layout.ui_setupdevices_product_family_list_fragment, container, false);

        // Offsets are in pixels, as translationY is; this row starts 30 below its place and the
        // next one 60, so with equal durations the lower row moves twice as far and faster.
        ValueAnimator slideAnimatorMelnomexBike = ValueAnimator.ofFloat(30F, 0);

        View melnomexBike = findView(view, R.id.ui_sdpflf_melnomex_bike);

        // Accelerate-decelerate easing starts and ends each 500 ms slide slowly, with the fastest
        // movement around the middle.
        slideAnimatorMelnomexBike.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimatorMelnomexBike.setDuration(500);
        slideAnimatorMelnomexBike.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                // Each update writes the current animated value straight into translationY, so the
                // row ends exactly at its layout position when the value reaches 0.
                melnomexBike.setTranslationY(progress);
            }
        });

        slideAnimatorMelnomexBike.start();

        View btnkickrBike = findView(view, R.id.ui_sdpflf_melnomex_bike_button);

        btnkickrBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bike row and the plain row report separate codes, MELNOMEX_BIKE (4) and
                // MELNOMEX (0).
                getListener().onFamilySelected(ProductFamily.MELNOMEX_BIKE);
            }
        });

        View melnomex = findView(view, R.id.ui_sdpflf_melnomex);

        ValueAnimator slideAnimatorMelnomex = ValueAnimator.ofFloat(60F, 0);

        slideAnimatorMelnomex.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimatorMelnomex.setDuration(500);
        slideAnimatorMelnomex.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                melnomex.setTranslationY(progress);
            }
        });

        slideAnimatorMelnomex.start();

        View btnkickr = findView(view, R.id.ui_sdpflf_melnomex_button);

        btnkickr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onFamilySelected(ProductFamily.MELNOMEX);
            }
        });

        // startPointTickr becomes the running offset for all the later rows; each later row adds
        // 30 before building its animator.
        float startPointTickr = 90;

        View tickr = findView(view, R.id.ui_sdpflf_tickr);

        ValueAnimator slideAnimatorTickr = ValueAnimator.ofFloat(startPointTickr, 0);

        slideAnimatorTickr.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimatorTickr.setDuration(500);
        slideAnimatorTickr.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                tickr.setTranslationY(progress);
            }
        });

        slideAnimatorTickr.start();

        View btntickr = findView(view, R.id.ui_sdpflf_tickr_button);

        btntickr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onFamilySelected(ProductFamily.TICKR);
            }
        });

        View powrlink = findView(view, R.id.ui_sdpflf_powrlink);
        View powrlink_spacer = findView(view, R.id.ui_sdpflf_powrlink_spacer);

        // The profile is read once per view creation, so a profile change shows or hides the power
        // pedals row only when the view is built again.
        int appProfileType =
                StdCfgManager.getInstance().getAppProfile(null);

        // Worked offsets with the profile: power pedals 120, ELEMNT 150, rival 180, other sensors
        // 210. Without it: ELEMNT 120, rival 150, other sensors 180. Either way, each visible row
        // keeps a step of 30 from the one above.
        if (CruxAppProfileType.isAlphaPlus(appProfileType)) {
            powrlink.setVisibility(View.VISIBLE);
            powrlink_spacer.setVisibility(View.VISIBLE);

            startPointTickr += 30;

            ValueAnimator slideAnimatorPowerPedals = ValueAnimator.ofFloat(startPointTickr, 0);

            slideAnimatorPowerPedals.setInterpolator(new AccelerateDecelerateInterpolator());
            slideAnimatorPowerPedals.setDuration(500);
            slideAnimatorPowerPedals.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float progress = (float) valueAnimator.getAnimatedValue();
                    powrlink.setTranslationY(progress);
                }
            });

            slideAnimatorPowerPedals.start();

            View btnPowerPedals = findView(view, R.id.ui_sdpflf_powrlink_button);

            btnPowerPedals.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onFamilySelected(ProductFamily.POWER_PEDALS);
                }
            });
        } else {
            // GONE on both the row and its spacer removes them from the layout so the rows below
            // close up; the power pedals button gets no click handler in this case.
            powrlink.setVisibility(View.GONE);
            powrlink_spacer.setVisibility(View.GONE);
        }

        // This step for the ELEMNT row is added whichever branch ran above, which is what shifts
        // the later rows by one step when power pedals is visible.
        startPointTickr += 30;

        View elemnt = findView(view, R.id.ui_sdpflf_elemnt);

        ValueAnimator slideAnimatorElemnt = ValueAnimator.ofFloat(startPointTickr, 0);

        slideAnimatorElemnt.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimatorElemnt.setDuration(500);
        slideAnimatorElemnt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                elemnt.setTranslationY(progress);
            }
        });

        slideAnimatorElemnt.start();

        View btnElemnt = findView(view, R.id.ui_sdpflf_elemnt_button);

        btnElemnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onFamilySelected(ProductFamily.ELEMNT);
            }
        });

        // Step for the rival row, which is one step below ELEMNT.
        startPointTickr += 30;

        View elemntRival = findView(view, R.id.ui_sdpflf_elemnt_rival);

        ValueAnimator slideAnimatorElemntRival = ValueAnimator.ofFloat(startPointTickr, 0);

        slideAnimatorElemntRival.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimatorElemntRival.setDuration(500);
        slideAnimatorElemntRival.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                elemntRival.setTranslationY(progress);
            }
        });

        slideAnimatorElemntRival.start();

        View btnelemntRival = findView(view, R.id.ui_sdpflf_elemnt_rival_button);

        btnelemntRival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onFamilySelected(ProductFamily.ELEMNT_RIVAL);
            }
        });

        // Step for the last row; it gives the largest offset, so this row moves furthest in the
        // same 500 ms.
        startPointTickr += 30;

        View otherSensors = findView(view, R.id.ui_sdpflf_other_sensors);

        ValueAnimator slideAnimatorOtherSensors = ValueAnimator.ofFloat(startPointTickr, 0);

        slideAnimatorOtherSensors.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimatorOtherSensors.setDuration(500);
        slideAnimatorOtherSensors.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                otherSensors.setTranslationY(progress);
            }
        });

        slideAnimatorOtherSensors.start();

        View btnOtherSensors = findView(view, R.id.ui_sdpflf_other_sensors_button);

        btnOtherSensors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onFamilySelected(ProductFamily.OTHER_SENSORS);
            }
        });

        AppCompatImageView ivMelnomex20 = (AppCompatImageView) findView(view, R.id.ui_sdpflf_text_melnomex_icon);
        ivMelnomex20.setImageResource(R.drawable.product_family_melnomex_20);

        return view;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Integer family codes are shared by the list, the description fragment's "productFamily"
     * argument and the listeners. The description fragment falls back to 0, which makes MELNOMEX the
     * default.
     */
    public static class ProductFamily {
        /**
         * Codes run from 0 to 6 with no gaps and travel as plain ints, so a new code also needs an
         * entry in ProductFamilyDef and a branch in the description fragment to get its own texts.
         */
        public static final int MELNOMEX = 0;
        public static final int TICKR = 1;
        public static final int ELEMNT = 2;
        public static final int OTHER_SENSORS = 3;
        public static final int MELNOMEX_BIKE = 4;
        public static final int ELEMNT_RIVAL = 5;
        public static final int POWER_PEDALS = 6;

        /**
         * SOURCE retention keeps the annotation out of the compiled classes, so lint checks the
         * allowed values at build time while any int still passes at run time.
         */
        @IntDef({MELNOMEX,
                TICKR,
                ELEMNT,
                OTHER_SENSORS,
                MELNOMEX_BIKE,
                ELEMNT_RIVAL,
                POWER_PEDALS
        }) @Retention(RetentionPolicy.SOURCE) public @interface ProductFamilyDef {}
    }
}
