/*
 * Checks that SharedPrefs stores long and string values, uses its boolean results to report
 * whether a call changed anything, and keeps values in the named store across instances.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTest {

    @Test
    public void valuesAreStoredAndOnlyChangesReported() {
        SharedPrefs prefs = new SharedPrefs(RuntimeEnvironment.getApplication(), "SharedPrefsTest");

        assertTrue(prefs.putLong("maxAgeMs", 5000L));
        // Writing the same value again returns false, as nothing changed.
        assertFalse(prefs.putLong("maxAgeMs", 5000L));
        assertEquals(5000L, prefs.getLong("maxAgeMs", 0L));

        assertTrue(prefs.putString("name", "Ride"));
        assertEquals("Ride", prefs.getString("name", ""));

        assertTrue(prefs.remove("name"));
        // Removing a key that is already gone returns false.
        assertFalse(prefs.remove("name"));
        // Once the key is removed, the getter falls back to the given default.
        assertEquals("", prefs.getString("name", ""));

        // a stored value survives a second instance on the same file
        assertEquals(5000L, new SharedPrefs(RuntimeEnvironment.getApplication(), "SharedPrefsTest").getLong("maxAgeMs", 0L));
    }
}
