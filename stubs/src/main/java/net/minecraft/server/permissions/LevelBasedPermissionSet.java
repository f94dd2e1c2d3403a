// Stand-in for Minecraft's net.minecraft.server.permissions.LevelBasedPermissionSet
package net.minecraft.server.permissions;

/** The rights of an operator level: every permission at or below it. */
public record LevelBasedPermissionSet(int level) implements PermissionSet {
    public static final LevelBasedPermissionSet ALL = new LevelBasedPermissionSet(0);
    public static final LevelBasedPermissionSet GAMEMASTER = new LevelBasedPermissionSet(2);
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(4);

    @Override
    public boolean hasPermission(Permission permission) {
        return permission.level() <= level;
    }
}
