package app.util2;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import app.log.Log2;

public class EnumUtils {

    @NonNull
    private static final String TAG = "EnumUtils";

    /**
     * Gets the set of values under the int under an IntDef's enum.
     *
     * For this class:
     *   @IntDef(value = { PROTOCOL_UNDEFINED, PROTOCOL_V1, PROTOCOL_V2 })
     *   public @interface GaProtocol {
     *       int PROTOCOL_UNDEFINED = -1;
     *       int PROTOCOL_V1 = 1;
     *       int PROTOCOL_V2 = 2;
     *   }
     *
     * ... this will return the ints -1, 1, 2.
     *
     * Colors from colors.xml are also integers.
     */
    @NonNull
    public static int[] getIntConstants(@NonNull Class<?> intDefClass) {
        // The order follows getDeclaredFields(), which the Java spec does not fix.
        List<Integer> ret = new ArrayList<>();
        for (Field field : intDefClass.getDeclaredFields()) {
            try {
                boolean isPublicFlag = Modifier.isPublic(field.getModifiers());
                boolean isStaticFlag = Modifier.isStatic(field.getModifiers());
                boolean isFinalFlag = Modifier.isFinal(field.getModifiers());
                boolean isIntFlag = field.getType().equals(int.class);
                // Only public static final fields of primitive int count; Integer, long and
                // instance fields are skipped.
                if (isStaticFlag && isPublicFlag && isFinalFlag && isIntFlag) {
                    // For a static field the object argument is ignored.
                    ret.add(field.getInt(field));
                }
            } catch (IllegalAccessException e) {
                Log2.error(TAG, "getIntDefEnumValues IllegalAccessException", e);
                e.printStackTrace();
            }
        }
        return toIntArray(ret);
    }

    static private int[] toIntArray(@NonNull List<Integer> ls) {
        int[] ret = new int[ls.size()];
        for (int i=0; i<ret.length; i++) {
            ret[i] = ls.get(i);
        }
        return ret;
    }
}
