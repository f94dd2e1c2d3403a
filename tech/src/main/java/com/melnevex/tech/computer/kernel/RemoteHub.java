package com.melnevex.tech.computer.kernel;

import java.util.Map;
import java.util.UUID;

/**
 * The server-wide remote access hub, held in {@link Remote}; {@link #NONE} stands in until a server installs one.
 */
public interface RemoteHub {

    /**
     * Where to connect and which fingerprint to trust; enabled is false when no remote access is offered.
     */
    record Where(boolean enabled, String host, int port, String fingerprint) {
    }

    /** The do-nothing hub for a world that has no remote access. */
    RemoteHub NONE = new RemoteHub() {
        // Returns null for every machine, the same answer as a machine with no remote id.
        public String ida(String machineKey) { return null; }
        // Empty host and fingerprint with port 0; callers should check enabled before using the
        // rest.
        public Where where() { return new Where(false, "", 0, ""); }
        public int pair(String machineKey, String computer, UUID player, String name) {
            throw new IllegalStateException("remote access is not available here");
        }
        public String askCompany(String machineKey, String computer, UUID player,
                String name, String company) {
            throw new IllegalStateException("this computer cannot name companies");
        }
        // Remembering and sending are silent no-ops here, unlike pairing and naming, which throw.
        public void remember(String machineKey, UUID player) { }
        public void send(String machineKey, int channel, Map<String, Object> message) { }
    };

    /** The remote id of a machine, or null when there is none. */
    String ida(String machineKey);

    /** Where to connect and what to trust. */
    Where where();

    /**
     * Pairs a player's device with one computer of a machine.
     *
     * @throws IllegalStateException when remote access is not available
     */
    int pair(String machineKey, String computer, UUID player, String name);

    /**
     * Asks {@code player} to name a company for this computer.
     *
     * @throws IllegalStateException when this computer cannot name companies
     */
    String askCompany(String machineKey, String computer, UUID player, String name,
           String company);

    /**
     * Remembers that {@code player} may use this machine.
     */
    void remember(String machineKey, UUID player);

    /**
     * Sends one message to a machine on the given channel.
     */
    void send(String machineKey, int channel, Map<String, Object> message);

    /**
     * Installs the live hub; null installs {@link #NONE}.
     */
    static void install(RemoteHub hub) {
        // Null maps to NONE so current() never returns null to its callers.
        Remote.hub = hub == null ? NONE : hub;
    }

    /**
     * The installed hub, or {@link #NONE}.
     */
    static RemoteHub current() {
        return Remote.hub;
    }
}
