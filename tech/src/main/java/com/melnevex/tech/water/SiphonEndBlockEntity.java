package com.melnevex.tech.water;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One end of a siphon. Two ends are linked by {@link SiphonLinks}; the first end of a pair runs the
 * flow, moving water between the two mouths as {@link SiphonRules} plans it once the hose is primed.
 *
 * <p>Each end keeps {@link #held} millibuckets in the hose. Water is never created: what is moved
 * leaves one mouth before it reaches the other, and what the world cannot take is kept in the hose.
 */
public final class SiphonEndBlockEntity extends BlockEntity {

    public enum State {
        UNLINKED, EMPTY, DRAINING, RUNNING, LEVEL, DRY, TOO_HIGH
    }

    /** The partner's offset from this end, null while unlinked; mirrored on both ends of a link. */
    private @Nullable BlockPos partner;

    /** The end that runs the flow logic; one end of every link. */
    private boolean first;

    /** Whether the hose is primed: set by priming, cleared when the siphon runs dry or loses its draw. */
    private boolean primed;

    /** Hoses in this link, kept on the first end (persisted). */
    private int hoses;

    /** Millibuckets held in the hose (persisted). */
    private int held;

    /** The hose length between the ends (persisted). */
    private double metres;

    /** Fractional mb of flow credit earned but not yet poured, so sub-quantum rates stay exact. */
    private double credit;

    /** The current flow in mb/s, for display. */
    private int flow;

    private State state = State.UNLINKED;

    /** Total millibuckets ever carried. */
    private long moved;

    public SiphonEndBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterControlContent.SIPHON_END_ENTITY.get(), pos, blockState);
    }

    // ---- read-only views for the renderer and tooltips ----

    public boolean linked() {
        return partner != null;
    }

    /** Partner offset relative to this end, null while unlinked. */
    public @Nullable BlockPos partnerOffset() {
        return partner;
    }

    public @Nullable BlockPos partnerPos() {
        return partner == null ? null : worldPosition.offset(partner);
    }

    public boolean first() {
        return first;
    }

    public boolean primed() {
        return primed;
    }

    public int held() {
        return held;
    }

    public double metres() {
        return metres;
    }

    public int hoses() {
        return hoses;
    }

    public int flow() {
        return flow;
    }

    public State state() {
        return state;
    }

    public long moved() {
        return moved;
    }

    /** The direction this end's mouth faces from the block. */
    public Direction mouthFacing() {
        return getBlockState().getValue(SiphonEndBlock.FACING);
    }

    public BlockPos mouth() {
        return worldPosition.relative(mouthFacing());
    }

    /** Where this end's anchor sits, in world space: the centre of the block. */
    public static Vec3 tie(BlockPos pos) {
        return Vec3.atCenterOf(pos);
    }

    // ---- linking (called by SiphonEndBlock / SiphonLinks) ----

    void link(BlockPos offset, boolean first, double metres, int hoses) {
        this.partner = offset.immutable();
        this.first = first;
        this.metres = metres;
        // Only the first end holds the hose count, so the count lives on one end of a pair.
        this.hoses = first ? hoses : 0;
        this.primed = false;
        //A new link starts unprimed with an empty hose.
        this.held = 0;
        this.credit = 0;
        this.flow = 0;
        // Only the first end carries a flow state; the other end reports UNLINKED while it is
        // linked.
        this.state = first ? State.EMPTY : State.UNLINKED;
        changed();
    }

    void unlink() {
        this.partner = null;
        this.primed = false;
        this.first = false;
        this.flow = 0;
        this.held = 0;
        this.hoses = 0;
        this.credit = 0;
        this.metres = 0;
        this.state = State.UNLINKED;
        changed();
    }

    boolean holds(BlockPos offset) {
        return partner != null && partner.equals(offset);
    }

    @Nullable SiphonEndBlockEntity other(ServerLevel level) {
        BlockPos at = partnerPos();
        // Unloaded partners are treated as absent rather than being loaded.
        if (at == null || !level.isLoaded(at)) return null;
        // The partner must point back at this end; an end linked elsewhere does not count.
        return level.getBlockEntity(at) instanceof SiphonEndBlockEntity o && o.holds(worldPosition.subtract(at)) ? o : null;
    }

    // ---- release ----

    /** Takes the whole hose content for the caller to pour out; marks the block dirty. */
    int takeHeld() {
        int n = held;
        held = 0;
        // Marks the entity dirty without a block update, so clients are not told right away.
        setChanged();
        return n;
    }

    /** Adds millibuckets to the hose; negative amounts are ignored. */
    void addHeld(int mb) {
        held += Math.max(0, mb);
        setChanged();
    }

    /** Takes the hose count, clearing it. */
    int takeHoses() {
        int n = hoses;
        hoses = 0;
        setChanged();
        return n;
    }

    // ---- priming ----

    /** Adds {@code water} to the hose and arms the siphon. */
    void prime(int water) {
        // Priming adds to whatever the hose already holds and clears any banked credit.
        held += water;
        primed = true;
        credit = 0;
        changed();
    }

    // ---- flow (run by the first end) ----

    void serverTick(ServerLevel level) {
        // Only the first end of a linked pair runs the flow, so a pair is never stepped twice.
        if (!first || partner == null) return;
        //Stagger first ends across ticks by position.
        if (level.getGameTime() % 10 != Math.floorMod(worldPosition.asLong(), 10)) return;
        SiphonEndBlockEntity other = other(level);
        if (other == null) {
            // No linked partner answered.
            BlockPos at = partnerPos();
            //Only the KNOWN-gone case acts: a chunk still loading yields "other == null" too, and a
            //tick must never un-tie a perfectly live pair over missing chunk data.
            if (at != null && level.isLoaded(at)
                    && !(level.getBlockEntity(at) instanceof SiphonEndBlockEntity)) {
                SiphonLinks.dropAndForget(level, this);
            }
            return;
        }
        step(level, WaterWorld.of(level), other);
    }

    /**
     * One siphon step. Unprimed, the hose drains at the lower mouth; primed, the pair is planned by
     * {@link SiphonRules} and water is moved between the mouths via {@link WaterMoves}, with
     * {@code credit} carrying fractional flow from step to step.
     */
    public void step(ServerLevel level, WaterWorld water, SiphonEndBlockEntity other) {
        BlockPos mouthA = mouth();
        BlockPos mouthB = other.mouth();
        var before = state;
        int flowBefore = flow;
        //Unprimed: pour what the hose holds at the lower mouth, keeping what does not fit, and wait
        //for the player to prime.
        if (!primed) {
            flow = 0;
            if (held > 0) {
                // Ties go to this end's mouth.
                BlockPos low = mouthA.getY() <= mouthB.getY() ? mouthA : mouthB;
                // Whatever the deposit refuses stays in the hose for the next step.
                held -= water.deposit(low, held);
                state = State.DRAINING;
            } else {
                state = State.EMPTY;
            }
            if (state != before || flow != flowBefore) changed(); else setChanged();
            return;
        }
        SiphonRules.Plan plan = plan(water, other);
        switch (plan.verdict()) {
            case DRY, TOO_HIGH -> {
                //An end lost its draw: disarm, the next prime is the player's call.
                primed = false;
                flow = 0;
                state = plan.verdict() == SiphonRules.Verdict.DRY ? State.DRY : State.TOO_HIGH;
            }
            case LEVEL -> {
                flow = 0;
                // Credit is dropped at level, so no banked flow pours when the heads change.
                credit = 0;
                state = State.LEVEL;
            }
            case FLOWS -> {
                BlockPos from = plan.intake() == 0 ? mouthA : mouthB;
                BlockPos to = plan.intake() == 0 ? mouthB : mouthA;
                //Credit accrues per step (ten ticks) and is capped at two steps' worth plus 125 mb,
                //so a long pause cannot bank a flood; a step never asks for more than maxStep allows.
                double perStep = plan.rate() * 10.0 / 20.0;
                // At 150 per step the cap is 150*2+125 = 425 mb.
                credit = Math.min(credit + perStep, perStep * 2 + 125.0);
                int want = Math.min((int) credit, SiphonRules.maxStep(plan.head()));
                var m = WaterMoves.transfer(water, from, to, want);
                int moved = m.moved();
                // Stranded water counts as spent credit because it left the intake and is kept in
                // the hose.
                credit -= moved + m.stranded();
                //Water that could not be placed is kept in the hose rather than lost.
                held += m.stranded();
                this.moved += moved;
                int volume = SiphonRules.volume(metres);
                // The hose holds at most its volume; any surplus is pushed out at the outlet, and
                // what that refuses stays.
                if (held > volume) held -= water.deposit(to, held - volume);
                // mb per 10 ticks times 20/10 gives mb per second, e.g. 75 moved shows 150.
                flow = moved * 20 / 10;
                state = State.RUNNING;
                //The intake ran dry: disarm, so re-priming is the player's call.
                if (moved == 0 && m.stranded() == 0 && want >= 125
                        && water.stored(from) <= 0) {
                    primed = false;
                    state = State.DRY;
                }
            }
        }
        // A block update goes out only when the displayed state or flow changed; otherwise the
        // entity is just marked dirty.
        if (state != before || flow != flowBefore) changed(); else setChanged();
    }

    /**
     * Plans the pair from the water columns standing on both mouths, the crest between the two ties
     * and the hose length.
     */
    SiphonRules.Plan plan(WaterWorld water, SiphonEndBlockEntity other) {
        BlockPos mouthA = mouth();
        BlockPos mouthB = other.mouth();
        // Each end is read from the column standing on its mouth, offsets counted upward from the
        // mouth cell.
        var a = SiphonRules.end(mouthA.getY(), k -> water.stored(mouthA.above(k)));
        var b = SiphonRules.end(mouthB.getY(), k -> water.stored(mouthB.above(k)));
        double crest = SiphonRules.crest(tie(worldPosition).y, tie(other.worldPosition).y);
        return SiphonRules.plan(a, b, crest, metres);
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 3 sends the update to clients so the renderer and tooltips see the new state.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /** Breaking a linked end tells {@link SiphonLinks} the pair is broken. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only a linked end on the server reports the break.
        if (level instanceof ServerLevel server && partner != null) SiphonLinks.broken(server, this);
        super.preRemoveSideEffects(pos, state);
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("partner", BlockPos.CODEC, partner);
        out.putBoolean("first", first);
        out.putBoolean("primed", primed);
        out.putInt("hoses", hoses);
        out.putInt("held", held);
        out.putDouble("metres", metres);
        out.putDouble("credit", credit);
        out.putInt("flow", flow);
        // State is stored by ordinal, so reordering the enum changes what saved data loads as.
        out.putInt("state", state.ordinal());
        out.putLong("moved", moved);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        partner = in.read("partner", BlockPos.CODEC).orElse(null);
        first = in.getBooleanOr("first", false);
        primed = in.getBooleanOr("primed", false);
        //Corrupt data must not leave negative hose or water counts.
        hoses = Math.max(0, in.getIntOr("hoses", 0));
        held = Math.max(0, in.getIntOr("held", 0));
        metres = in.getDoubleOr("metres", 0);
        credit = in.getDoubleOr("credit", 0);
        flow = in.getIntOr("flow", 0);
        // An out-of-range ordinal is clamped to a valid state instead of throwing.
        state = State.values()[Math.clamp(in.getIntOr("state", 0), 0, State.values().length - 1)];
        moved = in.getLongOr("moved", 0);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved data, so the renderer sees partner, hose and flow.
        return saveWithoutMetadata(registries);
    }
}
