/*
 * Maps a numeric route provider value to the string resource of its display name, and returns 0
 * when no name applies.
 */
package app.routes2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;

public class RouteProviders {

    @NonNull
    public static String getName(@NonNull Context context, int value) {
        return context.getString(getNameResId(value));
    }

    public static int getNameResId(int value) {

        switch (value) {

            case 8:
                return R.string.route_provider_strava;

            case 18:
                return R.string.route_provider_komoot;

            case 11:
                return R.string.route_provider_ridewithgps;

            default:
                // The three values 10, 12 and 13 all share one provider name.
                if (value == 10 || value == 12 || value == 13) {
                    return R.string.route_provider_wahoo;
                }

                switch (value) {

                    case 1001:
                        return R.string.route_provider_asset;

                    case 1004:
                        return R.string.route_provider_folder;

                    case 1002:
                        return R.string.route_provider_bestbikesplit_race;

                    case 1003:
                        return R.string.route_provider_bestbikesplit_course;

                    case 33:
                        return R.string.route_provider_mtb;

                    case 32:
                        return R.string.route_provider_singletracks;

                    // This value returns 0 without any report, while any other unmatched value is
                    // reported as an assertion before also returning 0.
                    case 65535:
                        return 0;

                    default:
                        Log2.reportAssertion(value);
                        return 0;
                }
        }
    }
}
