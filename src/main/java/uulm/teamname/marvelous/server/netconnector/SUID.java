package uulm.teamname.marvelous.server.netconnector;

import java.util.Objects;

/**
 * Identifies a user by name and device, so a user that connects again is known as the same one.
 */
public class SUID {
    private final String name;
    private final String deviceID;

    public SUID(String name, String deviceID) {
        this.name = name;
        this.deviceID = deviceID;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SUID suid = (SUID) o;
        return Objects.equals(name, suid.name) && Objects.equals(deviceID, suid.deviceID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, deviceID);
    }

    @Override
    public String toString() {
        return "SUID{" + "name='" + name + '\'' + ", deviceID='" + deviceID + '\'' + '}';
    }
}
