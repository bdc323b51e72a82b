/*
 * Shows a list of time zones read from a bundled JSON asset, filters it by prefix, and writes the
 * chosen zone into a watchface configuration. On resume, refreshView starts a single
 * TimeZoneLoadTask while the zone list is empty; the task parses the asset in the background and
 * hands the result to onComplete, which fills zones and calls refreshView again to build the
 * displayed items. The displayed items are a spacer header followed by the matching zones, and
 * each bound zone row gets a click listener. A click sets the title and offset of widget 1 in the
 * config for boltId, saves the config and leaves the screen.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.summary.AssetJsonLoader;
import app.log.Log2;
import app.units.TimeInstant;
import app.util.DisplayUtils;
import app.util.TimedAsyncTask;
import app.util2.TypeConverter;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UIItemActionDetail;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.StdRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Fragment to select the time zone of a watchface world clock.
 * 
 */
public class WatchfaceWorldClockFragment extends StdListFragment {

    /**
     * Used both as the fragment's log tag and as the tag passed to the load task.
     */
    @NonNull
    public static final String TAG = "BCBoltWatchfaceWorldClockFragment";

    /**
     * Full parsed zone list, empty until the load task completes; refreshView treats an empty list
     * as "not loaded yet" and starts the task.
     */
    @NonNull
    private List<TimeZoneItem> zones = new ArrayList<>();
    /**
     * Rows actually shown, indexed by adapter position; when non-empty, the first entry is always
     * a HeaderItem.
     */
    @NonNull
    private List<ListItem> items = new ArrayList<>();

    /**
     * Never null; set from the arguments in onCreate, falling back to an empty string, and used to
     * fetch and save the watchface config.
     */
    @NonNull
    private String boltId = "";
    /**
     * Set when loading starts; while zones is still empty a non-null task makes refreshView return
     * instead of starting a second load.
     */
    private TimeZoneLoadTask loadTask;

    /**
     * Configure ready to display UI.
     * 
     * @param boltId
     *            Bolt id
     * @return WatchfaceWorldClockFragment
     */
    @NonNull
    public static WatchfaceWorldClockFragment newInstance(@NonNull String boltId) {
        WatchfaceWorldClockFragment f = new WatchfaceWorldClockFragment();

        Bundle bundle = new Bundle();
        // Stored under the same "boltId" key that onCreate reads back.
        bundle.putString("boltId", boltId);
        f.setArguments(bundle);

        return f;
    }

