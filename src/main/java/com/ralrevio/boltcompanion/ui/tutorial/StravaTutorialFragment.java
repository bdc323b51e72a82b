/*
 * Draws every Strava tutorial page except the intro, filling one shared layout with text, an image
 * and a next button chosen by the "pageType" argument. Most buttons just call showPage on the host
 * BCStravaTutorialActivity. The TUT_4 page first fetches the athlete asynchronously, then routes
 * to CONNECT, to UPGRADE, or to finishing, depending on whether someone is logged in and premium.
 * CONNECT starts a login for a result, and onActivityResult fetches the athlete again to choose
 * between UPGRADE and closing. UPGRADE opens a web page for a result and ends the tutorial when
 * the user comes back; onStart on that page hides the button for an athlete who is already
 * premium.
 */
package com.ralrevio.boltcompanion.ui.tutorial;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.PrefixLogger;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.share.StravaAthlete;

public class StravaTutorialFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCStravaTutorialFragment";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Request codes used by this fragment's own activity starts; onActivityResult handles them and
     * passes any other code to the superclass.
     */
    private static final int REQUEST_STRAVA_LOGIN = 5432;
    private static final int REQUEST_UPGRADE_PAGE = 8765;

    @NonNull
    static StravaTutorialFragment newInstance(int pageType) {
        StravaTutorialFragment stravaTutorialFragment = new StravaTutorialFragment();

        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        stravaTutorialFragment.setArguments(args);

        return stravaTutorialFragment;
    }

    /**
     * The cast assumes the host is BCStravaTutorialActivity, whose pager adapter is the only
     * creator of this fragment shown here.
     */
    private BCStravaTutorialActivity getStravaActivity() {
        return (BCStravaTutorialActivity) getHostActivity();
    }

    private int getPageType() {
        // A missing argument is reported, and the page falls back to TUT_1, because -1 matches no
        // page case.
        int pageType = getArgumentsOrNew().getInt("pageType", -1);
        if (pageType != -1)
            return pageType;
        Log2.reportAssertion("No pageType arg");
        return BCStravaTutorialActivity.StravaPageTypes.TUT_1;
    }

    private void finishTutorial() {
        // Closes the whole tutorial activity, so its finish decides whether the screen slides
        // down.
        getStravaActivity().finish();
    }

    @Override
    protected @NonNull
    String getLogTag() {
        return TAG;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code isn't checked, so a cancelled login also leads to a fetch; the athlete
        // that comes back alone decides the next step.
        switch (requestCode) {
            case REQUEST_STRAVA_LOGIN:
                LOG.info("<< onActivityResult", requestCode, resultCode);
                final BCStravaTutorialActivity activity = getStravaActivity();
                LOG.info(">> StravaAthlete fetchAsync in onActivityResult");
                StravaAthlete.fetchAsync(activity, Long.MAX_VALUE, new StravaAthlete.AthleteListener() {
                    @Override
                    public void onResult(@Nullable StravaAthlete athlete) {
                        LOG.info("<< StravaAthlete onComplete in onActivityResult", athlete);
                        // A null athlete (nobody logged in) or a premium athlete ends the
                        // tutorial. A logged-in athlete who is not premium is sent to the UPGRADE
                        // page instead.
                        if (athlete == null) {
                            LOG.info("onComplete user not logged in");
                            finishTutorial();
                        } else {
                            if (!athlete.isPremium(false)) {
                                LOG.info("onComplete user logged in, but not premium");
                                activity.showPage(BCStravaTutorialActivity.StravaPageTypes.UPGRADE);
                            } else {
                                LOG.info("onComplete user logged in and premium");
                                finishTutorial();
                            }
                        }
                    }
                });
                break;
            // Any return from the upgrade web page ends the tutorial, whatever the result.
            case REQUEST_UPGRADE_PAGE:
                finishTutorial();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Every page type shares this layout and differs only in its text, image, visibility and
        // button action.
        int layoutId = R.layout.bc_strava_tutorial_fragment;

        View view = inflater.inflate(layoutId, container, false);

        final TextView line1 = (TextView) findView(view, R.id.bc_fst1_line1);
        final TextView line2 = (TextView) findView(view, R.id.bc_fst1_line2);
        final ImageView image = (ImageView) findView(view, R.id.bc_fst1_image);
        final Button nextButton = (Button) findView(view, R.id.bc_fst1_next);

        int pageType = getPageType();
        LOG.info("onCreateView", pageType);

        switch (pageType) {
            // INTRODUCING is served by StravaTutorialIntroFragment, so reaching this case is
            // reported and the inflated view is left unfilled.
            case BCStravaTutorialActivity.StravaPageTypes.INTRODUCING:
                Log2.reportAssertion(BCStravaTutorialActivity.StravaPageTypes.pageName(pageType));
                break;

            case BCStravaTutorialActivity.StravaPageTypes.TUT_1:
                line1.setText(R.string.strava_segment_tut1_line1);
                line2.setText(R.string.strava_segment_tut1_line2);
                image.setImageResource(R.drawable.strava_segment_tut1_image);

                nextButton.setText(R.string.strava_segment_tut_next);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getStravaActivity().showPage(BCStravaTutorialActivity.StravaPageTypes.TUT_2);
                    }
                });
                break;

            case BCStravaTutorialActivity.StravaPageTypes.TUT_2:
                line1.setText(R.string.strava_segment_tut2_line1);
                // This page has one line of text, so the second line is removed from the layout.
                line2.setVisibility(View.GONE);
                image.setImageResource(R.drawable.strava_segment_tut2_image);

                nextButton.setText(R.string.strava_segment_tut_next);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getStravaActivity().showPage(BCStravaTutorialActivity.StravaPageTypes.TUT_3);
                    }
                });
                break;

            case BCStravaTutorialActivity.StravaPageTypes.TUT_3:
                line1.setText(R.string.strava_segment_tut3_line1);
                line2.setText(R.string.strava_segment_tut3_line2);
                image.setImageResource(R.drawable.strava_segment_tut3_image);

                nextButton.setText(R.string.strava_segment_tut_next);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getStravaActivity().showPage(BCStravaTutorialActivity.StravaPageTypes.TUT_4);
                    }
                });
                break;

            case BCStravaTutorialActivity.StravaPageTypes.TUT_4: {
                line1.setText(R.string.strava_segment_tut4_line1);
                line2.setVisibility(View.GONE);
                image.setImageResource(R.drawable.strava_segment_tut4_image);

                // Fetched once and kept final so the callbacks below can use the same activity.
                final BCStravaTutorialActivity activity = getStravaActivity();

                // When ensureNetwork returns false, the check is skipped and the page offers only
                // a Done button that closes the tutorial.
                if (ensureNetwork()) {
                    LOG.info("onCreateView", pageType, "network available, checking strava data");

                    // INVISIBLE hides the button but keeps its space in the layout, so nothing
                    // shifts while the route is still unknown. Until the fetch answers, the user
                    // can't choose where to go.
                    nextButton.setVisibility(View.INVISIBLE);
                    LOG.info(">> StravaAthlete fetchAsync in onCreateView", pageType);
                    showToast(R.string.strava_segment_tut4_checking);
                    StravaAthlete.fetchAsync(activity, 0, new StravaAthlete.AthleteListener() {
                        @Override
                        public void onResult(@Nullable StravaAthlete athlete) {
                            LOG.info("<< StravaAthlete fetchAsync in onCreateView", pageType, athlete);
                            nextButton.setVisibility(View.VISIBLE);
                            // The route depends on the fetch. A null athlete leads to CONNECT, a
                            // logged-in athlete who is not premium leads to UPGRADE, and a premium
                            // athlete gets Done, which finishes.
                            if (athlete == null) {
                                LOG.info("onComplete user not logged in");
                                nextButton.setText(R.string.strava_segment_tut_next);
                                nextButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.showPage(BCStravaTutorialActivity.StravaPageTypes.CONNECT);
                                    }
                                });
                            } else {
                                if (!athlete.isPremium(false)) {
                                    LOG.info("onComplete user logged in, but not premium");
                                    nextButton.setText(R.string.strava_segment_tut_next);
                                    nextButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.showPage(BCStravaTutorialActivity.StravaPageTypes.UPGRADE);
                                        }
                                    });
                                } else {
                                    LOG.info("onComplete user logged in and  premium");
                                    nextButton.setText(R.string.strava_segment_tut_done);
                                    nextButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finishTutorial();
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    LOG.info("onCreateView", pageType, "no network available");

                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.strava_segment_tut_done);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishTutorial();
                        }
                    });
                }
            }
            break;

            case BCStravaTutorialActivity.StravaPageTypes.CONNECT:
                line1.setText(R.string.strava_segment_tut_connect_line1);
                line2.setText(R.string.strava_segment_tut_connect_line2);
                image.setImageResource(R.drawable.strava_segment_tut_connect_image);

                nextButton.setText(R.string.strava_segment_tut_connect_button);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Started from the fragment rather than the activity, so the result comes
                        // back to this fragment's onActivityResult under REQUEST_STRAVA_LOGIN.
                        ShareSiteOAuthLoginActivity.start(StravaTutorialFragment.this,
                                ShareSite.STRAVA,
                                REQUEST_STRAVA_LOGIN); // -> onActivityResult
                    }
                });
                break;

            case BCStravaTutorialActivity.StravaPageTypes.UPGRADE:
                line1.setText(R.string.strava_segment_tut_upgrade_line1);
                line2.setText(R.string.strava_segment_tut_upgrade_line2);
                image.setImageResource(R.drawable.strava_segment_tut_upgrade_image);

                nextButton.setText(R.string.strava_segment_tut_upgrade_button);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any app that handles ACTION_VIEW for this address opens it. It is
                        // started for a result so that coming back arrives as REQUEST_UPGRADE_PAGE
                        // and closes the tutorial.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://promo.strava.com/wahoo-fitness/"));
                        startActivityForResult(intent, REQUEST_UPGRADE_PAGE);
                    }
                });
                break;
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment starts, so on the UPGRADE page the premium check
        // repeats whenever the page comes back into view.
        int pageType = getPageType();

        if (pageType == BCStravaTutorialActivity.StravaPageTypes.UPGRADE) {

            LOG.info(">> StravaAthlete fetchAsync in onStart");
            StravaAthlete.fetchAsync(getHostActivity(), 0, new StravaAthlete.AthleteListener() {
                @Override
                public void onResult(@Nullable StravaAthlete athlete) {
                    // The answer may arrive after the view is gone or the activity has ended. In
                    // that case it is dropped, because requireViewById needs a live view.
                    if (getView() == null || getLiveActivity() == null) {
                        // no longer waiting on this
                        return;
                    }
                    LOG.info("<< StravaAthlete fetchAsync in onStart");
                    // Only a premium athlete changes the page. The second line switches to the
                    // already-premium message, and the upgrade button is hidden. A null or
                    // non-premium athlete leaves the page as it was.
                    if ((athlete != null) && (athlete.isPremium(false))) {
                        ((TextView) requireViewById(R.id.bc_fst1_line2))
                                .setText(R.string.strava_segment_tut_upgrade_line2_already_premium);
                        requireViewById(R.id.bc_fst1_next)
                                .setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}
