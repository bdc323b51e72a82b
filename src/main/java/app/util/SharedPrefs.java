/*
 * Wraps one Android SharedPreferences file, chosen by name in the constructor, with typed getters
 * and change-detecting setters. Most setters compare the stored value with the new one, write
 * through an asynchronous apply() only when they differ, and return whether a write was made. Byte
 * arrays and int lists are stored as JSON array strings and int sets as string sets of decimals;
 * string-set writes also bump an update counter key in the same edit. getAllMatching opens every
 * prefs file in the shared_prefs folder whose name matches a regex, and clearAllAndDelete empties
 * the store and then removes its .xml and .bak files.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimePeriod;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.util2.SafeList;
import app.util2.TypeConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPrefs
{

	// ----- constants ----

	@NonNull
	private static final String TAG = "Prefs";

	/**
	 * The counter is stored in the same file as ordinary keys, so it appears in getAll, getKeys
	 * and size2 and is wiped by clear2.
	 */
	@NonNull
	private static final String UPDATE_COUNTER_KEY = "#PrefsSetUpdateCounter#";


	// ----- enclosing instances ----

	@NonNull
	private final Context context;


	// ----- members ----

	@NonNull
	private static final PrefixLogger LOG = new PrefixLogger(TAG);


	@NonNull
	private final String prefsName; // filename without .xml ext

	@NonNull
	private final SharedPreferences prefs; // the backing store ; the shared_prefs/<name>.xml file is updated when user calls apply() or commit()


	// ----- static methods ----


	@NonNull
	public static SafeList<SharedPrefs> getAllMatching(@NonNull final Context context, @NonNull final String fileexpr) {
		final File prefsfolder = getPrefsFolder(context);
		// Without a readable shared_prefs folder the result is an empty list rather than null.
		if ( prefsfolder == null ) { LOG.error("getAll no shared_prefs dir"); return new SafeList<SharedPrefs>(); }

		final SafeList<SharedPrefs> result = new SafeList<>();
		FileUtils.walkFiles(prefsfolder, 1, new FileUtils.FileVisitor() {
			@Override
			public void visitDirectory(@NonNull final File dir) {}

			@Override
			public void visitFile(@NonNull final File file) {
				final String filename = file.getName();
				if ( ! filename.endsWith(".xml") ) { LOG.verbose("getAll ignoring", filename); return; }
				// The regex dot matches any character, but the endsWith check above guarantees the
				// name ends in ".xml", so exactly that suffix is cut.
				final String prefsname = filename.replaceAll(".xml$", "");
				// String.matches needs the whole name to match: "user_.*" accepts "user_1" but not
				// "old_user_1".
				if ( ! prefsname.matches(fileexpr) )   { return; }
				LOG.verbose("getAll match", prefsname);
				// Each match opens its own instance, which loads that file through the
				// constructor.
				result.add( new SharedPrefs(context, prefsname) );
			}
		});

		return result;
	}


	// ----- construction ----

	public SharedPrefs(@NonNull final Context context, @NonNull final String filename) {
		this.context = context;

		this.prefsName = filename;

		final long start = TimePeriod.upTimeMs();
		// Mode 0 is MODE_PRIVATE; getAll() on the next line makes the load happen here so the
		// logged time covers it.
		this.prefs = context.getSharedPreferences(this.prefsName, 0);
		LOG.verbose(TAG, this.prefsName, this.prefs.getAll().size(), "records took", TimePeriod.msSince(start), "ms");
	}


	// ----- private methods --------

	/**
	 * Saves provided string-set to [SharedPreferences] using [Editor.apply]. If set was already present, replaces it.
	 * Also increments an update counter in the same edit.
	 * @param key key to be used for saving
	 * @param value set of string to be saved
	 */

	private void saveStringSet(@NonNull final String key, @NonNull final Set<String> value) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putStringSet(key, value);
		// The counter is read from the stored value and written in the same editor as the set, so
		// both land in one apply.
		int counter = this.prefs.getInt(UPDATE_COUNTER_KEY, 0) + 1;
		edit.putInt(UPDATE_COUNTER_KEY, counter);
		edit.apply();
	}


	@Nullable
	private File getPrefsFile(final boolean xmlOrBackup) {
		File prefsfolder = getPrefsFolder(this.context);
		if ( prefsfolder == null ) { LOG.error("getFile no prefs folder"); return null; }
		// true selects "<name>.xml" and false selects "<name>.bak"; a path that is not an existing
		// file yields null.
		String prefsfilename = this.prefsName + (xmlOrBackup ? ".xml" : ".bak");
		File result = new File(prefsfolder, prefsfilename);
		if ( !result.isFile() ) { LOG.verbose("getFile no file", result); return null; }
		return result;
	}


	@Nullable
	private static File getPrefsFolder(@NonNull final Context context) {
		final File filesfolder = context.getFilesDir();
		// The shared_prefs folder is found as a sibling of the files folder, under their common
		// parent; if any level is missing, null is returned.
		if ( filesfolder == null || !filesfolder.isDirectory() ) { LOG.error("getPrefsFolder no files dir"); return null; }
		final File privatefolder = filesfolder.getParentFile();
		if ( privatefolder == null || !privatefolder.isDirectory()) { LOG.error("getPrefsFolder no private dir"); return null; }
		final File prefsfolder = new File(privatefolder, "shared_prefs");
		if ( ! prefsfolder.isDirectory() ) { LOG.error("getPrefsFolder no shared_prefs dir"); return null; }
		return prefsfolder;
	}


	// ----- public methods ---------

	public boolean addToStringSet(@NonNull final String key, @NonNull final String value) {
		// Works on a copy so the set held by SharedPreferences is not modified in place; saving
		// happens only when the value was not already present.
		Set<String> stringset = getStringSetCopy(key);
		if (stringset == null) {
			stringset = new HashSet<>();
		}
		final boolean result = stringset.add(value);
		if (result) {
			saveStringSet(key, stringset);
		}
		return result;
	}


	public boolean clear2() {
		// Returns true only if there was at least one entry; the clear itself is written
		// asynchronously.
		final boolean result = this.prefs.getAll().size() > 0;
		if ( result ) { this.prefs.edit().clear().apply(); }
		return result;
	}


	@SuppressLint("ApplySharedPref")
	public boolean clearAllAndDelete() {
		final boolean result = this.prefs.getAll().size() > 0;
		// commit() blocks until the cleared state is written, so the file deletes below act on a
		// finished write.
		if ( result ) { this.prefs.edit().clear().commit(); }
		final File xmlfile = getPrefsFile(true);
		if ( xmlfile != null) { boolean ok = xmlfile.delete(); LOG.verboseOrError(ok, "clearAllAndDelete delete", xmlfile, LogFormat.okOrFailed(ok)); }
		final File xmlbackup = getPrefsFile(false);
		if ( xmlbackup != null) { boolean ok = xmlbackup.delete(); LOG.verboseOrError(ok, "clearAllAndDelete delete", xmlbackup, LogFormat.okOrFailed(ok)); }
		return result;
	}


	public boolean contains(final String key) {
		return this.prefs.contains(key);
	}


	@NonNull
	public Map<String, ?> getAll() {
		final Map<String, ?> result = this.prefs.getAll();
		if (result == null) {
			return new HashMap<>();
		}
		return result;
	}


	public boolean getBoolean(final String key, final boolean defValue) {
		return this.prefs.getBoolean(key, defValue);
	}


	@Nullable
	public byte[] getByteArray(@NonNull final String key) {
		// Expects the JSON integer-array format written by putByteArray; "[1,-2,255]" gives bytes
		// 1, -2 and -1, since byteValue keeps only the low 8 bits, and text that is not a JSON
		// array gives null.
		final String v = this.prefs.getString(key, null);
		if ( v == null ) {
			return null;
		}
		try {
			final JSONArray values = new JSONArray(v);
			final int l = values.length();
			final byte[] result = new byte[l];
			for (int i = 0; i < l; i++) {
				final Integer bb = (Integer) values.get(i); // can be float ; theoretically
				result[i] = bb.byteValue();
			}
			return result;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}


	@NonNull
	public byte[] getByteArrayOrDefault(@NonNull final String key, @NonNull final byte[] def) {
		final byte[] result = getByteArray(key);
		if ( result != null ) { return result; }
		return def;
	}


	public int size2() {
		// Counts every entry, including the update counter key once any string set has been saved.
		return this.prefs.getAll().size();
	}


	@NonNull
	public String getString(@NonNull final String key, @NonNull final String def) {
		return this.prefs.getString(key, def);
	}


	public float getFloat(final String key, final float defValue) {
		return this.prefs.getFloat(key, defValue);
	}


	/**
	 * Returns the stored integer or [valueOrDefault], if anything goes wrong.
	 * @param   key  name of the preference
	 * @param   valueOrDefault default value for, if anything goes wrong while retrieving or no value stored
	 * @return  stored value or [default]
	 */

	public int getInt(@NonNull final String key, final int valueOrDefault) {
		try {
			// SharedPreferences throws when the key holds another type; the fallback then reads a
			// long and truncates it, so a stored 4294967297 comes back as 1.
			return this.prefs.getInt(key, valueOrDefault);
		} catch (Exception exi) {
			Log2.error(TAG, "getInt", key, exi);

			// something is wrong ; let's try to reinterpret the stored value as long

			try {
				return (int) this.prefs.getLong(key, valueOrDefault);
			} catch ( Exception exl ) {
				Log2.error(TAG, "getInt", key, exi);
				return valueOrDefault;
			}
		}
	}


	@Nullable
	public List<Integer> getIntList(@NonNull final String key) {
		// Reads the JSON array format written by putIntList; a missing key or unparsable text
		// gives null.
		final String v = this.prefs.getString(key, null);
		if ( v == null ) {
			return null;
		}
		try {
			final JSONArray values = new JSONArray(v);
			final int l = values.length();
			final List<Integer> result = new ArrayList<>();
			for (int i = 0; i < l; i++) {
				final Integer bb = (Integer) values.get(i);
				result.add(bb);
			}
			return result;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}


	@NonNull
	public List<Integer> getIntListOrEmpty(@NonNull final String key) {
		final List<Integer> result = getIntList(key);
		if ( result != null ) { return result; }
		return new ArrayList<>();
	}


	@NonNull
	public Set<Integer> getIntSet(@NonNull final String key) {
		final Set<String> stringset = this.prefs.getStringSet(key, null);
		if ( stringset == null ) { return new HashSet<>(); }

		final Set<Integer> result = new HashSet<>();
		for ( final String item : stringset ) {
			// Entries that TypeConverter cannot turn into an integer are logged and skipped rather
			// than failing the whole read.
			Integer i = TypeConverter.parseInteger(item);
			if ( i != null ) {
				result.add(i);
			}
			else {
				LOG.error("getIntegerSet not an int", item);
			}
		}
		return result;
	}


	public long getLong(@NonNull final String key, final long valueOrDefault) {
		try {
			// If the key holds an int, the fallback returns it widened to long; the default is
			// cast to int only for that lookup.
			return this.prefs.getLong(key, valueOrDefault);
		} catch (Exception exl) {
			Log2.error(TAG, "getLong", key, exl);

			// something is wrong ; let's try to reinterpret the stored value as int

			try {
				return this.prefs.getInt(key, (int) valueOrDefault);
			} catch ( Exception exi ) {
				Log2.error(TAG, "getLong", key, exl);
				return valueOrDefault;
			}
		}
	}


	@NonNull
	public SharedPreferences getPreferences() {
		// Writes made directly on the returned store skip the change checks and the update
		// counter.
		return this.prefs;
	}


	@Nullable
	public String getStringOrNull(@NonNull final String key) {
		return this.prefs.getString(key, null);
	}


	@Override
	@NonNull
	public String toString() {
		return "Prefs [" + this.prefsName + "]";
	}


	/**
	 * Provides a copy of the current string-set or if set does not exist an empty one.
	 * @param key key of set
	 * @return always non-null set
	 */

	@NonNull
	public Set<String> getStringSetCopy(@NonNull final String key) {
		final Set<String> result = this.prefs.getStringSet(key, null);
		if (result == null) {
			return new HashSet<>();
		}
		// Returns a new set so callers may change it without touching the stored instance.
		return new HashSet<>(result);
	}


	@NonNull
	public Set<String> getKeys() {
		Map<String, ?> all = this.prefs.getAll();
		// Copies the key set, which includes the update counter key when present.
		return new HashSet<>(all.keySet());
	}


	public boolean putBoolean2(@NonNull final String key, final boolean value_) {
		// contains is checked first because getBoolean cannot tell a missing key from a stored
		// false; storing false under an absent key still writes.
		boolean update = ! this.contains(key) || this.getBoolean(key, false) != value_;
		if ( update )	{
			this.prefs.edit().putBoolean(key, value_).apply();
		}
		return update;
	}


	public boolean putByteArray(@NonNull final String key, @NonNull final byte[] value) {
		final JSONArray intarray = new JSONArray();
		// The int cast keeps the sign, so byte 0xFF is stored as -1; an unchanged array makes
		// putString2 return false.
		for ( byte v : value ) { intarray.put((int) v); }
		return putString2(key, intarray.toString());
	}


	public boolean putFloat2(@NonNull final String key, final float value_) {

		// NaN never equals itself, so the comparison below would always report a change; NaN is
		// rejected and false returned.
		if ( Float.isNaN(value_) ) {
			LOG.error("putFloat cannot store NaN in prefs", key);
			return false;
		}

		boolean update = ! this.contains(key) || this.getFloat(key, 0f) != value_;
		if ( update )	{
			this.prefs.edit().putFloat(key, value_).apply();
		}
		return update;
	}


	public boolean putInt2(@NonNull final String key, final int value_) {
		boolean update = ! this.contains(key) || this.getInt(key, 0) != value_;
		if ( update )	{
			try {
				this.prefs.edit().putInt(key, value_).apply();
			} catch (Exception exi) {
				Log2.error(TAG, "putInt", key, exi);
				// The retry removes the key and puts the new int in one edit, replacing a value of
				// another type.
				this.prefs.edit().remove(key).putInt(key, value_).apply();
			}
		}
		return update;
	}

	public boolean putIntList(@NonNull final String key, @NonNull final List<Integer> value_) {
		final JSONArray intarray = new JSONArray();
		for ( Integer v : value_ ) { intarray.put( (int) v); }
		return putString2(key, intarray.toString());
	}


	public boolean putIntSet(@NonNull final String key, @NonNull final Set<Integer> value_) {
		final Set<String> set = new HashSet<>();
		for ( final Integer item : value_ ) { set.add(""+ item); }
		return putStringSet(key, set);
	}


	/** Stores the given long in these prefs.
	 * Note: If an integer is expected, use [putInt2].
	 * @param   key name of the preference
	 * @param   value_ value to be stored
	 */

	public boolean putLong2(@NonNull final String key, final long value_) {
		// Comparison goes through getLong, so a key holding an int is read by its fallback before
		// deciding.
		boolean update = ! this.contains(key) || this.getLong(key, 0) != value_;
		if ( update )	{
			try {
				this.prefs.edit().putLong(key, value_).apply();
			} catch (Exception exl) {
				Log2.error(TAG, "putLong", key, exl);
				this.prefs.edit().remove(key).putLong(key, value_).apply();
			}
		}
		return update;
	} // putLong2


	public boolean putString2(@NonNull final String key, @NonNull final String value_) {

		// A missing key counts as changed, so storing "" under an absent key still writes.
		final boolean update = ! this.contains(key) || ! this.getString(key, "").equals(value_);
		if ( update )	{
			this.prefs.edit().putString(key, value_).apply();
		}
		return update;
	} // putString2


	public boolean putStringSet(@NonNull final String key, @NonNull final Set<String> value_) {
		final Set<String> oldValue = this.getStringSetCopy(key);
		// Equal sizes plus containment both ways decide sameness: stored {a,b} and new {b,a} give
		// false with no write, and an empty new set under a missing key also gives false.
		boolean changed = oldValue.size() != value_.size();
		if (!changed && !value_.containsAll(oldValue)) { changed = true; }
		if (!changed && !oldValue.containsAll(value_)) { changed = true; }
		if (changed) {
			saveStringSet(key, value_);
		}
		return changed;
	}


	public boolean remove2(@NonNull final String key) {
		boolean  result = this.contains(key);
		// Returns false, with no write, when the key is absent.
		if ( result ) { this.prefs.edit().remove(key).apply(); }
		return result;
	}


	// Shorter names for the setters above; each returns what its counterpart returns.
	public boolean putBoolean(@NonNull final String key, final boolean value) { return putBoolean2(key, value); }

	public boolean putInt(@NonNull final String key, final int value) { return putInt2(key, value); }

	public boolean putLong(@NonNull final String key, final long value) { return putLong2(key, value); }

	public boolean putString(@NonNull final String key, @NonNull final String value) { return putString2(key, value); }

	public boolean remove(@NonNull final String key) { return remove2(key); }


	public boolean removeFromStringSet(@NonNull final String key, @NonNull final String value) {
		Set<String> stringset = this.prefs.getStringSet(key, null);
		if (stringset == null) {
			return false;
		}
		// The stored set is copied before removing, so the instance SharedPreferences holds is not
		// modified; a missing set returns false with no write.
		stringset = new HashSet<>(stringset);
		boolean result = stringset.remove(value);
		if (result) {
			saveStringSet(key, stringset);
		}
		return result;
	}

	/**
	 * Deletes the string set, if it exists and is not empty.
	 * @param key key of set to be deleted
	 * @return true, if set was actually deleted
	 */

	public boolean removeStringSet(@NonNull final String key) {
		Set<String> stringset = this.prefs.getStringSet(key, null);
		// An existing but empty set is left in place and false is returned; unlike saveStringSet,
		// removal does not bump the update counter.
		boolean result = stringset != null && stringset.size() > 0;
		if (result) {
			this.prefs.edit().remove(key).apply();
		}
		return result;
	}


	/**
	 * @param key key to string set
	 * @param value value to check against
	 * @return true, if set exists and contains the given string
	 */

	public boolean containsInStringSet(@NonNull final String key, @NonNull final String value) {
		Set<String> stringset = this.prefs.getStringSet(key, null);
		if (stringset == null) {
			return false;
		}
		// A missing set counts as not containing the value.
		return stringset.contains(value);
	}


	/**
	 * @param key key to string set
	 * @return string-set
	 * If it does not exists in this preferences, an empty set is returned.
	 */

	@NonNull
	public Set<String> getStringSet(@NonNull final String key) {
		// Unlike getStringSetCopy, this returns the stored instance itself when present, and
		// SharedPreferences requires that instance not be modified.
		Set<String> result = this.prefs.getStringSet(key, null);
		if (result == null) {
			return new HashSet<>();
		}
		return result;
	}

}