    @Nullable
    private static Integer parseOffsetSeconds(@NonNull String s) {
        // Reads the text as an hhmm number, so "0530" is 5 hours 30 minutes if it parses to 530:
        // 530 % 100 = 30 minutes, 530 / 100 = 5 hours, giving 18000 + 1800 = 19800 seconds; text
        // that does not parse gives null.
        Integer offset = TypeConverter.parseInteger(s);
        if (offset == null)
            return null;

        int mins = offset % 100;
        int hours = offset / 100;
        return 3600 * hours + 60 * mins;
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    public static String formatGmtOffset(@NonNull TimeZone timeZone) {
        // Takes the offset at the current instant, so daylight saving in effect now is included.
        // For -12600000 ms, hours are -12600000 / 3600000 = -3 and minutes are (-210) % 60 = -30;
        // both parts are made positive and the sign is added separately, giving "GMT-03:30".
        int millisecondsOffset = timeZone.getOffset(GregorianCalendar.getInstance(timeZone).getTimeInMillis());

        String gmtOffset = String.format("%02d:%02d",
                Math.abs(millisecondsOffset / 3600000),
                Math.abs((millisecondsOffset / 60000) % 60));

        return "GMT" + (millisecondsOffset >= 0 ? "+" : "-") + gmtOffset;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsOrNew();

        String boltId = args.getString("boltId", null);
        // A missing argument becomes "" so boltId keeps its non-null rule.
        this.boltId = boltId == null ? "" : boltId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume starts the asset load; later resumes rebuild the unfiltered list.
        refreshView(true, "");
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_4;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected boolean isHeaderDividerEnabled() {
        return false;
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater.from(context);
        // View type 0 is the 8dp spacer header and 1 is a zone row, matching the viewType values
        // set by HeaderItem and TimeZoneItem.
        switch (viewType) {
        case 0: {
            View headerView = new View(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(getHostActivity(), 8));
            headerView.setLayoutParams(params);
            return new StdRecyclerView.ItemHolder(headerView, null);
        }
        case 1: {
            UIItemActionDetail item = new UIItemActionDetail(context);
            item.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new StdRecyclerView.ItemHolder(item, null);
        }
        default: {
            // An unknown type is logged and still gets a holder wrapping an empty View.
            Log2.unexpected();
            return new StdRecyclerView.ItemHolder(new View(context), null);
        }
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, final int position) {

        // The header needs no binding; a zone row shows the city name with the GMT offset text as
        // detail.
        switch (items.get(position).viewType) {
        case 0:
            break;
        case 1:
            // The cast holds because only TimeZoneItem uses view type 1.
            final TimeZoneItem zone = (TimeZoneItem) items.get(position);
            Resources res = getResources();
            UIItemActionDetail item = (UIItemActionDetail) holder.getContentView();
            item.setTitleText(zone.name, false).setDetailText(zone.zoneId, false);
            item.setBackground(res.getDrawable(R.drawable.uiitem_selector));
            // The listener is replaced on every bind, so a recycled row always selects the zone it
            // currently shows.
            item.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                @Override
                public void onUIItemClick(@NonNull UIItemView item) {
                    WatchfaceWorldClockFragment.this.onTimeZoneSelected(zone);
                }
            });
            break;
        }
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    /**
     * Rebuilds the displayed rows for the filter; an empty filter shows every zone.
     */
    public void setFilter(@NonNull String filter) {
        refreshView(true, filter);
    }

    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        // A null entry is logged and treated as a header row.
        if (item == null) {
            Log2.unexpected();
            return 0;
        }
        return item.viewType;
    }

    private void onTimeZoneSelected(@NonNull TimeZoneItem zone) {
        Log2.verbose(TAG, "onTimeZoneSelected", zone);
        BoltConfigManager configManager = BoltConfigManager.getInstance6();
        CruxBoltWatchfaceCfg watchfaceCfg = configManager.getCruxWatchfaceCfg(boltId);

        // Widget 1 is the world clock widget
        CruxBoltWatchfaceWidget worldClockWidget = watchfaceCfg.getWidget(1);
        if (worldClockWidget == null) {
            Log2.error(TAG, "onTimeZoneSelected no worldClockWidget");
            return;
        }

        String title = zone.abbreviation;
        worldClockWidget.setTitle(title != null ? title : zone.name);
        // The offset is the one computed at load time, so for named zones it reflects daylight
        // saving as of loading.
        worldClockWidget.setTimezoneOffsetSec(zone.offsetSeconds);

        // The mutated config must be written back for the change to take effect.
        configManager.setCruxWatchfaceCfg(boltId, watchfaceCfg);

        // Closes the picker once the selection is saved.
        getHostActivity().onBackPressed();
    }

    private void refreshView(boolean refreshItems, @NonNull String filter) {

        // While zones is empty this only starts loading; otherwise it rebuilds items when asked
        // and refreshes the list state.
        if (zones.isEmpty()) {
            if (loadTask != null) {
                Log2.info(TAG, "refreshView task in progress");
                return;
            }
            Log2.debug(TAG, "refreshView starting task");
            loadTask = new TimeZoneLoadTask(TAG);
            loadTask.start();
        } else {
            if (refreshItems) {
                items.clear();

                Log2.verbose(TAG, "refreshView refreshItems", filter);

                if (TextUtils.isEmpty(filter)) {
                    items.add(new HeaderItem());

                    items.addAll(zones);
                } else {
                    items.add(new HeaderItem());

                    for (TimeZoneItem zone : zones) {
                        if (zone.matchesQuery(filter)) {
                            items.add(zone);
                        }
                    }
                    // Only the header remains, so nothing matched; the list is emptied so not even
                    // the spacer shows.
                    if (items.size() == 1) {
                        items.clear(); // No matching items
                    }
                }

                Log2.trace(TAG, "refreshView", items.size(), "zones");
            }

            updateListState();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TimeZoneLoadTask extends TimedAsyncTask<Void, Void, List<TimeZoneItem>> {

        public TimeZoneLoadTask(@NonNull String TAG) {
            super(TAG, "ReadJsonAsyncTask");
        }

        @Override
        protected @Nullable
        List<TimeZoneItem> onBackground(@NonNull Void[] params) {
            JsonReader jsonReader = AssetJsonLoader.openJsonReader(getHostActivity(), "timezones_by_city.json");
            // A missing or unopenable asset yields an empty list rather than null.
            if (jsonReader == null) {
                return new ArrayList<>();
            }

            List<TimeZoneItem> allZones = new ArrayList<>();

            // An IO error mid-parse is logged and the entries read before it are still returned.
            try {
                readTimeZones(jsonReader, allZones);
            } catch (IOException e) {
                Log2.exception(TAG, "onBackground", e);
                e.printStackTrace();
            } finally {
                // The reader is closed whether or not parsing failed.
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return allZones;
        }

        @Override
        protected void onComplete(@Nullable List<TimeZoneItem> allZones, boolean success) {
            // Replaces any earlier list; a null result leaves zones empty.
            zones.clear();
            if (allZones != null) {
                zones.addAll(allZones);
            }
            refreshView(true, "");
        }

        @Nullable
        TimeZoneItem readTimeZone(@NonNull JsonReader in) throws IOException {

            String name = null;
            String timezone = null;
            String unicode = null;
            String country = null;
            String abbreviation = null;

            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();

                if (key == null)
                    continue;

                switch (key) {
                case "name":
                    name = in.nextString();
                    break;
                case "timezone":
                    timezone = in.nextString();
                    break;
                case "abbreviation":
                    abbreviation = in.nextString();
                    break;
                case "country":
                    country = in.nextString();
                    break;
                case "unicode":
                    unicode = in.nextString();
                    break;
                default:
                    in.skipValue();
                }
            }
            in.endObject();

            if (name == null || timezone == null) {
                Log2.warn(TAG, "readTimeZone invalid timezone entry", name, timezone);
                return null;
            }

            String zoneId = null;
            int offsetSeconds = 0;

            if (timezone.startsWith("GMT+")) {
                Integer i = parseOffsetSeconds(timezone.replace("GMT+", ""));
                if (i == null) {
                    zoneId = null;
                    offsetSeconds = 0;
                } else {
                    zoneId = timezone;
                    offsetSeconds = i;
                }
            } else if (timezone.startsWith("GMT-")) {
                Integer i = parseOffsetSeconds(timezone.replace("GMT-", ""));
                if (i == null) {
                    zoneId = null;
                    offsetSeconds = 0;
                } else {
                    zoneId = timezone;
                    offsetSeconds = -i;
                }
            } else {
                // Only an exact match against the platform's zone IDs is accepted; its zoneId
                // becomes the formatted GMT offset and its offset in seconds is taken at the
                // current time.
                String availableIDs[] = TimeZone.getAvailableIDs();
                for (String id : availableIDs) {
                    if (id != null && id.equals(timezone)) {
                        TimeZone ttz = TimeZone.getTimeZone(timezone);
                        zoneId = formatGmtOffset(ttz);
                        offsetSeconds = ttz.getOffset(TimeInstant.currentMillis()) / 1000;
                        break;
                    }
                }
            }

            if (zoneId != null)
                return new TimeZoneItem(name, offsetSeconds, zoneId, unicode, country, abbreviation);

            Log2.warn(TAG, "readTimeZone invalid timezone entry", name, timezone);
            return null;
        }

        /**
         * Reads the top-level array in order; entries that readTimeZone rejects are dropped and
         * the rest are kept.
         */
        void readTimeZones(@NonNull JsonReader reader, @NonNull List<TimeZoneItem> zones) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                TimeZoneItem zone = readTimeZone(reader);
                if (zone != null) {
                    zones.add(zone);
                }
            }
            reader.endArray();
        }
    }

    /**
     * Row model for the adapter, where viewType selects the view built in createViewHolder.
     */
    private class ListItem {
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    private class HeaderItem extends ListItem {
        public HeaderItem() {
            super(0);
        }
    }

    private class TimeZoneItem extends ListItem {
        /**
         * Name is the city, zoneId is a "GMT±…" display string, and offsetSeconds is signed
         * seconds from GMT.
         */
        @NonNull
        final String name;

        final int offsetSeconds;

        @NonNull
        final String zoneId;

        @Nullable
        final String unicode;

        @Nullable
        final String country;

        @Nullable
        final String abbreviation;

        public TimeZoneItem(@NonNull String name, int offsetSeconds, @NonNull String zoneId, @Nullable String unicode,
                @Nullable String country, @Nullable String abbreviation) {
            super(1);

            this.name = name;
            this.zoneId = zoneId;
            this.offsetSeconds = offsetSeconds;

            this.unicode = unicode;
            this.country = country;
            this.abbreviation = abbreviation;
        }

        /**
         * Case-insensitive prefix match on name, unicode, country or abbreviation; zoneId and the
         * offset are not searched. For example "lon" matches a name of "London" but not "New
         * London".
         */
        boolean matchesQuery(@NonNull String query) {
            if (name.toLowerCase().startsWith(query.toLowerCase()))
                return true;

            if (unicode != null && unicode.toLowerCase().startsWith(query.toLowerCase()))
                return true;

            if (country != null && country.toLowerCase().startsWith(query.toLowerCase()))
                return true;

            if (abbreviation != null && abbreviation.toLowerCase().startsWith(query.toLowerCase()))
                return true;

            return false;
        }

        @NonNull
        @Override
        public String toString() {
            // Used when logging the selection in onTimeZoneSelected.
            return "TimeZoneItem [" + name + " " + unicode + " " + country + " " + abbreviation + " " + offsetSeconds
                    + " " + zoneId + "]";
        }
    }
}
