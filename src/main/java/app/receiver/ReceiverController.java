/*
 * Base for broadcast receivers whose registration is tied to an attached Context, plus static
 * helpers that pack values into intent extras and unpack them again. The create... methods store
 * each value under value0, value1 and so on in argument order. The matching read... methods
 * collect consecutive keys from value0 up to the first missing one. attach stores the context,
 * lets the subclass fill an IntentFilter and register it. While attached, the shared receiver
 * forwards each intent that has an action to onIntentReceived. detach unregisters and clears the
 * context.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ReceiverController {

    /**
     * Each key is this prefix plus a zero-based index; the writers and readers below rely on the
     * same scheme.
     */
    private static final String EXTRA_KEY_PREFIX = "value";

    /**
     * Stores each bitmap as lossless PNG bytes, so readBitmaps decodes the same pixels. The whole
     * image travels inside the intent, so large bitmaps make large intents.
     */
    @NonNull
    public static Intent createBitmapIntent(@NonNull String name, @NonNull Bitmap... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (Bitmap v : values) {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            v.compress(Bitmap.CompressFormat.PNG, 100, stream);
            final byte[] byteArray = stream.toByteArray();
            intent.putExtra(EXTRA_KEY_PREFIX + index++, byteArray);
        }
        return intent;
    }

    /**
     * With no values, the intent carries only its action, and readBooleans returns an empty array.
     */
    @NonNull
    public static Intent createBooleanIntent(@NonNull String name, @NonNull boolean... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (boolean v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    @NonNull
    public static Intent createFloatIntent(@NonNull String name, @NonNull float... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (float v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    /**
     * Example: createIntIntent("x", 5, 7) stores value0=5 and value1=7, and readInts then returns
     * [5, 7].
     */
    @NonNull
    public static Intent createIntIntent(@NonNull String name, @NonNull int... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (int v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    @NonNull
    public static Intent createStringIntent(@NonNull String name, @NonNull String... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (String v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    /**
     * Stops at the first missing index, so a gap in the keys hides any later values, and an intent
     * without value0 gives an empty array. An element is null where decodeByteArray cannot decode
     * the stored bytes.
     */
    @NonNull
    protected static Bitmap[] readBitmaps(@NonNull Intent intent) {
        final List<Bitmap> values = new ArrayList<>();
        int index = 0;
        while (true) {
            final String name = EXTRA_KEY_PREFIX + index;
            if (!intent.hasExtra(name))
                break;
            else {
                final byte[] bytes = intent.getByteArrayExtra(name);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                values.add(bitmap);
                index++;
            }
        }
        // Convert List<Bitmap> to Bitmap[]
        final int size = values.size();
        final Bitmap[] bitmaps = new Bitmap[size];
        for (int i = 0; i < size; i++)
            bitmaps[i] = values.get(i);
        return bitmaps;
    }

    /**
     * Same scan as readBitmaps. getBooleanExtra yields false for a key that holds another type.
     */
    @NonNull
    protected static boolean[] readBooleans(@NonNull Intent intent) {
        final List<Boolean> values = new ArrayList<>();
        int index = 0;
        while (true) {
            final String name = EXTRA_KEY_PREFIX + index;
            if (!intent.hasExtra(name))
                break;
            else {
                final boolean b = intent.getBooleanExtra(name, false);
                values.add(b);
                index++;
            }
        }
        final int size = values.size();
        final boolean[] buffer = new boolean[size];
        for (int i = 0; i < size; i++)
            buffer[i] = values.get(i);
        return buffer;
    }

    /**
     * Same scan; a key that holds another type reads as 0.0f.
     */
    @NonNull
    protected static float[] readFloats(@NonNull Intent intent) {
        final List<Float> values = new ArrayList<>();
        int index = 0;
        while (true) {
            final String name = EXTRA_KEY_PREFIX + index;
            if (!intent.hasExtra(name))
                break;
            else {
                final float f = intent.getFloatExtra(name, 0.0f);
                values.add(f);
                index++;
            }
        }
        final int size = values.size();
        final float[] buffer = new float[size];
        for (int i = 0; i < size; i++)
            buffer[i] = values.get(i);
        return buffer;
    }

    /**
     * Same scan; a key that holds another type reads as 0.
     */
    @NonNull
    protected static int[] readInts(@NonNull Intent intent) {
        final List<Integer> values = new ArrayList<>();
        int index = 0;
        while (true) {
            final String name = EXTRA_KEY_PREFIX + index;
            if (!intent.hasExtra(name))
                break;
            else {
                final int i = intent.getIntExtra(name, 0);
                values.add(i);
                index++;
            }
        }
        final int size = values.size();
        final int[] buffer = new int[size];
        for (int i = 0; i < size; i++)
            buffer[i] = values.get(i);
        return buffer;
    }

    /**
     * Same scan; getStringExtra returns null for a key of another type, so elements can be null.
     */
    @NonNull
    protected static String[] readStrings(@NonNull Intent intent) {
        final List<String> values = new ArrayList<>();
        int index = 0;
        while (true) {
            final String name = EXTRA_KEY_PREFIX + index;
            if (!intent.hasExtra(name))
                break;
            else {
                final String value = intent.getStringExtra(name);
                values.add(value);
                index++;
            }
        }
        final int size = values.size();
        final String[] buffer = new String[size];
        for (int i = 0; i < size; i++)
            buffer[i] = values.get(i);
        return buffer;
    }

    /**
     * Non-null exactly while attached. isAttached and dispatchAction treat it as the attached
     * flag, and subclasses read it through getContext.
     */
    @Nullable
    private Context context;

    /**
     * A single instance per controller, so registerReceiver and unregisterReceiver act on the same
     * object. Intents without an action are dropped.
     */
    @NonNull
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @MainThread
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            final String name = intent.getAction();
            if (name != null)
                dispatchAction(name, intent);
        }
    };

    @Nullable
    protected Context getContext() {
        return context;
    }

    public final boolean isAttached() {
        return context != null;
    }

    /**
     * Drops intents that arrive after detach, because the context is null by then.
     */
    @MainThread
    private void dispatchAction(@NonNull String name, @NonNull Intent intent) {
        if (isAttached())
            onIntentReceived(name, intent);
    }

    /**
     * A second attach while already attached is ignored, even with a different context. The
     * context is set before registerReceiver because SimpleReceiver registers through getContext
     * and does nothing when it is null.
     */
    @MainThread
    public void attach(@NonNull Context context) {
        if (this.context == null) {
            this.context = context;
            final IntentFilter filter = new IntentFilter();
            configureFilter(filter);
            registerReceiver(filter);
        }
    }

    /**
     * Unregisters before clearing the context for the same reason; calling detach when not
     * attached does nothing.
     */
    @MainThread
    public void detach() {
        if (context != null) {
            unregisterReceiver();
            context = null;
        }
    }

    /**
     * Called once per attach with a fresh, empty filter, to which the subclass adds its actions.
     */
    @MainThread
    protected abstract void configureFilter(@NonNull IntentFilter filter);

    @MainThread
    protected abstract void onIntentReceived(@NonNull String name, @NonNull Intent intent);

    @MainThread
    protected abstract void registerReceiver(IntentFilter filter);

    @MainThread
    protected abstract void unregisterReceiver();

}
