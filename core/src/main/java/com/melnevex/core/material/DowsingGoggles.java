package com.melnevex.core.material;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.magic.Tuft;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Dowsing goggles: a head-worn item whose LENS data component holds a sample of what to
 * hunt. A pulse spends tuft, scans the nearby loaded sections for the tuned ore family
 * and sends the client outlines and haze to show.
 */
@Mod("melnevex_core")
public final class DowsingGoggles {
    /** Radius within which single ore blocks are outlined. */
    public static final int OUTLINE_RADIUS = 16;
    /** Caps on outlined blocks and haze cells per pulse. */
    public static final int MAX_OUTLINES = 64;
    public static final int MAX_HAZE = 96;
    /** How long the glow shows, and the pause between pulses. */
    public static final int SHOW_TICKS = 160;
    public static final int COOLDOWN_TICKS = 40;
    /** Read budget per scan. */
    static final int MAX_READ = 64;
    /** The trigger's key-mapping translation key. */
    public static final String KEY = "key.melnevex_core.dowse";

    /** Range per pulse level. */
    private static final int[] RADII = {OUTLINE_RADIUS, 24, 32};
    /** Tuft cost per pulse level. */
    private static final int[] COSTS = {4, 8, 12};

    private static final String PAYLOADS = "1";

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");
    private static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_core");

    /** Equipment asset used when the goggles are worn. */
    public static final ResourceKey<EquipmentAsset> ASSET = ResourceKey.create(
        EquipmentAssets.ROOT_ID, id("dowsing_goggles")
    );

