// Stand-in for Minecraft's net.minecraft.server.packs.PackType
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    /**
     * The directory name is dropped here, unlike Minecraft's PackType, which keeps it and returns
     * it from getDirectory.
     */
    PackType(String directory) {
    }

}
