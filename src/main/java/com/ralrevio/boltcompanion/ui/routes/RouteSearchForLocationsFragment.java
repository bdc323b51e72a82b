/*
 * Shows geocoder search results, saved bike locations and previous searches in one recycler list,
 * and lets the user rename or delete saved locations while in edit mode. Stored locations arrive
 * from CloudPoi queries in onResume and in the POI change receiver, and reach refreshItems. Typed
 * search text arrives through setSearchFilter, which fills searchResults from the geocoder's
 * adapter and also calls refreshItems. refreshItems rebuilds listItems, and the item source reads
 * those rows by position, each row supplying a view type that createItem matches and then binding
 * itself. Selection and mode changes go to the host activity through RouteSearchListener.
 * onCreateView must run before any refresh, and onStart before any search.
 */
package com.ralrevio.boltcompanion.ui.routes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.CloudPoi;
import app.geo.StdLocationManager;
import app.log.Log2;
import app.ui.dialog.FontStyles;
import app.ui.dialog.SnackbarHelper;
import app.units.GeoLocation;
import app.util.DisplayUtils;

import com.mapbox.services.android.ui.geocoder.GeocoderAutoCompleteView;
import com.mapbox.services.commons.models.Position;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.ui.common.UIItemHeaderDetailIcon;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment implements the functionality required to search for, and to manage saved locations.
 */
public class RouteSearchForLocationsFragment extends StdFragment {

    /**
     * Used both as the log tag and as the commit origin for every CloudPoi change made here, so
     * poiListener can recognise its own changes.
     */
    @NonNull
    public static final String LOG_TAG4 = "BCRouteSearchForLocationsFragment";

    /**
     * Distance from the current location to each corner of the geocoder bounding box.
     */
    private static final double SEARCH_RADIUS_METERS = 100000.0;    // 100k metres = 100km

    /**
     * Serves both as the geocoder suggestion limit and as the cap on stored previous searches that
     * refreshItems keeps.
     */
    private static final int MAX_RESULTS = 10;                      // max results to include in Search

    /**
     * Contract the host activity must implement; getListener casts the activity to it, and falls
     * back to a no-op object otherwise. setEditMode passes mode 1 on entering editing and 4 on
     * leaving it.
     */
    public interface RouteSearchListener {
        void onLocationSelected(@NonNull CloudPoi location);

        void setEditable(boolean enable);

        void resetToolbar();

        void setMode(int mode);

        void dismiss();
    }

    /**
     * Row model for the recycler; each getViewType value must match a case in createItem: 0
     * location, 1 divider, 2 saved-locations header, 3 previous-searches header.
     */
    private static abstract class ListItem {

        abstract int getViewType();

        abstract void bindView(@NonNull StdRecyclerView.ItemHolder holder);
    }

    /**
     * The flag is stored in the arguments and read in onCreate into roamConnected, which decides
     * whether non-search saved locations are listed at all.
     */
    @NonNull
    public static RouteSearchForLocationsFragment newInstance(boolean isRoamConnected) {
        final Bundle args = new Bundle();
        args.putBoolean("isRoamConnected", isRoamConnected);
        final RouteSearchForLocationsFragment result = new RouteSearchForLocationsFragment();
        result.setArguments(args);
        return result;
    }

    /**
     * Layout items to display
     */
    @NonNull
    private final List<ListItem> listItems = new ArrayList<>();


