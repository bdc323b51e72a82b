/*
 * A list fragment that shows one session of a workout as a vertical list of detail cards.
 * newInstance stores the workout id and session index in the arguments. onCreate reads the index,
 * and setSessionCallback reads the id and attaches the host callback. refreshCards gets the
 * workout data from the callback, rebuilds cards through WorkoutDetailsCard.populateCards and
 * refreshes the list. The item count, view types and bindings all come from cards. Cards call back
 * through cardParent, which reads workoutData and sessionIndex and passes requests on to the
 * callback. Several of those cardParent methods use workoutData and sessionCallback without null
 * checks, so both must be set before cards use them.
 */
package com.ralrevio.support.ui.workouthistory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Log2;
import app.util2.SafeList;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDetailsLineGraph;
import segments.SegmentId;
import app.fit.session.StdPeriod;
import app.fit.session.WorkoutId;

import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.map.MapPath;
import com.ralrevio.support.map.StdMapActivity;
import com.ralrevio.support.ui.workoutedit.UIEditWorkoutActivity;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDetailsPage extends StdListFragment {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsPage";

    /**
     * Shared by the list methods and the update loops; a card's index in this list is its list
     * position.
     */
    @NonNull
    private final SafeList<WorkoutDetailsCard> cards = new SafeList<>();

    /**
     * -1 selects the workout's summary session (see getSession); any other value is passed to
     * workoutData as a session index.
     */
    private int sessionIndex;

    @NonNull
    private static final String KEY_SESSION_INDEX = "sessionIndex";

    /**
     * The page's callback to its host.
     */
    @Nullable
    private WorkoutDetailsCallback sessionCallback;

    @Nullable
    private StdWorkoutDetailsResult workoutData;

    /**
     * Placeholder id kept until setSessionCallback reads the real id from the arguments.
     */
    @NonNull
    private WorkoutId workoutId = new WorkoutId("", 0);

    /**
     * Last zoom a card set; it is passed to populateCards so rebuilt cards start at the same zoom.
     */
    @Nullable
    private Float zoomLevel;

    /**
     * Set by onClickMore and cleared by onStopTracking; the layout manager reads it to block
     * vertical scrolling in between.
     */
    private boolean scrollDisabled = false;

    /**
     * The card's interface to the parent page.
     */
    @NonNull
    private final WorkoutDetailsCard.CardHost cardParent = new WorkoutDetailsCard.CardHost() {

        // sessionCallback is used without a null check, so setSessionCallback must have been
        // called before any card raises this event.
        @Override
        public void onMapSelected(@Nullable final WorkoutId id, int selected, @Nullable final String mapId) {
            Log2.info(TAG, "<< UIWorkoutDetailsCardParent requestSessionImage", id, selected, mapId);
            sessionCallback.requestSessionImage(id, selected, mapId);
        }

        @Override
        @Nullable
        public Context getContext() {
            // May return null when the fragment has no live activity; cards get that null.
            return getLiveActivity();
        }

        @Override
        @DrawableRes
        public int getLabelResId(int cardId) {
            return sessionCallback.getCardColor(cardId);
        }

        @Override
        public void onWorkoutEvent(long activityId, @NonNull final SegmentId segmentId) {
            Log2.debug(TAG, "<< UIWorkoutDetailsCardParent onSegmentClick", activityId, segmentId);
            // The activity id becomes the path of the web address and the segment id its fragment
            // part.
            final String url = "https://www.strava.com/activities/" + activityId + "#" + segmentId.getId();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log2.error(TAG, "onSegmentClick ActivityNotFoundException", e);
                e.printStackTrace();
            }
        }

        @Override
        @Nullable
        public StdPeriod getSession() {
            // -1 selects the summary session; any other index selects that session from
            // workoutData.
            return sessionIndex == -1 ? workoutData.getSummarySession() : workoutData.getSession(sessionIndex);
        }

        @Override
        @Nullable
        public MapPath getMapAt(int lapIndex) {
            // Looks up the map path of a lap within the page's current session, not across the
            // whole workout.
            return workoutData.getLapMapPath(sessionIndex, lapIndex);
        }

        @Override
        public void onRefresh() {
            Log2.info(TAG, "<< UIWorkoutDetailsCardParent onMapClicked");
            // Opens the map activity for this page's workoutId and sessionIndex.
            StdMapActivity.launch(getHostActivity(), false, false, false, true, true, true, workoutId, sessionIndex, null, false);
        }

        @Override
        @NonNull
        public List<StdPeriod> getSessionList() {
            final List<StdPeriod> stdPeriods = workoutData.getSessionLaps(sessionIndex);
            // A null lap list becomes an empty list, so cards can iterate without checking.
            return (stdPeriods == null) ? new ArrayList<StdPeriod>() : stdPeriods;
        }

        @Override
        public void setZoom(@Nullable final Float seconds) {
            // The zoom is stored before being pushed to the cards, so the next refreshCards
            // rebuilds them with it.
            zoomLevel = seconds;
            applyCardValue(seconds);
        }

        @Override
        public void onMapShown(@NonNull final MapPath mapPath, @NonNull final String mapId) {
            sessionCallback.onCardMapReady(mapPath, mapId);
        }

        @Override
        @Nullable
        public StdWorkoutDetailsResult getWorkoutSummary() {
            return workoutData;
        }

        @Override
        @NonNull
        public WorkoutDetailsLineGraph getGraphData() {
            return workoutData.getGraphData(sessionIndex);
        }

        @Override
        @NonNull
        public List<StdPeriod> getAllSessions() {
            final List<StdPeriod> stdPeriods = workoutData.getSessionAllLaps(sessionIndex);
            return (stdPeriods == null) ? new ArrayList<StdPeriod>() : stdPeriods;
        }

        @Override
        public void onStopTracking() {
            scrollDisabled = false;
        }

        @Override
        public void onSelectSession(int sesionIndex) {
            Activity activity = getLiveActivity();
            if (activity == null) {
                Log2.error(TAG, "onOptionsItemSelected activity is null");
                return;
            }
            // Uses the sesionIndex parameter, not the page's own sessionIndex field.
            UIEditWorkoutActivity.LAUNCHER.launch(activity, workoutId, sesionIndex, 52522);
        }

        @Override
        public void onClickMore() {
            scrollDisabled = true;
        }
    };

    /**
     * Initialize the Bundle to include the <b>workoutId</b> and <b>sessionIndex</b> to be displayed.
     *
     * @param workoutId to be displayed
     * @param sessionIndex to be displayed
     * @return an instance of this Fragment with the Arguments bundle set up for this workout
     */
    @NonNull
    public static WorkoutDetailsPage newInstance(@NonNull WorkoutId workoutId, int sessionIndex) {
        // The id and index travel in the arguments; onCreate and setSessionCallback read them back
        // with the same keys.
        WorkoutDetailsPage f = new WorkoutDetailsPage();
        Bundle b = new Bundle();
        workoutId.saveToBundle(b, "stdWorkoutId");
        b.putInt(KEY_SESSION_INDEX, sessionIndex);
        f.setArguments(b);
        return f;
    }

    /**
     * Updates all of the cards with the given value.
     */
    private void applyCardValue(@Nullable Float value) {
        // Every current card gets the value; cards added later receive it through zoomLevel in
        // refreshCards.
        for (WorkoutDetailsCard card : cards) {
            card.onPeriodicUpdate(value, true);
        }
    }

    @Override
    protected boolean onPullRefresh() {
        Log2.info(TAG, "onPullToRefresh");
        // The reload is passed to the host callback; this method does not rebuild the cards
        // itself.
        reloadFit("onPullToRefresh");
        return false;
    }

    /**
     * Asks the session callback to reload the workout.
     *
     * @param callerTag used to describe who called this method
     */
    @SuppressLint("StaticFieldLeak")
    private void reloadFit(@NonNull final String callerTag) {
        // Without a live activity nothing is reloaded; with one, the reload still only happens if
        // a callback is set.
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "reloadFit no activity", callerTag);
            return;
        }
        if (sessionCallback != null)
            sessionCallback.reloadWorkout();
    }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // The view type is a card id from getItemViewType, turned back into a HistoryCardType
        // here.
        HistoryCardType cardType = HistoryCardType.fromCode(viewType);
        // For an unknown code, or a type that makes no view, an empty placeholder View is
        // returned, so the list still gets a holder.
        if (cardType == null) {
            Log2.error(TAG, "onItemCreate invalid viewType", viewType);
            return new StdRecyclerView.ItemHolder(new View(context), null);
        }

        view = cardType.createView(context, parent);
        if (view == null) {
            Log2.error(TAG, "onItemCreate no layout for", cardType);
            return new StdRecyclerView.ItemHolder(new View(context), null);
        }

        return new StdRecyclerView.ItemHolder(view, null);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        View view = holder.getContentView();
        // A missing card at this position leaves the view unbound.
        WorkoutDetailsCard card = cards.get(position);
        if (card == null) {
            Log2.error(TAG, "onItemPopulate no card", position);
            return;
        }
        Log2.verbose(TAG, "onItemPopulate card populated in list");
        card.bindView(view, false);
    }

    @UiThread
    protected void refreshCards(@NonNull String caller) {
        Log2.verbose(TAG, "refreshCards", caller);
        // The refreshing state is cleared first, so it is off even when a check below returns
        // early.
        setRefreshingState(false);
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshCards no activity");
            return;
        }

        if (sessionCallback == null) {
            Log2.error(TAG, "refreshCards mWorkoutDetailPageCallback was null");
            return;
        }

        // The result is cached in workoutData, which every cardParent query reads, so cards see
        // the data loaded here.
        workoutData = sessionCallback.getWorkoutData();
        if (workoutData == null) {
            Log2.error(TAG, "refreshCards no data");
            return;
        }

        // Refills the shared cards list for this session, passing the stored zoom so the new cards
        // start at the last zoom.
        WorkoutDetailsCard.populateCards(activity, workoutData, cardParent, cards, zoomLevel, true, false, sessionIndex);

        if (cards.isEmpty()) {
            Log2.error(TAG, "refreshCards no workout detail cards to display");
        }
        // Without this call the list would keep showing the old items even though cards has
        // changed.
        updateListState();  //force the list to refresh
    }

    @Override
    protected int getItemCount() {
        if (cards.isEmpty()) {
            Log2.error(TAG, "getItemCount list has no cards to display");
        }
        return cards.size();
    }

    /**
     * A card's id is its view type; 0 is returned when no card exists at the position.
     */
    @Override
    protected int getItemViewType(int position) {

        WorkoutDetailsCard card = cards.get(position);
        if (card == null) {
            Log2.error(TAG, "getItemViewType no card", position);
            return 0;
        }
        return card.getId();
    }

    @Override
    protected RecyclerView.LayoutManager getRecyclerLayoutManager() {
        // canScrollVertically is checked on each scroll, so changing scrollDisabled takes effect
        // without replacing the layout manager.
        return new LinearLayoutManager(getHostActivity()) {
            @Override
            public boolean canScrollVertically() {
                return !scrollDisabled && super.canScrollVertically();
            }
        };
    }

    /**
     * Passes a new map image to every card.
     *
     * @param imageId of image being set
     * @param image to set to ImageView
     */
    public void setCardImage(@NonNull final String imageId, @NonNull final Bitmap image) {
        // Every card receives the id together with the image.
        for (WorkoutDetailsCard card : cards) {
            card.updateMapImage(imageId, image);
        }
    }

    /**
     * Sets the session callback and reads the workout id from the arguments.
     *
     * @param sessionCallback to be held by this page
     */
    public void setSessionCallback(@NonNull WorkoutDetailsCallback sessionCallback) {
        // The callback is stored before the id check, so it stays attached even when the id is
        // missing and the host is told through onWorkoutMissing.
        this.sessionCallback = sessionCallback;
        final WorkoutId id = WorkoutId.fromBundle(getArgumentsOrNew(), "stdWorkoutId");
        if (id == null) {
            Log2.error(TAG, "setSessionCallback no stdWorkoutId");
            sessionCallback.onWorkoutMissing();
            return;
        }
        // Only a valid id replaces the placeholder; a missing one leaves workoutId as created.
        this.workoutId = id;

    }

    /**
     * Connects the page to its host.
     */
    public interface WorkoutDetailsCallback {
        void requestSessionImage(@Nullable WorkoutId workoutId, int sessionIndex, @Nullable String mapId);

        void onCardMapReady(@NonNull MapPath mapPath, @NonNull String mapId);

        @DrawableRes
        int getCardColor(int cardId);

        @Nullable
        StdWorkoutDetailsResult getWorkoutData();

        void reloadWorkout();

        void onWorkoutMissing();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // A page created without newInstance has no index in its arguments and falls back to
        // session 0.
        final Bundle args = getArgumentsOrNew();
        sessionIndex = args.getInt(KEY_SESSION_INDEX, 0);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getPageSize() {
        return 10;
    }

    @Override
    protected int getRefreshTimeout() {
        return 2000;
    }

    @Override
    protected int getBusyOverlayId() {
        return 0;
    }
}
