// Stand-in for NeoForge's net.neoforged.neoforge.network.connection.ConnectionType
package net.neoforged.neoforge.network.connection;

/** Whether the other side runs NeoForge. */
public enum ConnectionType {
    NEOFORGE,
    OTHER
}
