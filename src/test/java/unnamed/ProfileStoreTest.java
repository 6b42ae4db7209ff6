/*
 * Checks that ProfileStore keeps profiles across a process restart. Two profiles are saved and
 * listed and one is removed. The singleton is then cleared by reflection, and a fresh instance
 * must reload only the kept profile with its fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * f holds the name that getProfileByName matches below, and D is a value checked after the
     * reload; the profile is both added to the store and saved on its own.
     */
    private static VpnProfile saved(ProfileStore store, Application app, String name) {
        VpnProfile profile = new VpnProfile();
        profile.f = name;
        profile.D = "me";
        store.addProfile(profile);
        ProfileStore.saveProfile(app, profile);
        return profile;
    }

    @Test
    public void keepsTheSavedProfilesAcrossARestart() throws Exception {
        ProfileStore store = ProfileStore.getInstance(app);
        VpnProfile kept = saved(store, app, "kept");
        VpnProfile removed = saved(store, app, "removed");
        // The list is saved while both profiles are in it, so the later removal must update the
        // stored state itself; a count of 1 after the restart shows that it did.
        store.saveProfileList(app);
        store.removeProfile(app, removed);

        Field instance = ProfileStore.class.getDeclaredField("instance"); // the process ends
        instance.setAccessible(true);
        // Nulling the static field makes the next getInstance build a new store from storage
        // instead of returning the cached one, which assertNotSame confirms.
        instance.set(null, null);

        ProfileStore restarted = ProfileStore.getInstance(app);
        assertNotSame(store, restarted);
        assertEquals(1, restarted.getProfiles().size());
        assertEquals("me", restarted.getProfileByName("kept").D);
        // Lookup by UUID string through the static getProfile is checked separately from the name
        // lookup on the instance.
        assertEquals(kept.getUUID(), ProfileStore.getProfile(app, kept.getUUIDString()).getUUID());
        assertNull(restarted.getProfileByName("removed"));
    }
}
