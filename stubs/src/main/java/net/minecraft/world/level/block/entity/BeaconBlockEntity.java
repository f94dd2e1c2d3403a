// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A beacon: it lights when it sees the sky over a pyramid. */
public class BeaconBlockEntity extends BlockEntity implements BeaconBeamOwner {
    public static final BlockEntityType<BeaconBlockEntity> TYPE = new BlockEntityType<>(BeaconBlockEntity::new, Blocks.BEACON);

    /** The powers a beacon gives, by pyramid level. */
    public static final List<List<Holder<MobEffect>>> BEACON_EFFECTS = List.of(
            List.of(MobEffects.SPEED, MobEffects.HASTE),
            List.of(MobEffects.RESISTANCE, MobEffects.JUMP_BOOST),
            List.of(MobEffects.STRENGTH),
            List.of(MobEffects.REGENERATION));

    private final List<Section> beamSections = new ArrayList<>();

    public BeaconBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public List<Section> getBeamSections() {
        // The list is always empty because nothing fills it, where Minecraft's beacon fills it as
        // it ticks.
        return beamSections;
    }
}
