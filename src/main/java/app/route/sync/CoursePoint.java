/*
 * Models one point of interest or turn instruction along a route: its kind, position, distance
 * along the route and an optional name, description and exit number. Text labels are mapped to the
 * nested CoursePointType enum by parseType. Numeric codes map back through fromCode, which uses a
 * lookup table built once when the enum loads. For display, getFormattedText takes the name, else
 * the description, else the type's localized label, and for roundabout kinds wraps it in a
 * localized template filled with the exit number. Location and distance can be reassigned after
 * construction; the other fields are fixed.
 */
package app.route.sync;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.PrefixLogger;
import app.units.GeoLocation;
import com.ralrevio.boltcompanion.R;

public class CoursePoint {

    /**
     * Used by parseType to warn about labels it does not recognise.
     */
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("CoursePoint");

    /**
     * Nullable; when present it takes priority over the description in getFormattedText.
     */
    private final String name;

    @NonNull
    private final CoursePointType type;

    @NonNull
    private GeoLocation location;

    /**
     * The distance along the route of this {@link CoursePoint}.
     */
    private double distance;

    private final String description;

    /**
     * Kept as text rather than a number; getFormattedText parses it and falls back to a generic
     * template when it is not an integer.
     */
    private final String exitNumber;

    /**
     * Stores the arguments as given, with no validation; the nullable text fields may stay null
     * for the life of the object.
     */
    public CoursePoint(@NonNull CoursePointType type, @NonNull GeoLocation location, double distance, @Nullable String name,
                       @Nullable String description, @Nullable String exitNumber) {
        this.name = name;
        this.type = type;
        this.location = location;
        this.distance = distance;
        this.description = description;
        this.exitNumber = exitNumber;
    }

    /**
     * Parse the input string into a {@link CoursePointType}. Case is ignored.
     *
     * @param s an arbitrary string
     * @return the value represented by the string or {@link CoursePointType#OTHER} if none
     */
    @NonNull
    public static CoursePointType parseType(@NonNull String s) {
        // Matching ignores case but nothing else, so " Summit" with a leading space falls through
        // to the warning and OTHER. "Generic" maps to OTHER without a warning, unlike an unknown
        // label.
        if (s.equalsIgnoreCase("Generic")) return CoursePointType.OTHER;
        if (s.equalsIgnoreCase("Summit")) return CoursePointType.SUMMIT;
        if (s.equalsIgnoreCase("Valley")) return CoursePointType.VALLY;
        if (s.equalsIgnoreCase("Water")) return CoursePointType.WATER;
        if (s.equalsIgnoreCase("Food")) return CoursePointType.FOOD;
        if (s.equalsIgnoreCase("Danger")) return CoursePointType.WARNING;
        // Only the plain LEFT, RIGHT and CONTINUE directions come from labels; slight, sharp,
        // U-turn, depart, arrive, way point and roundabout kinds are never produced here.
        if (s.equalsIgnoreCase("Left")) return CoursePointType.LEFT;
        if (s.equalsIgnoreCase("Right")) return CoursePointType.RIGHT;
        if (s.equalsIgnoreCase("Straight")) return CoursePointType.CONTINUE;
        if (s.equalsIgnoreCase("First Aid")) return CoursePointType.FIRST_AID;
        if (s.equalsIgnoreCase("4th Category")) return CoursePointType.CLIMB_4TH_CAT;
        if (s.equalsIgnoreCase("3rd Category")) return CoursePointType.CLIMB_3RD_CAT;
        if (s.equalsIgnoreCase("2nd Category")) return CoursePointType.CLIMB_2ND_CAT;
        if (s.equalsIgnoreCase("1st Category")) return CoursePointType.CLIMB_1ST_CAT;
        if (s.equalsIgnoreCase("Hors Category")) return CoursePointType.CLIMB_HORS_CAT;
        if (s.equalsIgnoreCase("Sprint")) return CoursePointType.SPINT;

        // Unknown labels are logged and then treated like "Generic".
        LOG.warn("typeFromString unknown type", s);

        return CoursePointType.OTHER;
    }

