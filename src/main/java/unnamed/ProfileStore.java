/*
 * Holds every VpnProfile in an insertion-ordered map keyed by UUID. The singleton constructor
 * fills the map once per process from the UUID set in the "profiles" preferences and each UUID's
 * serialized file. Memory and disk change separately. addProfile touches only the map, saveProfile
 * writes one profile's file, and saveProfileList records the map's keys. A new profile therefore
 * survives a restart only after both saves, while removeProfile does all three steps itself.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The saved VPN profiles: one file each in the files folder, their UUIDs in the preferences. */
public class ProfileStore {

    private static final String PREFERENCES = "profiles";
    private static final String PROFILE_LIST = "profile_uuids";
    private static final String ACTIVE_PROFILE = "active_profile";
    private static final String FILE_SUFFIX = ".vp";

    private static ProfileStore instance;

    private final Context context;
    /**
     * Load order follows the stored set's iteration order, which HashSet does not fix, so the
     * order of getProfiles may differ between runs.
     */
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileStore(Context context) {
        this.context = context;
        // A missing list key yields an empty set, so a first start loads nothing.
        for (String uuid : preferences(context).getStringSet(PROFILE_LIST, new HashSet<String>())) {
            // Each file is named by its UUID plus ".vp"; UUID abc reads abc.vp.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + FILE_SUFFIX))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                // a profile whose file is gone or unreadable is left out
            }
        }
    }

    public static synchronized ProfileStore getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The application context is normally one object per process, so profiles are read from
        // disk once.
        if (instance == null || instance.context != application) {
            instance = new ProfileStore(application);
        }
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public List<VpnProfile> getProfiles() {
        // Returns a new list, so changes to it do not reach the map.
        return new ArrayList<>(profiles.values());
    }

    /**
     * Linear scan over the map in its order. It returns the first profile whose f equals name, or
     * null if none does. name must not be null.
     */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.f)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        // Putting an existing UUID replaces the profile but keeps the entry's original position in
        // the LinkedHashMap.
        profiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        context.deleteFile(profile.getUUIDString() + FILE_SUFFIX);
        // The list is rewritten at once, so the next start does not look for the deleted file.
        saveProfileList(context);
    }

    public void saveProfileList(Context context) {
        // The stored set is a new HashSet of the keys, so later map changes do not alter it;
        // commit writes before returning.
        preferences(context).edit().putStringSet(PROFILE_LIST, new HashSet<>(profiles.keySet())).commit();
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUIDString() + FILE_SUFFIX, Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            // A write failure surfaces as an unchecked IllegalStateException, so callers have no
            // checked exception to handle.
            throw new IllegalStateException(e);
        }
    }

    public static VpnProfile getProfile(Context context, String uuid) {
        // Goes through getInstance, so the first call loads every profile; an unknown uuid gives
        // null.
        return getInstance(context).profiles.get(uuid);
    }

    public static void setActiveProfile(Context context, VpnProfile profile) {
        // Records only the UUID, and commit writes it before returning.
        preferences(context).edit().putString(ACTIVE_PROFILE, profile.getUUIDString()).commit();
    }
}
