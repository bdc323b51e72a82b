/*
 * Holds the ids of the built-in icons and their pixel data as Base64 text, and turns that data
 * into Android bitmaps. iconBitmap decodes the text, reads 2-bit color indices row by row into an
 * 18 by 12 grid, and paints every index but 3 through NamedColor. scaledIcon resizes that bitmap,
 * and iconName gives a name for each id. IconId limits int parameters to the listed ids at compile
 * time.
 */
package app.display2;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.PrefixLogger;

public class Icons {
    public static final int BATTERY = 0;
    public static final int CLOCK = 1;
    public static final int HEART = 2;
    public static final int HILL = 3;
    public static final int LAP = 4;
    public static final int LIGHTNING = 5;
    public static final int MAP_ARROW = 6;
    public static final int MOUNTAIN = 7;
    public static final int MUSIC = 8;
    public static final int PEDAL = 9;
    public static final int QUESTION_MARK = 10;
    public static final int SPEEDO = 11;
    public static final int THERMOSTAT = 12;
    public static final int UP_ARROW = 13;
    public static final int WORKOUT = 14;
    public static final int EXCLAMATION = 15;
    public static final int NONE = 16;

    /**
     * Shares the value 12 with THERMOSTAT, so both resolve to the same data and name.
     */
    public static final int THERMOSTAT_ALT = 12;

    /**
     * Used as the icon width in pixels; the height of 12 is written out directly in iconBitmap.
     */
    public static final int ICON_TABLE_SIZE = 18;
    @NonNull
    public static final int[] ICON_INDICES = {
            BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING, MAP_ARROW, MOUNTAIN,
            MUSIC, PEDAL, QUESTION_MARK, SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT, EXCLAMATION, NONE
    };

    @Nullable
    public static String iconData(@IconId int which) {
        switch (which) {
            case BATTERY:
                return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////";
            case CLOCK:
                return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";
            case HEART:
                return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";
            case HILL:
                return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";
            case LAP:
                return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";
            case LIGHTNING:
                return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";
            case MAP_ARROW:
                return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";
            case MOUNTAIN:
                return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";
            case MUSIC:
                return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";
            case PEDAL:
                return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";
            case QUESTION_MARK:
                return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";
            case SPEEDO:
                return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";
            case THERMOSTAT:
                return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";
            case UP_ARROW:
                return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";
            case WORKOUT:
                return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";
            case EXCLAMATION:
                return "////////APD/PwAPwP8A8ADwAwAPADwA8ADAAwAPADwAAADADwAPAP8D8AD8/wMA/P//////";
            case NONE:
                return "////////////////////////////////////////////////////////////////////////";
            default:
                PrefixLogger.errorUnknown(which);
        }
        return null;
    }

    @Nullable
    public static Bitmap iconBitmap(@IconId int which) {
        final String data = iconData(which);
        if (data == null) {
            return null;
        }
        // Flag 0 is Base64.DEFAULT. A 72-character string decodes to 54 bytes, which is exactly
        // the 432 bits that 18 by 12 pixels need at 2 bits each.
        final byte[] dataBytes = Base64.decode(data, 0);
        if (dataBytes == null || dataBytes.length == 0) {
            return null;
        }
        // each pixel is a 2-bit color index, packed row by row
        final int totalWords = ICON_TABLE_SIZE * 2;
        final int[][] map = new int[ICON_TABLE_SIZE][12];
        // Here x counts rows and y columns, and map is filled as [column][row]; the drawing loop
        // below reads it in the same order.
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < ICON_TABLE_SIZE; y++) {
                // Pixels are packed from the low bits of each byte upward. Example: row 1, column
                // 2 gives index 36 + 4 = 40, so byte 5, bits 0 and 1. The index is always even, so
                // a pixel never spans two bytes.
                final int index = (x * totalWords) + (y * 2);
                final int bit = index & 7;
                final int part = 3 << bit;
                // The byte is sign-extended to int, but the mask keeps only the two chosen bits,
                // so the result is always 0 to 3.
                map[y][x] = (dataBytes[index >> 3] & part) >> bit;
            }
        }
        final Bitmap result = Bitmap.createBitmap(ICON_TABLE_SIZE, 12, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < ICON_TABLE_SIZE; x++) {
            for (int y = 0; y < 12; y++) {
                final int dataColor = map[x][y];
                // color index 3 stays transparent
                if (dataColor != 3) {
                    result.setPixel(x, y, NamedColor.toArgb(dataColor));
                }
            }
        }
        return result;
    }

    @Nullable
    public static Bitmap scaledIcon(@IconId int whichIcon, int width, int height) {
        final Bitmap iconBitmap = iconBitmap(whichIcon);
        if (iconBitmap == null) {
            return null;
        }
        return DisplayBitmapHelper.scale(iconBitmap, height, width);
    }

    @NonNull
    public static String iconName(@IconId int icon) {
        switch (icon) {
            case BATTERY:
                return "BATTERY";
            case CLOCK:
                return "CLOCK";
            case HEART:
                return "HEART";
            case HILL:
                return "HILL";
            case LAP:
                return "LAP";
            case LIGHTNING:
                return "LIGHTNING";
            case MAP_ARROW:
                return "MAP_ARROW";
            case MOUNTAIN:
                return "MOUNTAIN";
            case MUSIC:
                return "MUSIC";
            case PEDAL:
                return "PEDAL";
            case QUESTION_MARK:
                return "QUESTION_MARK";
            case SPEEDO:
                return "SPEEDO";
            case THERMOSTAT:
                return "THERMOSTAT";
            case UP_ARROW:
                return "UP_ARROW";
            case WORKOUT:
                return "WORKOUT";
            case EXCLAMATION:
                return "EXCLAMATION";
            case NONE:
                return "NONE";
        }
        PrefixLogger.errorUnknown(icon);
        return "ERR";
    }

    @SuppressWarnings("WeakerAccess")
    @IntDef({BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING, MAP_ARROW, MOUNTAIN,
            MUSIC, PEDAL, QUESTION_MARK, SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT, EXCLAMATION, NONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface IconId{};
}