    /**
     * Each constant carries an integer code that does not follow declaration order (CONTINUE is
     * declared second but has code 12), so ordinal() and getCode() differ; use getCode and
     * fromCode when storing or exchanging a kind.
     */
    public enum CoursePointType {
        OTHER(0),

        CONTINUE(12),

        SLIGHT_RIGHT(1),

        RIGHT(2), // turn right

        SHARP_RIGHT(3),

        U_TURN(4),

        SLIGHT_LEFT(5),

        LEFT(6), // turn left

        SHARP_LEFT(7),

        DEPART(9), // depart

        ARRIVE(10), // arrive

        ROUNDABOUT(11), // traverse roundabout - enter roundabout , exit # and name of road

        WAY_POINT(8),

        WARNING(13),

        SUMMIT(14),

        VALLY(15),

        WATER(16),

        FOOD(17),

        FIRST_AID(18),

        CLIMB_4TH_CAT(19),

        CLIMB_3RD_CAT(20),

        CLIMB_2ND_CAT(21),

        CLIMB_1ST_CAT(22),

        CLIMB_HORS_CAT(23),

        SPINT(24),

        ROUNDABOUT_RIGHT(25),

        ROUNDABOUT_LEFT(26);

        /**
         * Cached once, since values() builds a new array on every call.
         */
        @NonNull
        public static final CoursePointType[] VALUES = CoursePointType.values();

        /**
         * Keyed by code so fromCode is a single lookup instead of a scan over all constants.
         */
        @NonNull
        private static SparseArray<CoursePointType> CODE_MAP = new SparseArray<>();

        static {
            for (CoursePointType value : CoursePointType.VALUES) {
                // A code used twice makes class initialisation fail with an AssertionError, so a
                // new constant needs an unused code; the current constants use 0 to 26 once each.
                if (CODE_MAP.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code " + value.code);
                } else {
                    CODE_MAP.put(value.code, value);
                }
            }
        }

        /**
         * Returns null for a code with no constant, for example 27 or -1, so callers must handle
         * null.
         */
        @Nullable
        public static CoursePointType fromCode(int code) {
            return CODE_MAP.get(code);
        }

        private final int code;

        CoursePointType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public String getDisplayName(@NonNull Context context) {
            return context.getString(getStringResId());
        }

        /**
         * All three roundabout kinds share one label. Every current constant has a case, so the
         * default branch, which reports an assertion and falls back to the "other" label, is
         * reached only if a constant is added without a case here.
         */
        public int getStringResId() {
            switch (this) {
                case OTHER:
                    return R.string.route_course_other;
                case CONTINUE:
                    return R.string.route_course_continue;
                case LEFT:
                    return R.string.route_course_left;
                case SHARP_LEFT:
                    return R.string.route_course_sharp_left;
                case RIGHT:
                    return R.string.route_course_right;
                case SHARP_RIGHT:
                    return R.string.route_course_sharp_right;
                case SLIGHT_LEFT:
                    return R.string.route_course_slight_left;
                case SLIGHT_RIGHT:
                    return R.string.route_course_slight_right;
                case DEPART:
                    return R.string.route_course_depart;
                case ARRIVE:
                    return R.string.route_course_arrive;
                case U_TURN:
                    return R.string.route_course_u_turn;
                case SUMMIT:
                    return R.string.route_course_summit;
                case VALLY:
                    return R.string.route_course_vally;
                case ROUNDABOUT:
                    return R.string.route_course_roundabout;
                case ROUNDABOUT_LEFT:
                    return R.string.route_course_roundabout;
                case ROUNDABOUT_RIGHT:
                    return R.string.route_course_roundabout;
                case WAY_POINT:
                    return R.string.route_course_way_point;
                case WARNING:
                    return R.string.route_course_warning;
                case WATER:
                    return R.string.route_course_water;
                case FOOD:
                    return R.string.route_course_food;
                case FIRST_AID:
                    return R.string.route_course_first_aid;
                case CLIMB_4TH_CAT:
                    return R.string.route_course_climb_4th_cat;
                case CLIMB_3RD_CAT:
                    return R.string.route_course_climb_3rd_cat;
                case CLIMB_2ND_CAT:
                    return R.string.route_course_climb_2nd_cat;
                case CLIMB_1ST_CAT:
                    return R.string.route_course_climb_1st_cat;
                case CLIMB_HORS_CAT:
                    return R.string.route_course_climb_hors_cat;
                case SPINT:
                    return R.string.route_course_spint;
                default:
                    Log2.reportAssertion(this);
                    return R.string.route_course_other;
            }
        }