    /**
     * Adapter to bind to location items in the recycler view.
     */
    @NonNull
    private final StdRecyclerView.ItemSource itemAdapter = new StdRecyclerView.ItemSource() {

        // Rows bind themselves, so the recycler needs no knowledge of the row kinds beyond the
        // view type.
        @Override
        public void bindItem(@NonNull StdRecyclerView.ItemHolder holder, int listItemPosition) {
            // Guards against a bind arriving while listItems is empty, for example between
            // listItems.clear() and the rebuild in refreshItems.
            if (listItems.size() == 0)
                return;

            ListItem listItem = listItems.get(listItemPosition);
            if (listItem != null) {
                listItem.bindView(holder);
            }
        }

        @Override
        public void recycleItem(@NonNull StdRecyclerView.ItemHolder viewHolder) {
        }

        @Override
        public int getItemType(int itemPosition) {
            // A null row falls back to type 0, so a location view is created for it.
            ListItem listItem = listItems.get(itemPosition);
            if (listItem == null) {
                Log2.errorWithValue(LOG_TAG4, "getStdRecyclerItemViewType no item", itemPosition);
                return 0;
            }

            return listItem.getViewType();
        }

        @Override
        public int getItemCount() {
            return listItems.size();
        }

        // Builds unbound views only; each header type always carries the same title, so titles are
        // set here, while state that changes with editing is applied in each row's bindView.
        @NonNull
        @Override
        public StdRecyclerView.ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup group,
                                                     int viewType) {
            switch (viewType) {
                case 0: {
                    UIItemAction uiItemAction = new UIItemAction(context);
                    uiItemAction.setLayoutParams(
                            new RecyclerView.LayoutParams(
                                    RecyclerView.LayoutParams.MATCH_PARENT,
                                    RecyclerView.LayoutParams.WRAP_CONTENT
                            )
                    );
                    return new StdRecyclerView.ItemHolder(uiItemAction, null);
                }
                case 1: {   // Section Divider
                    View spacer = new View(context);
                    return new StdRecyclerView.ItemHolder(spacer, null);
                }
                case 2: {   // Section Header: saved locations
                    UIItemHeaderDetailIcon header = new UIItemHeaderDetailIcon(context);
                    header.setTitleText(R.string.routes_SAVED_LOCATIONS, false);
                    header.setIconResource(R.drawable.ic_heart_grey);

                    return new StdRecyclerView.ItemHolder(header, null);
                }
                case 3: {   // Section Header: Take me to
                    UIItemHeader itemHeader = new UIItemHeader(context);
                    itemHeader.setTitleText(R.string.routes_Take_me_to_PREVIOUS_SEARCHES, false);
                    return new StdRecyclerView.ItemHolder(itemHeader, null);
                }
                // An unknown type is reported and gets a blank view, so the recycler still
                // receives a holder.
                default: {
                    Log2.reportAssertion(viewType);
                    View view = new View(context);
                    return new StdRecyclerView.ItemHolder(view, null);
                }
            }
        }

        // Rows are never removed, swapped or moved by the recycler itself; the list changes only
        // when refreshItems rebuilds listItems.
        @Override
        public void removeItem(int itemPosition) {
        }

        @Override
        public void swapItems(int toPos, int fromPos) {
        }

