// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderArmEvent
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** Fired before a first-person arm is drawn; cancelling it hides the vanilla arm. */
public class RenderArmEvent extends Event implements ICancellableEvent {
    private final PoseStack poseStack;
    private final SubmitNodeCollector collector;
    private final int lightCoords;
    private final PlayerRenderState playerRenderState;
    private final HumanoidArm arm;

    public RenderArmEvent(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                          PlayerRenderState playerRenderState, HumanoidArm arm) {
        this.poseStack = poseStack;
        this.collector = collector;
        this.lightCoords = lightCoords;
        this.playerRenderState = playerRenderState;
        this.arm = arm;
    }

    public PoseStack getPoseStack() { return poseStack; }
    public SubmitNodeCollector getSubmitNodeCollector() { return collector; }
    public int getLightCoords() { return lightCoords; }
    public PlayerRenderState getPlayerRenderState() { return playerRenderState; }
    public HumanoidArm getArm() { return arm; }

    /** What is known of the player whose arm is drawn. */
    public static final class PlayerRenderState {
        public final @Nullable AvatarRenderState avatarRenderState;

        public PlayerRenderState(@Nullable AvatarRenderState avatarRenderState) {
            this.avatarRenderState = avatarRenderState;
        }
    }
}
