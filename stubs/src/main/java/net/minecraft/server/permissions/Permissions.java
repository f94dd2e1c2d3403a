// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);
    public static final Permission COMMANDS_ADMIN = new Permission(3);

    private Permissions() {
    }
}
