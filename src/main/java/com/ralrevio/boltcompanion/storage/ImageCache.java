/*
 * Holds an in-memory LRU cache of bitmaps, with its size set as a fraction of the maximum heap and
 * counted in kilobytes. The cache is stored in a fragment that keeps its instance, so the same
 * cache is reused across configuration changes through the given FragmentManager.
 */
package com.ralrevio.boltcompanion.storage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

public class ImageCache {
    private LruCache<String,Bitmap> cache;
    private static final String TAG = "ImageCache";

    private ImageCache(float percent) {
        initCache(percent);
    }

    /**
     * Returns kilobytes, to match sizeOf. For example, 0.1 of a 268435456-byte heap gives
     * 26843545.6 / 1024, which rounds to 26214 kB. Percentages outside 0.05 to 0.8 throw.
     */
    public static int computeMemCacheSize(float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        return Math.round(percent * Runtime.getRuntime().maxMemory()/1024);
    }

    public static RetainerFragment getRetainerFragment(FragmentManager manager) {
        RetainerFragment fragment = (RetainerFragment) manager.findFragmentByTag(TAG);
        if (fragment==null) {
            fragment = new RetainerFragment();
            // commitAllowingStateLoss lets the fragment be added even after the activity state has
            // been saved.
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    public static int sizeOf2(Bitmap b) {
        return b.getByteCount();
    }

    /**
     * The percent only takes effect when the cache is first created; later calls return the
     * retained cache unchanged.
     */
    public static ImageCache getInstance(FragmentManager manager, float percent) {
        RetainerFragment fragment = getRetainerFragment(manager);
        ImageCache cache = (ImageCache) fragment.getObject();
        if (cache==null) {
            cache = new ImageCache(percent);
            fragment.setObject(cache);
        }
        return cache;
    }

    private void initCache(float percent) {
        final int cacheSize = computeMemCacheSize(percent);
        cache = new LruCache<String,Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size is in kB
                int size = sizeOf2(value) / 1024;
                // Bitmaps under 1 kB count as 1, so each entry uses some of the budget.
                return (size==0?1:size);
            }
        };
    }

    public void put(String key, Bitmap bitmap) {
        if (key==null || bitmap==null) {
            return;
        }
        if (cache!=null) {
            // An existing entry is never replaced, so a second put under the same key keeps the
            // first bitmap.
            if (cache.get(key)==null) {
                cache.put(key,bitmap);
            }
        }
    }

    public Bitmap get(String key) {
        if (cache!=null) {
            // LruCache.get also marks the entry as most recently used, which delays its eviction.
            Bitmap bitmap = cache.get(key);
            if (bitmap!=null) {
                return bitmap;
            }
        }
        return null;
    }

    public static class RetainerFragment extends Fragment {
        private Object value;

        public RetainerFragment() {}

        public Object getObject() {
            return value;
        }

        public void setObject(Object value) {
            this.value = value;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeping the instance lets the stored cache survive activity recreation instead of
            // being rebuilt.
            setRetainInstance(true);
        }
    }

}
