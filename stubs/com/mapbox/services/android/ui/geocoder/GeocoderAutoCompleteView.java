// Stand-in for Mapbox GeocoderAutoCompleteView: a text field whose geocoding server cannot be reached, so its result list stays empty.
package com.mapbox.services.android.ui.geocoder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;

public class GeocoderAutoCompleteView extends AutoCompleteTextView {
    private String accessToken;
    private int limit = 5;
    private Position bboxNortheast;
    private Position bboxSouthwest;

    public GeocoderAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new ArrayAdapter<CarmenFeature>(context, android.R.layout.simple_dropdown_item_1line,
                new ArrayList<CarmenFeature>()));
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Limits the search to the box between the two corners. */
    public void setBbox(Position northeast, Position southwest) {
        bboxNortheast = northeast;
        bboxSouthwest = southwest;
    }
}
