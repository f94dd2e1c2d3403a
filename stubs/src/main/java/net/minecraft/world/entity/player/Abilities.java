// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities
package net.minecraft.world.entity.player;

/** What a player's game mode lets them do: fly, build, take no damage. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        this.flyingSpeed = speed;
    }
}
