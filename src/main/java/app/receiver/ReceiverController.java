package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.e0;
import androidx.annotation.h0;
import androidx.annotation.i0;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ReceiverController {

    private static final String EXTRA_KEY_PREFIX = "value";

    @h0
    public static Intent createBitmapIntent(@h0 String name, @h0 Bitmap... values) {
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

    @h0
    public static Intent createBooleanIntent(@h0 String name, @h0 boolean... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (boolean v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    @h0
    public static Intent createFloatIntent(@h0 String name, @h0 float... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (float v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    @h0
    public static Intent createIntIntent(@h0 String name, @h0 int... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (int v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    @h0
    public static Intent createStringIntent(@h0 String name, @h0 String... values) {
        final Intent intent = new Intent(name);
        int index = 0;
        for (String v : values)
            intent.putExtra(EXTRA_KEY_PREFIX + index++, v);
        return intent;
    }

    @h0
    protected static Bitmap[] readBitmaps(@h0 Intent intent) {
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

    @h0
    protected static boolean[] readBooleans(@h0 Intent intent) {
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

    @h0
    protected static float[] readFloats(@h0 Intent intent) {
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

    @h0
    protected static int[] readInts(@h0 Intent intent) {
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

    @h0
    protected static String[] readStrings(@h0 Intent intent) {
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

    @i0
    private Context context;

    @h0
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @e0
        public void onReceive(@h0 Context context, @h0 Intent intent) {
            final String name = intent.getAction();
            if (name != null)
                dispatchAction(name, intent);
        }
    };

    @i0
    protected Context getContext() {
        return context;
    }

    public final boolean isAttached() {
        return context != null;
    }

    @e0
    private void dispatchAction(@h0 String name, @h0 Intent intent) {
        if (isAttached())
            onIntentReceived(name, intent);
    }

    @e0
    public void attach(@h0 Context context) {
        if (this.context == null) {
            this.context = context;
            final IntentFilter filter = new IntentFilter();
            configureFilter(filter);
            registerReceiver(filter);
        }
    }

    @e0
    public void detach() {
        if (context != null) {
            unregisterReceiver();
            context = null;
        }
    }

    @e0
    protected abstract void configureFilter(@h0 IntentFilter filter);

    @e0
    protected abstract void onIntentReceived(@h0 String name, @h0 Intent intent);

    @e0
    protected abstract void registerReceiver(IntentFilter filter);

    @e0
    protected abstract void unregisterReceiver();

}