        /**
         * @return true for any roundabout course point type
         */
        public boolean isRoundabout() {
            return this == ROUNDABOUT || this == ROUNDABOUT_LEFT || this == ROUNDABOUT_RIGHT;
        }
    }

    /**
     * Roundabout kinds join the exit number and the description, so exit "2" with description
     * "Main St" gives "EXIT 2:Main St"; every other kind returns the description alone, which may
     * be null.
     */
    @Nullable
    public String getInstructionText() {
        switch (getType()) {
            case ROUNDABOUT:
            case ROUNDABOUT_LEFT:
            case ROUNDABOUT_RIGHT:
                return "EXIT " + getExitNumber() + ":" + getDescription();
            case ARRIVE:
            case CONTINUE:
            case DEPART:
            case FIRST_AID:
            case FOOD:
            case LEFT:
            case OTHER:
            case RIGHT:
            case VALLY:
            case SUMMIT:
            case SHARP_LEFT:
            case SHARP_RIGHT:
            case SLIGHT_LEFT:
            case SLIGHT_RIGHT:
            case U_TURN:
            case WARNING:
            case WATER:
            default:
                return getDescription();
        }
    }

    @NonNull
    public String getFormattedText(@NonNull Context context) {
        // Fallback order: name, then description, then the localized label of the type.
        String nameString = (name != null) ? name : (description != null) ? description : type.getDisplayName(context);
        if (nameString == null) {
            nameString = type + "";
        }

        String formatString = null;
        // Only plain ROUNDABOUT with an exit number gets a numbered template; a ROUNDABOUT with no
        // exit number gets no template, and the result is just the name.
        if (type == CoursePointType.ROUNDABOUT && exitNumber != null) {
            try {
                // For example "2" selects route_roundabout_2, while "5", "0" or "-1" all select
                // route_roundabout_more, and "2a" throws and selects route_roundabout_text.
                int number = Integer.parseInt(exitNumber);
                if (number == 1) {
                    formatString = context.getString(R.string.route_roundabout_1);
                } else if (number == 2) {
                    formatString = context.getString(R.string.route_roundabout_2);
                }else if (number == 3) {
                    formatString = context.getString(R.string.route_roundabout_3);
                } else {
                    formatString = context.getString(R.string.route_roundabout_more);
                }
            } catch (NumberFormatException e) {
                formatString = context.getString(R.string.route_roundabout_text);
            }
        } else if (type == CoursePointType.ROUNDABOUT_RIGHT) {
            formatString = context.getString(R.string.route_roundabout_right);
        } else if (type == CoursePointType.ROUNDABOUT_LEFT) {
            formatString = context.getString(R.string.route_roundabout_left);
        }

        if (formatString != null) {
            // Long names keep the text on one line; short ones break at '~'.
            if (nameString.length() > 15) {
                formatString = formatString.replace("~", " ");
            } else {
                formatString = formatString.replace("~", "\n");
            }

            // {1} becomes the chosen name and {2} the exit number, or nothing when there is none;
            // text without a template is returned unchanged.
            nameString = formatString.replace("{1}", nameString).replace("{2}", exitNumber != null ? exitNumber : "");
        }

        return nameString;
    }

    // Accessors

    public double getDistance() {
        return distance;
    }

    @Nullable
    public String getExitNumber() {
        return exitNumber;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NonNull
    public GeoLocation getLocation() {
        return location;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NonNull
    public CoursePointType getType() {
        return type;
    }

    /**
     * Distance and location are set independently; nothing here keeps them consistent, so callers
     * that move a point must update both.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setLocation(@NonNull GeoLocation location) {
        this.location = location;
    }

    @Override
    @NonNull
    public String toString() {
        // Nullable fields print as "null", so this is suited to logs rather than display.
        return "[CoursePoint : " + type + " '" + name + "' (" + description + "," + exitNumber + ")'"
                + " location=" + location + " distance=" + distance + "]";
    }

}
