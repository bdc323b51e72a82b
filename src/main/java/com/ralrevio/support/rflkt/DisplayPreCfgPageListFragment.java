/*
 * Lists the preconfigured pages for the host's configuration type and returns the one the user
 * taps. onCreateView loads a DisplayConfig from the raw resource for that type and fills the
 * adapter with its pages. A tap turns the chosen page into JSON, puts it in the result together
 * with the caller's "extra" string, and finishes the activity with RESULT_OK.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.display2.DisplayConfig;
import app.display2.DisplayPage;
import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;

public class DisplayPreCfgPageListFragment extends Fragment {

    public static final int REQUEST_CODE = 23;

    private static final String TAG = "DisplayPreCfgPageListFragment";
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    private ListView listView;
    private DisplayCfgPopupsAdapter adapter;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            LOG.info("mAdapterListener onClicked");

            // The position indexes the pages passed to replaceItems in onCreateView.
            DisplayPage page = adapter.getItem(position);
            String jsonStrPage = page.toJson().toString();

            Intent result = new Intent();
            result.putExtra("SELECTED_PAGE_JSON_KEY", jsonStrPage);
            // Copies the launching intent's "extra" string into the result unchanged; it is null
            // if the intent had none.
            String extra = getActivity().getIntent().getStringExtra("extra");
            result.putExtra("extra", extra);

            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    };

    /**
     * The host must be a DisplayPreCfgPageListActivity or the cast throws ClassCastException.
     */
    public int getPreCfgType() {
        DisplayPreCfgPageListActivity activity = (DisplayPreCfgPageListActivity) this.getActivity();
        return activity.getConfigurationType();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no container layout params are applied to the root view.
        View fragmentView = inflater.inflate(R.layout.display_pre_cfg_page_list_fragment, null);

        listView = (ListView) fragmentView.findViewById(R.id.dpcplf_list);
        adapter = new DisplayCfgPopupsAdapter(inflater.getContext(), false, getPreCfgType());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        int preCfgType = getPreCfgType();
        DisplayConfig cfg;
        // Types 0, 1 and 2 select the echo, rflkt and timex preconfigured configs. Any other value
        // throws AssertionError, and the view is never created.
        switch (preCfgType) {
            case 0:
                cfg = DisplayConfig.fromResource(inflater.getContext().getResources(), R.raw.display_cfg_echo_preconfigured);
                break;
            case 1:
                cfg = DisplayConfig.fromResource(inflater.getContext().getResources(), R.raw.display_cfg_rflkt_preconfigured);
                break;
            case 2:
                cfg = DisplayConfig.fromResource(inflater.getContext().getResources(), R.raw.display_cfg_timex_preconfigured);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + preCfgType);
        }

        // The adapter is filled before the view is returned, so the list is complete on first
        // display.
        adapter.replaceItems(cfg.getPages());
        return fragmentView;
    }
}
