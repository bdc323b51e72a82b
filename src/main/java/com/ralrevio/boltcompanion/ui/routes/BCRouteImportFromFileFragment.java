/*
 * Shows three numbered import instructions. Each one is built by putting a bolded step label into
 * the %@ placeholder of its instruction string, and the result is rendered as HTML into its own
 * TextView. The screen is static: newInstance takes no arguments, and the menu is cleared down to
 * the app bar title.
 */
package com.ralrevio.boltcompanion.ui.routes;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;

/**
 * Shows the instructions for importing route files.
 */
public class BCRouteImportFromFileFragment extends StdFragment {
	private final static String logTag = "BCRouteImportFromFileFragment";

    @NonNull
    public static BCRouteImportFromFileFragment newInstance() {
        BCRouteImportFromFileFragment fragment = new BCRouteImportFromFileFragment();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu, so this screen shows only its title.
        if (menu != null) {
            menu.clear();
        }
        applyAppBarTitle(R.string.IMPORT_FILE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_route_import_details_fragment, container, false);

        TextView tv_step_1 = view.findViewById(R.id.bc_rdif_part1);
        TextView tv_step_2 = view.findViewById(R.id.bc_rdif_part2);
        TextView tv_step_3 = view.findViewById(R.id.bc_rdif_part3);

        // Each label is wrapped in b tags before substitution, so Html.fromHtml renders it bold
        // inside the sentence.
        String stepOneString = "<b>" + getStringRes(R.string.routes_gps_tcx_import_separator_ios_1) + "</b>";
        String importStepOneString = getStringRes(R.string.routes_gps_tcx_import_instructions_ios_1);
        String stepTwoString = "<b>" + getStringRes(R.string.routes_gps_tcx_import_separator_ios_2) + "</b>";
        String importStepTwoString = getStringRes(R.string.routes_gps_tcx_import_instructions_ios_2);
        String stepThreeString = "<b>" + getStringRes(R.string.routes_gps_tcx_import_separator_ios_3) + "</b>";
        String importStepThreeString = getStringRes(R.string.routes_gps_tcx_import_instructions_ios_3);

        // String.replace substitutes every %@ occurrence, so an instruction with two placeholders
        // gets the label twice and one with none shows no label; for an instruction like "Open %@"
        // the result is "Open <b>label</b>".
        importStepOneString = importStepOneString.replace("%@", stepOneString);
        importStepTwoString = importStepTwoString.replace("%@", stepTwoString);
        importStepThreeString = importStepThreeString.replace("%@", stepThreeString);

        // Html.fromHtml also interprets any markup already inside the string resources, not only
        // the added b tags.
        tv_step_1.setText(Html.fromHtml(importStepOneString));
        tv_step_2.setText(Html.fromHtml(importStepTwoString));
        tv_step_3.setText(Html.fromHtml(importStepThreeString));

        return view;
    }

    @NonNull
    @Override // StdFragment
    protected String getScreenName() {
        return logTag;
    }

}
