package com.melnevex.adventure.spec.kit;

import com.melnevex.adventure.rpg.PlacedOres;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.SpecKit;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.SpecTechniques;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Bonus;
import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.environment.BadAir;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.material.OreByproducts;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.core.vein.VeinMiner;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * {@link Specialization#DELVER}: the ore-centric kit.
 *
 * <p>A shift-press surveys the ore bodies around the player and shows them as motes,
 * nearest first ({@link SurveyOrder}). A passive air gauge reads the gas at the player's
 * eyes and flashes the {@code delver_air} effect while carbon monoxide, hydrogen sulfide
 * or carbon dioxide is above its threshold. A plain press primes the motherlode: the next
 * natural ore break inside the window also breaks the connected seam, doubles the
 * rich-seam share ({@code SpecMath#richSeams}) and pulls the seam's loot to the miner.
 */
public final class Delver implements SpecKit {

    public static final Delver KIT = new Delver();

    /** Survey effect name. */
    public static final String SURVEY_FX = "delver_survey";

    /** How long the survey motes stay, in ticks. */
    public static final int SURVEY_TICKS = 200;

    /** The most survey motes shown at once. */
    public static final int SURVEY_SHOW_MOST = 512;

    /** The most ore blocks the survey collects before it stops scanning. */
    static final int SURVEY_ORE_MOST = 8192;

    /** Cooldown after a survey, in seconds. */
    public static final int SURVEY_COOLDOWN = 60;

    /** How long a primed motherlode lasts, in seconds. */
    public static final int PRIMED_SECONDS = 30;

    /** The most seam blocks a motherlode breaks. */
    public static final int VEIN_MOST = 256;

    /** How far from the struck block a motherlode seam may reach. */
    public static final int VEIN_RADIUS = 16;

    /** Gauge thresholds. */
    public static final double GAUGE_CO_PPM = 10.0;

    public static final double GAUGE_H2S_PPM = 1.0;
    public static final double GAUGE_CO2_PCT = 1.0;

    /** Per-player fractional drop shares. */
    private static final class Shares {
        double extra;
        final Map<Item, Double> byproducts = new HashMap<>();

        /** The block whose break fired the motherlode: its drops get the doubled share. */
        @Nullable BlockPos doubled;

        /**
         * Natural ore blocks this player broke this tick, admitted in
         * {@link BreakBlockEvent} and consumed in {@link BlockDropsEvent}. Cleared each tick.
         */
        final LongOpenHashSet natural = new LongOpenHashSet();
    }

    private static final Map<UUID, Shares> SHARES = new HashMap<>();

    /** Game tick until which a player's next natural ore break fires the motherlode. */
    private static final Map<UUID, Long> PRIMED = new HashMap<>();

    /**
     * Tool damage to put back at the end of the tick. Stores the item too: swapping to a
     * different tool must not be "restored" over.
     */
    private record Restore(Item item, int damage) {}

    private static final Map<UUID, Restore> RESTORE = new HashMap<>();

    private static final Map<UUID, Boolean> GAUGE = new HashMap<>();

    /** The player whose seam is being broken right now, or null. */
    private static @Nullable ServerPlayer motherlode;

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Delver::onBreak);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, Delver::onDrops);
        NeoForge.EVENT_BUS.addListener(Delver::tick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            SHARES.clear();
            PRIMED.clear();
            RESTORE.clear();
            GAUGE.clear();
            motherlode = null;
        });
    }

    @Override
    public List<Bonus> bonuses(int tier) {
        return List.of(
                Bonus.add(() -> PlayerTraits.VEIN_REACH, 0.5),
                Bonus.add(() -> PlayerTraits.HEAT_TOLERANCE, 6.0),
                Bonus.add(() -> PlayerTraits.BAD_AIR_UPTAKE, -0.5),
                Bonus.add(() -> PlayerTraits.VEIN_SEALING, 1.0),
                Bonus.add(() -> PlayerTraits.SKY_HUNGER, -0.75));
    }

    @Override
    public void onForget(ServerPlayer player) {
        UUID id = player.getUUID();
        SHARES.remove(id);
        PRIMED.remove(id);
        RESTORE.remove(id);
        if (Boolean.TRUE.equals(GAUGE.remove(id))) {
            KitMessages.fx(player, AIR_FX, 0, List.of(0L, 0L, 0L));
        }
    }

    private static boolean delver(ServerPlayer player) {
        return SpeciesData.state(player).specOrNull() == Specialization.DELVER;
    }

    private static int tier(ServerPlayer player) {
        return Specialization.DELVER.tier(RpgData.rpg(player));
    }

    private static void onBreak(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)
                || !delver(player)) {
            return;
        }
        // Breaks made by a running motherlode are handled by bringOut itself.
        if (motherlode != null) {
            return;
        }
        BlockState state = event.getState();
        BlockPos pos = event.getPos();
        ItemStack tool = player.getMainHandItem();
        // Placed ore is excluded so a player cannot set ore down and mine it again for the bonus
        // share; only blocks missing from the chunk's placed-ore data count as natural.
        boolean ore = state.is(Tags.Blocks.ORES) && !placed(level, pos);
        // Admit our natural ore through the share gate at break time (see Shares#natural).
        if (ore) shares(player).natural.add(pos.asLong());
        // A primed motherlode fires on this natural ore break.
        Long primed = PRIMED.get(player.getUUID());
        // The window is inclusive: a break on the exact expiry tick still fires. A primed entry
        // that has expired is left in the map and is only replaced by the next press or removed
        // when the player is forgotten.
        if (ore && primed != null && primed >= level.getGameTime()) {
            PRIMED.remove(player.getUUID());
            // The whole motherlode costs the tool no durability.
            RESTORE.put(player.getUUID(), new Restore(tool.getItem(), tool.getDamageValue()));
            // This block's own drops take the doubled share.
            shares(player).doubled = pos.immutable();
            bringOut(level, player, pos, state);
            return;
        }
        // From tier 1, half of the pickaxe swings cost no durability.
        if (tier(player) >= 1
                && tool.is(ItemTags.PICKAXES)
                && tool.isDamageableItem()
                && player.getRandom().nextBoolean()) {
            // putIfAbsent keeps the earliest damage seen this tick, so several breaks in one tick
            // all roll back to the value before the first one.
            RESTORE.putIfAbsent(player.getUUID(), new Restore(tool.getItem(), tool.getDamageValue()));
        }
    }

    /**
     * Breaks the seam connected to {@code origin} one block at a time as the player,
     * keeping the tool's wear where it was.
     */
    private static void bringOut(ServerLevel level, ServerPlayer player, BlockPos origin, BlockState ore) {
        List<BlockPos> vein = seam(level, origin, ore, VEIN_RADIUS);
        Shares shares = shares(player);
        ItemStack tool = player.getMainHandItem();
        int wear = tool.getDamageValue();
        // Set before the loop so onBreak skips the seam's own breaks and onDrops treats every drop
        // in the seam as doubled and pulls it to the miner; the finally block clears it even if a
        // break throws.
        motherlode = player;
        try {
            // VeinMiner.ignoring wraps the loop so these breaks are not also vein-mined by the
            // general vein miner.
            VeinMiner.ignoring(() -> {
                for (BlockPos pos : vein) {
                    // Blocks the player may not interact with are skipped but still count toward
                    // the size shown in the message.
                    if (!level.mayInteract(player, pos)) continue;
                    // Seam blocks are admitted like a manual break.
                    if (!placed(level, pos)) shares.natural.add(pos.asLong());
                    player.gameMode.destroyBlock(pos);
                    // The wear is reset after every block, so the tool cannot break part way
                    // through the seam; the tick handler then restores the damage from before the
                    // striking break as well.
                    if (!tool.isEmpty() && tool.isDamageableItem()) tool.setDamageValue(wear);
                }
            });
        } finally {
            motherlode = null;
        }
        Vec3 at = Vec3.atCenterOf(origin);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 0.7f);
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_adventure.delver.motherlode", vein.size() + 1));
    }

    /** True when the chunk's placed-ore data contains {@code pos}. */
    private static boolean placed(ServerLevel level, BlockPos pos) {
        PlacedOres placed = level.getChunkAt(pos).getExistingDataOrNull(RpgData.PLACED_ORES);
        return placed != null && placed.contains(pos.asLong());
    }

    private static void onDrops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer player) || !delver(player)) {
            return;
        }
        BlockState state = event.getState();
        if (!state.is(Tags.Blocks.ORES)) {
            return;
        }
        Shares shares = shares(player);
        // Doubling applies inside a running motherlode, or on the break that fired it.
        boolean inVein = motherlode == player;
        boolean doubled = inVein || event.getPos().equals(shares.doubled);
        // The striking block's position is cleared once its drops are seen, so a later ore drop at
        // that same position is not doubled again.
        if (event.getPos().equals(shares.doubled)) shares.doubled = null;
        // Only natural ore this player broke passes (see Shares#natural).
        if (!shares.natural.remove(event.getPos().asLong())) {
            return;
        }
        // Example: a rich-seam share of 0.25 on a doubled break gives 0.5 extra per dropped item.
        double share = SpecMath.richSeams(RpgData.rpg(player).level(Skill.MINING))
                * (doubled ? 2 : 1);
        // Collect new stacks during the scan and append after it: adding to the drop list
        // mid-iteration would throw.
        List<ItemStack> extra = new ArrayList<>();
        OreByproducts carries = null;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();
            // Block items are skipped, so silk-touched ore blocks get no share; only processed
            // drops such as raw ore or gems grow.
            if (stack.isEmpty() || stack.getItem() instanceof BlockItem) continue;
            // The fractional part carries over between stacks and breaks. Example: with share 0.3
            // and one raw ore per break, the running totals are 0.3, 0.6, 0.9, then 1.2, so the
            // fourth break adds one item and 0.2 carries forward.
            shares.extra += stack.getCount() * share;
            int more = (int) Math.floor(shares.extra);
            shares.extra -= more;
            if (more > 0) stack.grow(more);
            // Only the first stack that maps to byproduct data picks the byproduct, so each break
            // adds at most one byproduct share.
            if (carries == null) carries = OreByproducts.of(stack);
        }
        // The byproduct share: one accumulator per byproduct item, across drops and breaks.
        if (carries != null) {
            double got = shares.byproducts.merge(
                    carries.byproduct(), SpecMath.byproductShare(carries.every()) * (doubled ? 2 : 1), Double::sum);
            int whole = (int) Math.floor(got);
            if (whole > 0) {
                // Only the fraction is written back. Example: a running total of 1.4 yields one
                // byproduct item and stores 0.4.
                shares.byproducts.put(carries.byproduct(), got - whole);
                extra.add(new ItemStack(carries.byproduct(), whole));
            }
        }
        ServerLevel level = event.getLevel();
        Vec3 at = Vec3.atCenterOf(event.getPos());
        for (ItemStack s : extra) {
            event.getDrops().add(new ItemEntity(level, at.x, at.y, at.z, s));
        }
        if (inVein) {
            // The loot pull: the seam's drops land at the miner's feet.
            Vec3 feet = player.position();
            for (ItemEntity drop : event.getDrops()) {
                // Set 0.1 above the feet with no motion and no pickup delay, so the player
                // collects the items at once.
                drop.setPos(feet.x, feet.y + 0.1, feet.z);
                drop.setDeltaMovement(Vec3.ZERO);
                drop.setNoPickUpDelay();
            }
        }
    }

    private static Shares shares(ServerPlayer player) {
        return SHARES.computeIfAbsent(player.getUUID(), k -> new Shares());
    }

    @Override
    public boolean technique(ServerPlayer player, SpeciesKit.Phase phase, int tier) {
        if (phase != SpeciesKit.Phase.PRESS) return false;
        // Every path returns false. The shift branch uses a fixed 1,200-tick cooldown (60 s, the
        // same as SURVEY_COOLDOWN); the plain branch uses a cooldown that depends on the tier.
        ServerLevel level = player.level();
        if (player.isShiftKeyDown()) {
            // Shift-press: survey the ore bodies around the player.
            survey(level, player, SpecMath.surveyRadius(tier));
            SpecTechniques.startCooldown(player, 1_200L);
            return false;
        }
        // Plain press: prime the motherlode for the next natural ore break.
        PRIMED.put(player.getUUID(), level.getGameTime() + PRIMED_SECONDS * 20L);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.6f);
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_adventure.delver.primed", PRIMED_SECONDS));
        SpecTechniques.startCooldown(player, SpecMath.motherlodeCooldown(tier) * 20L);
        return false;
    }

    /** True while {@code player}'s motherlode is primed. */
    public static boolean primed(ServerPlayer player) {
        Long until = PRIMED.get(player.getUUID());
        return until != null && until >= player.level().getGameTime();
    }

    /** One surveyed body: its ore blocks, nearest to the centre first, and its middle block. */
    public record Body(Block kind, List<BlockPos> blocks, BlockPos middle) {
        /** The body's block nearest to the survey centre. */
        public BlockPos nearest() {
            return blocks.getFirst();
        }
    }

    /**
     * Finds every ore body within {@code radius} of the player, shows at most
     * {@link #SURVEY_SHOW_MOST} of their blocks as motes, nearest first, and reports the
     * count. Returns the found bodies, possibly none.
     */
    public static List<Body> survey(ServerLevel level, ServerPlayer player, int radius) {
        BlockPos centre = player.blockPosition();
        List<Body> bodies = bodies(level, centre, radius);
        List<Long> show = shown(bodies, centre, SURVEY_SHOW_MOST);
        if (!show.isEmpty()) {
            KitMessages.fx(player, SURVEY_FX, SURVEY_TICKS, show);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8f, 0.8f);
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_adventure.delver.survey", bodies.size(), radius));
        return bodies;
    }

    /** The nearest {@code most} body blocks to {@code centre}, as packed positions. */
    public static List<Long> shown(List<Body> bodies, BlockPos centre, int most) {
        List<BlockPos> all = new ArrayList<>();
        for (Body b : bodies) all.addAll(b.blocks());
        // The positions are flattened into rows of {x, y, z}; SurveyOrder.nearest returns indices
        // into this array, which map back to all.
        int[][] xyz = new int[all.size()][];
        for (int i = 0; i < xyz.length; i++) {
            xyz[i] = new int[] {all.get(i).getX(), all.get(i).getY(), all.get(i).getZ()};
        }
        List<Long> show = new ArrayList<>();
        for (int i : SurveyOrder.nearest(xyz, centre.getX(), centre.getY(), centre.getZ(), most)) {
            show.add(all.get(i).asLong());
        }
        return show;
    }

    /**
     * Collects up to {@link #SURVEY_ORE_MOST} ore blocks from loaded chunks within
     * {@code radius} of {@code centre}, then groups them into connected bodies of the same
     * ore. Bodies are sorted nearest first, larger first on ties.
     */
    public static List<Body> bodies(ServerLevel level, BlockPos centre, int radius) {
        LongOpenHashSet ore = new LongOpenHashSet();
        // The vertical range is clamped to the world height so the section lookups below stay in
        // the world.
        int minY = Math.max(level.getMinY(), centre.getY() - radius);
        int maxY = Math.min(level.getMaxY(), centre.getY() + radius);
        int[] sections = SurveyOrder.sections(SectionPos.blockToSectionCoord(centre.getY()),
                SectionPos.blockToSectionCoord(minY), SectionPos.blockToSectionCoord(maxY));
        scan:
        for (int[] column : SurveyOrder.columns(centre.getX(), centre.getZ(), radius)) {
            int sx = column[0];
            int sz = column[1];
            // getChunkNow returns null for unloaded chunks, so the survey never loads or generates
            // terrain.
            LevelChunk chunk = level.getChunkSource().getChunkNow(sx, sz);
            if (chunk == null) continue;
            for (int sy : sections) {
                int index = chunk.getSectionIndexFromSectionY(sy);
                if (index < 0 || index >= chunk.getSectionsCount()) continue;
                LevelChunkSection section = chunk.getSection(index);
                // maybeHas is a cheap filter over the section palette; sections it rules out are
                // never walked block by block.
                if (section.hasOnlyAir() || !section.maybeHas(s -> s.is(Tags.Blocks.ORES))) continue;
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                    int bx = (sx << 4) + x;
                    int by = (sy << 4) + y;
                    int bz = (sz << 4) + z;
                    // The bounds form a cube of side 2 × radius + 1, not a sphere; the columns can
                    // reach beyond it at the edges.
                    if (Math.abs(bx - centre.getX()) > radius
                            || Math.abs(by - centre.getY()) > radius
                            || Math.abs(bz - centre.getZ()) > radius) continue;
                    if (section.getBlockState(x, y, z).is(Tags.Blocks.ORES)) {
                        ore.add(BlockPos.asLong(bx, by, bz));
                        // The scan stops at the cap, so at most SURVEY_ORE_MOST blocks are
                        // collected and far bodies may be cut off or go unseen.
                        if (ore.size() >= SURVEY_ORE_MOST) break scan;
                    }
                }
            }
        }
        LongOpenHashSet seen = new LongOpenHashSet();
        List<Body> out = new ArrayList<>();
        // The flood fill runs only over collected positions, so a body's size never goes past what
        // the scan gathered.
        for (long key : ore) {
            if (seen.contains(key)) continue;
            seen.add(key);
            BlockPos found = BlockPos.of(key);
            // The body's kind is taken from its first block as read now, not from a saved
            // snapshot.
            BlockState kind = level.getBlockState(found);
            List<TagKey<Block>> kinds = oreKinds(kind);
            List<BlockPos> blocks = new ArrayList<>();
            ArrayDeque<BlockPos> open = new ArrayDeque<>();
            open.add(found);
            blocks.add(found);
            while (!open.isEmpty()) {
                BlockPos at = open.poll();
                // Connection is 26-way: blocks that share only an edge or a corner still join the
                // same body.
                for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    long n = BlockPos.asLong(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    if (!ore.contains(n) || seen.contains(n)) continue;
                    BlockPos p = BlockPos.of(n);
                    if (!sameVein(kind, kinds, level.getBlockState(p))) continue;
                    seen.add(n);
                    blocks.add(p);
                    open.add(p);
                }
            }
            double mx = 0;
            double my = 0;
            double mz = 0;
            for (BlockPos p : blocks) {
                mx += p.getX();
                my += p.getY();
                mz += p.getZ();
            }
            Vec3 mid = new Vec3(mx / blocks.size(), my / blocks.size(), mz / blocks.size());
            // The middle is a real ore block nearest to the mean position, so it lies in the body
            // even when the body is curved.
            BlockPos middle = blocks.stream()
                    .min(Comparator.comparingDouble(p -> p.distToCenterSqr(mid)))
                    .orElse(found);
            blocks.sort(Comparator.comparingDouble(p -> p.distSqr(centre)));
            // blocks is sorted by distance to the centre first, so Body.nearest() is its first
            // element.
            out.add(new Body(kind.getBlock(), List.copyOf(blocks), middle));
        }
        // Nearest body first, larger body first on ties.
        out.sort(Comparator.comparingDouble((Body b) -> b.nearest().distSqr(centre))
                .thenComparingInt(b -> -b.blocks().size()));
        return out;
    }

    /**
     * Breadth-first seam walk from {@code start}: up to {@link #VEIN_MOST} loaded blocks of
     * the same vein connected within {@code radius}, nearest to the start first. The start
     * block itself is not included.
     */
    public static List<BlockPos> seam(ServerLevel level, BlockPos start, BlockState ore, int radius) {
        List<TagKey<Block>> kinds = oreKinds(ore);
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        List<BlockPos> found = new ArrayList<>();
        open.add(start);
        seen.add(start.asLong());
        // The cap is checked in every loop header as well, so the walk stops as soon as VEIN_MOST
        // blocks are found, even part way through a neighbour sweep.
        while (!open.isEmpty() && found.size() < VEIN_MOST) {
            BlockPos at = open.poll();
            for (int dx = -1; dx <= 1 && found.size() < VEIN_MOST; dx++)
            for (int dy = -1; dy <= 1 && found.size() < VEIN_MOST; dy++)
            for (int dz = -1; dz <= 1 && found.size() < VEIN_MOST; dz++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                BlockPos next = at.offset(dx, dy, dz);
                // The seam is kept to a cube of side 2 × VEIN_RADIUS + 1 around the start,
                // whatever the path length.
                if (Math.abs(next.getX() - start.getX()) > radius
                        || Math.abs(next.getY() - start.getY()) > radius
                        || Math.abs(next.getZ() - start.getZ()) > radius) continue;
                // Positions go into seen before the loaded and same-vein checks, so each one is
                // tested only once.
                if (!seen.add(next.asLong()) || !level.isLoaded(next)) continue;
                if (!sameVein(ore, kinds, level.getBlockState(next))) continue;
                found.add(next);
                open.add(next);
            }
        }
        found.sort(Comparator.comparingDouble(p -> p.distSqr(start)));
        return found;
    }

    /** The {@code c:ores/*} tags of the given block. */
    private static List<TagKey<Block>> oreKinds(BlockState ore) {
        return ore.tags()
                .filter(t -> t.location().getNamespace().equals("c")
                        && t.location().getPath().startsWith("ores/"))
                .toList();
    }

    /** A neighbour joins the vein when it is the same block, or an ore sharing a {@code c:ores/} tag. */
    private static boolean sameVein(BlockState ore, List<TagKey<Block>> kinds, BlockState other) {
        // A match on the exact block joins even a block without an ores tag.
        if (other.getBlock() == ore.getBlock()) return true;
        if (!other.is(Tags.Blocks.ORES)) return false;
        for (TagKey<Block> kind : kinds) {
            if (other.is(kind)) return true;
        }
        return false;
    }

    private static void tick(ServerTickEvent.Post event) {
        // Put back the tool damage saved this tick, if the same item is still in hand.
        for (var e : List.copyOf(RESTORE.entrySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (player == null) continue;
            ItemStack tool = player.getMainHandItem();
            // Damage is only lowered, never raised, and only when the same item type is in hand; a
            // mended tool or one swapped for another item is left alone.
            if (tool.is(e.getValue().item()) && tool.getDamageValue() > e.getValue().damage()) {
                tool.setDamageValue(e.getValue().damage());
            }
        }
        RESTORE.clear();
        // The natural-break marks only live for one tick.
        for (Shares s : SHARES.values()) s.natural.clear();
        // The gauge runs once every 20 ticks, about once per second.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!delver(player)) continue;
            gauge(player);
        }
    }

    /** The passive air gauge: shown while the air at the player's eyes is bad, cleared once it is not. */
    private static void gauge(ServerPlayer player) {
        ServerLevel level = player.level();
        Reading r = Environment.read(level, BlockPos.containing(player.getEyePosition()));
        GasMix gas = r.gas();
        // Floor the pressure so a near-vacuum reading stays finite.
        double atm = Math.max(0.01, r.pressureAtm());
        double co = BadAir.ppmAtOneAtm(gas.carbonMonoxide(), atm);
        double h2s = BadAir.ppmAtOneAtm(gas.hydrogenSulfide(), atm);
        // Carbon dioxide is worked out as a percent: a fraction of 0.02 at 0.5 atm gives 1.0
        // percent, exactly at the threshold.
        double co2 = 100 * gas.carbonDioxide() * atm;
        boolean bad = co >= GAUGE_CO_PPM || h2s >= GAUGE_H2S_PPM || co2 >= GAUGE_CO2_PCT;
        boolean shown = Boolean.TRUE.equals(GAUGE.get(player.getUUID()));
        // A message is sent only while the air is bad or once when it turns good again; clear air
        // with nothing shown sends nothing.
        if (!bad && !shown) return;
        GAUGE.put(player.getUUID(), bad);
        KitMessages.fx(player, AIR_FX, bad ? 1 : 0, bad
                ? List.of(Math.round(co * 10), Math.round(h2s * 10), Math.round(co2 * 100))
                : List.of(0L, 0L, 0L));
    }

    public static final String AIR_FX = "delver_air";

    /** The heat tolerance this kit grants. */
    public static final int DEEP_HEAT = 6;

    private Delver() {}
}