        @Override
        public void moveItem(int fromPos, int toPos) {
        }
    };

    /**
     * Assigned in onCreateView; refreshItems calls it directly, so no refresh may happen before
     * the view exists.
     */
    @Nullable
    private StdRecyclerView resultsView;


    /**
     * Create a location item from a CloudPoi.
     */
    private class LocationItem extends ListItem {

        /**
         * The same object as the entry in savedLocations or searchResults, so renaming it here is
         * reflected when the list is rebuilt.
         */
        @NonNull
        private final CloudPoi location;

        @Override
        int getViewType() {
            return 0;
        }

        /**
         * Holders are reused between edit and normal rows, so each branch resets the click
         * listeners, clickability and icons that the other branch sets.
         */
        @Override
        void bindView(@NonNull StdRecyclerView.ItemHolder holder) {

            final View contentView = holder.getContentView();
            final UIItemAction uiItemAction = (UIItemAction) contentView;

            // Set the item's title and description
            uiItemAction.setTitle(location.getName(), false);
            uiItemAction.setDescriptionText(location.getAddress(), false);

            uiItemAction.prepareForBind();

            // In edit mode the row body does nothing; the inner action listener deletes the
            // location and the action click listener opens the rename dialog.
            if (editing) {
                // Fix the item so the content is not clickable/selectable.
                contentView.setOnClickListener(null);
                contentView.setClickable(false);

                // Show the Edit/Delete icons.
                uiItemAction.showEditControls();

                // Set the Delete icon onClick listener.
                uiItemAction.setActionIcon(R.drawable.ic_blue_edit);
                uiItemAction.setOnActionInnerClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The callbacks outlive the bind, so the activity is fetched again at
                        // click time and the click is ignored if it is gone.
                        Activity a = getLiveActivity();
                        if (a == null) {
                            Log2.error(LOG_TAG4, "onItemPopulate in ListItem activity is null");
                            return;
                        }

                        Log2.infoWithValue(LOG_TAG4, "onItemPopulate in ListItem CloudPoi deleted", location);
                        // Committing with the LOG_TAG4 origin lets poiListener skip the re-query
                        // when a primary Bolt is present, so the local removal from savedLocations
                        // is what keeps the list current.
                        location.markDeleted();
                        location.commit(-1L, LOG_TAG4);
                        savedLocations.remove(location);
                        // Passing null rebuilds from the cached savedLocations instead of querying
                        // the store again.
                        refreshItems(null);

                        View rootView = getView();
                        if (rootView != null) {
                            SnackbarHelper.show(a, rootView,
                                    String.format(getStringRes(R.string.routes_saved_location_deleted),
                                            location.getName()),
                                    null, null);
                        }
                    }
                });

                // Set the Edit icon onClick listener
                uiItemAction.setActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Activity a = getLiveActivity();
                        if (a == null) {
                            Log2.error(LOG_TAG4, "onItemPopulate in ListItem activity is null");
                            return;
                        }

                        // Prompt the user for a new name for the location.
                        Dialogs.showTextInput(a, 0,
                                getStringRes(R.string.routes_rename_saved_location), null,
                                location.getName(), null, new Dialogs.TextInputCallback() {

                                    @Override
                                    protected void onSubmit(@NonNull String newName) {
                                        // Whitespace-only input such as "   " trims to empty, so
                                        // an error dialog is shown and the name is left unchanged;
                                        // otherwise the name is stored exactly as typed,
                                        // untrimmed.
                                        if (newName.trim().isEmpty()) {
                                            Dialogs.showMessage(a, 0,
                                                    R.string.display_dlg_err_empty_name_title,
                                                    R.string.display_dlg_err_empty_name_desc);
                                        } else {
                                            Log2.infoWithValues(LOG_TAG4, "onItemPopulate in ListItem CloudPoi renamed",
                                                    location, "new name", newName);

                                            // Rename the location
                                            location.setName(newName);
                                            location.commit(-1L, LOG_TAG4);
                                            // The renamed object is already in savedLocations, so
                                            // a rebuild from the cache shows the new name.
                                            refreshItems(null);
                                        }
                                    }
                                });
                    }
                });

            } else {
                // Fix the item so the content is clickable and selectable.
                uiItemAction.setClickable(true);

                // Show the Go icon.
                uiItemAction.showGoIcon();

                // Remove the Edit/Delete icon capability.
                uiItemAction.setOnActionInnerClickListener(null);
                // Replaces the edit icon left by an edit-mode bind with the disclosure indicator,
                // and removes the rename listener before the select listener is attached below.
                uiItemAction.setActionIcon(R.drawable.ic_detail_disclosure_indicator);
                uiItemAction.setActionClickListener(null);

                // Set the Go icon, and content onClick Listener.
                View.OnClickListener clickListener = new View.OnClickListener() {

                    // Both search results and saved locations are handed to the host as the chosen
                    // destination.
                    @Override
                    public void onClick(View v) {
                        // Notify the parent activity, passing the location.
                        getListener().onLocationSelected(location);
                    }
                };

                // Set the content, and Go onClick listener.
                contentView.setOnClickListener(clickListener);
                // The same listener on the row body and on the action icon means a tap on either
                // selects the location.
                uiItemAction.setActionClickListener(clickListener);
            }
        }

        private LocationItem(@NonNull CloudPoi poi) {
            location = poi;
        }
    }

    private class SectionHeaderItem extends ListItem {

        /**
         * True gives view type 2, the saved-locations header with an Edit/Done toggle; false gives
         * type 3, the previous-searches header.
         */
        private final boolean savedHeader;

        public SectionHeaderItem(boolean isSavedLocations) {
            savedHeader = isSavedLocations;
        }

        @Override
        public int getViewType() {
            return savedHeader ? 2 : 3;
        }

        @Override
        void bindView(@NonNull StdRecyclerView.ItemHolder holder) {
            // The previous-searches header only needs its style; its title was set in createItem.
            if (!savedHeader) {
                // Populate the Take me to Search Results section header.
                UIItemHeader uiItemHeader = (UIItemHeader) holder.getContentView();
                uiItemHeader.applyHeaderStyle();

                return;
            }

            // Populate the Saved Locations section header.
            UIItemHeaderDetailIcon uiDetailHeader = (UIItemHeaderDetailIcon) holder.getContentView();

            // The detail text names the action a tap will take: EDIT while browsing, DONE while
            // editing.
            uiDetailHeader.setDetailValue(editing ? R.string.DONE : R.string.EDIT, false);

            final Activity activity = getLiveActivity();
            if (activity == null) {
                Log2.error(LOG_TAG4, "onItemPopulate in SectionHeader activity null");
                return;
            }

            // Font and colour need a live activity; without one the header keeps its title but
            // gets no toggle listener.
            Typeface typeface = ResourcesCompat.getFont(
                    activity,
                    FontStyles.getFontResource(1));
            uiDetailHeader.setDetailTypeface(typeface,
                    16);

            uiDetailHeader.setDetailTextColor(R.color.wahoo_blue);

            uiDetailHeader.showBorder();

            /* Set the onDetailClickListener to toggle editing mode on or off.
             */
            uiDetailHeader.setOnDetailClickListener(new UIItemView.OnDetailClickListener() {
                @Override
                public void onDetailClick(@NonNull UIItemView uiUnused) {
                    Log2.verbose(LOG_TAG4, "onClick");
                    // Passing cancelSearches as true rebuilds the list at once, so rows switch
                    // between edit and normal binding; stateEditable false is what the host
                    // receives when editing is turned off.
                    setEditMode(!editing, true, false);
                }
            });
        }
    }

    private class SectionDividerItem extends ListItem {

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        void bindView(@NonNull StdRecyclerView.ItemHolder holder) {

            // Set section divider background colour, and size.
            final View spacer = holder.getContentView();
            // Colour lookup and dp conversion need a context; if the activity is gone the spacer
            // keeps its default look.
            final Activity fragmentActivity = getLiveActivity();
            if (fragmentActivity == null) {
                Log2.error(LOG_TAG4, "onItemPopulate in SectionDivider activity is null");
                return;
            }

            spacer.setBackgroundColor(
                    ContextCompat.getColor(fragmentActivity, R.color.grey_5));
            // The divider is a 6 dp tall band in grey_5.
            spacer.setLayoutParams(
                new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    DisplayUtils.dpToPx(fragmentActivity, 6)
                )
            );
        }
    }

    /**
     * Returning a no-op listener instead of null lets every caller invoke the host
     * unconditionally; the fallback only logs that no host was found.
     */
    @NonNull
    private RouteSearchListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof RouteSearchListener) {
            return (RouteSearchListener) activity;
        } else {
            Log2.error(LOG_TAG4, "getParent no parent");
            return new RouteSearchListener() {
                @Override
                public void onLocationSelected(@NonNull CloudPoi location) {
                }

                @Override
                public void setEditable(boolean enable) {
                }

                @Override
                public void resetToolbar() {
                }

                @Override
                public void setMode(int mode) {
                }

                @Override
                public void dismiss() {
                }
            };
        }
    }

    /**
     * Filled by setSearchFilter from the geocoder; cleared on every filter change and whenever
     * edit mode is turned off, and listed first and only while not editing.
     */
    @NonNull
    private List<CloudPoi> searchResults = new ArrayList<>();   // Search results
    /**
     * All stored locations from the last query, replaced wholesale when refreshItems receives a
     * list and split there by POI type.
     */
    @NonNull
    private List<CloudPoi> savedLocations = new ArrayList<>();     // Saved locations

    /**
     * Read by every row bind and by refreshItems; changed only in setEditMode.
     */
    private boolean editing = false;
    /**
     * When false, saved locations that are not previous searches are left out of the list.
     */
    private boolean roamConnected = false;


    /**
     * Generate a coordinate at the given bearing and distance from the given location.
     *
     * @return coordinates on the point
     */
    @NonNull
    private Position getOffsetPoint(@NonNull Location geoLocation, double bearing, double distanceMetres) {
        // Position.fromCoordinates takes longitude first, so the order is swapped relative to the
        // latitude-first destinationPoint call.
        GeoLocation geo = GeoLocation.destinationPoint(geoLocation.getLatitude(),
                geoLocation.getLongitude(), bearing, distanceMetres);
        double newLongitude = geo.getLongitude();
        double newLatitude = geo.getLatitude();
        return Position.fromCoordinates(newLongitude, newLatitude);
    }

    /**
     * Related to searching services.
     */
    @Nullable
    private GeocoderAutoCompleteView geocoder;

    /**
     * Initialise geocoder search services.
     */
    private void initGeocoder(@NonNull final Activity activity) {
        // Runs at most once per fragment instance: once geocoder is set, later onStart calls
        // return here, including when the first call found no location and left it without a
        // bounding box.
        if (geocoder != null) // Already been configured
            return;

        geocoder = new GeocoderAutoCompleteView(activity, null);
        // The limit makes each query return at most MAX_RESULTS suggestions, and setSearchFilter
        // converts each of them into a search result.
        geocoder.setAccessToken(Mapbox.getAccessToken());
        geocoder.setLimit(MAX_RESULTS);

        // Restrict search to a bounding box defined around our current location.
        final Location currentLocation = StdLocationManager.getInstance().getLocation();
        if (currentLocation == null) {
            Log2.errorWithValue(LOG_TAG4, "initGeocoderAutoComplete", "currentLocation is null");
            return;
        }

        // Create a bounding box of the required size by translating the two corners by 'radius' distance from the origin.
        Position neCornerBox = getOffsetPoint(currentLocation, 45.0, SEARCH_RADIUS_METERS);
        Position swCornerBox = getOffsetPoint(currentLocation, 225.0, SEARCH_RADIUS_METERS);
        geocoder.setBbox(neCornerBox, swCornerBox);
    }

    /**
     * Callers differ only in the flags: the header toggle passes (!editing, true, false),
     * refreshItems passes (false, true, false) when no bike locations are left, and
     * setSearchFilter passes (false, true, true).
     */
    private void setEditMode(boolean enable, boolean cancelSearches, boolean stateEditable) {
        Log2.verboseThreeValues(LOG_TAG4, "onSavedLocationsSectionHeaderEditClicked", enable, cancelSearches, stateEditable);
        editing = enable;

        if (editing) {
            getListener().resetToolbar();
            getListener().setMode(1);
        } else {
            getListener().setMode(4);
            getListener().setEditable(stateEditable);
            // Search results are dropped on leaving edit mode, so the rebuilt list starts with no
            // search results.
            searchResults.clear();
        }
        if (cancelSearches) {
            refreshItems(null);
        }
    }

    /**
     * Refresh the list view.
     * Omitted search list results if we are in editing mode.
     * Ensure we never keep more than MAX_RESULTS (10) previous searches.
     */
    private void refreshItems(@Nullable List<CloudPoi> savedLocs) {
        // Builds rows in a fixed order: search results, then a divider, header and the bike saved
        // locations, then a divider, header and at most MAX_RESULTS previous searches. With no
        // saved locations only search results appear.
        Log2.verbose(LOG_TAG4, "refreshView");

        if (savedLocs != null) {
            savedLocations.clear();
            savedLocations.addAll(savedLocs);
        }

        listItems.clear();

        if (!editing) {
            // Add search results (if not empty) if not editing
            for (CloudPoi c : searchResults) {
                listItems.add(new LocationItem(c));
            }
        }

        if (savedLocations.size() > 0) {

            List<CloudPoi> searchLocations = new ArrayList<>();
            List<CloudPoi> bikeLocations = new ArrayList<>();

            for (CloudPoi p : savedLocations) {
                // Type 1 is what setSearchFilter gives each geocoder result, so these are previous
                // searches; everything else counts as a bike location, and only when roamConnected
                // is true.
                if (p.getPoiType() == 1)
                    searchLocations.add(p);
                else if (roamConnected)
                    bikeLocations.add(p);
            }

            if (bikeLocations.size() > 0) {
                // Add ROAM saved locations
                listItems.add(new SectionDividerItem());
                listItems.add(new SectionHeaderItem(true));     // Add 'save locations' header

                for (CloudPoi c : bikeLocations) {
                    listItems.add(new LocationItem(c));
                }
            } else {
                // No bike locations to display... leave editing mode if currently editing.
                if (editing) {
                    // setEditMode sets editing to false before its nested refreshItems call, so
                    // that call takes the non-editing path and does not recurse again; returning
                    // here avoids appending rows to the already rebuilt list.
                    setEditMode(false, true, false);
                    return;
                }
            }

            // Delete previous search locations beyond the limit
            for (int index = MAX_RESULTS; index < searchLocations.size(); index++) {
                // Remove old results.
                CloudPoi deleteIt = searchLocations.get(index);
                // The entries past the first MAX_RESULTS, in the order savedLocations holds them,
                // are deleted from the store; with 13 searches, indexes 10, 11 and 12 are marked
                // deleted and committed, while savedLocations still holds them until the next
                // query.
                if (deleteIt != null) {
                    deleteIt.markDeleted();
                    deleteIt.commit(-1L, LOG_TAG4);
                }
            }
            if (searchLocations.size() > MAX_RESULTS) {
                // Trims the local list to the same ten entries that remain stored.
                searchLocations.subList(MAX_RESULTS, searchLocations.size()).clear();
            }

            // Previous searches are hidden while editing, so edit controls appear only on bike
            // saved locations.
            if ((searchLocations.size() > 0) && (!editing)) {
                listItems.add(new SectionDividerItem());
                listItems.add(new SectionHeaderItem(false));    // Add 'take me to search results' header

                for (CloudPoi sl : searchLocations) {
                    listItems.add(new LocationItem(sl));
                }
            }
        }

        // Requires resultsView from onCreateView; the recycler re-reads the count, types and rows
        // from listItems.
        resultsView.notifyDataChanged();
    }

    /**
     *  Filter out region qualifiers etc. from saved location names.
     */
    @NonNull
    private String stripPrefix(@Nullable String prefix, @Nullable String filterName) {

        // Example: prefix "Main Street" and filterName "Main Street, Springfield" leave ",
        // Springfield", whose leading comma is dropped and the rest trimmed to give "Springfield".
        // A null prefix returns filterName unchanged, or "" if it is null too.
        if (prefix == null) {
            return (filterName == null) ? "" : filterName;
        }

        // If filter name does not start with the prefix/'street name',
        // return the filter name.
        if (filterName == null) {
            return "";
        } else if (!filterName.startsWith(prefix)) {
            return filterName;
        }

        String result = filterName.substring(prefix.length()).trim();
        if (result.startsWith(",")) {
            result = result.substring(1).trim();
        }

        return result;
    }

    /**
     * Receive the search text in edittext view.
     */
    public void setSearchFilter(@NonNull String filterText) {
        // Reads whatever suggestions the geocoder's adapter holds right after setText, so geocoder
        // must already be set by onStart. While editing, any text change only leaves edit mode,
        // and that text produces no search.
        Log2.infoWithValue(LOG_TAG4, "onSearchFilterChanged", filterText);

        if (editing) {
            // Drop out of editing mode
            setEditMode(false, true, true);
            return;
        }

        // Clear existing search results if filter text has been changed
        searchResults.clear();
        // Empty text shows the saved lists with no search results.
        if (filterText.length() == 0) {
            // Reset to default state
            refreshItems(null);
        } else {
            geocoder.setText(filterText);
            try {
                ListAdapter listAdapter = geocoder.getAdapter();
                if (listAdapter != null) {
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        Object obj = listAdapter.getItem(i);
                        if (obj instanceof CarmenFeature) {
                            CarmenFeature carmenFeature = (CarmenFeature) obj;

                            // Get the coordinates for this location
                            double[] coords = carmenFeature.getCenter();
                            // A Mapbox center is [longitude, latitude], so fewer than two values
                            // gives no usable position.
                            if ((coords == null) || (coords.length <= 1)) {
                                // Ignore non geo-located results
                                Log2.error(LOG_TAG4, "onSearchFilterChanged no co-ordinates");
                                continue;
                            }

                            // Remove the redundant street name from address, given in location name.
                            String featureName = carmenFeature.getText();
                            if ((featureName == null) || (featureName.length() == 0)) {
                                Log2.error(LOG_TAG4, "onSearchFilterChanged no featureName");
                                continue;
                            }

                            String placeName = carmenFeature.getPlaceName();
                            if ((placeName == null) || (placeName.length() == 0)) {
                                Log2.error(LOG_TAG4, "onSearchFilterChanged no placeName");
                                continue;
                            }
                            // Strips the feature name from the front of the full place name so the
                            // address line does not repeat the title.
                            String address = stripPrefix(featureName, placeName);

                            // Get any other city, postcode, state, country identifiers.
                            String oaddr = carmenFeature.getAddress();
                            // Appended after the stripped place name, separated by a comma.
                            if ((oaddr != null) && (oaddr.length() > 0))
                                address = address.isEmpty() ? oaddr : address + ", " + oaddr;

                            // Record the retrieved location
                            CloudPoi ci = new CloudPoi(1, featureName, address, coords[1], coords[0]);
                            searchResults.add(ci);
                        }
                    }

                    // Reached only when the adapter exists; with no adapter the results stay
                    // cleared and the list is not rebuilt.
                    refreshItems(null);
                }
            } catch (NullPointerException ne) {
                // A failure while reading adapter items keeps the results gathered so far, without
                // a rebuild.
                Log2.error(LOG_TAG4, "onSearchFilterChanged NullPointerException generated");
                ne.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.info(LOG_TAG4, "onCreate");

        Bundle arguments = getArgumentsOrNew();
        // Initial value only; boltListener replaces roamConnected whenever the primary Bolt
        // changes.
        roamConnected = arguments.getBoolean("isRoamConnected");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_route_search_for_locations_fragment, container, false);
        if (view == null) {
            Log2.error(LOG_TAG4, "onCreateView unable to inflate layout");
            return null;
        }

        // Retrieve the recycler view to display the list contents.
        resultsView = view.findViewById(R.id.brtmtsrf_search_results);
        // The item source passed here is what the recycler uses for all row counts, types and
        // binds.
        resultsView.init(false, 0, itemAdapter);
        return view;
    }

    @Override
    public void onPause() {
        Log2.verbose(LOG_TAG4, "onPause");
        super.onPause();

        // Restores the host toolbar, which entering edit mode also resets.
        getListener().resetToolbar();
    }

    @Override
    public void onResume() {
        Log2.verbose(LOG_TAG4, "onResume");
        // Each resume reloads stored locations, replacing savedLocations through refreshItems.
        super.onResume();

        // Retrieve any saved locations.
        CloudPoi.queryUpdated(false, new CloudPoi.PoiQuery() {
            @Override
            public void onResult(@NonNull List<CloudPoi> poiList) {
                refreshItems(poiList);  // Refresh the list view
            }
        });
    }

    @Override
    public void onStart() {
        Log2.verbose(LOG_TAG4, "onStart");

        super.onStart();

        // Geocoder setup happens before listeners attach; both listeners are attached here and
        // detached in onStop, so their callbacks arrive only while the fragment is started.
        Activity activity = getHostActivity();
        initGeocoder(activity);
        boltListener.attach(activity);
        poiListener.attach(activity);
    }

    @Override
    public void onStop() {
        Log2.verbose(LOG_TAG4, "onStop");

        super.onStop();

        boltListener.detach();
        poiListener.detach();
    }

    /**
     * Refresh the list view when points of interest change.
     */
    @NonNull
    private CloudPoi.PoiChangeReceiver poiListener = new CloudPoi.PoiChangeReceiver() {

        @Override
        protected void onPoiChanged(int type, @Nullable String origin) {
            // Own changes are skipped only while a primary Bolt is present, because the delete and
            // rename handlers have already updated the list locally; any other change triggers a
            // fresh query.
            Log2.verboseTwoValues(LOG_TAG4, "onPoiChanged", type, origin);

            BoltDevice primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
            if (primaryBolt != null && LOG_TAG4.equals(origin)) {
                return; // Ignore changes made by this fragment while a Bolt is connected.
            }

            // Refresh the list view.
            CloudPoi.PoiQuery queryCallback = new CloudPoi.PoiQuery() {
                @Override
                public void onResult(@NonNull List<CloudPoi> poiList) {
                    refreshItems(poiList);
                }
            };

            // The query result replaces savedLocations and rebuilds every row.
            CloudPoi.queryUpdated(false, queryCallback);
        }
    };


    /**
     * Wait for Bolt state changes.
     */
    @NonNull
    private final PrimaryBoltManager.PrimaryBoltChangedReceiver boltListener = new PrimaryBoltManager.PrimaryBoltChangedReceiver() {

        @Override
        protected void onPrimaryBoltChanged() {
            PrimaryBoltManager primaryBoltManager = PrimaryBoltManager.getInstance();
            // No primary Bolt, or one that fails the feature check, closes this screen through the
            // host; otherwise roamConnected follows the device type.
            final BoltDevice boltDevice = primaryBoltManager.getPrimaryBolt(true);
            if (boltDevice == null) {
                Log2.error(LOG_TAG4, "onPrimaryBoltChanged in BCRouteSearchForLocationsFragment, no bolt");
                getListener().dismiss();
            } else if (!boltDevice.isFeatureSupported(18)) {
                Log2.error(LOG_TAG4, "onPrimaryBoltChanged in BCRouteSearchForLocationsFragment, routing not supported");
                getListener().dismiss();
            } else {
                roamConnected = boltDevice.getType() == 4;
                // Re-splits the cached savedLocations under the new roamConnected value without
                // querying again.
                refreshItems(null);
            }
        }
    };

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG4;
    }
}
