/*
 * Keeps bike profiles in insertion order along with the selected id, and looks profiles up by id
 * with a linear search. Every method locks the store. load reads the whole file and parses every
 * profile into a new list before replacing the held ones, so a read or parse failure leaves the
 * store as it was. save writes all profiles and the selection as indented JSON. commit copies an
 * edited profile into the held one, so the caller's object stays separate from the store.
 */
package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The core's store of bike fitting profiles behind CruxMelnomexBikeProfileManager, kept in a JSON
 * file: {"selected": id, "profiles": [...]}. Callers edit copies and commit them back.
 */
public final class CruxMelnomexBikeProfiles {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxMelnomexBikeProfiles of(long handle) {
        CruxMelnomexBikeProfiles peer = com.ralrevio.crux.CruxPeers.get(handle, CruxMelnomexBikeProfiles.class);
        if (peer == null) throw new IllegalStateException("no CruxMelnomexBikeProfiles for handle " + handle);
        return peer;
    }

    @NonNull
    private static final String TAG = "CruxMelnomexBikeProfiles";

    @NonNull
    public final List<CruxMelnomexBikeProfileData> profiles = new ArrayList<>();

    @Nullable
    public String selectedId;

    @Nullable
    public synchronized CruxMelnomexBikeProfileData find(@Nullable String id) {
        // equals(null) is false, so a null id finds nothing; with duplicate ids the first match
        // wins.
        for (CruxMelnomexBikeProfileData p : profiles) if (p.id.equals(id)) return p;
        return null;
    }

    /** A new profile under the id; null when the id is taken. */
    @Nullable
    public synchronized CruxMelnomexBikeProfileData register(@NonNull String id) {
        // Unlike commit, this returns the held instance itself, so edits to it change the store
        // directly.
        if (find(id) != null) return null;
        CruxMelnomexBikeProfileData p = new CruxMelnomexBikeProfileData(id);
        profiles.add(p);
        return p;
    }

    public synchronized boolean remove(@NonNull String id) {
        CruxMelnomexBikeProfileData p = find(id);
        if (p == null) return false;
        profiles.remove(p);
        // Removing the selected profile also clears the selection.
        if (id.equals(selectedId)) selectedId = null;
        return true;
    }

    /** Stores the edited copy over the profile with its id, or adds it. */
    public synchronized boolean commit(@NonNull CruxMelnomexBikeProfileData edited) {
        CruxMelnomexBikeProfileData p = find(edited.id);
        if (p == null) {
            // A copy is stored so that later edits to the caller's object do not leak in; this
            // method always returns true.
            profiles.add(edited.copy());
        } else {
            p.copyFrom(edited);
        }
        return true;
    }

    /** Only an id of a held profile (or null) can be selected. */
    public synchronized boolean select(@Nullable String id) {
        // Passing null clears the selection.
        if (id != null && find(id) == null) return false;
        selectedId = id;
        return true;
    }

    public synchronized boolean load(@NonNull String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads in 8 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            List<CruxMelnomexBikeProfileData> list = new ArrayList<>();
            JSONArray arr = o.getJSONArray("profiles");
            for (int i = 0; i < arr.length(); i++) list.add(CruxMelnomexBikeProfileData.fromJson(arr.getJSONObject(i)));
            // The held list is replaced only after every profile has parsed.
            profiles.clear();
            profiles.addAll(list);
            selectedId = o.has("selected") ? o.getString("selected") : null;
            return true;
        } catch (IOException | JSONException e) {
            Log2.error(TAG, "load FAILED", path, e);
            return false;
        }
    }

    public synchronized boolean save(@NonNull String path) {
        // Opening the stream truncates or creates the file before the JSON is built.
        try (OutputStream out = new FileOutputStream(new File(path))) {
            JSONArray arr = new JSONArray();
            for (CruxMelnomexBikeProfileData p : profiles) arr.put(p.toJson());
            JSONObject o = new JSONObject().put("profiles", arr);
            // "selected" is left out when nothing is selected, matching load's has check.
            if (selectedId != null) o.put("selected", selectedId);
            // Written as UTF-8 with an indent of 2, which is the charset load decodes with.
            out.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            Log2.error(TAG, "save FAILED", path, e);
            return false;
        }
    }
}
