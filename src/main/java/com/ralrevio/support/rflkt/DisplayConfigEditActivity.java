/*
 * Edits one stored display configuration in four tabs: pages, popups, buttons and settings. launch
 * packs the type name and configuration id into an Intent. onCreate parses them, loads the
 * configuration through a ConfigStore for that type, connects action-bar tabs to a ViewPager and
 * decodes the type's background image. Fragments read the loaded DisplayConfig, store, type and
 * bitmap through the public getters, so they all edit the same in-memory object. Back and Up both
 * go through confirmExit, and activity results are routed to the pages or popups fragment by
 * request code.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import app.display2.DisplayConfig;
import app.display2.DisplayElement;
import app.display2.DisplayPage;
import app.display2.StringElement;
import app.log.PrefixLogger;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdActionBarUtils;
import com.ralrevio.boltcompanion.R;

public class DisplayConfigEditActivity extends BaseActivity {
    @NonNull
    private static final String TAG = "DisplayCfgEditActivity";

    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    private ConfigPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private int configType;
    private DisplayConfig configuration;
    private ConfigStore configStore;

    private Bitmap backgroundBitmap;

    /**
     * Does not save. It only asks before leaving when no page is visible, because saving such a
     * configuration marks it invalid.
     */
    private void confirmExit() {
        if (configuration.getVisiblePages().isEmpty()) {
            Dialogs.showConfirmDialog(DisplayConfigEditActivity.this,
                    0,
                    R.string.display_cfg_no_pages_title,
                    R.string.display_cfg_no_pages_desc,
                    R.string.display_cfg_ok,
                    R.string.display_cfg_cancel,
                    new Dialogs.ButtonCallback() {
                        @Override
                        public void onPositive() {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    public static void launch(@NonNull Activity activity,
                              int configType_,
                              @NonNull String configId) {
        LOG.debug("launch", configType_, configId);
        Intent intent = new Intent(activity, DisplayConfigEditActivity.class);
        String configType = DisplayCfgType.typeName(configType_);
        intent.putExtra("DisplayConfigurationType", configType);
        intent.putExtra("configurationId", configId);
        activity.startActivity(intent);
    }

    /**
     * Returns null when the data cannot be decoded. The stream is closed even if decoding throws.
     */
    @Nullable
    private static Bitmap decodeRawBitmap(@NonNull Resources resources, int id) {
        InputStream in = resources.openRawResource(id);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG.error("decodeRawBitmap close failed", e);
            }
        }
    }

    @Nullable
    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    @Nullable
    public DisplayConfig getConfiguration() {
        return configuration;
    }

    @Nullable
    public ConfigStore getConfigStore() {
        return configStore;
    }

    public Integer getConfigType() {
        return configType;
    }

    /**
     * Does nothing when no configuration is loaded. Otherwise each visible page's "PageNo.value"
     * string elements get fixed text, and the whole configuration is stored.
     */
    public void saveDisplayConfiguration() {
        LOG.info("saveDisplayConfiguration");
        if (configuration == null) {
            return;
        }

        List<DisplayPage> pages = configuration.getVisiblePages();
        int pageNo = 1;
        int pageTotal = pages.size();
        for (DisplayPage page : pages) {
            Collection<DisplayElement> elements = page.getElementsByType("PageNo.value");
            LOG.info("saveDisplayConfiguration", elements.size(), "page number elements found");
            for (DisplayElement element : elements) {
                if (element instanceof StringElement) {
                    ((StringElement) element).setValue((pageNo) + " of " + pageTotal);
                    ((StringElement) element).setConstant(true);
                    page.setBackground(null);
                }
            }
            ++pageNo;
        }

        configStore.saveConfiguration(configuration);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (getActiveActivity() == null) {
            LOG.error("onActivityResult no activity");
            finish();
            return;
        }

        LOG.debug("onActivityResult", requestCode, resultCode);

        // Codes 234 and 235 go to the popups fragment and 455 and 543 go to the pages fragment.
        // Those fields are set only after the adapter's getItem has created the fragments.
        switch (requestCode) {
            // handled by the popups tab
            case 234:
            case 235:
                pagerAdapter.getPopupsFragment().onActivityResult(requestCode, resultCode, intent);
                break;
            // handled by the pages tab
            case 455:
            case 543:
                pagerAdapter.getPagesFragment().onActivityResult(requestCode, resultCode, intent);
                break;
            default:
                LOG.error("onActivityResult unexpected requestCode", requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.debug("onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            LOG.error("onCreate intent is null");
            finish();
            return;
        }

        setContentView(R.layout.display_cfg_edit_activity);
        StdActionBarUtils.setDisplayHomeAsUpEnabled(this, true);

        final String type = intent.getStringExtra("DisplayConfigurationType");
        final String configId = intent.getStringExtra("configurationId");
        // Both extras are required, and without them the activity closes.
        if (type == null || configId == null) {
            LOG.error("onCreate type or configurationId is null");
            finish();
            return;
        }

        configType = DisplayCfgType.parseType(type);
        configStore = new ConfigStore(configType, DisplayConfigEditActivity.this);
        // This is null when the id has no stored body or unreadable JSON. The user then sees a
        // toast and the activity closes.
        configuration = configStore.loadConfiguration(configId);
        if (configuration == null) {
            showLongToast("Failed to retrieve display configuration for editing");
            finish();
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            LOG.error("onCreate actionBar is null");
            finish();
            return;
        }
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);

        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            LOG.error("onCreate fragmentManager is null");
            finish();
            return;
        }

        pagerAdapter = new ConfigPagerAdapter(this, fm);

        viewPager = (ViewPager) findViewById(R.id.dcea_viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps tab and page in step in both directions: a swipe selects the matching tab, and a
        // tab selection moves the pager.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pageNo) {
                actionBar.setSelectedNavigationItem(pageNo);
            }
        });

        int numPages = pagerAdapter.getCount();
        for (int i = 0; i < numPages; ++i) {
            ActionBar.Tab tab = actionBar.newTab();
            if (tab != null) {
                tab.setText(pagerAdapter.getPageTitle(i));
                tab.setTabListener(new ActionBar.TabListener() {

                    @Override
                    public void onTabSelected(ActionBar.Tab tab_, FragmentTransaction fragmentTransaction) {
                        if (tab_ != null) {
                            int tabPos = tab_.getPosition();
                            viewPager.setCurrentItem(tabPos);
                        }
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }
                });
                actionBar.addTab(tab);
            }
        }

        setTitle(configuration.getName());

        Resources resources = getResources();
        if (resources == null) {
            LOG.error("onCreate resources is null");
            finish();
            return;
        }

        // Picks the type's background image. Unknown types are logged and use the RFLKT image.
        int id;
        switch (configType) {
            case 0:
                id = R.raw.echo_background_buttons;
                backgroundBitmap = decodeRawBitmap(resources, id);
                break;
            case 1:
                id = R.raw.rflkt_background_buttons;
                backgroundBitmap = decodeRawBitmap(resources, id);
                break;
            case 2:
                id = R.raw.timex_background_buttons;
                backgroundBitmap = decodeRawBitmap(resources, id);
                break;
            default:
                PrefixLogger.logStatic(configType);
                id = R.raw.rflkt_background_buttons;
                backgroundBitmap = decodeRawBitmap(resources, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Supplies the four editor fragments at fixed positions: 0 pages, 1 popups, 2 buttons, 3
     * settings.
     */
    private class ConfigPagerAdapter extends FragmentPagerAdapter {
        @NonNull
        final Context context;

        DisplayCfgEditPagesFragment pagesFragment;

        DisplayCfgEditPopupsFragment popupsFragment;

        ConfigPagerAdapter(@NonNull Context context_, FragmentManager fm) {
            super(fm);
            this.context = context_;
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.display_cfg_edit_pages_title);
                case 1:
                    return context.getString(R.string.display_cfg_edit_popups_title);
                case 2:
                    return context.getString(R.string.display_cfg_edit_buttons_title);
                case 3:
                    return context.getString(R.string.display_cfg_edit_settings_title);
            }
            return null;
        }

        /**
         * Each call creates a new fragment. The pages and popups instances are kept so
         * onActivityResult can reach them.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    pagesFragment = new DisplayCfgEditPagesFragment();
                    return pagesFragment;
                case 1:
                    popupsFragment = new DisplayCfgEditPopupsFragment();
                    return popupsFragment;
                case 2:
                    return new ButtonsFragment();
                case 3:
                    return new DisplayCfgSettingsFragment();
                default:
                    // Positions outside 0 to 3 cannot come from the pager while getCount returns
                    // 4.
                    throw new AssertionError("Unexpected enum constant " + position);
            }
        }

        @Nullable
        DisplayCfgEditPagesFragment getPagesFragment() {
            return pagesFragment;
        }

        @Nullable
        DisplayCfgEditPopupsFragment getPopupsFragment() {
            return popupsFragment;
        }

        @Override
        public int getCount() {
            return 3 + 1;
        }
    }
}
