/*
 * Defines integer constants for three display device types, an IntDef annotation that lets lint
 * check values passed as a type, and conversions between the constants and the names used in
 * intents and titles. typeName and parseType round-trip for the three known values.
 */
package com.ralrevio.support.rflkt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisplayCfgType {

    public static final int ECHO = 0;
    public static final int RFLKT = 1;
    public static final int TIMEX = 2;

    /**
     * Source retention only: the check applies to lint and is absent at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ECHO, RFLKT, TIMEX})
    public @interface DisplayCfgTypeDef {}


    @NonNull
    public static String typeName(int type){
       switch (type) {
           case ECHO:
               return "ECHO";
           case RFLKT:
               return "RFLKT";
           case TIMEX:
               return "TIMEX";
           default:
               // An unknown value is logged and named, for example, "UNKNOWN7"; parseType maps
               // such a name to ECHO.
               PrefixLogger.logStatic(type);
               return "UNKNOWN" + type;
       }
    }

    @DisplayCfgTypeDef
    public static int parseType(@Nullable String str) {
        // A null string defaults to RFLKT, while any unrecognized string is logged and maps to
        // ECHO.
        if (str == null) {
            return RFLKT;
        } else {
            switch (str) {
                case "ECHO":
                    return ECHO;
                case "RFLKT":
                    return RFLKT;
                case "TIMEX":
                    return TIMEX;
                default:
                    PrefixLogger.logStatic(str);
                    return ECHO;
            }
        }
    }

    public static boolean isEcho(@DisplayCfgTypeDef int type) {
        return type == ECHO;
    }

    public static boolean isRflkt(@DisplayCfgTypeDef int type) {
        return type == RFLKT;
    }

    public static boolean isTimex(@DisplayCfgTypeDef int type) {
        return type == TIMEX;
    }
}
