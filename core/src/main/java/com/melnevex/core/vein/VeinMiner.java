package com.melnevex.core.vein;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Vein miner: when a player breaks an eligible block, the rest of the planned vein is broken
 * over the following ticks. Per-player settings arrive from the client in one payload; a player
 * whose settings were never received has them off.
 */
@Mod("melnevex_core")
public final class VeinMiner {
    private static final String PAYLOADS = "1";

    private record Hit(BlockPos pos, Direction face) {}

    /** Per-tick limits on broken blocks, waves and break sounds; blocks and waves scale with the hand's pace. */
    static final int BLOCKS_PER_TICK = 8;
    static final int WAVES_PER_TICK = 3;
    static final int SOUNDS_PER_TICK = 10;

    private static final Map<UUID, VeinSettings> SETTINGS = new HashMap<>();
    private static final Map<UUID, Hit> LAST_HIT = new HashMap<>();
    private static final List<Job> JOBS = new ArrayList<>();

    /** The job whose block is being broken right now; drops during that break belong to it. */
    private static @Nullable Job breaking;

    /** Nesting depth of {@link #ignoring(Runnable)}; breaks inside it start no vein. */
    private static int ignoring;

    public VeinMiner(IEventBus bus) {
        bus.addListener(VeinMiner::registerPayloads);
        NeoForge.EVENT_BUS.addListener(VeinMiner::leftClick);
        // LOWEST so that every other listener has had its say on the break first.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, VeinMiner::onBreak);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, VeinMiner::onDrops);
        NeoForge.EVENT_BUS.addListener(VeinMiner::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> forget(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> reset());
        VeinMinerGameTests.install(bus);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar(PAYLOADS).playToServer(VeinPayloads.Settings.TYPE, VeinPayloads.Settings.STREAM_CODEC,
                VeinMiner::onSettings);
    }

    private static void onSettings(VeinPayloads.Settings payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> set(player, payload.settings()));
        }
    }

    public static VeinSettings settings(ServerPlayer player) {
        return SETTINGS.getOrDefault(player.getUUID(), VeinSettings.OFF);
    }

    public static void set(ServerPlayer player, VeinSettings settings) {
        SETTINGS.put(player.getUUID(), settings);
    }

    private static void forget(UUID player) {
        SETTINGS.remove(player);
        LAST_HIT.remove(player);
        JOBS.removeIf(job -> job.player.getUUID().equals(player));
    }

    private static void reset() {
        SETTINGS.clear();
        LAST_HIT.clear();
        JOBS.clear();
        breaking = null;
    }

    private static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getFace() != null) {
            LAST_HIT.put(player.getUUID(), new Hit(event.getPos(), event.getFace()));
        }
    }

    /** The face the player last clicked on this block, or else the face toward the player's view. */
    private static Direction face(ServerPlayer player, BlockPos pos) {
        Hit hit = LAST_HIT.get(player.getUUID());
        if (hit != null && hit.pos().equals(pos)) return hit.face();
        return Direction.orderedByNearest(player)[0].getOpposite();
    }

    /** Runs the given breaks without letting them start a vein. */
    public static void ignoring(Runnable breaks) {
        ignoring++;
        try {
            breaks.run();
        } finally {
            ignoring--;
        }
    }

    /** Queues a vein job when a player breaks an eligible block outside any running vein break. */
    private static void onBreak(BreakBlockEvent event) {
        if (breaking != null || ignoring > 0) return;
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) return;
        VeinSettings settings = settings(player);
        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        if (!VeinRules.canStart(player, level, pos, state, settings)) return;
        VeinPlan plan = VeinRules.plan(player, level, pos, state, face(player, pos), settings, true);
        if (plan.count() == 0) return;
        JOBS.add(new Job(player, level, plan, state, player.getMainHandItem().getItem()));
    }

    /** Moves a job's drops to the player's feet and collects their experience into the job. */
    private static void onDrops(BlockDropsEvent event) {
        Job job = breaking != null ? breaking : firstBlockOf(event);
        if (job == null || event.getBreaker() != job.player) return;
        Vec3 feet = job.player.position();
        for (ItemEntity item : event.getDrops()) {
            item.setPos(feet.x, feet.y + 0.1, feet.z);
            item.setDeltaMovement(Vec3.ZERO);
            item.setNoPickUpDelay();
        }
        job.xp += event.getDroppedExperience();
        event.setDroppedExperience(0);
    }

    /** The not yet begun job whose origin block these drops come from, or `null`. */
    private static @Nullable Job firstBlockOf(BlockDropsEvent event) {
        for (Job job : JOBS) {
            if (!job.begun
                    && job.level == event.getLevel()
                    && job.plan.origin().equals(event.getPos())) return job;
        }
        return null;
    }

    private static void tick(ServerTickEvent.Post event) {
        Iterator<Job> jobs = JOBS.iterator();
        while (jobs.hasNext()) {
            if (jobs.next().run()) jobs.remove();
        }
    }

    /** One vein being broken wave by wave, each block through the player's own break path. */
    static final class Job {
        final ServerPlayer player;
        final ServerLevel level;
        final VeinPlan plan;
        final BlockState originState;
        final Item tool;
        final VeinPlanner.Site site;
        final int waves;
        final int pace;
        final boolean sealing;
        final int[] cursor;
        final boolean[] closed;
        int wave;
        int xp;
        int broken;
        boolean begun;

        Job(ServerPlayer player, ServerLevel level, VeinPlan plan, BlockState originState, Item tool) {
            this.player = player;
            this.level = level;
            this.plan = plan;
            this.originState = originState;
            this.tool = tool;
            site = VeinRules.site(player, level, originState);
            waves = plan.waves();
            pace = VeinHands.pace(player);
            sealing = VeinRules.sealing(player) && VeinMiner.settings(player).shape() != VeinShape.SHAPELESS;
            cursor = new int[plan.rays().size()];
            closed = new boolean[plan.rays().size()];
        }

        /** Breaks this tick's share of the vein; true once the job is finished or abandoned. */
        boolean run() {
            // A player who left, died or changed level ends the job; nothing more is broken and
            // pending experience is dropped.
            if (player.isRemoved() || !player.isAlive() || player.level() != level) return true;
            if (!begun) {
                begun = true;
                // The origin should be gone by now; if it is still there, its break was canceled.
                if (level.getBlockState(plan.origin()) == originState) return true;
                if (sealing) VeinRules.seal(level, plan.origin(), originState);
            }
            int thisTick = 0;
            int sounds = 0;
            boolean over = false;
            // At least one wave per tick; further waves only while within the per-tick limits.
            for (int wavesRun = 0; !over && wave < waves; wavesRun++) {
                if (wavesRun > 0 && (thisTick >= BLOCKS_PER_TICK * pace || wavesRun >= WAVES_PER_TICK * pace)) break;
                for (int r = 0; r < cursor.length; r++) {
                    if (over) break;
                    VeinPlan.Ray ray = plan.rays().get(r);
                    List<VeinPlan.Step> steps = ray.steps();
                    // Steps of a ray are taken in wave order; the cursor only advances while the
                    // next step belongs to the current wave, leaving later steps for later waves.
                    while (!over && !closed[r] && cursor[r] < steps.size() && steps.get(cursor[r]).wave() == wave) {
                        boolean blocked = false;
                        for (BlockPos pos : steps.get(cursor[r]++).blocks()) {
                            // Checked before every block so a tool swap mid-wave ends the job at
                            // once rather than at the next wave.
                            if (player.getMainHandItem().getItem() != tool) {
                                over = true; // the tool left the hand
                                break;
                            }
                            VeinPlanner.Cell cell = VeinPlanner.now(site, pos, ray.endsAtBlock());
                            // PASS cells are skipped without closing the ray; STOP cells,
                            // protected positions and refused breaks mark the step as blocked
                            // instead.
                            if (cell == VeinPlanner.Cell.PASS) continue;
                            if (cell == VeinPlanner.Cell.STOP
                                    || !level.mayInteract(player, pos)) {
                                blocked = true;
                                continue;
                            }
                            // Wear is tested before the break so the message reports the count
                            // broken so far and the job stops rather than skipping the block.
                            if (VeinRules.worn(player, level.getBlockState(pos))) {
                                player.sendOverlayMessage(Component.translatable(
                                        "melnevex_core.vein.worn", broken));
                                over = true;
                                break;
                            }
                            BlockState state = level.getBlockState(pos);
                            // Set only around destroyBlock so drops of this break, and no other,
                            // are routed to this job; finally clears it even when the break
                            // throws.
                            breaking = this;
                            boolean ok;
                            try {
                                ok = player.gameMode.destroyBlock(pos);
                            } finally {
                                breaking = null;
                            }
                            if (ok) {
                                broken++;
                                thisTick++;
                                if (sealing) VeinRules.seal(level, pos, state);
                                // Break particles past the per-tick limit are dropped, but the
                                // blocks are still broken and counted.
                                if (sounds++ < SOUNDS_PER_TICK) {
                                    player.connection.send(new ClientboundLevelEventPacket(
                                            LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state), false));
                                }
                            } else {
                                blocked = true; // the break was refused
                            }
                        }
                        // Only rays ending at a block close on a blocked step; other rays keep
                        // going past it in later waves.
                        if (blocked && ray.endsAtBlock()) closed[r] = true;
                    }
                }
                // Advanced even when every ray was closed or had no step in this wave, so the job
                // always ends after waves passes.
                wave++;
            }
            if (xp > 0) {
                ExperienceOrb.award(level, player.position(), xp);
                xp = 0;
            }
            return over || wave >= waves;
        }
    }
}
