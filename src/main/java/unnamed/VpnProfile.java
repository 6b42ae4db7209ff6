/*
 * A serializable record of three public strings and a random UUID that is fixed when the object is
 * made, which getUUID and getUUIDString both report.
 */
package unnamed;

import java.io.Serializable;
import java.util.UUID;

/** A VPN profile: its name, the login it connects with and the UUID it is stored under. */
public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The profile's name. */
    public String f;
    /** The user name. */
    public String D;
    /** The password. */
    public String C;

    /**
     * Serialized with the object, so a restored profile keeps this UUID rather than drawing a new
     * one.
     */
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }

    public String getUUIDString() {
        return uuid.toString();
    }
}
