/*
 * Shows the thank-you step of onboarding, offering to set up products or to decline. The
 * fromSignUp argument picks a sign-up or login heading, and a tutorial title replaces that heading
 * when there is no current CloudId. Both buttons forward straight to the host activity through
 * ThankYouListener. When the activity does not implement ThankYouListener, a listener that does
 * nothing is used instead.
 */
package app.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import app.log.Log2;
import app.cloud.CloudId;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;

public class ThankYouFragment extends StdFragment {

    @NonNull
    private final static String TAG = "UIThankYouFragment";

    /**
     * The flag is kept in the arguments bundle so it is still there after the fragment is
     * recreated.
     */
    @NonNull
    public static ThankYouFragment newInstance(boolean fromSignUp) {
        ThankYouFragment f = new ThankYouFragment();

        Bundle args = new Bundle();
        args.putBoolean("fromSignUp", fromSignUp);
        f.setArguments(args);

        return f;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // ThankYouListener
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public interface ThankYouListener {

        void onSetupProducts();

        void onNoThanks();
    }

    /**
     * Falls back to a listener that does nothing when the activity does not implement
     * ThankYouListener, so button taps are then ignored after logging.
     */
    @NonNull
    private ThankYouFragment.ThankYouListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof ThankYouFragment.ThankYouListener) {
            return (ThankYouFragment.ThankYouListener) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new ThankYouFragment.ThankYouListener() {
                @Override
                public void onSetupProducts() {

                }

                @Override
                public void onNoThanks() {

                }
            };
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // HANDLERS
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_onboarding_thank_you_fragment, container, false);

        Bundle d = getArgumentsOrNew();
        // A missing key reads as false, which shows the login wording.
        boolean fromSignUp = d.getBoolean("fromSignUp");

        AppCompatTextView tv = findView(view, R.id.ui_obtyf_thank_you);

        if (fromSignUp) {
            tv.setText(R.string.Thanks_for_signing_up);
        } else {
            tv.setText(R.string.Thanks_for_logging_in);
        }

        // Runs after the sign-up or login choice, so it overrides either heading whenever no
        // current CloudId exists.
        if(CloudId.getCurrent() == null) {
            tv.setText(R.string.title_tutorial);
        }

        // The listener is looked up at tap time, so taps go to whichever activity is attached
        // then.
        findView(view, R.id.ui_obtyf_setup_products).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onSetupProducts();
            }
        });

        findView(view, R.id.ui_obtyf_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onNoThanks();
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
