// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation
package net.minecraft.server.level;

/** The settings a client reports on joining. */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 8);
    }
}
