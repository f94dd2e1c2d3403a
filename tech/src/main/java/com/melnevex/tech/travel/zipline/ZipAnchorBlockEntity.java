package com.melnevex.tech.travel.zipline;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.rope.RopeContent;
import com.melnevex.tech.travel.rope.RopeRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One end of a zipline. The partner is kept as an offset from this block; the
 * rope length is held by the upper end and dropped as items when the link
 * breaks.
 */
public final class ZipAnchorBlockEntity extends BlockEntity {

    /** Relative to this block — never an absolute position. */
    private @Nullable BlockPos partner;
    private boolean upper;
    /** Rope hanging from this side; only the upper end holds a non-zero load. */
    private int rope;

    public ZipAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(ZipContent.ANCHOR_ENTITY.get(), pos, state);
    }

    public boolean linked() {
        return partner != null;
    }

    /** Where the partner sits, relative to this anchor. */
    public @Nullable BlockPos partnerOffset() {
        return partner;
    }

    /** The partner's absolute position, or {@code null} while unlinked. */
    public @Nullable BlockPos partnerPos() {
        return partner == null ? null : worldPosition.offset(partner);
    }

    public boolean upper() {
        return upper;
    }

    public int rope() {
        return rope;
    }

    /** The tier this anchor was built as; T1 if the block is not an anchor. */
    public ZipTier tier() {
        return getBlockState().getBlock() instanceof ZipAnchorBlock b
                ? ZipTier.of(b.tier()) : ZipTier.of(Tier.T1);
    }

    /** Where rope and trolley attach for an anchor at {@code pos}: just under the top. */
    public static Vec3 tie(BlockPos pos) {
        // Half a block above the centre, so 0.25 under the block's top face.
        return Vec3.atCenterOf(pos).add(0, 0.25, 0);
    }

    public Vec3 tie() {
        return tie(worldPosition);
    }

    /**
     * The forces along the line from {@code from} in direction {@code dir}.
     * {@code null} when the level has no body surface and there is no planet
     * state 1.5 blocks along the line.
     */
    public static ZipPhysics.@Nullable Field field(Level level, Vec3 from, Vec3 dir) {
        BodySurface surface = PlanetFacts.surfaceOf(level);
        Vec3 ceiling = from.add(dir.scale(1.5));
        // Both checks must fail for null: a body surface alone, or air found 1.5 blocks along dir,
        // is enough.
        if (surface == null && PlanetState.of(level, ceiling.x, ceiling.y, ceiling.z) == null) {
            return null;
        }
        return new ZipPhysics.Field() {
            @Override
            public double verticalForcePerKg(double at) {
                // Only the vertical part of the line matters here; at is a distance along dir from
                // from.
                return PlanetFacts.verticalForcePerKg(level, from.y + dir.y * at);
            }

            @Override
            public double potentialDifference(double a, double b) {
                return PlanetFacts.potentialDifference(
                        level, from.y + dir.y * a, from.y + dir.y * b);
            }

            @Override
            public double densityKgM3(double at) {
                Vec3 p = from.add(dir.scale(at));
                PlanetState.Air air = PlanetState.of(level, p.x, p.y, p.z);
                // Where no planet state exists at that point the density falls back to 1.2 kg/m³.
                return air == null ? 1.2 : air.densityKgM3();
            }
        };
    }

    /**
     * Only the upper end keeps the rope length; the lower end is stored with zero so rope is never
     * counted twice.
     */
    void link(BlockPos offset, boolean upper, int rope) {
        this.partner = offset.immutable();
        this.upper = upper;
        this.rope = upper ? rope : 0;
        changed();
    }

    /**
     * Rope drops only on the server and only when asked; the link and load are cleared either way.
     */
    void unlink(boolean dropRope) {
        if (dropRope && rope > 0 && level != null && !level.isClientSide()) {
            dropRope(level, worldPosition, rope);
        }
        this.partner = null;
        this.upper = false;
        this.rope = 0;
        changed();
    }

    /** Does this anchor hold a link to the anchor at {@code offset}? */
    boolean holds(BlockPos offset) {
        // Offsets are compared by value, so the caller must pass the offset from this anchor's own
        // position.
        return partner != null && partner.equals(offset);
    }

    /** Drops {@code metres} of rope: a coil per 32 m, the rest as rope items in stacks of up to 64. */
    static void dropRope(Level level, BlockPos pos, int metres) {
        // 75 m gives 2 coils and 11 m left, handed to RopeRules.stacks with a limit of 64.
        int coils = metres / 32;
        int rest = metres % 32;
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        for (int i = 0; i < coils; i++) {
            Containers.dropItemStack(level, x, y, z, new ItemStack(RopeContent.ROPE_COIL.get()));
        }
        for (int n : RopeRules.stacks(rest, 64)) {
            Containers.dropItemStack(level, x, y, z, new ItemStack(RopeContent.ROPE_ITEM.get(), n));
        }
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // The block update pushes the new link to clients through getUpdateTag, which holds
            // the saved fields.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Runs only on the server and only while linked; the partner is reached through the stored
        // offset from pos.
        if (level != null && !level.isClientSide() && partner != null) {
            // A loaded partner that still links back lets go; any rope it
            // holds drops here.
            if (level.isLoaded(pos.offset(partner))
                    && level.getBlockEntity(pos.offset(partner)) instanceof ZipAnchorBlockEntity other
                    && other.holds(new BlockPos(-partner.getX(), -partner.getY(), -partner.getZ()))) {
                if (other.rope > 0) {
                    // The partner's rope drops here at the removed block, then its load is cleared
                    // before unlink so it is not dropped twice.
                    dropRope(level, pos, other.rope);
                    other.rope = 0;
                }
                other.unlink(false);
            }
            // This anchor's own rope drops too.
            if (rope > 0) {
                // Whether this end was upper or lower, any rope it holds drops at its position.
                dropRope(level, pos, rope);
            }
            rope = 0;
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("partner", BlockPos.CODEC, partner);
        out.putBoolean("upper", upper);
        out.putInt("rope", rope);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing partner tag reads back as unlinked; missing upper or rope read as false and 0.
        partner = in.read("partner", BlockPos.CODEC).orElse(null);
        upper = in.getBooleanOr("upper", false);
        rope = in.getIntOr("rope", 0);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}
