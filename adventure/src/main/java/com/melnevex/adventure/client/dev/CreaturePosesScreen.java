/*
 * Builds an ordered list of labelled poses in the constructor from what the probe mob supports:
 * tameness, age, kind, movement and actions. Each frame, the screen lays these out as a
 * five-column grid. For every tile it asks the mob's renderer for a fresh render state, resets the
 * fields that vary, applies that pose's setup, fixes the facing and draws the model. One more
 * tile, or the last pose tile, holds the spawn egg.
 */
package com.melnevex.adventure.client.dev;

import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.Acting;
import com.melnevex.adventure.creature.Collared;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.CreatureAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A review board for one creature: one directly-drawn
 * {@link GuiGraphicsExtractor#entity} tile per pose, plus the spawn egg drawn
 * as an item. The probe mob is created in the client level but never added to it.
 */
final class CreaturePosesScreen extends Screen {

    /**
     * Holds the tile label, the body yaw in degrees (copied into bodyRot) and a setup that edits
     * the freshly created render state for that tile.
     */
    private record Pose(String label, float yaw, Consumer<CreatureRenderState> setup) {}

    private static final Identifier SLOT =
            Identifier.withDefaultNamespace("container/slot");
    /**
     * A no-op setup for tiles that show the default state, changing only the yaw.
     */
    private static final Consumer<CreatureRenderState> AS_IS = s -> {};

    private final Creature<?> creature;
    private final Mob mob;
    private final List<Pose> poses = new ArrayList<>();

    CreaturePosesScreen(final Creature<?> creature) {
        super(Component.translatable(creature.type().getDescriptionId()));
        this.creature = creature;
        this.mob = (Mob) creature.type().create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
        this.mob.setId(-4040);

        // These flags are read once, here, and decide which tiles exist and what the shared setups
        // do.
        final boolean tame = this.mob instanceof TamableAnimal;
        final boolean baby = this.mob instanceof AgeableMob;
        final boolean collared = this.mob instanceof Collared;

        // setups compose: baby_.andThen(sit) layers the sitting state on the baby state
        final Consumer<CreatureRenderState> sit = s -> {
            // The collar is recoloured only for Collared mobs, so the sitting tiles differ from
            // the Front tile's light-blue collar.
            s.isSitting = true;
            if (collared) s.collarColor = DyeColor.RED;
        };
        // Halving ageScale halves every positional offset that the models multiply by it.
        final Consumer<CreatureRenderState> baby_ = s -> {
            s.isBaby = true;
            s.ageScale = 0.5F;
        };

        // A yaw of 215 gives a three-quarter view. Side uses 270, Front 180 and Back 35.
        this.poses.add(new Pose("Standing", 215.0F, AS_IS));
        this.poses.add(new Pose("Walking", 215.0F, s -> {
            s.walkAnimationPos = 1.2F; // mid-stride
            s.walkAnimationSpeed = 0.9F;
        }));
        if (tame) this.poses.add(new Pose("Sitting, tame", 215.0F, sit));
        // Every kind except PASSIVE gets an attack tile, drawn at attackTime 0.5.
        if (this.creature.kind() != Creature.Kind.PASSIVE) this.poses.add(new Pose("Attacking", 215.0F, s -> {
            s.isAggressive = true;
            s.attackTime = 0.5F; // mid-swing
        }));
        // movement-specific poses
        final Creature.Movement move = this.creature.movement();
        // Only WALK movers get stalking and leaping tiles. Leaping just sets airborne, which is
        // the flag a model such as the gazelle checks for its leap pose.
        if (move == Creature.Movement.WALK) {
            this.poses.add(new Pose("Stalking", 215.0F, s -> s.isCrouching = true));
            this.poses.add(new Pose("Leaping", 215.0F, s -> s.airborne = true));
        }
        if (move == Creature.Movement.FLY) this.poses.add(new Pose("Flying", 215.0F, s -> {
            s.airborne = true;
            s.walkAnimationSpeed = 0.5F;
        }));
        // SWIM and DIVE share one swimming tile.
        if (move == Creature.Movement.SWIM || move == Creature.Movement.DIVE) {
            this.poses.add(new Pose("Swimming", 215.0F, s -> {
                s.swimming = true;
                s.swimPitch = -15.0F;
                s.walkAnimationSpeed = 0.6F;
                s.walkAnimationPos = 1.2F;
            }));
        }
        // one tile per action the creature supports, labelled with the capitalized action name
        if (this.mob instanceof Acting acting) {
            // Walking values() rather than the creature's set keeps the tiles in enum declaration
            // order.
            for (final CreatureAction action : CreatureAction.values()) {
                if (!acting.actions().contains(action)) continue;
                // For example, UPRIGHT becomes "Upright".
                final String name = action.name().charAt(0)
                        + action.name().substring(1).toLowerCase(Locale.ROOT);
                this.poses.add(new Pose(name, 215.0F, s -> s.action = action));
            }
        }
        if (baby) this.poses.add(new Pose("Baby", 215.0F, baby_));
        this.poses.add(new Pose("Side", 270.0F, AS_IS));
        this.poses.add(new Pose("Front", 180.0F, s -> {
            if (collared) s.collarColor = DyeColor.LIGHT_BLUE;
        }));
        if (tame) this.poses.add(new Pose("Sitting, side", 270.0F, sit));
        // Exactly one closing tile is added: "Baby, sitting" when the mob is both tame and
        // ageable, otherwise "Back".
        if (tame && baby) this.poses.add(new Pose("Baby, sitting", 215.0F, baby_.andThen(sit)));
        else this.poses.add(new Pose("Back", 35.0F, AS_IS));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float pt) {
        g.fill(0, 0, this.width, this.height, 0xFF6F8A5A);
        final int cols = 5;
        // This is ceiling division: 12 poses give (12 + 4) / 5 = 3 rows.
        final int rows = (this.poses.size() + cols - 1) / cols;
        final int cw = this.width / cols;
        // Dividing by at least 2 keeps a second row available, so a single row of poses still
        // leaves room for the egg tile.
        final int ch = this.height / Math.max(2, rows);
        final EntityRenderer<? super Mob, ?> renderer =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(this.mob);

        for (int i = 0; i < this.poses.size(); i++) {
            final Pose pose = this.poses.get(i);
            final int x0 = (i % cols) * cw;
            final int y0 = (i / cols) * ch;
            g.fill(x0 + 2, y0 + 2, x0 + cw - 2, y0 + ch - 2, 0xFF86A070);
            g.centeredText(this.font, pose.label(), x0 + cw / 2, y0 + 5, 0xFFFFFFFF);

            // A new state is built for each tile so no setup leaks into the next. When the
            // renderer's state is not a CreatureRenderState, the tile keeps its background and
            // label but shows no model.
            if (!(renderer.createRenderState(this.mob, 1.0F) instanceof CreatureRenderState state)) {
                continue;
            }
            state.shadowPieces.clear();
            state.airborne = false; // reset so no live state leaks into a tile
            state.ageInTicks = 20.0F; // fixed phase so tiles are comparable
            state.walkAnimationPos = 0.0F;
            state.walkAnimationSpeed = 0.0F;
            // The setup runs after the resets so it can override them, but before the facing
            // fields, so no setup can change the tile's orientation.
            pose.setup.accept(state);
            state.bodyRot = pose.yaw;
            state.yRot = 0.0F;
            state.xRot = 0.0F;

            // The model is tilted down by π/15 (12°) and flipped π about Z.
            final Quaternionf isoPitch = new Quaternionf().rotateX(-(float) Math.PI / 15.0F);
            final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).mul(isoPitch);
            // The larger hitbox dimension is clamped to at least 0.5, which caps the scale at 76.
            // A 0.9-by-1.4 mob gets 38 / 1.4 ≈ 27.1.
            final float scale = 38.0F / Math.max(0.5F,
                    Math.max(this.creature.type().getWidth(), this.creature.type().getHeight()));
            // The pivot sits at half the box height. The draw area is inset 4 px, and 14 px at the
            // top to clear the label.
            g.entity(state, scale, new Vector3f(0.0F, state.boundingBoxHeight / 2.0F, 0.0F), rotation, isoPitch,
                    x0 + 4, y0 + 14, x0 + cw - 4, y0 + ch - 4);
        }

        // the egg button: in the free tile after the poses, or — when the last
        // row is full — pinned into the last tile
        final int free = this.poses.size();
        final int ex;
        final int ey;
        // Five poses give rows = 1 and free = 5, so the egg takes column 0 of the second row. Ten
        // poses fill both rows, so the egg goes to the else branch.
        if (free < cols * rows || rows < 2) {
            final int x0 = (free % cols) * cw;
            final int y0 = (free / cols) * ch;
            g.fill(x0 + 2, y0 + 2, x0 + cw - 2, y0 + ch - 2, 0xFF86A070);
            g.centeredText(this.font, "Spawn egg", x0 + cw / 2, y0 + 5, 0xFFFFFFFF);
            // The egg is drawn at 2× scale, so the 18 px slot covers 36 px. Subtracting 18 centres
            // it in the tile.
            ex = x0 + cw / 2 - 18;
            ey = y0 + ch / 2 - 18;
        } else {
            // When every tile is full, the egg is pinned inside the last pose tile, near its
            // top-left corner, under the label.
            ex = (cols - 1) * cw + 6;
            ey = (rows - 1) * ch + 16;
        }
        g.pose().pushMatrix();
        g.pose().translate(ex, ey);
        g.pose().scale(2.0F, 2.0F);
        // These coordinates are in the scaled space. The item sits 1 px inside the slot frame.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT, 0, 0, 18, 18);
        g.item(new ItemStack(this.creature.egg()), 1, 1);
        g.pose().popMatrix();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the board is open.
        return false;
    }
}
