// Stand-in for Minecraft's net.minecraft.world.level.GameType
package net.minecraft.world.level;

/** How a player plays: survival, creative, adventure or spectator. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }

    /** Sets the abilities this game mode grants. */
    public void updatePlayerAbilities(net.minecraft.world.entity.player.Abilities abilities) {
        if (this == CREATIVE) {
            abilities.mayfly = true;
            abilities.instabuild = true;
            abilities.invulnerable = true;
        } else if (this == SPECTATOR) {
            abilities.mayfly = true;
            abilities.instabuild = false;
            abilities.invulnerable = true;
            abilities.flying = true;
        } else {
            abilities.mayfly = false;
            abilities.instabuild = false;
            abilities.invulnerable = false;
            abilities.flying = false;
        }
        abilities.mayBuild = this != ADVENTURE && this != SPECTATOR;
    }
}
