package app.fit.session;

import android.content.Context;

import androidx.annotation.NonNull;

import app.resources.ApiResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels for e-bike travel assist levels, one for each level given and in the same order.
 */
public class LevLabels {

    @NonNull
    public static List<String> getTravelAssistLabels(@NonNull Context context, @NonNull List<Integer> levels,
                                                     int antPlusManufacturer, int numberLevels) {
        List<String> labels = new ArrayList<>(levels.size());
        for (int level : levels) {
            labels.add(ApiResources.getCapitalizedLabel(context, antPlusManufacturer, level, numberLevels));
        }
        return labels;
    }
}
