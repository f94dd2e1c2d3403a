// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);
}