    /** The lens: a sample of the thing hunted. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemStackTemplate>> LENS =
        COMPONENTS.registerComponentType("dowsing_lens", b -> b
            .persistent(ItemStackTemplate.CODEC)
            .networkSynchronized(ItemStackTemplate.STREAM_CODEC)
        );

    /** Worn on the head. */
    public static final DeferredItem<DowsingGogglesItem> GOGGLES = ITEMS.registerItem(
        "dowsing_goggles", DowsingGogglesItem::new,
        () -> new Item.Properties()
            .stacksTo(1)
            .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD)
                .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                .setAsset(ASSET)
                .setDamageOnHurt(false)
                .build()
            )
    );

    public DowsingGoggles(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(DowsingGoggles::registerPayloads);
        modBus.addListener(DowsingGoggles::creative);
        DowsingGogglesGameTests.install(modBus);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PAYLOADS);
        registrar.playToServer(DowsingGogglesPayloads.Pulse.TYPE, DowsingGogglesPayloads.Pulse.STREAM_CODEC,
            DowsingGoggles::onPulse);
        registrar.playToClient(DowsingGogglesPayloads.Glow.TYPE, DowsingGogglesPayloads.Glow.STREAM_CODEC);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.TOOLS.getKey()) event.accept(GOGGLES);
    }

    /**
     * Payload handlers may run off the game thread, so the pulse is queued onto the server thread
     * before it touches the world or inventory.
     */
    private static void onPulse(DowsingGogglesPayloads.Pulse payload, IPayloadContext context) {
        // Only a server player can pulse; any other sender is ignored.
        if (!(context.player() instanceof ServerPlayer player)) return;
        context.enqueueWork(() -> pulse(player, payload.level()));
    }

    public enum Outcome { SHOWN, NO_GOGGLES, SETTLING, NO_TUFT }

    /**
     * Level is clamped into 1..RADII.length before indexing, so any int is safe; level 2 gives 24.
     */
    public static int radius(int level) {return RADII[Math.clamp(level, 1, RADII.length) - 1];}

    /**
     * Same clamping as radius; level 3 costs 12 tuft.
     */
    public static int cost(int level) {return COSTS[Math.clamp(level, 1, COSTS.length) - 1];}

    /**
     * What a sample hunts: a direct target if the item names one, else the ore family
     * named by its c: ingot/nugget/dust/gem tags, else c:ores/&lt;item id&gt;. Empty for a
     * sample that names nothing huntable.
     */
    public static Optional<DowsingTarget> sampleTarget(ItemStack sample) {
        // Goggles as a sample are refused, so a lens can never hold another pair of goggles.
        if (sample.isEmpty() || sample.getItem() instanceof DowsingGogglesItem) return Optional.empty();
        Optional<DowsingTarget> direct = DowsingTarget.ofItem(sample);
        if (direct.isPresent()) return direct;
        // 1) The item's own c: tags name the family.
        Optional<net.minecraft.tags.TagKey<Block>> family = sample.typeHolder().tags()
            .map(net.minecraft.tags.TagKey::location)
            .filter(loc -> loc.getNamespace().equals("c"))
            .map(loc -> familyOf(loc.getPath()))
            .filter(name -> name != null)
            .map(DowsingGoggles::ores)
            .filter(DowsingGoggles::hasBlocks)
            .findFirst();
        // The id fallback runs only when no c: tag named a family with blocks; for an item whose
        // id path is "tin", c:ores/tin is tried.
        if (family.isEmpty()) {
            // 2) Else the item's own id names the family, when c:ores/<id> holds blocks.
            net.minecraft.tags.TagKey<Block> named = ores(BuiltInRegistries.ITEM.getKey(sample.getItem()).getPath());
            // The id tag is taken only if it holds blocks, so an unrelated item id yields no
            // target.
            if (hasBlocks(named)) family = Optional.of(named);
        }
        return family.map(DowsingTarget::named);
    }

    /**
     * The family name after an ingots/, nuggets/, dusts/ or gems/ prefix; null when there
     * is no such prefix, the name is empty or it has a further path segment.
     */
    private static @Nullable String familyOf(String path) {
        for (String prefix : new String[] {"ingots/", "nuggets/", "dusts/", "gems/"}) {
            if (path.startsWith(prefix)) {
                String name = path.substring(prefix.length());
                // For "ingots/copper" this gives "copper"; "ingots/" or "ingots/a/b" give null,
                // and the first matching prefix decides.
                return name.isEmpty() || name.indexOf('/') >= 0 ? null : name;
            }
        }
        return null;
    }

    private static net.minecraft.tags.TagKey<Block> ores(String name) {
        return net.minecraft.tags.TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores/" + name));
    }

    private static boolean hasBlocks(net.minecraft.tags.TagKey<Block> tag) {
        // An unknown or empty tag counts as holding nothing.
        return BuiltInRegistries.BLOCK.get(tag).map(set -> set.size() > 0).orElse(false);
    }

    public record PulseResult(Outcome outcome, DowsingGogglesScan.@Nullable Result found, @Nullable DowsingTarget target, int cost) {}

    /** The goggles in use: the head slot, else either hand, else EMPTY. */
    public static ItemStack worn(ServerPlayer player) {
        // The head slot wins over the hands, and the main hand is checked before the off hand.
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        if (head.getItem() instanceof DowsingGogglesItem) return head;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof DowsingGogglesItem) return held;
        }
        return ItemStack.EMPTY;
    }

    /**
     * One pulse, server-side. Cooldown first, then the tuft check, then the scan; tuft is
     * spent and the cooldown started only once the scan ran.
     */
    public static PulseResult pulse(ServerPlayer player, int level) {
        // Out-of-range levels are clamped into 1..3, so a level of 0 or below pulses as level 1
        // and anything above 3 as level 3.
        int lv = Math.clamp(level, 1, RADII.length);
        ItemStack goggles = worn(player);
        // Spectators are turned away as if they wore no goggles.
        if (goggles.isEmpty() || player.isSpectator()) return new PulseResult(Outcome.NO_GOGGLES, null, null, 0);
        if (player.getCooldowns().isOnCooldown(goggles)) {
            player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_goggles.settling"));
            return new PulseResult(Outcome.SETTLING, null, null, 0);
        }
        int cost = cost(lv);
        int radius = radius(lv);
        if (!Tuft.has(player, cost)) {
            player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_goggles.no_tuft",
                cost, (int) Math.floor(Tuft.get(player))));
            return new PulseResult(Outcome.NO_TUFT, null, null, 0);
        }

        ServerLevel world = player.level();
        // The scan is centred on the eye block, not the feet.
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        DowsingTarget target = DowsingGogglesItem.tuning(goggles).orElse(null);
        // Goggles with no lens, or a lens naming nothing huntable, fall back to the nearest block
        // in c:ores instead of a family scan.
        DowsingGogglesScan.Result found = target != null
            ? scan(world, eyes, target.ores(), radius)
            : nearestAny(world, eyes, radius);

        // Tuft is spent and the cooldown started only after the scan has run, so a refused pulse
        // (no goggles, settling or short of tuft) costs nothing and leaves no cooldown.
        Tuft.spend(player, cost);
        player.getCooldowns().addCooldown(goggles, COOLDOWN_TICKS);
        world.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 0.7F + 0.25F * lv);
        send(player, new DowsingGogglesPayloads.Glow(found.outlines(), found.haze()));
        player.sendOverlayMessage(summary(player, world, target, found, radius));
        return new PulseResult(Outcome.SHOWN, found, target, cost);
    }

    public static DowsingGogglesScan.Result scan(ServerLevel level, BlockPos from, TagKey<Block> ores, int radius) {
        return DowsingGogglesScan.scan(
            (sx, sy, sz) -> section(level, ores, sx, sy, sz),
            from.getX(), from.getY(), from.getZ(), radius, OUTLINE_RADIUS,
            level.getMinSectionY(), level.getMaxSectionY(),
            MAX_OUTLINES, MAX_READ, MAX_HAZE
        );
    }

    /**
     * The untuned reading: the nearest block in c:ores. A find within 16 blocks is
     * outlined itself; a farther one is shown as the 4-block cell holding it.
     */
    static DowsingGogglesScan.Result nearestAny(ServerLevel level, BlockPos from, int radius) {
        DowsingScan.Result r = DowsingScan.nearest(
            (sx, sy, sz) -> section(level, Tags.Blocks.ORES, sx, sy, sz),
            from.getX(), from.getY(), from.getZ(), radius,
            level.getMinSectionY(), level.getMaxSectionY(), MAX_READ
        );
        BlockPos n = r.nearest();
        if (n == null) return new DowsingGogglesScan.Result(List.of(), 0, List.of(), 0, null, r.visited(), r.read());
        // 256 is 16 squared, matching OUTLINE_RADIUS: a find within 16 blocks is outlined on its
        // own.
        if (n.distSqr(from) <= 256.0) {
            return new DowsingGogglesScan.Result(List.of(n), 0, List.of(), 0, n, r.visited(), r.read());
        }
        int c = 4;
        // floorDiv keeps cells aligned for negative coordinates: x = -1 falls in the cell at -4,
        // not 0.
        BlockPos cell = new BlockPos(Math.floorDiv(n.getX(), c) * c, Math.floorDiv(n.getY(), c) * c, Math.floorDiv(n.getZ(), c) * c);
        return new DowsingGogglesScan.Result(List.of(), 0, List.of(cell), 1, n, r.visited(), r.read());
    }

    /** One loaded chunk section as a scan section; null when unloaded, out of range or all air. */
    public static DowsingScan.@Nullable Section section(ServerLevel level, TagKey<Block> ores, int sx, int sy, int sz) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(sx, sz);
        // getChunkNow returns null for a chunk not already loaded; a pulse never forces one to
        // load.
        if (chunk == null) return null; // unloaded chunks are never loaded
        int index = level.getSectionIndexFromSectionY(sy);
        // Section Ys above or below the world map to indices outside the chunk and are skipped.
        if (index < 0 || index >= chunk.getSectionsCount()) return null;
        LevelChunkSection section = chunk.getSection(index);
        // All-air sections are dropped before any block is read, so they cost nothing from the
        // read budget.
        if (section.hasOnlyAir()) return null;
        return new DowsingScan.Section() {
            // A cheap palette check; false lets the scan skip the section's blocks entirely.
            @Override public boolean mayHold() {return section.maybeHas(state -> state.is(ores));}

            @Override public boolean holds(int x, int y, int z) {return section.getBlockState(x, y, z).is(ores);}
        };
    }

    /** The pulse's result as one overlay line: what was found, how far, and which way. */
    static Component summary(ServerPlayer player, ServerLevel level, @Nullable DowsingTarget target,
            DowsingGogglesScan.Result found, int radius) {
        String k = "item.melnevex_core.dowsing_goggles.pulse.";
        BlockPos n = found.nearest();
        if (n == null)
            return target == null
                ? Component.translatable(k + "any_none", radius)
                : Component.translatable(k + "none", target.name(), radius);
        Vec3 eyes = player.getEyePosition();
        // Distance is to the block centre, rounded to whole blocks.
        long blocks = Math.round(Math.sqrt(n.distToCenterSqr(eyes)));
        double dy = n.getY() + 0.5 - eyes.y;
        Component way = Component.translatable("item.melnevex_core.dowsing_goggles.way."
            + (dy < -1.5 ? "below" : dy > 1.5 ? "above" : "level"));
        if (target == null)
            return Component.translatable(k + "any", level.getBlockState(n).getBlock().getName(), blocks, way);
        int near = found.near();
        int veins = found.veins();
        // Outlines reach no farther than the pulse radius, so a radius below 16 caps the outline
        // distance stated in the message.
        int outline = Math.min(OUTLINE_RADIUS, radius);
        if (near > 0 && veins > 0)
            return Component.translatable(k + "near_veins", target.name(), near, outline, veins, radius, blocks, way);
        if (near > 0) return Component.translatable(k + "near", target.name(), near, outline, blocks, way);
        // Reached when nothing lies within outline range but a nearest find exists, so the count
        // reported is veins only.
        return Component.translatable(k + "veins", target.name(), outline, veins, radius, blocks, way);
    }

    /** Sends only when the client has the glow channel. */
    private static void send(ServerPlayer player, DowsingGogglesPayloads.Glow glow) {
        // A client without the glow channel registered would fail on the payload, so it is simply
        // not sent.
        if (player.connection != null && player.connection.hasChannel(glow))
            PacketDistributor.sendToPlayer(player, glow);
    }
}
